/*
 * Builds two Gson setups. One is an open builder that writes only @Expose fields without HTML
 * escaping and passes JsonObject values through unchanged. The other is a finished Gson whose
 * deserializers check JSON value types strictly.
 */
package com.garletra.android.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class GsonFactory {
    public static GsonBuilder createGsonBuilder() {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // These adapters hand a JsonObject over as the same tree in both directions.
        gsonBuilder.registerTypeAdapter(JsonObject.class, new JsonDeserializer<JsonObject>() {
            public JsonObject deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) {
                return (JsonObject) jsonElement;
            }
        });
        gsonBuilder.registerTypeAdapter(JsonObject.class, new JsonSerializer<JsonObject>() {
            public JsonElement serialize(JsonObject jsonObject, Type type, JsonSerializationContext jsonSerializationContext) {
                return jsonObject;
            }
        });
        gsonBuilder.disableHtmlEscaping();
        // Fields without @Expose are skipped both when writing and when reading.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        return gsonBuilder;
    }

    public static Gson createRestrictedGson() {
        // Unlike the builder above, this Gson keeps non-@Expose fields and escapes HTML. Each
        // adapter covers both the primitive and the boxed type, so an int field rejects the JSON
        // string "5" that Gson's default adapters would accept. Types not listed, such as double,
        // keep the default handling.
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapter(String.class, new StringDeserializer());
        gsonBuilder.registerTypeAdapter(Integer.TYPE, new IntegerDeserializer());
        gsonBuilder.registerTypeAdapter(Integer.class, new IntegerDeserializer());
        gsonBuilder.registerTypeAdapter(Long.TYPE, new LongDeserializer());
        gsonBuilder.registerTypeAdapter(Long.class, new LongDeserializer());
        gsonBuilder.registerTypeAdapter(Short.TYPE, new ShortDeserializer());
        gsonBuilder.registerTypeAdapter(Short.class, new ShortDeserializer());
        gsonBuilder.registerTypeAdapter(Boolean.class, new BooleanDeserializer());
        gsonBuilder.registerTypeAdapter(Boolean.TYPE, new BooleanDeserializer());
        gsonBuilder.setPrettyPrinting();
        return gsonBuilder.create();
    }
}
