/*
 * Exposes certificate signing and signature verification, each in a callback form and a blocking
 * form that returns a Result. Every public sign method runs the same chain in order: it rejects
 * bad arguments with IE1013, rejects a missing certificate with IE1005, checks the PIN through
 * CertManager, and only on result "000000" hands off to a private do* worker. Each worker builds
 * its own IMSSignAction and picks one of two paths. In the collaborative path, a begin call builds
 * a request, it is posted to the server, and a final call combines the reply with the same
 * Jointer. Otherwise it signs locally. Verify methods skip the checks and pair the shared
 * imsSignAction's begin call with verifyFinal around one POST.
 */
package cn.com.brivotia.mobile.android.managers;

import android.content.Context;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import cn.com.brivotia.mobile.android.IMSCertAction;
import cn.com.brivotia.mobile.android.IMSError;
import cn.com.brivotia.mobile.android.IMSSdk;
import cn.com.brivotia.mobile.android.IMSSignAction;
import cn.com.brivotia.mobile.android.Jointer;
import cn.com.brivotia.mobile.android.net.NetworkInterface;
import cn.com.brivotia.mobile.android.result.Result;
import cn.com.brivotia.mobile.android.util.KeyStoreUtil;
import com.elvishew.xlog.XLog;

import java.util.Map;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Sign Manager
 */
@Keep
public class SignManager {
	/**
	 * Used only for the certExist check that every public sign method runs before the PIN check.
	 */
	private IMSCertAction imsCertAction;
	/**
	 * Shared instance used by all verify methods; the sign workers build their own IMSSignAction
	 * instead, so this one never takes part in a collaborative sign.
	 */
	private IMSSignAction imsSignAction;
	private Context mContext;

	/**
	 * Builds both action helpers and the key store helper once from the given Context. The Context
	 * is kept so that each sign call can build new CertManager and IMSSignAction objects later.
	 */
	public SignManager(Context mContext) {
		this.mContext = mContext;
		imsSignAction = new IMSSignAction(mContext);
		imsCertAction = new IMSCertAction(mContext);
		keyStoreUtil = KeyStoreUtil.getInstance(mContext);
	}


