/*
 * Stand-in security server: PDF sealing (/pdf/uploadFile, getFileURL, getDigest, sign,
 * uploadSealer, getSealer, verifyPDF), a plain stand-in for a PDF signing engine. An uploaded
 * PDF (or one put with `put`, as a PC would before showing its QR code) is known by a random and
 * served at /MAuthServer/pdf/file/<random>.pdf. getDigest fixes the signature's fields (signer's
 * certificate, reason, position, page, seal type) and answers the digest to sign,
 * SM3(pdf || fields); sign checks the signature (SM3withSM2, SHA256withRSA for RSA keys) over
 * that digest with the certificate and appends the signature to the PDF as a comment line
 * "%InfosecSignature <Base64 JSON of fields and signature>" (the signed PDF is served like the
 * upload); verifyPDF checks such a line against the bytes before it. fileHash is hex SM3 of a
 * PDF. Failures: RS0005 missing fields, RS0301 not a PDF or unknown random, RS0302 fileHash or
 * certificate does not match, RS0303 signature not valid, RS0304 no sealer registered.
 */
package mauth;

import static nativelib.CertKit.sm3;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;

public final class PdfRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final BouncyCastleProvider BC = new BouncyCastleProvider();
    private static final byte[] MARK = "\n%InfosecSignature ".getBytes(StandardCharsets.US_ASCII);
    /** random -> the PDF as it stands (signed once sign succeeded). */
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    /** random -> fields of the signature getDigest prepared. */
    private static final Map<String, JSONObject> PENDING = new ConcurrentHashMap<>();
    /** user name -> Base64 seal image. */
    private static final Map<String, String> SEALERS = new ConcurrentHashMap<>();

    /** Puts a PDF to be signed; returns its random. */
    public static String put(MAuthServer mauth, byte[] pdf) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        String random = Hex.toHexString(bytes);
        store(mauth, random, pdf);
        return random;
    }

    static void install(MAuthServer mauth) {
        mauth.on("/pdf/uploadFile", form -> {
            byte[] pdf = Base64.getDecoder().decode(form.getOrDefault("file", ""));
            return isPdf(pdf) ? MAuthServer.reply("000000").put("random", put(mauth, pdf)) : notFound();
        });
        mauth.on("/pdf/getFileURL", form -> {
            byte[] pdf = FILES.get(form.getOrDefault("random", ""));
            return pdf == null ? notFound() : MAuthServer.reply("000000").put("pdfurl", "pdf/file/" + form.get("random") + ".pdf")
                    .put("fileHash", Hex.toHexString(sm3(pdf))).put("random", form.get("random"));
        });
        mauth.on("/pdf/getDigest", form -> {
            byte[] pdf = FILES.get(form.getOrDefault("random", ""));
            if (pdf == null) {
                return notFound();
            }
            if (!Hex.toHexString(sm3(pdf)).equals(form.get("fileHash"))) {
                return MAuthServer.fail("RS0302", "fileHash does not match the PDF");
            }
            JSONObject fields = new JSONObject().put("cert", form.get("cert")).put("reason", form.get("reason"))
                    .put("pos", form.get("pos")).put("page", form.get("page")).put("stampertype", form.getOrDefault("stampertype", ""))
                    .put("username", form.get("username"));
            certificate(fields.getString("cert"));
            PENDING.put(form.get("random"), fields);
            return MAuthServer.reply("000000").put("data", Base64.getEncoder().encodeToString(digest(pdf, fields)));
        });
        mauth.on("/pdf/sign", form -> {
            String random = form.getOrDefault("random", "");
            JSONObject fields = PENDING.get(random);
            byte[] pdf = FILES.get(random);
            if (fields == null || pdf == null) {
                return notFound();
            }
            if (!fields.getString("username").equals(form.get("username"))) {
                return MAuthServer.fail("RS0302", "not the signer getDigest was asked for");
            }
            fields.put("signature", form.getOrDefault("data", ""));
            if (!verify(digest(pdf, fields), fields)) {
                return MAuthServer.fail("RS0303", "signature not valid");
            }
            PENDING.remove(random);
            byte[] line = Base64.getEncoder().encode(fields.toString().getBytes(StandardCharsets.UTF_8));
            byte[] signed = Arrays.copyOf(pdf, pdf.length + MARK.length + line.length + 1);
            System.arraycopy(MARK, 0, signed, pdf.length, MARK.length);
            System.arraycopy(line, 0, signed, pdf.length + MARK.length, line.length);
            signed[signed.length - 1] = '\n';
            store(mauth, random, signed);
            return MAuthServer.reply("000000").put("url", "/" + MAuthServer.APP_NAME + "/pdf/file/" + random + ".pdf")
                    .put("fileHash", Hex.toHexString(sm3(signed))).put("random", random);
        });
        mauth.on("/pdf/verifyPDF", form -> {
            byte[] pdf = Base64.getDecoder().decode(form.getOrDefault("signedpdfinhex", ""));
            if (form.getOrDefault("signedpdfinhex", "").length() != Integer.parseInt(form.getOrDefault("filelength", "-1")) || !isPdf(pdf)) {
                return notFound();
            }
            int at = lastIndexOf(pdf, MARK);
            if (at < 0) {
                return MAuthServer.fail("RS0303", "no signature in the PDF");
            }
            String line = new String(pdf, at + MARK.length, pdf.length - at - MARK.length, StandardCharsets.US_ASCII).trim();
            JSONObject fields = new JSONObject(new String(Base64.getDecoder().decode(line), StandardCharsets.UTF_8));
            return verify(digest(Arrays.copyOf(pdf, at), fields), fields) ? MAuthServer.reply("000000")
                    : MAuthServer.fail("RS0303", "signature not valid");
        });
        mauth.on("/pdf/uploadSealer", form -> {
            String picture = form.get("picdata");
            if (ConfigRoutes.empty(picture) || ConfigRoutes.empty(form.get("picsignature")) || ConfigRoutes.empty(form.get("cert"))) {
                return MAuthServer.fail("RS0005", "missing sealer fields");
            }
            JSONObject fields = new JSONObject().put("cert", form.get("cert")).put("signature", form.get("picsignature"));
            if (!verify(Base64.getDecoder().decode(picture), fields)) {
                return MAuthServer.fail("RS0303", "seal image not signed with the certificate");
            }
            SEALERS.put(form.getOrDefault("username", ""), picture);
            return MAuthServer.reply("000000");
        });
        mauth.on("/pdf/getSealer", form -> {
            String picture = SEALERS.get(form.getOrDefault("username", ""));
            return picture == null ? MAuthServer.fail("RS0304", "no sealer registered") : MAuthServer.reply("000000").put("stamperImg", picture);
        });
    }

    private static void store(MAuthServer mauth, String random, byte[] pdf) {
        FILES.put(random, pdf);
        mauth.serve("/" + MAuthServer.APP_NAME + "/pdf/file/" + random + ".pdf", pdf);
    }

    /** SM3 of the PDF followed by the signature's fields. */
    private static byte[] digest(byte[] pdf, JSONObject fields) throws Exception {
        String about = String.join("|", fields.getString("cert"), fields.getString("reason"), fields.getString("pos"),
                fields.getString("page"), fields.getString("stampertype"));
        return sm3(pdf, about.getBytes(StandardCharsets.UTF_8));
    }

    /** The field "signature" (Base64) is a signature of data by the key of the field "cert". */
    private static boolean verify(byte[] data, JSONObject fields) {
        try {
            X509Certificate cert = certificate(fields.getString("cert"));
            PublicKey key = cert.getPublicKey();
            Signature signature = Signature.getInstance("RSA".equals(key.getAlgorithm()) ? "SHA256withRSA" : "SM3withSM2", BC);
            signature.initVerify(key);
            signature.update(data);
            return signature.verify(Base64.getDecoder().decode(fields.getString("signature")));
        } catch (Exception e) {
            return false;
        }
    }

    private static X509Certificate certificate(String base64) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509", BC)
                .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(base64)));
    }

    private static boolean isPdf(byte[] data) {
        return data.length > 5 && new String(data, 0, 5, StandardCharsets.US_ASCII).equals("%PDF-");
    }

    private static int lastIndexOf(byte[] data, byte[] part) {
        for (int i = data.length - part.length; i >= 0; i--) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static JSONObject notFound() throws Exception {
        return MAuthServer.fail("RS0301", "not a PDF or no such PDF");
    }
}
