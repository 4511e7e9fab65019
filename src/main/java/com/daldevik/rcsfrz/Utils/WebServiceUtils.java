/*
 * Sends HTTP requests through HttpURLConnection in two forms: URL-encoded form posts returned as
 * raw text, and SOAP 1.1 calls whose response element is flattened into a SoapObject. Both forms
 * go through send, which writes the body, treats any status other than 200 as failure and decodes
 * the reply with the given charset. Errors reach callers as null, never as exceptions.
 * callWebService also stores the last URL and method in public static fields that each call
 * overwrites.
 */
package com.daldevik.rcsfrz.Utils;

import android.os.Handler;
import android.os.Looper;

import org.ksoap2.serialization.SoapObject;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * 网络访问: HTTP表单请求(新接口) 和 WebService(SOAP 1.1)调用
 */
public class WebServiceUtils {
    /** 网络访问地址 */
    public static String web_url;
    /** WEB调用接口方法名称 */
    public static String web_methodName;

    /**
     * Used as the default namespace of the method element and as the prefix of the SOAPAction
     * value.
     */
    private static final String NAMESPACE = "http://tempuri.org/";
    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /**
     * 表单方式提交参数(application/x-www-form-urlencoded), 返回内容; 任何失败或超时返回null.
     * 阻塞调用, 需在子线程中执行
     */
    public static String HttpRequest(String url, SortedMap<String, String> params, String charset, String method) {
        try {
            StringBuilder body = new StringBuilder();
            if (params != null) {
                // Pairs are joined in the SortedMap's key order; e.g. {a=1, b=x y} gives
                // "a=1&b=x+y". Null params send an empty body, and a null value throws inside the
                // try, so the whole call returns null.
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    if (body.length() > 0) {
                        body.append("&");
                    }
                    body.append(URLEncoder.encode(entry.getKey(), charset)).append("=")
                            .append(URLEncoder.encode(entry.getValue(), charset));
                }
            }
            return send(url, method, "application/x-www-form-urlencoded; charset=" + charset, null,
                    body.toString().getBytes(charset), charset);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 调用WebService方法, 在主线程中把结果(失败为null)交给回调
     */
    public static void callWebService(final String url, final String methodName, final HashMap<String, String> properties,
                                      final WebServiceCallBack webServiceCallBack) {
        // These statics are written on the caller's thread before the request starts.
        web_url = url;
        web_methodName = methodName;
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // soap blocks on the network here, off the main thread; only the finished result
                // is posted back.
                final SoapObject result = soap(url, methodName, properties);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        webServiceCallBack.callBack(result);
                    }
                });
            }
        }).start();
    }

    private static SoapObject soap(String url, String methodName, HashMap<String, String> properties) {
        try {
            // Each property becomes a child element with escaped text, but keys go in raw as tag
            // names; HashMap order leaves the parameter order in the body unspecified.
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                    + SOAP_ENV + "\"><soap:Body><" + methodName + " xmlns=\"" + NAMESPACE + "\">");
            for (Map.Entry<String, String> entry : properties.entrySet()) {
                xml.append("<").append(entry.getKey()).append(">").append(XmlUtil.escape(entry.getValue()))
                        .append("</").append(entry.getKey()).append(">");
            }
            xml.append("</").append(methodName).append("></soap:Body></soap:Envelope>");
            String response = send(url, "POST", "text/xml; charset=utf-8", "\"" + NAMESPACE + methodName + "\"",
                    xml.toString().getBytes("UTF-8"), "UTF-8");
            if (response == null) {
                return null;
            }
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed for getElementsByTagNameNS to find Body in the SOAP
            // envelope namespace.
            factory.setNamespaceAware(true);
            Node node = factory.newDocumentBuilder().parse(new InputSource(new StringReader(response)))
                    .getElementsByTagNameNS(SOAP_ENV, "Body").item(0).getFirstChild();
            // Skips whitespace text before the response element; if Body has no element child,
            // node becomes null and the caught exception returns null.
            while (node.getNodeType() != Node.ELEMENT_NODE) {
                node = node.getNextSibling();
            }
            // <方法名Response><方法名Result>..</方法名Result></方法名Response>
            SoapObject result = new SoapObject(node.getNamespaceURI(), node.getLocalName());
            // Each direct element child becomes one property holding its full text, so nested
            // structure is flattened; e.g. <GetDataResult>abc</GetDataResult> becomes
            // GetDataResult="abc".
            for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
                if (child.getNodeType() == Node.ELEMENT_NODE) {
                    result.addProperty(child.getLocalName(), child.getTextContent());
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    private static String send(String url, String method, String contentType, String soapAction, byte[] body,
                               String charset) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Connect timeout is 10 s and read timeout 30 s; a timeout propagates to the callers,
            // which return null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", contentType);
            if (soapAction != null) {
                conn.setRequestProperty("SOAPAction", soapAction);
            }
            // The body must be written before getResponseCode, which sends the request and reads
            // the status.
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.close();
            // Any status other than 200, including other 2xx codes, returns null without reading
            // the body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            return new String(bytes.toByteArray(), charset);
        } finally {
            // Runs on success and on exception alike.
            conn.disconnect();
        }
    }

    public interface WebServiceCallBack {
        void callBack(SoapObject result);
    }
}
