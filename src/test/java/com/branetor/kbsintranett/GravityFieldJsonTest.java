/*
 * Checks that Gson, reading GravityField, copes with the shapes Gravity Forms sends. For choices,
 * inputs and conditionalLogic, an empty string, null, false, an empty object or a number each come
 * back as null or empty, while well-formed arrays and objects are read into their members.
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.Test;

/** The field adapters read what Gravity Forms sends, odd shapes included. */
public class GravityFieldJsonTest {
    private static GravityField field(String json) {
        return new Gson().fromJson(json, GravityField.class);
    }

    @Test
    public void oddShapesGiveNoChoicesInputsOrLogic() {
        for (String odd : new String[]{"\"\"", "null", "false", "{}", "7"}) {
            GravityField f = field("{\"id\":\"1\",\"choices\":" + odd + ",\"inputs\":" + odd + ",\"conditionalLogic\":" + odd + "}");
            assertTrue(odd, f.choices == null || f.choices.isEmpty());
            assertTrue(odd, f.inputs == null || f.inputs.isEmpty());
            // An empty object is exempt from the null check on conditionalLogic, so it may be read
            // as an empty logic object.
            if (!odd.equals("{}")) assertNull(odd, f.conditionalLogic);
        }
    }

    @Test
    public void wellFormedValuesAreRead() {
        // A single field carries all three members in well-formed shape, and one value is checked
        // from each.
        GravityField f = field("{\"id\":\"4\",\"choices\":[{\"text\":\"Ja\",\"value\":\"ja\"}],"
                + "\"inputs\":[{\"id\":\"4.1\",\"label\":\"Gate\"}],"
                + "\"conditionalLogic\":{\"actionType\":\"show\",\"logicType\":\"any\",\"rules\":[{\"fieldId\":\"2\",\"operator\":\"is\",\"value\":\"ja\"}]}}");
        assertEquals("ja", f.choices.get(0).value);
        assertEquals("4.1", f.inputs.get(0).id);
        assertEquals("any", f.conditionalLogic.logicType);
        assertEquals("2", f.conditionalLogic.rules.get(0).fieldId);
    }
}