	/**
	 * Callback worker behind signHash, reached only after the PIN check passes. The listener
	 * receives exactly one Result, either at once or from the network callback.
	 */
	private void doHashSign(@NonNull final String userName, @NonNull final String PIN, @NonNull final byte[] plain,
			final int type, @NonNull String hashAlg, @NonNull Result.ResultListener resultListener) {

		// A new local instance shadows the field, so getLatestResult and the begin/final pair
		// below all read state from this call's own object.
		IMSSignAction imsSignAction = new IMSSignAction(mContext);
		if (imsSignAction.isCollaborative()) {
			// The same Jointer goes to collaborateSignBegin and, captured by the callback, to
			// collaborateSignFinal, linking the two halves of one signature.
			final Jointer jointer = new Jointer();
			// The true flag sets this hash request apart from doSign, which passes false to the
			// same call.
			Map<String, String> signReq = imsSignAction.collaborateSignBegin(userName, plain, true, jointer);
			// A null request means the begin step failed locally; its stored result is reported
			// and no network call is made.
			if(signReq == null) {
				resultListener.handleResult(imsSignAction.getLatestResult());
				return;
			}
			// The path is "/" + APP_NAME + "/user/getSignedValNew"; for example, an APP_NAME of
			// "app" gives "/app/user/getSignedValNew".
			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME)
					.concat("/user/getSignedValNew"), signReq, new NetworkInterface.NetworkCallback<JSONObject>() {
				@Override
				public void onFailed(@NonNull String msg) {
						// Network failures in signing are reported as IE1007 carrying the
						// transport message; the verify methods use IE1042 for the same case.
						resultListener.handleResult(new Result("IE1007", msg));

					IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
					XLog.d("HashSign签名失败:".concat(msg));
				}

				@Override
				public void onSucceed(@NonNull JSONObject jsonObj) {
					// The reply goes through the base callback's decodeFilter before
					// collaborateSignFinal reads it.
					jsonObj = super.decodeFilter(jsonObj);
					resultListener.handleResult(imsSignAction.collaborateSignFinal(userName, PIN, plain, type, jsonObj, jointer));
				}
			});

		} else {

			// Local path: a null or empty string from signHash counts as failure, and its details
			// come from IMSError.
			String signData = imsSignAction.signHash(userName, PIN, plain, type, hashAlg);
			if (TextUtils.isEmpty(signData)) {
				// The failure text is whatever IMSError's toString yields; the same text is logged
				// and returned.
				String msg = new IMSError().toString();
				IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
				XLog.d("HashSign签名失败:".concat(msg));
				resultListener.handleResult(new Result("IE1007",msg));
			} else
				resultListener.handleResult(new Result("000000",signData));
		}
	}

	/**
	 * Callback worker behind sign, with the same structure as doHashSign but with the hash flag
	 * false and plain sign on the local path.
	 */
	private void doSign(@NonNull final String userName, @NonNull final String PIN, @NonNull final byte[] plain,
			final int type, @NonNull Result.ResultListener resultListener) {

		IMSSignAction imsSignAction = new IMSSignAction(mContext);
		if (imsSignAction.isCollaborative()) {
			final Jointer jointer = new Jointer();
			// False marks a plain, non-hash request to the shared collaborative endpoint.
			Map<String, String> signReq = imsSignAction.collaborateSignBegin(userName, plain, false, jointer);
			if(signReq == null) {
				resultListener.handleResult(imsSignAction.getLatestResult());
				return;
			}
			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME)
					.concat("/user/getSignedValNew"), signReq, new NetworkInterface.NetworkCallback<JSONObject>() {
				@Override
				public void onFailed(@NonNull String msg) {
						resultListener.handleResult(new Result("IE1007",msg));
					IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
					XLog.d("签名失败:".concat(msg));
				}

				@Override
				public void onSucceed(@NonNull JSONObject jsonObj) {
					jsonObj = super.decodeFilter(jsonObj);
					resultListener.handleResult(imsSignAction.collaborateSignFinal(userName, PIN, plain, type, jsonObj, jointer));
				}
			});

		} else {
			// The local signature is produced synchronously, so the listener fires before this
			// method returns.
			String signData = imsSignAction.sign(userName, PIN, plain, type);
			if (TextUtils.isEmpty(signData)) {
				String errorMsg = new IMSError().toString();
				IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errorMsg));
				XLog.d("签名失败，signData = null");
				resultListener.handleResult(new Result("IE1007",errorMsg));
			} else
				resultListener.handleResult(new Result("000000",signData));
		}
	}

	/**
	 * Callback worker behind signFrontAuth. Its collaborative path uses the front-auth begin and
	 * final pair and a separate endpoint.
	 */
	private void doSignFrontAuth(@NonNull final String userName, @NonNull final String PIN, @NonNull final byte[] plain,
			final int type, @NonNull final long otpTime, @NonNull final String otpChallenge,
			@NonNull Result.ResultListener resultListener) {
		IMSSignAction imsSignAction = new IMSSignAction(mContext);
		if (imsSignAction.isCollaborative()) {
			final Jointer jointer = new Jointer();
			// Unlike collaborateSignBegin, this begin step also takes the PIN, otpTime and
			// otpChallenge.
			Map<String, String> map = imsSignAction.collaborateSignFrontAuthBegin(userName, PIN,
					plain, otpTime, otpChallenge, false, jointer);
			if(map == null) {
				resultListener.handleResult(imsSignAction.getLatestResult());
				return;
			}
			// This is the only worker that posts to getSignedValNewFrontAuthPwd rather than
			// getSignedValNew.
			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME)
					.concat("/user/getSignedValNewFrontAuthPwd"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
				@Override
				public void onFailed(@NonNull String msg) {
						resultListener.handleResult(new Result("IE1007", msg));
					IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
					XLog.d("签名失败:".concat(msg));
				}

				@Override
				public void onSucceed(@NonNull JSONObject jsonObj) {
					jsonObj = super.decodeFilter(jsonObj);
					// The final step gets the same otp values and Jointer that were given to the
					// begin step.
					resultListener.handleResult(imsSignAction.collaborateSignFrontAuthFinal(userName, PIN, plain, type, otpTime,
								otpChallenge, jsonObj, jointer));
				}
			});

		} else {
			// The local path calls the same sign method as doSign, with the same four arguments.
			String signData = imsSignAction.sign(userName, PIN, plain, type);

			if (TextUtils.isEmpty(signData)) {
				String errorMsg = new IMSError().toString();
				IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errorMsg));
				XLog.d("签名失败:".concat(errorMsg));
				resultListener.handleResult(new Result("IE1007", errorMsg));
			} else
				resultListener.handleResult(new Result("000000", signData));
		}
	}

	/**
	 * Callback worker behind signWithToken. It uses the with-token begin and final pair but posts
	 * to the same endpoint as doSign.
	 */
	private void doSignWithToken(@NonNull final String userName, @NonNull final String PIN, @NonNull final byte[] plain,
			final int type, @NonNull final long otpTime, @NonNull final String otpChallenge,
			@NonNull Result.ResultListener resultListener) {

		IMSSignAction imsSignAction = new IMSSignAction(mContext);
		if (imsSignAction.isCollaborative()) {
			final Jointer jointer = new Jointer();
			Map<String, String> map ;
			// The begin step takes the PIN and both otp values, just as the front-auth variant
			// does.
			map = imsSignAction.collaborateSignWithTokenBegin(userName, PIN, plain,
						otpTime, otpChallenge, false, jointer);
			if (map == null) {
				resultListener.handleResult(imsSignAction.getLatestResult());
				return;
			}
			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).
							concat("/user/getSignedValNew"), map, new NetworkInterface.NetworkCallback<JSONObject>() {
						@Override
						public void onFailed(@NonNull String msg) {
								resultListener.handleResult(new Result("IE1007", msg));
							IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
							XLog.d("签名失败:".concat(msg));
						}

						@Override
						public void onSucceed(@NonNull JSONObject jsonObj) {
							jsonObj = super.decodeFilter(jsonObj);
							// The otp values and Jointer from the begin step are passed again so
							// the final step can combine them with the server reply.
							resultListener.handleResult(imsSignAction.collaborateSignWithTokenFinal(userName, PIN, plain,
									type, otpTime, otpChallenge, jsonObj, jointer));
						}
					});

		} else {
			String signData = imsSignAction.sign(userName, PIN, plain, type);

			if (TextUtils.isEmpty(signData)) {
				String errorMsg = new IMSError().toString();
				IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(errorMsg));
				XLog.d("签名失败:".concat(errorMsg));
				resultListener.handleResult(new Result("IE1007", errorMsg));
			} else
				resultListener.handleResult(new Result("000000", signData));
		}

	}

	/**
	 * 附加签名—本地验签
	 *
	 * @param signData
	 *            附加签名数据
	 * @return true表示验签成功 false表示失败
	 */
	public boolean attachVerifyLocal(@NonNull String signData) {
		// Local verification with no network call; the whole result comes from imsSignAction.
		return imsSignAction.attachVerifyLocal(signData);

	}

	/**
	 * Callback form of attached verification; the blocking overload with the same name posts the
	 * same request.
	 */
	public void attachVerifyOnLine(@NonNull String signData, @NonNull Result.ResultListener resultListener) {

		// The request is built first; if it comes back null, the stored latest result is reported
		// instead of making a POST.
		final Map<String, String> verifyReq = imsSignAction.attachVerifyBegin(signData);
		if(verifyReq == null) {
			resultListener.handleResult(imsSignAction.getLatestResult());
			return;
		}

			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).
							concat("/sign/attachedVerify"), verifyReq, new NetworkInterface.NetworkCallback<JSONObject>() {

						@Override
						public void onSucceed(@NonNull JSONObject jsonObj) {
							jsonObj = super.decodeFilter(jsonObj);

							// verifyFinal turns the filtered server reply into the Result that the
							// caller receives.
							resultListener.handleResult(imsSignAction.verifyFinal(jsonObj));
						}

						@Override
						public void onFailed(@NonNull String error) {
								// Any transport failure during verification is reported as IE1042
								// together with the error text.
								resultListener.handleResult(new Result("IE1042", error));
							IMSSdk.mLogger.log(Level.SEVERE, "attach验签失败:".concat(error));
						}
					}

			);

	}

	/**
	 * 脱离验签—本地验签
	 *
	 * @param signData 签名数据
	 *
	 * @param plain 签名原文
	 *
	 * @return true表示验签成功 false表示失败
	 */
	public boolean detachVerifyLocal(@NonNull String signData, @NonNull byte[] plain) {
		// Detached verification against the given plain bytes, done entirely on the device.
		return imsSignAction.detachVerifyLocal(signData, plain);
	}

	/**
	 * 脱离验签—联网验签
	 *
	 * @param certificate
	 *            Base64编码的证书
	 * @param signature
	 *            Base64+URLEncode编码的明文
	 */
	public void detachVerifyOnLine(@NonNull String certificate, @NonNull String signature,
			@NonNull Result.ResultListener resultListener) {

		// Builds the detached verify request from the certificate and signature; null skips the
		// POST.
		final Map<String, String> verifyReq = imsSignAction.detachVerifyBegin(certificate, signature);
		if(verifyReq == null) {
			resultListener.handleResult(imsSignAction.getLatestResult());
			return;
		}

			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).
						concat("/sign/detachedVerify"), verifyReq, new NetworkInterface.NetworkCallback<JSONObject>() {

					@Override
					public void onFailed(@NonNull String msg) {
							resultListener.handleResult(new Result("IE1042", msg));
						IMSSdk.mLogger.log(Level.SEVERE, "detach验签失败:".concat(msg));
					}

					@Override
					public void onSucceed(@NonNull JSONObject jsonObj) {
						jsonObj = super.decodeFilter(jsonObj);
						resultListener.handleResult(imsSignAction.verifyFinal(jsonObj));
					}
				});

	}

	/**
	 * 脱离验签—本地验签
	 * 
	 * @param signature
	 *            签名原文
	 * @param certificate
	 *            证书
	 * @param signData
	 *            签名数据
	 * @return true表示验签成功 false表示失败
	 */
	public boolean rawVerifyLocal(@NonNull String signature, @NonNull byte[] certificate, @NonNull String signData) {
		// Raw verification on the device; the certificate arrives as bytes here but as a Base64
		// string in the online form.
		return imsSignAction.rawVerifyLocal(signature, certificate, signData);
	}

	/**
	 * 脱离验签—联网验签
	 * 
	 * @param certificate
	 *            Base64编码的证书
	 * @param signature
	 *            Base64+URLEncode编码的明文
	 * @param signData
	 *            Base64编码的签名数据
	 */
	public void rawVerifyOnLine(@NonNull String certificate, @NonNull String signature, @NonNull String signData,
			@NonNull Result.ResultListener resultListener) {

		// The raw verify request carries all three inputs; null skips the POST.
		final Map<String, String> verifyReq = imsSignAction.rawVerifyBegin(certificate, signature, signData);
		if(verifyReq == null) {
			resultListener.handleResult(imsSignAction.getLatestResult());
			return;
		}

			IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).
						concat("/sign/rawVerify"), verifyReq, new NetworkInterface.NetworkCallback<JSONObject>() {

					@Override
					public void onFailed(@NonNull String msg) {
						resultListener.handleResult(new Result("IE1042", msg));
						IMSSdk.mLogger.log(Level.SEVERE, "raw验签失败:".concat(msg));
					}

					@Override
					public void onSucceed(@NonNull JSONObject jsonObj) {
						jsonObj = super.decodeFilter(jsonObj);
						resultListener.handleResult(imsSignAction.verifyFinal(jsonObj));
					}
				});

	}

	/**
	 * 签名方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书口令
	 * @param signPlainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型
	 *            0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @param resultListener
	 *            签名结果
	 */
	public void sign(@NonNull final String userName, @NonNull final String PIN,
			@NonNull final byte[] signPlainData, final int signType, @NonNull Result.ResultListener resultListener) {

		/* check param valid */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || signPlainData == null || signPlainData.length <= 0) {
			// Empty userName or PIN, a null array or a zero-length array all stop here before any
			// certificate lookup.
			resultListener.handleResult(new Result("IE1013"));
			return;
		}else if(signType != 0 && signType !=1 && signType !=2){
			// Only signType values 0, 1 and 2 are accepted; for example, 3 or -1 gives IE1013.
			resultListener.handleResult(new Result("IE1013"));
			return;
		}

		// The certificate check comes before the PIN check, so an unknown user gets IE1005 even
		// with a wrong PIN.
		if (!imsCertAction.certExist(userName)) {
			resultListener.handleResult(new Result("IE1005"));
			return;
		}

		// The PIN is checked asynchronously. Only the result ID "000000" leads to signing; any
		// other result is passed to the caller unchanged.
		new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
			@Override
			public void handleResult(Result result) {
				if(TextUtils.equals("000000", result.getResultID())) {
					doSign(userName, PIN, signPlainData, signType, resultListener);
				}else {
					resultListener.handleResult(result);
				}
			}
		});

	}

	/**
	 * 签名方法-联网验证
	 *
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书口令
	 * @param signPlainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型
	 *            0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @param otpTime
	 *            身份验证码一次性时戳，毫秒值
	 * @param otpChallenge
	 *            身份验证码一次性随机挑战数，base64编码挑战数
	 * @param resultListener
	 *            签名结果
	 */
	public void signFrontAuth(@NonNull final String userName, @NonNull final String PIN,
			@NonNull final byte[] signPlainData, final int signType, @NonNull final long otpTime,
			@NonNull final String otpChallenge, @NonNull Result.ResultListener resultListener) {
		/* check param valid */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || signPlainData == null
				|| signPlainData.length <= 0 || 0 == otpTime || otpTime < 0
				|| TextUtils.isEmpty(otpChallenge)) {
			// Besides the checks in sign, otpTime must be positive and otpChallenge non-empty; for
			// example, otpTime 0 or -5 is rejected here.
			resultListener.handleResult(new Result("IE1013"));
			return;
		}else if(signType != 0 && signType !=1 && signType !=2){
			resultListener.handleResult(new Result("IE1013"));
			return;
		}

		if (!imsCertAction.certExist(userName)) {
			resultListener.handleResult(new Result("IE1005"));
			return;
		}

		new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
			@Override
			public void handleResult(Result result) {
				if(TextUtils.equals("000000", result.getResultID())) {
					// Runs inside the PIN callback, so the front-auth signature starts only after
					// the PIN is accepted.
					doSignFrontAuth(userName, PIN, signPlainData, signType, otpTime, otpChallenge, resultListener);
				}else {
					resultListener.handleResult(result);
				}
			}
		});

	}

	/**
	 * HASH签名方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书PIN码
	 * @param plainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型
	 *            0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @param hashAlg
	 *            hash摘要算法 目前只支持sm3
	 * @param resultListener
	 *            签名结果
	 */
	public void signHash(@NonNull final String userName, @NonNull final String PIN,
			@NonNull final byte[] plainData, final int signType, @NonNull final String hashAlg,
			@NonNull Result.ResultListener resultListener) {
		/* check param valid */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plainData == null || plainData.length <= 0) {
			resultListener.handleResult(new Result("IE1013"));
			return;
		}else if(signType != 0 && signType !=1 && signType !=2){
			resultListener.handleResult(new Result("IE1013"));
			return;
		}else if(TextUtils.isEmpty(hashAlg)) {
			// hashAlg must be non-empty before the algorithm name is compared.
			resultListener.handleResult(new Result("IE1013"));
			return;
		}else if(!hashAlg.equalsIgnoreCase("sm3")) {
			/* 目前只支持sm3 */
			resultListener.handleResult(new Result("IE1013"));
			// The comparison ignores case, so "SM3" and "sm3" both pass; any other name, such as
			// "sha256", is rejected.
			return;
		}

		// The certificate check happens only after every argument, including hashAlg, has passed.
		if (!imsCertAction.certExist(userName)) {
			resultListener.handleResult(new Result("IE1005"));
			return;
		}

		new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
			@Override
			public void handleResult(Result result) {
				if(TextUtils.equals("000000", result.getResultID())) {
					// The checked hashAlg is passed to doHashSign, whose local path hands it to
					// signHash.
					doHashSign(userName, PIN, plainData, signType, hashAlg, resultListener);
				}else {
					resultListener.handleResult(result);
				}
			}
		});

	}


	private KeyStoreUtil keyStoreUtil;


	/**
	 * 签名+挑战口令方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书pin
	 * @param signPlainData
	 *            签名明文数据
	 * @param signType
	 *            签名方式 0为普通签名，1为原文签名，2为带时间戳签名
	 * @param otpTime
	 *            身份验证码一次性时戳 毫秒值
	 * @param otpChallenge
	 *            身份验证码一次性随机挑战数 base64编码挑战数
	 * @param resultListener
	 *            签名结果
	 */
	public void signWithToken(@NonNull final String userName, @NonNull final String PIN,
			@NonNull final byte[] signPlainData, final int signType,
			@NonNull final long otpTime, @NonNull final String otpChallenge,
			@NonNull Result.ResultListener resultListener) {

		/* check param valid */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || signPlainData == null
				|| signPlainData.length <= 0 || 0 == otpTime || otpTime < 0
				|| TextUtils.isEmpty(otpChallenge)) {
			// Same otp rules as signFrontAuth: otpTime must be greater than 0 and otpChallenge
			// must be non-empty.
			resultListener.handleResult(new Result("IE1013"));
			return;
		}else if(signType != 0 && signType !=1 && signType !=2){
			resultListener.handleResult(new Result("IE1013"));
			return;
		}

		if (!imsCertAction.certExist(userName)) {
			resultListener.handleResult(new Result("IE1005"));
			return;
		}

		new CertManager(mContext).verifyPIN(userName, PIN, new Result.ResultListener() {
			@Override
			public void handleResult(Result result) {
				if(TextUtils.equals("000000", result.getResultID())) {
					// The PIN succeeded, so the with-token worker runs; its own listener delivers
					// the final result.
					doSignWithToken(userName, PIN, signPlainData, signType, otpTime, otpChallenge, resultListener);
				}else {
					resultListener.handleResult(result);
				}
			}
		});

	}


	/**
	 * 验签（原文挑战数）
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param plainData
	 *            签名明文base64编码数据
	 * @param challenge
	 *            挑战数原文-- base64编码挑战数
	 * @param signature
	 *            签名值
	 */
	public void verifyWithTokenOnLine(@NonNull String userName, @NonNull String plainData,
			@NonNull String challenge, @NonNull String signature, @NonNull String detachedSignData,
			@NonNull String extraData, @NonNull Result.ResultListener resultListener) {

		// Builds the token verification request from all six strings; a null request means the
		// begin step already stored a failure result.
		final Map<String, String> verifyReq = imsSignAction.verifyWithTokenBegin(userName, plainData, challenge, signature,
				detachedSignData, extraData);
		if(verifyReq == null ) {
			resultListener.handleResult(imsSignAction.getLatestResult());
			return;
		}

		// Posts to verifyTokenAndSign; the reply is read by the same verifyFinal as the other
		// verify methods.
		IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME)
						.concat("/sign/verifyTokenAndSign"), verifyReq, new NetworkInterface.NetworkCallback<JSONObject>() {

					@Override
					public void onFailed(@NonNull String error) {
						resultListener.handleResult(new Result("IE1042", error));

						IMSSdk.mLogger.log(Level.SEVERE, "验签失败:".concat(error));
						XLog.d("验签失败:".concat(error));
					}

					@Override
					public void onSucceed(@NonNull JSONObject jsonObj) {
						jsonObj = super.decodeFilter(jsonObj);
						resultListener.handleResult(imsSignAction.verifyFinal(jsonObj));
					}
				}

		);

	}

	/**
	 * 附加签名—联网验签
	 *
	 * @param signData
	 *            附加签名数据
	 * @return 验签结果
	 */
	public Result attachVerifyOnLine(@NonNull String signData) {

		// Blocking form: httpPost returns the reply directly, so the caller waits for the network
		// round trip.
		final Map<String, String> verifyReq;
		Result result = null;
		JSONObject jsonObj;
		try {

			verifyReq = imsSignAction.attachVerifyBegin(signData);
			if(verifyReq == null) {
				// The begin step's own failure is returned as is, without going through the
				// exception path.
				return imsSignAction.getLatestResult();
			}

			jsonObj = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).
						concat("/sign/attachedVerify"), verifyReq);
			result = imsSignAction.verifyFinal(jsonObj);

		} catch (Exception e) {
			e.printStackTrace();
			// Any exception from building the request, posting or reading the reply becomes IE1015
			// wrapping the exception.
			return new Result("IE1015", e);
		}

		return result;
	}

	/**
	 * 脱离验签—联网验签
	 *
	 * @param certificate
	 *            Base64编码的证书
	 * @param signature
	 *            签名原文
	 */
	public Result detachVerifyOnLine(@NonNull String certificate, @NonNull String signature) {
		final Map<String, String> verifyReq;
		Result result;
		JSONObject jsonObj;
		try {
			// Same shape as the attached blocking form, with the detached request and endpoint.
			verifyReq = imsSignAction.detachVerifyBegin(certificate, signature);
			if(verifyReq == null) {
				return imsSignAction.getLatestResult();
			}

			jsonObj = IMSSdk.networkInterface.httpPost("/".concat(IMSSdk.APP_NAME).
						concat("/sign/detachedVerify"), verifyReq);
			result = imsSignAction.verifyFinal(jsonObj);

		} catch (Exception e) {
			e.printStackTrace();
			// Exceptions are converted to IE1015; nothing is thrown to the caller.
			return new Result("IE1015", e);
		}

		return result;
	}

	/**
	 * 脱离验签—联网验签
	 * 
	 * @param certificate
	 *            Base64编码的证书
	 * @param signature
	 *            Base64+URLEncode编码的明文
	 * @param signData
	 *            Base64编码的签名数据
	 */
	public Result rawVerifyOnLine(@NonNull String certificate, @NonNull String signature, @NonNull String signData) {

		final Map<String, String> verifyReq;
		Result result;
		JSONObject jsonObj;
		try {
			// The raw request is built from the Base64 certificate, the signature and signData.
			verifyReq = imsSignAction.rawVerifyBegin(certificate, signature, signData);
			if (verifyReq == null) {
				return imsSignAction.getLatestResult();
			}

			jsonObj = IMSSdk.networkInterface
					.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/rawVerify"), verifyReq);

			result = imsSignAction.verifyFinal(jsonObj);

		} catch (Exception e) {
			e.printStackTrace();
			// Any failure in the request, the POST or verifyFinal ends as IE1015.
			return new Result("IE1015", e);
		}
		return result;
	}

	/**
	 * 验签（原文挑战数）
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param plainData
	 *            签名明文base64编码数据
	 * @param challenge
	 *            挑战数原文-- base64编码挑战数
	 * @param signature
	 *            签名值
	 */
	public Result verifyWithTokenOnLine(@NonNull String userName, @NonNull String plainData, @NonNull String challenge,
			@NonNull String signature, @NonNull String detachedSignData, @NonNull String extraData) {

		final Map<String, String> verifyReq;
		Result result;
		JSONObject jsonObj;
		try {
			// Blocking version of the token verification; the steps and outcomes are the same as
			// in the callback form, minus the IE1042 case.
			verifyReq = imsSignAction.verifyWithTokenBegin(userName, plainData, challenge, signature, detachedSignData,
					extraData);
			if (verifyReq == null) {
				return imsSignAction.getLatestResult();
			}

			jsonObj = IMSSdk.networkInterface
					.httpPost("/".concat(IMSSdk.APP_NAME).concat("/sign/verifyTokenAndSign"), verifyReq);

			result = imsSignAction.verifyFinal(jsonObj);

		} catch (Exception e) {
			e.printStackTrace();
			return new Result("IE1015", e);
		}

		return result;
	}

	/**
	 * 签名方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书PIN码
	 * @param plainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型 0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @return 签名结果
	 */
	public Result sign(@NonNull String userName, @NonNull String PIN, @NonNull byte[] plainData, int signType) {

		// Blocking sign runs the same argument checks as the callback form, but returns the Result
		// instead of calling a listener.
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plainData == null || plainData.length <= 0) {
			return new Result("IE1013");
		} else if(signType != 0 && signType !=1 && signType !=2){
			return new Result("IE1013");
		}

		if (!imsCertAction.certExist(userName)) {
			return new Result("IE1005");
		}

		// The synchronous verifyPIN blocks until the PIN check is complete.
		Result result = new CertManager(mContext).verifyPIN(userName, PIN);

		if(TextUtils.equals("000000", result.getResultID())) {
			// Only a "000000" PIN result reaches signing; otherwise the PIN result itself is
			// returned.
			return doSign(userName, PIN, plainData, signType);
		}

		return result;
	}

	/**
	 * 签名方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书PIN码
	 * @param plainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型 0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @param otpTime
	 *            身份验证码一次性时戳 毫秒值
	 * @param otpChallenge
	 *            身份验证码一次性随机挑战数 base64编码挑战数
	 * @return 签名结果
	 */
	public Result signFrontAuth(@NonNull String userName, @NonNull String PIN, @NonNull byte[] plainData,
			int signType, @NonNull long otpTime, @NonNull String otpChallenge) {
		/* check param valid */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plainData == null
				|| plainData.length <= 0 || 0 == otpTime || otpTime < 0
				|| TextUtils.isEmpty(otpChallenge)) {
			// otpTime must be greater than 0 and otpChallenge non-empty, as in the callback form.
			return  new Result("IE1013");
		}else if(signType != 0 && signType !=1 && signType !=2){
			return new Result("IE1013");
		}

		if (!imsCertAction.certExist(userName)) {
			return new Result("IE1005");
		}

		Result result = new CertManager(mContext).verifyPIN(userName, PIN);

		if(TextUtils.equals("000000", result.getResultID())) {
			// The PIN was accepted, so the blocking front-auth worker produces the final result.
			return doSignFrontAuth(userName, PIN, plainData, signType, otpTime, otpChallenge);
		}

		return result;
	}

	/**
	 * 签名方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书PIN码
	 * @param plainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型 0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @param otpTime
	 *            身份验证码一次性时戳 毫秒值
	 * @param otpChallenge
	 *            身份验证码一次性随机挑战数 base64编码挑战数
	 * @return 签名结果
	 */
	public Result signWithToken(@NonNull String userName, @NonNull String PIN, @NonNull byte[] plainData, int signType,
			@NonNull long otpTime, @NonNull String otpChallenge) {

		/* check param valid */
		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plainData == null
				|| plainData.length <= 0 || 0 == otpTime || otpTime < 0
				|| TextUtils.isEmpty(otpChallenge)) {
			// Rejects zero or negative otpTime and empty otpChallenge before signType is checked.
			return new Result("IE1013");
		}else if(signType != 0 && signType !=1 && signType !=2){
			return new Result("IE1013");
		}

		if (!imsCertAction.certExist(userName)) {
			return new Result("IE1005");
		}

		Result result = new CertManager(mContext).verifyPIN(userName, PIN);

		if(TextUtils.equals("000000", result.getResultID())) {
			// The blocking with-token worker runs only after a "000000" PIN result.
			return doSignWithToken(userName, PIN, plainData, signType, otpTime, otpChallenge);
		}

		return result;
	}

	/**
	 * HASH签名方法-联网验证
	 * 
	 * @param userName
	 *            证书绑定的用户唯一标识
	 * @param PIN
	 *            证书PIN码
	 * @param plainData
	 *            签名明文数据
	 * @param signType
	 *            签名类型 0为普通签名，1为原文签名(签名时带有原文)，2为带时间戳签名（必须联网签名）
	 * @param hashAlg
	 *            hash摘要算法 目前只支持sm3算法
	 * @return 签名结果
	 */
	public Result signHash(@NonNull String userName, @NonNull String PIN, @NonNull byte[] plainData, int signType,
			@NonNull String hashAlg) {
		/* check param */

		if (TextUtils.isEmpty(userName) || TextUtils.isEmpty(PIN) || plainData == null || plainData.length <= 0) {
			// The blocking hash sign checks the same things in the same order as the callback
			// form: data, then signType, then hashAlg.
			return new Result("IE1013");
		}else if(signType != 0 && signType !=1 && signType !=2){
			return new Result("IE1013");
		}else if(TextUtils.isEmpty(hashAlg)) {
			return new Result("IE1013");
		}else if(!hashAlg.equalsIgnoreCase("sm3")) {
			/* 目前只支持sm3 */
			return new Result("IE1013");
		}

		if (!imsCertAction.certExist(userName)) {
			return new Result("IE1005");
		}

		Result result = new CertManager(mContext).verifyPIN(userName, PIN);

		if(TextUtils.equals("000000", result.getResultID())) {
			return doHashSign(userName, PIN, plainData, signType, hashAlg);
		}

		return result;
	}

	// ----------------------private method ---------------------------------

	private Result doHashSign(@NonNull String userName, @NonNull String PIN, @NonNull byte[] plainData,
			int signType, @NonNull String hashAlg) {
		// Blocking worker behind signHash. The whole body sits inside one try, so a failure in
		// begin, the POST or the final step becomes IE1015.
		JSONObject jsonObj;
		Result result = null;

		try {

			IMSSignAction signAction = new IMSSignAction(mContext);
			// Each call makes a new IMSSignAction, so the latest result read below belongs to this
			// call.
			if (signAction.isCollaborative()) {
				Jointer jointer = new Jointer();
				// True marks a hash request; the returned map becomes the POST body.
				Map<String, String> signReq = signAction.collaborateSignBegin(userName, plainData, true, jointer);
				if(signReq == null) {
					return signAction.getLatestResult();
				}
				jsonObj = IMSSdk.networkInterface.httpPost(
						"/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), signReq);
				// The same Jointer is given to the final step so it can combine the server reply
				// with the begin step's state.
				result = signAction.collaborateSignFinal(userName, PIN, plainData, signType, jsonObj, jointer);
			} else {
				String signData = signAction.signHash(userName, PIN, plainData, signType, hashAlg);
				if (TextUtils.isEmpty(signData)) {
					String msg = new IMSError().toString();
					IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
					XLog.d("HashSign签名失败:".concat(msg));
					// An empty or null local signature becomes IE1007 with IMSError's text, which
					// is also logged.
					result = new Result("IE1007", msg);
				} else {
					result = new Result("000000", signData);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = new Result("IE1015", e);
		}
		return result;
	}

	private Result doSign(@NonNull String userName, @NonNull String PIN, @NonNull byte[] plainData,
			int signType) {

		// Blocking worker behind sign. Here the try covers only the network POST and the final
		// step, not the begin call or the local path.
		Result result = null;
		JSONObject jsonObj;
		IMSSignAction signAction = new IMSSignAction(mContext);

		if (signAction.isCollaborative()) {
			Jointer jointer = new Jointer();
			Map<String, String> signReq = signAction.collaborateSignBegin(userName, plainData, false, jointer);

			if(signReq == null) {
				// A null request returns the begin step's stored result before any network work
				// starts.
				return signAction.getLatestResult();
			}

			try {

				jsonObj = IMSSdk.networkInterface.httpPost(
						"/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), signReq);
				result = signAction.collaborateSignFinal(userName, PIN, plainData, signType, jsonObj, jointer);
			} catch (Exception e) {
				// POST or final-step exceptions become IE1015; this worker does not print the
				// stack trace.
				result = new Result("IE1015", e);
			}


		} else {

			String signData = signAction.sign(userName, PIN, plainData, signType);

			if (TextUtils.isEmpty(signData)) {
				// The failure text is built from IMSError's static errCode and errMessage, joined
				// by ":".
				result = new Result("IE1007",
						IMSError.errCode + ":" + IMSError.errMessage);
			} else {
				result = new Result("000000",signData);
			}
		}
		return result;
	}

	private Result doSignFrontAuth(@NonNull String userName, @NonNull String PIN, @NonNull byte[] signPlainData,
			int signType, @NonNull long otpTime, @NonNull String otpChallenge) {

		Result result = null;
		JSONObject jsonObj;
		try {

			// Blocking worker behind signFrontAuth. It posts to getSignedValNewFrontAuthPwd and
			// wraps every step in one try.
			IMSSignAction signAction = new IMSSignAction(mContext);
			if (signAction.isCollaborative()) {
				final Jointer jointer = new Jointer();
				Map<String, String> map = signAction.collaborateSignFrontAuthBegin(userName,
						PIN, signPlainData, otpTime, otpChallenge, false, jointer);
				if(map == null) {
					return signAction.getLatestResult();
				}
				jsonObj = IMSSdk.networkInterface.httpPost(
						"/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNewFrontAuthPwd"), map);
				// The final call gets the same otp values and Jointer as the begin call.
				result = signAction.collaborateSignFrontAuthFinal(userName, PIN, signPlainData,
						signType, otpTime, otpChallenge, jsonObj, jointer);
			} else {
				// The local path uses plain sign with the same arguments that doSign uses.
				String signData = signAction.sign(userName, PIN, signPlainData, signType);
				if (TextUtils.isEmpty(signData)) {
					String msg = new IMSError().toString();
					IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
					XLog.d("签名失败: signData = null");
					result = new Result("IE1007",msg);
				} else {
					result = new Result("000000",signData);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = new Result("IE1015", e);
		}

		return result;
	}

	private Result doSignWithToken(@NonNull String userName, @NonNull String PIN, @NonNull byte[] signPlainData,
								   int signType, @NonNull long otpTime, @NonNull String otpChallenge) {
		Result result = null;
		JSONObject jsonObj;
		try {

			// Blocking worker behind signWithToken; like doSignWithToken's callback form, it posts
			// to getSignedValNew.
			IMSSignAction signAction = new IMSSignAction(mContext);
			if (signAction.isCollaborative()) {
				final Jointer jointer = new Jointer();
				Map<String, String> map =  signAction.collaborateSignWithTokenBegin(userName, PIN, signPlainData,
						otpTime, otpChallenge, false, jointer);
				if(map == null) {
					return signAction.getLatestResult();
				}
				jsonObj = IMSSdk.networkInterface.httpPost(
						"/".concat(IMSSdk.APP_NAME).concat("/user/getSignedValNew"), map);
				// The with-token final step reads the POST reply together with the otp values and
				// the Jointer.
				result = signAction.collaborateSignWithTokenFinal(userName, PIN, signPlainData,
						signType, otpTime, otpChallenge, jsonObj, jointer);
			} else {
				String signData = signAction.sign(userName, PIN, signPlainData, signType);
				if (TextUtils.isEmpty(signData)) {
					String msg = new IMSError().toString();
					IMSSdk.mLogger.log(Level.SEVERE, "签名失败:".concat(msg));
					XLog.d("签名失败:".concat(msg));
					// A null or empty local signature gives IE1007 with the IMSError text; any
					// exception above gives IE1015.
					result = new Result("IE1007",msg);
				} else {
					result = new Result("000000",signData);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
			result = new Result("IE1015", e);
		}

		return result;
	}

}
