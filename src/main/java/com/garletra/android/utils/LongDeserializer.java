/*
 * Strict Gson deserializer for long and Long in the restricted Gson: JSON null gives null and a
 * JSON number is read with getAsLong. Strings, booleans, objects and arrays raise
 * JsonParseException.
 */
package com.garletra.android.utils;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

class LongDeserializer implements JsonDeserializer<Long> {
    LongDeserializer() {
    }

    public Long deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Log.d("RestrictGson", "deserialize:" + jsonElement.toString());
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonPrimitive()) {
            if (((JsonPrimitive) jsonElement).isNumber()) {
                return jsonElement.getAsLong();
            }
            Log.e("RestrictGson", "deserialize failed , must Number:" + jsonElement.toString());
            // Writes the current call stack to standard error before the non-number primitive is
            // rejected.
            Thread.dumpStack();
            throw new JsonParseException("must Number");
        }
        throw new JsonParseException("must Number");
    }
}
