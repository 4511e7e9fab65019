/*
 * Stands in for the app's back end, which can't be had: the first-layer cloud (api/AppLogin/AppInvoke,
 * api/AppPay/AppPay and the pages under /!FilesData/) and the second-layer unit server
 * (api/Interfaces/Interface, whose jsondata is the XML that xml_utils builds). One server answers both
 * layers: the login records it returns carry ServerIp 127.0.0.1 and ServerPort its own port.
 * Its state is loaded from stubs/server/data.json (or -Dserver.data=<file>) and changed by the calls;
 * every reply {Code, Msg, Data, Data2} (Code 200 = success) is computed from the request and the state.
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ReplacementServer {

    /** A first-layer call; it reads the form fields (action, obname, jsondata, or AppPay's fields). */
    interface Call { JsonObject run(Map<String, String> form); }

    /** A second-layer call: the group attribute of the XML data element and its no children. */
    interface XmlCall { JsonObject run(String group, Map<String, String> no); }

    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    final HttpServer http;
    final JsonObject db;
    final String version;
    /** First layer, AppInvoke: keyed "action/obname". */
    final Map<String, Call> appInvoke = new HashMap<>();
    /** First layer, AppPay: keyed by the PayAction field. */
    final Map<String, Call> appPay = new HashMap<>();
    /** Second layer: keyed by the XML code attribute. */
    final Map<String, XmlCall> interfaces = new HashMap<>();
    /** Pages under /!FilesData/: keyed by file name, given the folders in front of it. */
    final Map<String, Function<String[], String>> pages = new HashMap<>();
    /** Web services (.asmx): keyed by path, given the request's body, the reply's body. */
    final Map<String, Function<String, String>> services = new HashMap<>();
    /** The SMS code last issued to each phone (sent to it, not in the reply), until a login, registration or phone change uses it. */
    final Map<String, String> smsCodes = new HashMap<>();
    final Random random = new Random();

    public static ReplacementServer start(int port) throws IOException {
        return new ReplacementServer(port);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        ReplacementServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Replacement server on http://127.0.0.1:" + s.port() + "/");
    }

    ReplacementServer(int port) throws IOException {
        db = JsonParser.parseString(new String(Files.readAllBytes(
                Paths.get(System.getProperty("server.data", "stubs/server/data.json"))), StandardCharsets.UTF_8))
                .getAsJsonObject();
        version = manifestVersion();

        appInvoke.put("select/version", f -> ok(version, null));
        appInvoke.put("select/msghmacarea", f -> {
            JsonArray rows = new JsonArray();
            for (JsonElement c : db.getAsJsonArray("smsExempt")) rows.add(obj("areacode", c.getAsString()));
            return ok(rows, null);
        });
        appInvoke.put("select/opencity", f -> {
            JsonArray rows = new JsonArray();
            for (JsonObject c : all("cities", c -> true))
                rows.add(obj("areaname", s(c, "name"), "areacode", c.get("open").getAsBoolean() ? s(c, "code") : ""));
            return ok(rows, null);
        });
        appInvoke.put("login/generaluser", this::loginGeneral);
        appInvoke.put("login/enterpriseuser", this::loginStaff);
        appInvoke.put("verify/phonehmac", f -> {
            String phone = s(json(f), "telephone");
            if (!phone.matches("1\\d{10}")) return fail(400, "手机号码格式错误");
            String code = String.format("%06d", random.nextInt(1000000));
            smsCodes.put(phone, code);
            return ok(new JsonObject(), null);
        });
        appInvoke.put("select/loginimages", f -> {
            JsonObject q = json(f);
            JsonObject ad = null;
            for (JsonObject a : all("adverts", x -> s(x, "AreaCode").equals(s(q, "AreaCode"))
                    && (s(x, "account").isEmpty() || s(x, "account").equals(s(q, "account"))))) ad = a;
            if (ad == null || s(ad, "PicCode").equals(s(q, "PicCode"))) return ok(null, null);
            return ok(s(ad, "PicCode"), s(ad, "image"));
        });
        appInvoke.put("verify/idcardinfor", f -> {
            JsonObject q = json(f);
            JsonArray rows = new JsonArray();
            for (JsonObject r : records(s(q, "IdCard"), s(q, "AreaCode"))) rows.add(recordRow(r));
            if (rows.size() == 0) return fail(404, "当前城市没有找到该人员的参保信息");
            return ok(rows, payItems(find("people", p -> s(p, "IdCard").equalsIgnoreCase(s(q, "IdCard"))), List.of(s(q, "AreaCode"))));
        });
        appInvoke.put("update/status", f -> {
            JsonObject q = json(f);
            JsonObject p = find("people", x -> s(x, "Id").equals(s(q, "UserId")));
            JsonObject item = find("products", x -> s(x, "productid").equals(s(q, "ProductId")));
            if (p == null || item == null) return fail(404, "用户或商品不存在");
            int left = payStatus(p, item);
            if (left <= 0) return fail(400, "剩余次数不足");
            p.getAsJsonObject("PayStatus").addProperty(s(item, "productid"), left - 1);
            return ok(left - 1, null);
        });

        interfaces.put("select_user_verify", (group, no) -> {
            JsonObject r = record(no.get("ICCARD"), group);
            if (r == null) return fail(404, "没有找到该人员的参保信息");
            return ok(rows(obj("idcardverify", r.get("idcardverify"), "policeverify", r.get("policeverify"),
                    "userid", r.get("userid"))), null);
        });
        interfaces.put("verify_cycle", (group, no) -> {
            JsonObject r = record(no.get("ICCARD"), group);
            if (r == null) return fail(404, "没有找到该人员的参保信息");
            String msg = "", year = String.valueOf(LocalDate.now().getYear());
            for (JsonObject c : list(r, "checks"))
                if (s(c, "indate").startsWith(year)) msg = "本年度已于" + s(c, "indate").substring(0, 10) + "通过核查,无需重复核查";
            return ok(rows(obj("return_value", r.get("register"), "return_msg", msg)), null);
        });
        interfaces.put("select_failnum", (group, no) -> {
            JsonObject r = record(no.get("idcard"), group);
            if (r == null) return fail(404, "没有找到该人员的参保信息");
            int failnum = r.get("failnum").getAsInt();
            return ok(rows(obj("failnum", failnum, "remotelock", failnum >= 3 ? 2 : 0)), null);
        });

        interfaces.put("select_modular", (group, no) -> {
            JsonObject a = find("accounts", x -> s(x, "InsuranceAccount").equals(group));
            if (a == null) return fail(404, "没有找到该社保单位");
            return ok(rows(obj("hide", s(a, "hide"), "development", s(a, "development"))), null);
        });

        pages.put("App_FatherPage.html", dirs -> dirs.length == 0 ? cloudPage()
                : dirs.length == 3 && dirs[0].equals("!html") ? accountPage(dirs[1], dirs[2]) : null);

        Account.register(this);
        Lookups.register(this);
        Pay.register(this);
        Help.register(this);
        Soap.register(this);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    // ---------------------------------------------------------------- transport

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = path(ex);
            if (path.startsWith("/!FilesData/")) {
                String[] parts = path.substring("/!FilesData/".length()).split("/");
                Function<String[], String> page = pages.get(parts[parts.length - 1]);
                String html = page == null ? null : page.apply(Arrays.copyOf(parts, parts.length - 1));
                send(ex, html == null ? 404 : 200, "text/html; charset=utf-8", html == null ? "<html><body>404</body></html>" : html);
                return;
            }
            if (services.containsKey(path)) {
                send(ex, 200, "text/xml; charset=utf-8",
                        services.get(path).apply(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                return;
            }
            Map<String, String> form = form(ex.getRequestURI().getRawQuery() + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            JsonObject reply;
            if (path.equalsIgnoreCase("/api/AppLogin/AppInvoke")) {
                Call c = appInvoke.get(form.get("action") + "/" + form.get("obname"));
                reply = c == null ? fail(400, "不支持的调用:" + form.get("action") + "/" + form.get("obname")) : c.run(form);
            } else if (path.equalsIgnoreCase("/api/AppPay/AppPay")) {
                Call c = appPay.get(form.get("PayAction"));
                reply = c == null ? fail(400, "不支持的支付方式:" + form.get("PayAction")) : c.run(form);
            } else if (path.equalsIgnoreCase("/api/Interfaces/Interface")) {
                reply = invoke(form);
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "not found: " + path);
                return;
            }
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply));
        } catch (RuntimeException e) {
            send(ex, 200, "application/json; charset=utf-8", GSON.toJson(fail(500, "服务器错误:" + e)));
        }
    }

    /** The request path, repeated slashes folded. */
    static String path(HttpExchange ex) {
        return URLDecoder.decode(ex.getRequestURI().getRawPath().replaceAll("/+", "/"), StandardCharsets.UTF_8);
    }

    static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> f = new HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) f.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Second layer: action=interface, obname=invoke, jsondata=<Request><data code group><no>..</no></data></Request>. */
    JsonObject invoke(Map<String, String> form) {
        if (!"interface".equals(form.get("action")) || !"invoke".equals(form.get("obname")))
            return fail(400, "不支持的调用:" + form.get("action") + "/" + form.get("obname"));
        Element data;
        try {
            data = (Element) DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(form.getOrDefault("jsondata", "").getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagName("data").item(0);
        } catch (Exception e) {
            return fail(400, "XML格式错误:" + e.getMessage());
        }
        if (data == null) return fail(400, "XML中没有data节点");
        Map<String, String> no = new LinkedHashMap<>();
        NodeList nos = data.getElementsByTagName("no");
        if (nos.getLength() > 0)
            for (Node n = nos.item(0).getFirstChild(); n != null; n = n.getNextSibling())
                if (n instanceof Element) no.put(n.getNodeName(), n.getTextContent());
        XmlCall c = interfaces.get(data.getAttribute("code"));
        return c == null ? fail(400, "不支持的接口:" + data.getAttribute("code")) : c.run(data.getAttribute("group"), no);
    }

    // ---------------------------------------------------------------- sign-in

    JsonObject loginGeneral(Map<String, String> f) {
        JsonObject q = json(f);
        JsonObject p;
        String way = s(q, "loginway");
        if (way.equals("1")) {
            String phone = s(q, "TelePhone");
            if (!smsChecked(null, phone, s(q, "PhoneHMAC"))) return fail(401, "验证码错误");
            p = find("people", x -> s(x, "TelePhone").equals(phone));
            if (p == null) return fail(404, "该手机号码尚未注册");
        } else if (way.equals("2") || way.equals("3") || way.equals("5")) {
            String name = way.equals("2") ? s(q, "IdCard") : s(q, "name");
            p = find("people", x -> matches(x, name, !way.equals("2")));
            if (p == null) return fail(404, "用户不存在");
            if (!s(p, "PassWord").equals(s(q, "password"))) return fail(401, "密码错误");
        } else {
            return fail(400, "不支持的登录方式:" + way);
        }
        if (s(q, "LoginAction").equals("1")) { // signed in on the login screen: this phone becomes the user's
            p.addProperty("IMEI", s(q, "IMEI"));
            p.addProperty("IMSI", s(q, "IMSI"));
        }
        // The records in the requested city, else in the city the user registered in.
        String area = s(q, "areacode");
        List<JsonObject> rs = records(s(p, "IdCard"), area);
        if (rs.isEmpty()) rs = records(s(p, "IdCard"), area = s(p, "AreaCode"));
        JsonArray rows = new JsonArray();
        for (JsonObject r : rs) rows.add(userRow(recordRow(r), p, area));
        if (rs.isEmpty()) { // no insurance record yet: one row without a unit server
            JsonObject row = obj("ServerIp", "", "ServerPort", "", "InsuranceAccount", "", "InsuranceName", "",
                    "ServerArea", area, "InsuranceType", 0, "IsNeedPay", false, "IsCarrieroperator", false, "IsCarrierMsg", "");
            rows.add(userRow(row, p, area));
        }
        return ok(rows, payItems(p, List.of(area)));
    }

    JsonObject loginStaff(Map<String, String> f) {
        JsonObject q = json(f);
        JsonObject st = find("staff", x -> matches(x, s(q, "name"), true));
        if (st == null) return fail(404, "工作人员不存在");
        if (!s(st, "PassWord").equals(s(q, "password"))) return fail(401, "密码错误");
        boolean known = false;
        for (JsonElement c : st.getAsJsonArray("PhoneCodes")) known |= c.getAsString().equals(s(q, "phonecode"));
        if (!known) return fail(403, "本手机尚未登记,注册码:" + s(q, "phonecode"));
        st.addProperty("IMEI", s(q, "IMEI"));
        st.addProperty("IMSI", s(q, "IMSI"));
        JsonObject a = find("accounts", x -> s(x, "InsuranceAccount").equals(s(st, "InsuranceAccount")));
        JsonObject row = unitRow(a);
        row.addProperty("IsCarrierMsg", "");
        return ok(rows(userRow(row, st, s(a, "ServerArea"))), null);
    }

    /** Whether the code is the one last sent to the phone, or the area (none at login) sends none; a code serves once. */
    boolean smsChecked(String area, String phone, String code) {
        for (JsonElement c : db.getAsJsonArray("smsExempt")) if (c.getAsString().equals(area)) return true;
        String sent = smsCodes.get(phone);
        if (sent == null || !sent.equalsIgnoreCase(code)) return false;
        smsCodes.remove(phone);
        return true;
    }

    /** Whether a user is the one named by an ID number, or (when by any) by phone or user name too. */
    static boolean matches(JsonObject u, String name, boolean byAny) {
        return !name.isEmpty() && (s(u, "IdCard").equalsIgnoreCase(name)
                || byAny && (s(u, "TelePhone").equals(name) || s(u, "UserName").equals(name)));
    }

    /** A login row: the record's fields with the user's own in front. */
    static JsonObject userRow(JsonObject row, JsonObject u, String area) {
        for (String k : new String[] {"Id", "IdCard", "PassWord", "UserName", "Name", "TelePhone", "IMEI", "IMSI"})
            row.add(k, u.get(k));
        row.addProperty("AreaCode", area);
        return row;
    }

    // ---------------------------------------------------------------- state

    /** The insurance records of an ID number in an area (area = the unit's ServerArea). */
    List<JsonObject> records(String idcard, String area) {
        return all("records", r -> s(r, "IdCard").equalsIgnoreCase(idcard) && s(unit(r), "ServerArea").equals(area));
    }

    /** The record of an ID number in a unit (the XML group). */
    JsonObject record(String idcard, String account) {
        return find("records", r -> s(r, "IdCard").equalsIgnoreCase(idcard) && s(r, "InsuranceAccount").equals(account));
    }

    JsonObject unit(JsonObject r) {
        return find("accounts", a -> s(a, "InsuranceAccount").equals(s(r, "InsuranceAccount")));
    }

    /** The unit's fields as the callers read them; the unit server is this server. */
    JsonObject unitRow(JsonObject a) {
        return obj("ServerIp", "127.0.0.1", "ServerPort", String.valueOf(port()),
                "InsuranceAccount", s(a, "InsuranceAccount"), "InsuranceName", s(a, "InsuranceName"),
                "ServerArea", s(a, "ServerArea"), "InsuranceType", a.get("InsuranceType"),
                "IsNeedPay", a.get("IsNeedPay"), "IsCarrieroperator", a.get("IsCarrieroperator"));
    }

    /** An insurance record as idcardinfor gives it (UserName and Name: the name on the record). */
    JsonObject recordRow(JsonObject r) {
        JsonObject row = unitRow(unit(r));
        for (String k : new String[] {"IdCard", "TelePhone", "IsCarrierMsg"}) row.add(k, r.get(k));
        row.add("UserName", r.get("Name"));
        row.add("Name", r.get("Name"));
        return row;
    }

    /** The pay items of the areas, each with this user's status (the item's own when no user or none set). */
    JsonArray payItems(JsonObject user, List<String> areas) {
        JsonArray items = new JsonArray();
        for (JsonObject it : all("products", x -> areas.contains(s(x, "productarea")))) {
            JsonObject item = it.deepCopy();
            item.addProperty("status", user == null ? it.get("status").getAsInt() : payStatus(user, it));
            items.add(item);
        }
        return items;
    }

    static int payStatus(JsonObject user, JsonObject item) {
        JsonElement st = user.getAsJsonObject("PayStatus").get(s(item, "productid"));
        return st != null ? st.getAsInt() : item.get("status").getAsInt();
    }

    JsonObject find(String list, Predicate<JsonObject> p) {
        List<JsonObject> l = all(list, p);
        return l.isEmpty() ? null : l.get(0);
    }

    List<JsonObject> all(String list, Predicate<JsonObject> p) {
        return filter(db.getAsJsonArray(list), p);
    }

    static List<JsonObject> list(JsonObject o, String key) {
        return o.has(key) ? filter(o.getAsJsonArray(key), x -> true) : new ArrayList<>();
    }

    static List<JsonObject> filter(JsonArray a, Predicate<JsonObject> p) {
        List<JsonObject> l = new ArrayList<>();
        for (JsonElement e : a) if (p.test(e.getAsJsonObject())) l.add(e.getAsJsonObject());
        return l;
    }

    /** versionCode of src/main/AndroidManifest.xml (or -Dserver.manifest=<file>); else the seed's version. */
    String manifestVersion() {
        Path m = Paths.get(System.getProperty("server.manifest", "src/main/AndroidManifest.xml"));
        try {
            Matcher v = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(Files.readString(m));
            if (v.find()) return v.group(1);
        } catch (IOException e) {
            // no manifest here: the seed's version stands
        }
        return s(db, "version");
    }

    // ---------------------------------------------------------------- pages

    /** The find tab's page before login: the open cities and their units' pages. */
    String cloudPage() {
        StringBuilder b = new StringBuilder("<h3>开通服务的城市</h3><ul>");
        for (JsonObject c : all("cities", c -> c.get("open").getAsBoolean())) {
            b.append("<li>").append(s(c, "name"));
            for (JsonObject a : all("accounts", a -> s(a, "ServerArea").equals(s(c, "code"))))
                b.append(" <a href=\"/!FilesData/!html/").append(s(c, "code")).append('/').append(s(a, "InsuranceAccount"))
                        .append("/App_FatherPage.html\">").append(s(a, "InsuranceName").replace("+", " ")).append("</a>");
            b.append("</li>");
        }
        return html("发现", b.append("</ul>").toString());
    }

    /** The find tab's page of one unit in one city: its news. */
    String accountPage(String area, String account) {
        JsonObject a = find("accounts", x -> s(x, "InsuranceAccount").equals(account) && s(x, "ServerArea").equals(area));
        if (a == null) return null;
        StringBuilder b = new StringBuilder("<h3>").append(s(a, "InsuranceName").replace("+", " ")).append("</h3>");
        for (JsonObject n : list(a, "news"))
            b.append("<h4>").append(s(n, "title")).append("</h4><p>").append(s(n, "date")).append("</p><p>")
                    .append(s(n, "text")).append("</p>");
        return html(s(a, "InsuranceName").replace("+", " "), b.toString());
    }

    static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
    }

    // ---------------------------------------------------------------- replies

    static JsonObject ok(Object data, Object data2) {
        JsonObject r = obj("Code", 200, "Msg", "成功", "Data", data);
        r.add("Data2", GSON.toJsonTree(data2));
        return r;
    }

    static JsonObject fail(int code, String msg) {
        JsonObject r = obj("Code", code, "Msg", msg, "Data", null);
        r.add("Data2", null);
        return r;
    }

    /** jsondata as a JSON object (empty when it is none, e.g. the literal 无). */
    static JsonObject json(Map<String, String> form) {
        try {
            return JsonParser.parseString(form.getOrDefault("jsondata", "")).getAsJsonObject();
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], GSON.toJsonTree(kv[i + 1]));
        return o;
    }

    static JsonArray rows(JsonObject... os) {
        JsonArray a = new JsonArray();
        for (JsonObject o : os) a.add(o);
        return a;
    }

    static String s(JsonObject o, String k) {
        JsonElement e = o == null ? null : o.get(k);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
