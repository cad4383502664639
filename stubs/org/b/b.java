/*
 * Stand-in for an outside JSON library that the app ships under obfuscated names:
 * org.b.b is its JSONArray. Only the members the app calls; the work is handed on to
 * the platform's org.json.
 */
package org.b;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;

public class b {
    final JSONArray json;

    public b() {
        this(new JSONArray());
    }

    public b(String source) {
        try {
            json = new JSONArray(source);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public b(Collection<?> values) {
        this(new JSONArray(values));
    }

    b(JSONArray json) {
        this.json = json;
    }

    public int a() { return json.length(); }

    public b a(Object value) {
        json.put(d.unwrap(value));
        return this;
    }

    public b a(int value) {
        json.put(value);
        return this;
    }

    public String d(int index) {
        try {
            return json.getString(index);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public int c(int index) {
        try {
            return json.getInt(index);
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    public d e(int index) {
        try {
            return new d(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new c(e.getMessage());
        }
    }

    @Override
    public String toString() { return json.toString(); }
}
