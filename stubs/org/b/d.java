/*
 * Stand-in for an outside JSON library that the app ships under obfuscated names:
 * org.b.d is its JSONObject. Only the members the app calls; the work is handed on to
 * the platform's org.json.
 */
package org.b;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class d {
    final JSONObject json;

    public d() {
        this(new JSONObject());
    }

    public d(String source) {
        try {
            json = new JSONObject(source);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    d(JSONObject json) {
        this.json = json;
    }

    /** Wraps platform values into this library's types. */
    static Object wrap(Object value) {
        if (value instanceof JSONObject) return new d((JSONObject) value);
        if (value instanceof JSONArray) return new b((JSONArray) value);
        return value;
    }

    /** Unwraps this library's types into platform values. */
    static Object unwrap(Object value) {
        if (value instanceof d) return ((d) value).json;
        if (value instanceof b) return ((b) value).json;
        // A null value is stored as JSONObject.NULL, so a(key, null) keeps the key with an
        // explicit null, whereas org.json's put(key, null) removes the key.
        if (value == null) return JSONObject.NULL;
        return value;
    }

    public int a() { return json.length(); }

    public Iterator<String> b() { return json.keys(); }

    public boolean b(String key) { return json.has(key); }

    public d a(String key, Object value) {
        try {
            json.put(key, unwrap(value));
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
        return this;
    }

    public d a(String key, boolean value) { return a(key, (Object) value); }

    public d a(String key, int value) { return a(key, (Object) value); }

    public d a(String key, long value) { return a(key, (Object) value); }

    public d a(String key, double value) { return a(key, (Object) value); }

    /** optString with a fallback. */
    public String a(String key, String fallback) { return json.isNull(key) ? fallback : json.optString(key, fallback); }

    public boolean b(String key, boolean fallback) { return json.optBoolean(key, fallback); }

    public double b(String key, double fallback) { return json.optDouble(key, fallback); }

    public int b(String key, int fallback) { return json.optInt(key, fallback); }

    public long b(String key, long fallback) { return json.optLong(key, fallback); }

    public Object c(String key) {
        try {
            return wrap(json.get(key));
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public boolean e(String key) {
        try {
            return json.getBoolean(key);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public boolean f(String key) { return json.optBoolean(key); }

    public double g(String key) {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public int h(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public int i(String key) { return json.optInt(key); }

    public long j(String key) {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public String k(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public String l(String key) { return json.optString(key); }

    public b m(String key) {
        try {
            return new b(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public b n(String key) {
        JSONArray array = json.optJSONArray(key);
        return array == null ? null : new b(array);
    }

    public d o(String key) {
        try {
            return new d(json.getJSONObject(key));
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public d p(String key) {
        JSONObject object = json.optJSONObject(key);
        return object == null ? null : new d(object);
    }

    /** toString with an indent. */
    public String a(int indentSpaces) {
        try {
            return json.toString(indentSpaces);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    @Override
    public String toString() { return json.toString(); }
}
