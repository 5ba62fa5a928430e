// Stand-in for n.a.c_2, the shrunk build's copy of org.json's JSONObject, which the app code calls
// by its short member names. It hands on to Android's own org.json: a c_2 IS an org.json.JSONObject
// (its JSON text is JSONObject's toString), so it can be stored in, and read as, plain org.json.
// Members (org.json's alphabetical order): a=get, b=getBoolean, e=getJSONArray, f=getJSONObject,
// h=getString, i=has, k=keys, l=length, s=put, w=remove. Where org.json throws JSONException
// these throw b_2. a, e and f hand back the very object held by this one (a plain JSONObject or
// JSONArray found there is first replaced by a c_2 or n.a.a copy), so writes through it land here.
package n.a;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class c_2 extends JSONObject {
    public c_2() {
    }

    public c_2(String json) throws b_2 {
        this(parse(json));
    }

    /** A c_2 holding the same names and values as copyFrom. */
    public c_2(JSONObject copyFrom) {
        super(entries(copyFrom));
    }

    private static JSONObject parse(String json) throws b_2 {
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    private static Map<String, Object> entries(JSONObject from) {
        Map<String, Object> map = new LinkedHashMap<>();
        Iterator<String> names = from.keys();
        while (names.hasNext()) {
            String name = names.next();
            map.put(name, from.opt(name));
        }
        return map;
    }

    /** Puts a c_2 / n.a.a copy in place of a plain JSONObject / JSONArray value, and returns it. */
    private Object adopt(String name, Object value) throws JSONException {
        if (value instanceof JSONObject && !(value instanceof c_2)) {
            value = new c_2((JSONObject) value);
            put(name, value);
        } else if (value instanceof JSONArray && !(value instanceof a)) {
            value = new a((JSONArray) value);
            put(name, value);
        }
        return value;
    }

    public Object a(String name) throws b_2 {
        try {
            return adopt(name, get(name));
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public boolean b(String name) throws b_2 {
        try {
            return getBoolean(name);
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public a e(String name) throws b_2 {
        try {
            return (a) adopt(name, getJSONArray(name));
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public c_2 f(String name) throws b_2 {
        try {
            return (c_2) adopt(name, getJSONObject(name));
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public String h(String name) throws b_2 {
        try {
            return getString(name);
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public boolean i(String name) {
        return has(name);
    }

    public Iterator<String> k() {
        return keys();
    }

    public int l() {
        return length();
    }

    public c_2 s(String name, Object value) throws b_2 {
        try {
            put(name, value);
            return this;
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public Object w(String name) {
        return remove(name);
    }
}
