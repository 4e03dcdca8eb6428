package com.garletra.android.utils;

import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Type;

class ShortDeserializer implements JsonDeserializer<Short> {
    ShortDeserializer() {
    }

    public Short deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
        Log.d("RestrictGson", "deserialize:" + jsonElement.toString());
        Short sh;
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonPrimitive()) {
            // getAsShort narrows without failing, so 70000 becomes 4464. Quoted numbers are
            // rejected.
            if (((JsonPrimitive) jsonElement).isNumber()) {
                sh = Short.valueOf(jsonElement.getAsShort());
                return sh;
            }
            Log.e("RestrictGson", "deserialize failed , must Number:" + jsonElement.toString());
            Thread.dumpStack();
            throw new JsonParseException("must Number");
        }
        throw new JsonParseException("must Number");
    }
}
