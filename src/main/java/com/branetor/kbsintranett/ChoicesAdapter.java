/*
 * Gson deserializer that reads a field's choices into a list of Choice. It returns an empty list,
 * never null, for JSON null, an empty string or any non-array shape.
 */
package com.branetor.kbsintranett;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChoicesAdapter implements JsonDeserializer<List<GravityField.Choice>> {
    @Override
    public List<GravityField.Choice> deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonNull() || (json.isJsonPrimitive() && json.getAsString().isEmpty())) {
            return new ArrayList<>();
        }
        if (json.isJsonArray()) {
            List<GravityField.Choice> choices = new ArrayList<>();
            // Each element goes back through the Gson context, so Choice uses its own
            // SerializedName mapping.
            for (JsonElement element : json.getAsJsonArray()) {
                choices.add(context.deserialize(element, GravityField.Choice.class));
            }
            return choices;
        }
        return new ArrayList<>();
    }
}
