/*
 * Turns Element trees into XML text and turns parsed XML into JSON through Gson. elementToXml
 * writes attributes in insertion order with single quotes, then the text, then the children,
 * recursively. xml2JSON parses with DOM and maps each element by its element children: repeated
 * names collect into arrays, and an element with no element children becomes its text.
 */
package com.daldevik.rcsfrz.Utils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * XML工具: Element转XML字符串, XML转JSON
 */
public class XmlUtil {

    /** 与xml_utils相同格式: <Request><data code='..' group='..'><no>..</no></data></Request> */
    public static String elementToXml(Element element) {
        // Tag and attribute names are written raw; only values and text are escaped. No XML
        // declaration is added, and an empty node still gets a pair of tags, e.g. <data
        // code='1'></data>.
        StringBuilder xml = new StringBuilder("<" + element.name);
        for (Map.Entry<String, String> entry : element.properties.entrySet()) {
            xml.append(" ").append(entry.getKey()).append("='").append(escape(entry.getValue())).append("'");
        }
        xml.append(">");
        // Text is written before the children; null text writes nothing.
        if (element.nodeText != null) {
            xml.append(escape(element.nodeText));
        }
        for (Element child : element.children) {
            xml.append(elementToXml(child));
        }
        return xml.append("</").append(element.name).append(">").toString();
    }

    /**
     * XML转JSON: {"根节点":{"子节点":..}}, 同名子节点成数组, 无子节点的取文本
     * 如 <DocumentElement><Table>..</Table></DocumentElement> 得 {"DocumentElement":{"Table":[{..},{..}]}}
     */
    public static String xml2JSON(String xml) {
        try {
            // The parser is not namespace aware, so names keep any prefix; any parse failure
            // returns null.
            org.w3c.dom.Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
            JsonObject json = new JsonObject();
            json.add(root.getNodeName(), toJson(root));
            return json.toString();
        } catch (Exception e) {
            return null;
        }
    }

    private static JsonElement toJson(org.w3c.dom.Element element) {
        JsonObject object = new JsonObject();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only element children count; text beside child elements is dropped.
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            JsonElement value = toJson((org.w3c.dom.Element) node);
            JsonElement old = object.get(node.getNodeName());
            if (old == null) {
                object.add(node.getNodeName(), value);
            } else if (old.isJsonArray()) {
                old.getAsJsonArray().add(value);
            } else {
                JsonArray array = new JsonArray();
                array.add(old);
                array.add(value);
                object.add(node.getNodeName(), array);
            }
        }
        if (object.size() == 0) {
            // A leaf becomes its text as a string, so <n>5</n> gives "5" and <a/> gives "".
            return new JsonPrimitive(element.getTextContent());
        }
        return object;
    }

    //转义XML特殊字符
    static String escape(String value) {
        if (value == null) {
            // null passes through, and StringBuilder then appends it as the text "null".
            return null;
        }
        // & is replaced first so the entities added by later replacements are not escaped again;
        // e.g. "a<b&c" becomes "a&lt;b&amp;c".
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("'", "&apos;").replace("\"", "&quot;");
    }
}
