/*
 * Stand-in security server: signature verification (/sign/attachedVerify, /sign/detachedVerify,
 * /sign/rawVerify, /sign/verifyTokenAndSign). Plain texts arrive Base64-encoded; a signature is good
 * when it verifies and its certificate was issued by the server's CA. verifyTokenAndSign also
 * checks the OTP ("password", over "challenge") of the user the certificate names; its signMode is
 * the SDK's sign type (0 raw with "cert", 1 attached, 2 detached). Failures answer RS0020.
 */
package mauth;

import java.security.cert.X509Certificate;
import java.util.Map;

import nativelib.CertKit;

import org.bouncycastle.asn1.x500.X500Name;
import org.json.JSONObject;

final class SignRoutes {

    private SignRoutes() {
    }

    static void install(MAuthServer mauth, CertRoutes certs) {
        mauth.on("/sign/attachedVerify", form -> answer(certs, signer(certs, form, "1")));
        mauth.on("/sign/detachedVerify", form -> answer(certs, signer(certs, form, "2")));
        mauth.on("/sign/rawVerify", form -> answer(certs, signer(certs, form, "0")));
        mauth.on("/sign/verifyTokenAndSign", form -> {
            X509Certificate cert = signer(certs, form, form.getOrDefault("signMode", ""));
            if (cert == null) {
                return answer(certs, null);
            }
            String name = certs.userOf(X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()));
            MAuthServer.User user = name == null ? null : mauth.users.get(name);
            if (user == null || !CollabRoutes.otpRight(mauth, user.seed, form.get("password"), form.get("challenge"), 0)) {
                return MAuthServer.fail("RS0008", "wrong OTP");
            }
            return answer(certs, cert);
        });
    }

    private static JSONObject answer(CertRoutes certs, X509Certificate signer) throws Exception {
        return signer != null && certs.issuedHere(signer) ? MAuthServer.reply("000000") : MAuthServer.fail("RS0020", "signature does not verify");
    }

    /** The certificate of a good signature of the given sign type, null otherwise. */
    private static X509Certificate signer(CertRoutes certs, Map<String, String> form, String type) {
        try {
            byte[] signed = CertKit.unb64(form.getOrDefault("signedtext", ""));
            String plain = form.get("plaintext");
            switch (type) {
                case "0":
                    X509Certificate cert = CertKit.cert(form.getOrDefault("cert", ""));
                    return CertKit.verify(cert.getPublicKey(), null, CertKit.unb64(plain), signed) ? cert : null;
                case "1":
                    return CertKit.verifySignedData(signed, null);
                case "2":
                    return plain == null ? null : CertKit.verifySignedData(signed, CertKit.unb64(plain));
                default:
                    return null;
            }
        } catch (Exception e) {
            return null;
        }
    }
}
