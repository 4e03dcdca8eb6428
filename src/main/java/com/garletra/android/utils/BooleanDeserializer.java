/*
 * Strict Gson deserializer for Boolean and boolean, registered by
 * GsonFactory.createRestrictedGson: only JSON true, false or null is accepted. Quoted values such
 * as "true", numbers such as 1, objects and arrays all raise JsonParseException.
 */
package com.garletra.android.utils;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

class BooleanDeserializer implements JsonDeserializer<Boolean> {
    BooleanDeserializer() {
    }

    public Boolean deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        // Every incoming element is logged at debug level under the RestrictGson tag before any
        // check.
        Log.d("RestrictGson", "deserialize:" + jsonElement.toString());
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonPrimitive()) {
            if (((JsonPrimitive) jsonElement).isBoolean()) {
                return jsonElement.getAsBoolean();
            }
            Log.e("RestrictGson", "deserialize failed , must boolean:" + jsonElement.toString());
            throw new JsonParseException("must Number");
        }
        throw new JsonParseException("must boolean");
    }
}
