/*
 * Reads JSON with a default Gson, without JsonAdapter's base64url, COSE or map adapters.
 */
package com.garletra.fido2.utils;

import com.google.gson.Gson;

/**
 * Plain JSON, for this app's own files.
 */
public class Json {
    private static final Gson GSON = new Gson();

    public static <T> T fromJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }
}
