/*
 * Stand-in security server: phone-PC binding and device moves (/mobilePC/bindPC, getPcList,
 * getPushId, mobileUserLog; /cert/registNewDevice). A PC is bound with the code it shows
 * (MAuthServer.bindCodes); each bound PC gets its own OTP seed and a login log.
 */
package mauth;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcRoutes {

    static void install(MAuthServer mauth) {
        mauth.on("/mobilePC/bindPC", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return UserRoutes.unknown();
            }
            String pcId = form.getOrDefault("pcimei", "");
            String code = mauth.bindCodes.get(pcId);
            if (code == null || !code.equals(form.get("bindcode"))) {
                return MAuthServer.fail("RS0009", "wrong bind code");
            }
            mauth.bindCodes.remove(pcId);
            MAuthServer.Pc pc = new MAuthServer.Pc(form.get("pcname"), pcId, "push-" + pcId, OtpRoutes.newSeed(), OtpRoutes.newSeedId());
            pc.log.add("bind " + form.get("imei") + " " + form.get("devicetype"));
            user.pcs.add(pc);
            return MAuthServer.reply("000000");
        });
        mauth.on("/mobilePC/getPcList", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return UserRoutes.unknown();
            }
            JSONArray list = new JSONArray();
            synchronized (user.pcs) {
                for (MAuthServer.Pc pc : user.pcs) {
                    list.put(new JSONObject().put("pcname", pc.name).put("pcimei", pc.id));
                }
            }
            return MAuthServer.reply("000000").put("pcList", list);
        });
        mauth.on("/mobilePC/getPushId", form -> {
            MAuthServer.Pc pc = pc(mauth, form, form.get("pushid"));
            return pc == null ? MAuthServer.fail("RS0010", "PC not bound") : MAuthServer.reply("000000").put("pushId", pc.pushId);
        });
        mauth.on("/mobilePC/mobileUserLog", form -> {
            MAuthServer.Pc pc = pc(mauth, form, form.get("pcimei"));
            return pc == null ? MAuthServer.fail("RS0010", "PC not bound") : MAuthServer.reply("000000").put("logList", new JSONArray(pc.log));
        });
        mauth.on("/cert/registNewDevice", form -> {
            MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
            if (user == null) {
                return UserRoutes.unknown();
            }
            if (user.device == null || !user.device.equals(form.get("oldimei"))) {
                return MAuthServer.fail("RS0012", "not the account's device");
            }
            if (user.code == null || !user.code.equals(form.get("val"))) {
                return MAuthServer.fail("RS0006", "wrong sign code");
            }
            user.code = null;
            user.device = form.get("imei");
            return MAuthServer.reply("000000").put("mobile", user.mobile).put("realname", user.realname);
        });
    }

    private static MAuthServer.Pc pc(MAuthServer mauth, Map<String, String> form, String pcId) {
        MAuthServer.User user = mauth.users.get(form.getOrDefault("username", ""));
        if (user == null) {
            return null;
        }
        synchronized (user.pcs) {
            for (MAuthServer.Pc pc : user.pcs) {
                if (pc.id.equals(pcId)) {
                    return pc;
                }
            }
        }
        return null;
    }
}
