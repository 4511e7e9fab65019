/*
 * A mutable XML node: tag name, optional text, attributes in insertion order and ordered children.
 * XmlUtil.elementToXml walks it recursively to produce markup.
 */
package com.daldevik.rcsfrz.Utils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XML节点,由XmlUtil.elementToXml转成字符串
 */
public class Element {
    String name;
    String nodeText;
    /**
     * LinkedHashMap keeps attributes in the order added; re-adding a name replaces the value but
     * keeps its first position.
     */
    Map<String, String> properties = new LinkedHashMap<String, String>();
    List<Element> children = new ArrayList<Element>();

    public Element(String name) {
        this.name = name;
    }

    /** 添加属性 */
    public void addProperty(String name, String value) {
        properties.put(name, value);
    }

    /** 添加子节点 */
    public void addChild(Element element) {
        children.add(element);
    }

    /** 节点文本 */
    public void setNodeText(String nodeText) {
        this.nodeText = nodeText;
    }
}
