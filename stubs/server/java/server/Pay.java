/*
 * The replacement server's payments: module fees through AppPay (PayAction 1 Alipay, 2 WeChat), the payment
 * services' reports on the orders (PayAction notify, at the address each order hands out), the order and pay
 * status queries, the person's trades, and the personal contribution (fee bases, notice, insert_payment).
 * No payment service stands behind it: the server also plays their side of an order (the Alipay order string,
 * the WeChat prepay session), and an order is paid only once its service reports it so.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

import static server.ReplacementServer.*;

class Pay {
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    static void register(ReplacementServer s) {
        s.appPay.put("1", f -> {
            JsonObject o = order(s, f, "1", JsonParser.parseString(JsonParser.parseString(f.getOrDefault("Params", "{}"))
                    .getAsJsonObject().get("biz_content").getAsString()).getAsJsonObject(), "totalamount", 1);
            if (!o.has("ordercode")) return o;
            // The order string carries only these four fields and no signature, whereas an Alipay
            // app order string also names the app id and method and is signed by the merchant.
            return ok("out_trade_no=" + s(o, "ordercode") + "&total_amount=" + s(o, "totalamount")
                    + "&subject=" + enc(s(o, "pname")) + "&notify_url=" + enc(notifyUrl(s, o)), null);
        });
        s.appPay.put("2", f -> {
            JsonObject o = order(s, f, "2", JsonParser.parseString(f.getOrDefault("Params", "{}")).getAsJsonObject(), "TOTAL_FEE", 100);
            if (!o.has("ordercode")) return o;
            // Here the appid and mch_id are fixed and prepay_id is the order's notify address,
            // whereas WeChat Pay returns a prepay_id from its unified order call. The sign below
            // is the MD5 of the fields in this order with a trailing '&' and no key, whereas
            // WeChat Pay sorts the fields and appends the merchant's API key before hashing.
            String[][] kv = {{"appid", "wxrcsfrzpay"}, {"mch_id", "1000000001"}, {"prepay_id", notifyUrl(s, o)},
                    {"nonce_str", Long.toHexString(s.random.nextLong())}, {"timestamp", "" + System.currentTimeMillis() / 1000},
                    {"package", "Sign=WXPay"}};
            StringBuilder signed = new StringBuilder(), xml = new StringBuilder("<xml>");
            for (String[] p : kv) {
                signed.append(p[0]).append('=').append(p[1]).append('&');
                xml.append('<').append(p[0]).append('>').append(p[1].replace("&", "&amp;")).append("</").append(p[0]).append('>');
            }
            return ok(xml.append("<sign>").append(md5(signed.toString())).append("</sign></xml>").toString(), s(o, "ordercode"));
        });
        s.appPay.put("notify", f -> {
            JsonObject o = s.find("orders", x -> s(x, "ordercode").equals(f.get("out_trade_no")));
            if (o == null) return fail(404, "订单不存在");
            // The order is marked paid on the reported status alone, with no signature check,
            // whereas Alipay and WeChat Pay sign their notifications for the merchant to verify.
            if ("TRADE_SUCCESS".equals(f.get("trade_status")) || "SUCCESS".equals(f.get("result_code"))) {
                o.addProperty("paid", true);
                o.addProperty("updatetime", LocalDateTime.now().format(TIME));
            }
            return ok("success", null);
        });
        s.appInvoke.put("select/payorders", f -> {
            JsonObject q = json(f);
            JsonObject o = s.find("orders", x -> s(x, "ordercode").equals(s(q, "ordercode")) && s(x, "payaction").equals(s(q, "payaction")));
            return o == null ? fail(404, "订单不存在") : ok(o.get("paid").getAsBoolean(), null);
        });
        s.appInvoke.put("select/status", f -> {
            JsonObject q = json(f);
            JsonObject p = s.find("people", x -> s(x, "Id").equals(s(q, "UserId")));
            JsonObject item = s.find("products", x -> s(x, "productid").equals(s(q, "ProductId")));
            return p == null || item == null ? fail(404, "用户或商品不存在") : ok(payStatus(p, item), null);
        });
        s.appInvoke.put("select/persontrades", f -> {
            JsonArray rows = new JsonArray();
            for (JsonObject o : s.all("orders", x -> s(x, "UserId").equals(f.get("jsondata")) && x.get("paid").getAsBoolean()))
                rows.add(obj("pname", s(o, "pname"), "totalamount", o.get("totalamount"), "updatetime", s(o, "updatetime")));
            return ok(rows, null);
        });
        s.appInvoke.put("select/basefee", f -> {
            JsonObject a = account(s, json(f));
            return a == null ? fail(404, "没有找到该社保的缴费基数") : ok(a.get("feeBases"), null);
        });
        s.interfaces.put("insert_payment", (group, no) -> {
            JsonObject r = Lookups.byUserid(s, no.get("pid"), group);
            if (r == null) return fail(404, "没有找到该人员的参保信息");
            for (JsonObject p : list(r, "payments"))
                if (s(p, "jfyear").equals(no.get("jfyear"))) return fail(201, "当前年份已经缴纳");
            r.getAsJsonArray("payments").add(obj("jfyear", no.get("jfyear"), "fee", Double.parseDouble(no.get("fee")),
                    "indate", LocalDateTime.now().format(TIME)));
            return ok(null, null);
        });
    }

    /** A new order of the user for the pay item if the amount asked (yuan times unit) is its price; else the refusal. */
    static JsonObject order(ReplacementServer s, Map<String, String> f, String payaction, JsonObject params, String amountKey, int unit) {
        JsonObject p = s.find("people", x -> s(x, "Id").equals(f.get("UserId")));
        JsonObject item = s.find("products", x -> s(x, "productid").equals(f.get("Products"))
                && s(x, "productarea").equals(f.get("AreaCode")) && s(x, "csitype").equals(f.get("CsiType")));
        if (p == null || item == null) return fail(404, "用户或商品不存在");
        double price = item.get("price").getAsDouble();
        if (Math.abs(Double.parseDouble(s(params, amountKey)) - price * unit) > 1e-6) return fail(400, "支付金额与商品价格不符");
        JsonArray orders = s.db.getAsJsonArray("orders");
        JsonObject o = obj("ordercode", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + (orders.size() + 1),
                "UserId", s(p, "Id"), "productid", item.get("productid"), "pname", s(item, "pname"), "totalamount", price,
                "payaction", payaction, "paid", false, "updatetime", LocalDateTime.now().format(TIME));
        orders.add(o);
        return o;
    }

    /** Where the order's payment service reports it. */
    static String notifyUrl(ReplacementServer s, JsonObject o) {
        return "http://127.0.0.1:" + s.port() + "/api/AppPay/AppPay?PayAction=notify&out_trade_no=" + s(o, "ordercode");
    }

    /** The unit named by account in areacode. */
    static JsonObject account(ReplacementServer s, JsonObject q) {
        return s.find("accounts", a -> s(a, "InsuranceAccount").equals(s(q, "account")) && s(a, "ServerArea").equals(s(q, "areacode")));
    }

    static String enc(String v) {
        return URLEncoder.encode(v, StandardCharsets.UTF_8);
    }

    static String md5(String v) {
        try {
            return String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(v.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
