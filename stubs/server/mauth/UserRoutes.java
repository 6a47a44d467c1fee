/*
 * Stand-in security server: accounts (/user/newUser, queryUser, refreshCode, getUserInfo (sign-up),
 * getUserState, lockUser, unlockUser, updateUser, updateUserForAll). Unknown users get RS0003.
 */
package mauth;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

final class UserRoutes {

    private static final SecureRandom RANDOM = new SecureRandom();
    private static final AtomicInteger UIDS = new AtomicInteger(1000);

    static void install(MAuthServer mauth) {
        mauth.on("/user/newUser", form -> {
            String name = form.getOrDefault("username", "");
            String flag = form.getOrDefault("flag", "");
            if (name.isEmpty() || ConfigRoutes.empty(form.get("realname"))
                    || ("1".equals(flag) && ConfigRoutes.empty(form.get("email")))
                    || ("2".equals(flag) && ConfigRoutes.empty(form.get("mobile")))) {
                return MAuthServer.fail("RS0005", "missing user fields");
            }
            if (mauth.users.containsKey(name)) {
                return MAuthServer.fail("RS0004", "user exists");
            }
            MAuthServer.User user = new MAuthServer.User(name, "U" + UIDS.incrementAndGet());
            user.realname = form.get("realname");
            user.mobile = form.getOrDefault("mobile", "");
            user.email = form.getOrDefault("email", "");
            user.istoken = Integer.parseInt(form.getOrDefault("istoken", "0"));
            user.device = form.get("imei");
            user.code = newCode();
            mauth.users.put(name, user);
            return MAuthServer.reply("000000").put("uid", user.uid).put("code", user.code);
        });
        mauth.on("/user/queryUser", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            return user == null ? unknown() : MAuthServer.reply("000000")
                    .put("data", new JSONArray().put(new JSONObject().put("device", "N1").put("uid", user.uid)));
        });
        mauth.on("/user/refreshCode", form -> {
            MAuthServer.User user = mauth.user(form);
            if (user == null) {
                return unknown();
            }
            user.code = newCode();
            return MAuthServer.reply("000000").put("code", user.code);
        });
        mauth.on("/user/getUserInfo", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return unknown();
            }
            if (user.code == null || !user.code.equals(form.get("tattedcode"))) {
                return MAuthServer.fail("RS0006", "wrong sign code");
            }
            user.code = null;
            user.device = form.get("imei");
            return MAuthServer.reply("000000").put("mobile", user.mobile).put("realname", user.realname)
                    .put("email", user.email).put("iscert", Integer.parseInt(mauth.settings.getOrDefault("A02", "0")))
                    .put("istoken", user.istoken == 0 ? 0 : 1).put("keylength", mauth.settings.get("A06"))
                    .put("algorithm", mauth.settings.get("A05"));
        });
        mauth.on("/user/getUserState", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return unknown();
            }
            int netpass = user.seed == null ? 0 : user.locked ? 3 : 2;
            return MAuthServer.reply("000000").put("userstate", user.locked ? "1" : "0").put("certstate", "0")
                    .put("certNotAfter", "").put("sn", "").put("netpassstate", netpass);
        });
        mauth.on("/user/lockUser", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return unknown();
            }
            user.locked = true;
            return MAuthServer.reply("000000");
        });
        mauth.on("/user/unlockUser", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return unknown();
            }
            if (!OtpRoutes.verify(mauth, user.seed, form.get("locktrade"))) {
                return MAuthServer.fail("RS0008", "wrong OTP");
            }
            user.locked = false;
            return MAuthServer.reply("000000");
        });
        mauth.on("/user/updateUser", form -> {
            MAuthServer.User user = mauth.user(form);
            if (user == null) {
                return unknown();
            }
            user.email = form.getOrDefault("email", "");
            return MAuthServer.reply("000000").put("email", user.email);
        });
        mauth.on("/user/updateUserForAll", form -> {
            MAuthServer.User user = mauth.user(form);
            if (user == null) {
                return unknown();
            }
            if (ConfigRoutes.empty(form.get("realname"))) {
                return MAuthServer.fail("RS0005", "missing user fields");
            }
            user.email = form.getOrDefault("email", "");
            user.mobile = form.getOrDefault("mobile", "");
            user.realname = form.get("realname");
            return MAuthServer.reply("000000");
        });
    }

    static JSONObject unknown() throws Exception {
        return MAuthServer.fail("RS0003", "user not found");
    }

    static String newCode() {
        return String.format("%06d", RANDOM.nextInt(1000000));
    }
}
