/*
 * Strict Gson deserializer for int and Integer in the restricted Gson: JSON null gives null and a
 * JSON number is read with getAsInt. Strings, booleans, objects and arrays raise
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

class IntegerDeserializer implements JsonDeserializer<Integer> {
    IntegerDeserializer() {
    }

    public Integer deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Log.d("RestrictGson", "deserialize:" + jsonElement.toString());
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonPrimitive()) {
            if (((JsonPrimitive) jsonElement).isNumber()) {
                return jsonElement.getAsInt();
            }
            Log.e("RestrictGson", "deserialize failed , must Number:" + jsonElement.toString());
            // Writes the current call stack to standard error before the exception is thrown.
            Thread.dumpStack();
            throw new JsonParseException("must Number");
        }
        throw new JsonParseException("must Number");
    }
}
