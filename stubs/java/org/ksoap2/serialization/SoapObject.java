// Stand-in for SoapObject of ksoap2-android: one SOAP element (namespace and name) with its child
// properties by name, as a reply's result element is read.
package org.ksoap2.serialization;

import java.util.LinkedHashMap;
import java.util.Map;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public SoapObject addProperty(String name, Object value) {
        // A repeated name overwrites the value here; ksoap2 keeps both and getProperty returns the
        // first.
        properties.put(name, value);
        return this;
    }

    /** The property of that name; one the element doesn't hold is an error, as in ksoap2. */
    public Object getProperty(String name) {
        if (!properties.containsKey(name)) {
            throw new RuntimeException("illegal property: " + name + " in " + namespace + ":" + this.name);
        }
        return properties.get(name);
    }
}
