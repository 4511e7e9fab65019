/*
 * The replacement server's account calls: registration (the new person is stored with the area registered in, so
 * the login finds the records of that area), the changes of password, login name and phone on the stored person
 * (registration and phone change take the SMS code sent to the phone, unless the area sends none),
 * and the registration agreement page.
 */
package server;

import com.google.gson.JsonObject;

import java.util.Map;

import static server.ReplacementServer.fail;
import static server.ReplacementServer.json;
import static server.ReplacementServer.obj;
import static server.ReplacementServer.ok;
import static server.ReplacementServer.s;

final class Account {
    private Account() {
    }

    static void register(ReplacementServer sv) {
        sv.appInvoke.put("regist/generaluser", f -> {
            JsonObject q = json(f);
            String idcard = s(q, "IdCard"), area = s(q, "AreaCode");
            if (sv.find("people", p -> s(p, "IdCard").equalsIgnoreCase(idcard)) != null) return fail(409, "该身份证号码已注册");
            if (sv.find("cities", c -> c.get("open").getAsBoolean() && s(c, "code").equals(area)) == null)
                return fail(400, "所选城市未开通服务");
            if (!sv.smsChecked(area, s(q, "telephone"), s(q, "PhoneHMAC"))) return fail(401, "验证码错误");
            int id = 0;
            for (JsonObject p : sv.all("people", p -> true)) id = Math.max(id, p.get("Id").getAsInt());
            sv.db.getAsJsonArray("people").add(obj("Id", id + 1, "IdCard", idcard, "Name", s(q, "username"),
                    "UserName", s(q, "username"), "TelePhone", s(q, "telephone"), "PassWord", s(q, "PassWord"),
                    "AreaCode", area, "IMEI", s(q, "imei"), "IMSI", s(q, "imsi"), "PayStatus", new JsonObject()));
            return ok(null, null);
        });
        sv.appInvoke.put("update/password", f -> update(sv, f, "password", "PassWord", null));
        sv.appInvoke.put("update/username", f -> {
            String name = s(json(f), "username");
            if (sv.find("people", p -> s(p, "UserName").equals(name) && !s(p, "Id").equals(s(json(f), "id"))) != null)
                return fail(409, "该登录名已被使用");
            return update(sv, f, "username", "UserName", "NAME");
        });
        sv.appInvoke.put("update/telephone", f -> {
            JsonObject q = json(f), p = sv.find("people", x -> s(x, "Id").equals(s(q, "id")));
            if (p != null && !sv.smsChecked(s(p, "AreaCode"), s(q, "TelePhone"), s(q, "PhoneHMAC"))) return fail(401, "验证码错误");
            return update(sv, f, "TelePhone", "TelePhone", "TELEPHONE");
        });

        sv.pages.put("Agreement.html", dirs -> dirs.length == 0 ? ReplacementServer.html("用户注册协议", s(sv.db, "agreement")) : null);
    }

    /** Sets a field of the person with the request's id; the reply holds the new value under replyKey. */
    static JsonObject update(ReplacementServer sv, Map<String, String> f, String key, String field, String replyKey) {
        JsonObject q = json(f);
        JsonObject p = sv.find("people", x -> s(x, "Id").equals(s(q, "id")));
        if (p == null) return fail(404, "用户不存在");
        p.addProperty(field, s(q, key));
        return ok(replyKey == null ? new JsonObject() : obj(replyKey, s(q, key)), null);
    }
}
