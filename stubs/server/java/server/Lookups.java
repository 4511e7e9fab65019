/*
 * Second layer, the person's own lookups (pension, account, check records, messages, payments) and the
 * personal application: its types, the uploaded material (kept in the state under "files" and served
 * back by downimage), the new application and the application records.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static server.ReplacementServer.fail;
import static server.ReplacementServer.filter;
import static server.ReplacementServer.obj;
import static server.ReplacementServer.ok;
import static server.ReplacementServer.s;

final class Lookups {

    private Lookups() {
    }

    static void register(ReplacementServer s) {
        s.interfaces.put("select_salary", (group, no) -> held(byUserid(s, no.get("pid"), group), "salary"));
        s.interfaces.put("select_payment", (group, no) -> held(byUserid(s, no.get("pid"), group), "payments"));
        s.interfaces.put("select_account", (group, no) -> held(s.record(no.get("idcard"), no.get("ACCOUNT")), "account"));
        s.interfaces.put("select_check_recrod", (group, no) -> held(s.record(no.get("idcard"), group), "checks"));
        s.interfaces.put("select_msg", (group, no) -> held(s.record(no.get("idcard"), group), "notices"));

        s.interfaces.put("select_application_type", (group, no) -> {
            JsonObject a = s.find("accounts", x -> s(x, "InsuranceAccount").equals(group));
            return a == null ? fail(404, "没有找到该社保单位") : ok(a.get("applicationTypes"), null);
        });
        s.interfaces.put("select_application_record", (group, no) -> {
            List<JsonObject> l = s.all("applications",
                    x -> s(x, "uid").equalsIgnoreCase(no.get("uid")) && s(x, "usergroup").equals(group));
            return l.isEmpty() ? fail(201, "没有申请记录") : ok(l, null);
        });
        s.interfaces.put("file-upload", (group, no) -> {
            List<byte[]> thumbs = split(no.get("filedata")), srcs = split(no.get("filesrcdata"));
            if (thumbs == null || srcs == null || thumbs.isEmpty() || thumbs.size() != srcs.size())
                return fail(400, "上传的材料格式错误");
            if (s.record(no.get("fileuser"), group) == null) return fail(404, "没有找到该人员的参保信息");
            JsonObject files = s.db.getAsJsonObject("files");
            String path = "upload\\" + group + "\\" + no.get("fileuser") + "\\" + (files.size() / 2 + 1);
            files.addProperty(path, no.get("filedata").replaceAll("\\s", ""));
            files.addProperty(path + "\\src", no.get("filesrcdata").replaceAll("\\s", ""));
            return ok(path, null);
        });
        s.interfaces.put("insert_apply", (group, no) -> {
            JsonObject a = s.find("accounts", x -> s(x, "InsuranceAccount").equals(group));
            List<JsonObject> type = a == null ? List.of()
                    : filter(a.getAsJsonArray("applicationTypes"), t -> s(t, "id").equals(no.get("typeid")));
            if (type.isEmpty()) return fail(404, "申请类型不存在");
            JsonObject files = s.db.getAsJsonObject("files");
            if (!files.has(no.get("thumbnailpath")) || !files.has(no.get("filepath"))) return fail(404, "申请材料不存在");
            JsonArray apps = s.db.getAsJsonArray("applications");
            JsonObject app = obj("id", apps.size() + 1, "uid", no.get("uid"), "usergroup", group,
                    "typeid", type.get(0).get("id"), "typename", s(type.get(0), "typename"), "remarks", no.get("remarks"),
                    "state", Integer.parseInt(no.get("state")),
                    "indate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")),
                    "reviewdate", null, "nopauseremarks", "",
                    "thumbnailpath", no.get("thumbnailpath"), "filepath", no.get("filepath"));
            apps.add(app);
            return ok(app.get("id"), null);
        });
        // The thumbnails as uploaded (filedata ""), or the one original at the position filedata names.
        s.interfaces.put("downimage", (group, no) -> {
            JsonElement f = s.db.getAsJsonObject("files").get(no.get("filepath"));
            if (f == null) return fail(404, "文件不存在");
            if (no.get("filedata").isEmpty()) return ok(f.getAsString(), null);
            List<byte[]> parts = split(f.getAsString());
            int i = Integer.parseInt(no.get("filedata"));
            return i < parts.size() ? ok(Base64.getEncoder().encodeToString(parts.get(i)), null) : fail(404, "文件不存在");
        });
    }

    /** A record's list as it is held, or the refusal when the person has no record in the unit. */
    static JsonObject held(JsonObject record, String list) {
        return record == null ? fail(404, "没有找到该人员的参保信息") : ok(record.get(list), null);
    }

    /** The record of the unit's person id (the userid that select_user_verify gives). */
    static JsonObject byUserid(ReplacementServer s, String pid, String group) {
        return s.find("records", r -> s(r, "userid").equals(pid) && s(r, "InsuranceAccount").equals(group));
    }

    /** The images of a Base64 blob of [int32 little-endian length][bytes] frames; null when it isn't one. */
    static List<byte[]> split(String base64) {
        List<byte[]> parts = new ArrayList<>();
        try {
            ByteBuffer b = ByteBuffer.wrap(Base64.getMimeDecoder().decode(base64)).order(ByteOrder.LITTLE_ENDIAN);
            while (b.remaining() >= 4) {
                int len = b.getInt();
                if (len < 0 || len > b.remaining()) return null;
                byte[] part = new byte[len];
                b.get(part);
                parts.add(part);
            }
            return b.hasRemaining() ? null : parts;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
