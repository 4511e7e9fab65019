/*
 * The replacement server's help and log calls: a unit's review instructions for the help screen (its help text, none
 * when it has none, "隐藏" hides them) with its payment notice, and the error logs the app uploads (errorlog_upload), kept in the state under
 * errorlogs with the unit, user, file name, module and the decoded text.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;

import static server.ReplacementServer.fail;
import static server.ReplacementServer.json;
import static server.ReplacementServer.obj;
import static server.ReplacementServer.ok;
import static server.ReplacementServer.s;

final class Help {
    private Help() {
    }

    static void register(ReplacementServer sv) {
        sv.appInvoke.put("select/remarks", f -> {
            JsonObject q = json(f);
            JsonObject a = sv.find("accounts", x -> s(x, "InsuranceAccount").equals(s(q, "account"))
                    && s(x, "ServerArea").equals(s(q, "areacode")));
            if (a == null) return fail(404, "没有找到该社保单位");
            return ok(s(a, "help").isEmpty() ? null : s(a, "help"), a.get("payNotice"));
        });
        sv.interfaces.put("errorlog_upload", (group, no) -> {
            if (sv.find("accounts", x -> s(x, "InsuranceAccount").equals(group)) == null) return fail(404, "没有找到该社保单位");
            byte[] text;
            try {
                text = Base64.getMimeDecoder().decode(no.getOrDefault("filedata", ""));
            } catch (IllegalArgumentException e) {
                return fail(400, "日志内容不是Base64");
            }
            if (text.length == 0) return fail(400, "日志内容为空");
            if (!sv.db.has("errorlogs")) sv.db.add("errorlogs", new JsonArray());
            sv.db.getAsJsonArray("errorlogs").add(obj("group", group, "fileuser", no.get("fileuser"),
                    "filename", no.get("filename"), "modular", no.get("modular"),
                    "text", new String(text, StandardCharsets.UTF_8), "indate", LocalDateTime.now().withNano(0).toString()));
            return ok(no.get("filename"), null);
        });
    }
}
