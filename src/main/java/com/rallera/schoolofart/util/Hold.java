package com.rallera.schoolofart.util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Static in-memory store of JSON objects by key. */
public final class Hold {
    private Hold() {}
    private static final Map<String, JSONObject> MAP = new HashMap<>();
    /**
     * A repeated key replaces the earlier object. An unknown key yields null.
     */
    public static void put(String k, JSONObject o) { MAP.put(k, o); }
    public static JSONObject get(String k) { return MAP.get(k); }
}
