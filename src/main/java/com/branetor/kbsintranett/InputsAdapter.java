/*
 * Gson deserializer for a list of GravityField that accepts input which is not an array. JSON
 * null, a string, an object or a number each produce an empty, non-null list. A JSON array is read
 * element by element through the deserialization context.
 */
package com.branetor.kbsintranett;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class InputsAdapter implements JsonDeserializer<List<GravityField>> {

    @Override
    public List<GravityField> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // 1. Hvis dataen er null eller en tekst-streng, returner tom liste
        if (json.isJsonNull() || (json.isJsonPrimitive() && json.getAsJsonPrimitive().isString())) {
            return new ArrayList<>();
        }

        // 2. Hvis dataen er et ekte array, les hvert felt
        if (json.isJsonArray()) {
            List<GravityField> fields = new ArrayList<>();
            JsonArray jsonArray = json.getAsJsonArray();
            for (JsonElement element : jsonArray) {
                // Going through the context applies any other type adapters Gson has for
                // GravityField to each element.
                GravityField field = context.deserialize(element, GravityField.class);
                fields.add(field);
            }
            return fields;
        }

        // 3. Fall-tilbake for alt annet: returner tom liste
        return new ArrayList<>();
    }
}
