/*
 * Strict Gson deserializer for short and Short in the restricted Gson. JSON null gives null. A
 * JSON number must convert exactly to a short, and every other element raises JsonParseException.
 */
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
        if (jsonElement.isJsonNull()) {
            return null;
        }
        if (jsonElement.isJsonPrimitive()) {
            // A number outside the short range or with a fraction, such as 70000 or 1.5, is
            // rejected, as are quoted numbers.
            if (((JsonPrimitive) jsonElement).isNumber()) {
                try {
                    // Going through BigDecimal lets 1.0, whose fraction is zero, pass as 1; the
                    // accepted range is -32768 to 32767.
                    return jsonElement.getAsBigDecimal().shortValueExact();
                } catch (ArithmeticException e) {
                    // This path throws without logging or dumping the stack, unlike the non-number
                    // path below.
                    throw new JsonParseException("must Short");
                }
            }
            Log.e("RestrictGson", "deserialize failed , must Number:" + jsonElement.toString());
            Thread.dumpStack();
            throw new JsonParseException("must Number");
        }
        throw new JsonParseException("must Number");
    }
}
