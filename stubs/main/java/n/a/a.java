// Stand-in for n.a.a, the shrunk build's copy of org.json's JSONArray, which the app code calls by
// its short member names. It hands on to Android's own org.json: an n.a.a IS an org.json.JSONArray
// (its JSON text is JSONArray's toString), so it can be stored in, and read as, plain org.json.
// Members (org.json's alphabetical order): d=getJSONObject(int), e=getString(int), h=length,
// m=put. Where org.json throws JSONException these throw n.a.b_2. d hands back the very object
// held at that index (a plain JSONObject found there is first replaced by a c_2 copy), so writes
// through it land in this array.
package n.a;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class a extends JSONArray {
    public a() {
    }

    public a(Collection<?> copyFrom) {
        super(copyFrom);
    }

    public a(String json) throws b_2 {
        this(elements(parse(json)));
    }

    /** An array of the elements of a Java array (org.json's JSONArray(Object)). */
    public a(Object array) throws b_2 {
        this(elements(fromArray(array)));
    }

    a(JSONArray copyFrom) {
        this(elements(copyFrom));
    }

    private static JSONArray parse(String json) throws b_2 {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    private static JSONArray fromArray(Object array) throws b_2 {
        try {
            return new JSONArray(array);
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    private static List<Object> elements(JSONArray from) {
        List<Object> list = new ArrayList<>();
        for (int index = 0; index < from.length(); index++) {
            list.add(from.opt(index));
        }
        return list;
    }

    public c_2 d(int index) throws b_2 {
        try {
            JSONObject value = getJSONObject(index);
            if (value instanceof c_2) {
                return (c_2) value;
            }
            c_2 copy = new c_2(value);
            put(index, copy);
            return copy;
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public String e(int index) throws b_2 {
        try {
            return getString(index);
        } catch (JSONException e) {
            throw new b_2(e);
        }
    }

    public int h() {
        return length();
    }

    public a m(Object value) {
        put(value);
        return this;
    }
}
