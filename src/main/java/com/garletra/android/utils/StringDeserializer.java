/*
 * Strict Gson deserializer for String in the restricted Gson: only a JSON string or null is
 * accepted. Numbers, booleans, objects and arrays raise JsonParseException instead of being turned
 * into text.
 */
package com.garletra.android.utils;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

final class StringDeserializer implements JsonDeserializer<String> {
    StringDeserializer() {
    }

    public String deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Log.d("RestrictGson", "deserialize:" + jsonElement.toString());
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (!jsonElement.isJsonPrimitive()) {
            // Objects and arrays end here; numbers and booleans such as 5 or true fall to the last
            // branch.
            throw new JsonParseException("must String , now is not " + "primitive");
        } else if (((JsonPrimitive) jsonElement).isString()) {
            return jsonElement.getAsString();
        } else {
            Log.e("RestrictGson", "deserialize failed , must String:" + jsonElement.toString());
            throw new JsonParseException("must String , now is not " + "String");
        }
    }
}
