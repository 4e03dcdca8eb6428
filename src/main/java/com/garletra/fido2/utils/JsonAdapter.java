/*
 * Wraps one shared Gson configured for WebAuthn-style JSON and converts untyped maps into plain
 * Java values. toJson and fromJson pass straight to it, while toMap and toValue walk a JSON object
 * recursively when a field's declared type is Map<String, Object>.
 */
package com.garletra.fido2.utils;

import com.garletra.fido2.param.model.Algorithm;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The WebAuthn JSON of requests and responses: byte arrays as base64url, algorithms as COSE
 * numbers, enums by their WebAuthn names. In a Map<String, Object> (extensions, hwOptions) a JSON
 * array becomes an Object[] and a whole number an Integer.
 */
public class JsonAdapter {
    /**
     * Gson matches adapters registered by Type exactly, so this deserializer applies only to
     * fields declared as Map<String, Object>.
     */
    private static final Type OBJECT_MAP = new TypeToken<Map<String, Object>>() { }.getType();

    /**
     * The serializer and deserializer are registered separately for each type and Gson combines
     * them; an unknown COSE number reads as null through Algorithm.decode.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (bytes, type, context) ->
                    new JsonPrimitive(UtilByte.byte2base64(bytes)))
            .registerTypeAdapter(byte[].class, (JsonDeserializer<byte[]>) (json, type, context) ->
                    UtilByte.base642byte(json.getAsString()))
            .registerTypeAdapter(Algorithm.class, (JsonSerializer<Algorithm>) (algorithm, type, context) ->
                    new JsonPrimitive(algorithm.encodeToInt()))
            .registerTypeAdapter(Algorithm.class, (JsonDeserializer<Algorithm>) (json, type, context) ->
                    Algorithm.decode(json.getAsInt()))
            .registerTypeAdapter(OBJECT_MAP, (JsonDeserializer<Map<String, Object>>) (json, type, context) ->
                    toMap(json))
            .disableHtmlEscaping()
            .create();

    public static String toJson(Object object) {
        return GSON.toJson(object);
    }

    /**
     * Returns Object, so callers cast the result to the class they passed.
     */
    public static Object fromJson(String json, Class<?> type) {
        return GSON.fromJson(json, type);
    }

    private static Map<String, Object> toMap(JsonElement json) {
        // A LinkedHashMap keeps the keys in the order they appear in the JSON.
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            map.put(entry.getKey(), toValue(entry.getValue()));
        }
        return map;
    }

    private static Object toValue(JsonElement json) {
        if (json.isJsonNull()) {
            return null;
        }
        if (json.isJsonObject()) {
            return toMap(json);
        }
        if (json.isJsonArray()) {
            // Arrays become Object[] with each element converted recursively.
            Object[] values = new Object[json.getAsJsonArray().size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = toValue(json.getAsJsonArray().get(i));
            }
            return values;
        }
        JsonPrimitive primitive = json.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isNumber()) {
            BigDecimal number = primitive.getAsBigDecimal();
            try {
                // Example: 3 and 3.0 give Integer 3, while 2.5 or 3000000000 throw here and come
                // back as Double.
                return number.intValueExact();
            } catch (ArithmeticException notWholeOrTooLarge) {
                return number.doubleValue();
            }
        }
        return primitive.getAsString();
    }
}
