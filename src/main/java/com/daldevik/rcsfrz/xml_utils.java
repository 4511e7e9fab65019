/*
 * Builds a request XML string: code and group become attributes of the data element, and each
 * key/value pair added through no_add becomes a child element inside the no element. Adding the
 * same key again replaces its value.
 */
package com.daldevik.rcsfrz;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * <Request><data code='[code]' group='[group]'><no>[no]</no></data></Request>
 * 封装XML传输之发送部分
 * 
 */
public class xml_utils {
	String code = "";
	String group="";
	Map<String, String> no = new HashMap<String, String>();
	
	public xml_utils(String code,String group){
		this.code=code;
		this.group=group;
	}

	public void no_add(String key, String value) {
		no.put(key, value);
	}


	/**
	 * For code "A1", group "g" and the pair id=5, the result is <Request><data code='A1'
	 * group='g'><no><id>5</id></no></data></Request>. HashMap order decides the order of the
	 * children. Only values are escaped; keys, code and group are inserted as given.
	 */
	public String get_String() {
		String str="<Request><data code='[code]' group='[group]'><no>[no]</no></data></Request>";
		String str_no="";
		Set<Map.Entry<String, String>> set = no.entrySet();
		for (Iterator<Map.Entry<String, String>> it = set.iterator(); it
				.hasNext();) {
			Map.Entry<String, String> entry = it.next();
			String key = entry.getKey();
			String value = escape_xml(entry.getValue());
			str_no=str_no+"<"+key+">"+value+"</"+key+">";
		}
		str=str.replace("[code]", code);
		str=str.replace("[group]", group);
		str=str.replace("[no]", str_no);
		return str;
	}

	//转义XML特殊字符
	private static String escape_xml(String value) {
		// A null value is returned as null, so the concatenation above writes the text "null"
		// inside the element.
		if (value == null) {
			return null;
		}
		// The ampersand is replaced first so the entities added afterwards are not escaped again:
		// "<" becomes "&lt;", not "&amp;lt;".
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("'", "&apos;").replace("\"", "&quot;");
	}
}
