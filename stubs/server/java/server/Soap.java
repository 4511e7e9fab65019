/*
 * The unit server's web service webandroid.asmx (SOAP 1.1) that the older screens call: its one method
 * DynamicInvoke(Xml) takes the same <Request><data code group><no>..</no></data></Request> as the second layer, so
 * each code is answered by the second layer's call of that code, on the same state. DynamicInvokeResult holds the
 * reply {Code, Msg, Data, Data2} as JSON; rows go in Data as the XML of a .NET DataTable
 * (<DocumentElement><Table>..</Table></DocumentElement>), and no rows is an answer without data (Code 404).
 * select_application_use (a user's applications of one type in one state) is added here, from the user's
 * application records.
 */
package server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import static server.ReplacementServer.GSON;
import static server.ReplacementServer.fail;
import static server.ReplacementServer.ok;
import static server.ReplacementServer.s;

final class Soap {
    static final String ENVELOPE = "http://schemas.xmlsoap.org/soap/envelope/";

    private Soap() {
    }

    static void register(ReplacementServer sv) {
        sv.interfaces.put("select_application_use", (group, no) -> {
            ReplacementServer.XmlCall records = sv.interfaces.get("select_application_record");
            JsonElement data = records == null ? null : records.run(group, Map.of("uid", no.getOrDefault("uid", ""))).get("Data");
            JsonArray rows = new JsonArray();
            if (data != null && data.isJsonArray())
                for (JsonObject r : ReplacementServer.filter(data.getAsJsonArray(), r -> s(r, "typeid").equals(no.get("typeid"))
                        && s(r, "state").equals(no.get("state")))) rows.add(r);
            return ok(rows, null);
        });
        sv.services.put("/webandroid.asmx", body -> invoke(sv, body));
    }

    /** Answers one SOAP request: the method's reply in <method>Response/<method>Result. */
    static String invoke(ReplacementServer sv, String body) {
        Element call;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            Node n = f.newDocumentBuilder().parse(new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)))
                    .getElementsByTagNameNS(ENVELOPE, "Body").item(0).getFirstChild();
            while (!(n instanceof Element)) n = n.getNextSibling();
            call = (Element) n;
        } catch (Exception e) {
            throw new IllegalArgumentException("SOAP格式错误:" + e.getMessage());
        }
        String method = call.getLocalName();
        JsonObject reply;
        if (!method.equals("DynamicInvoke")) {
            reply = fail(400, "不支持的方法:" + method);
        } else {
            Node xml = call.getElementsByTagNameNS("*", "Xml").item(0);
            reply = sv.invoke(Map.of("action", "interface", "obname", "invoke", "jsondata", xml == null ? "" : xml.getTextContent()));
            JsonElement data = reply.get("Data");
            if (data.isJsonArray() && data.getAsJsonArray().size() == 0) reply = fail(404, "没有数据");
            else if (data.isJsonArray()) reply.addProperty("Data", table(data.getAsJsonArray()));
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENVELOPE + "\"><soap:Body><"
                + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + escape(GSON.toJson(reply))
                + "</" + method + "Result></" + method + "Response></soap:Body></soap:Envelope>";
    }

    /** Rows as a DataTable's XML: one Table element a row, one child a field. */
    static String table(JsonArray rows) {
        StringBuilder b = new StringBuilder("<DocumentElement>");
        for (JsonElement row : rows) {
            b.append("<Table>");
            for (Map.Entry<String, JsonElement> e : row.getAsJsonObject().entrySet())
                b.append('<').append(e.getKey()).append('>')
                        .append(escape(e.getValue().isJsonPrimitive() ? e.getValue().getAsString() : e.getValue().isJsonNull() ? "" : e.getValue().toString()))
                        .append("</").append(e.getKey()).append('>');
            b.append("</Table>");
        }
        return b.append("</DocumentElement>").toString();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
