/*
 * Holds form input values; Gson writes the map, stored as given, under the input_values key.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

public class FormSubmission {
    @SerializedName("input_values")
    public Map<String, String> inputValues;

    public FormSubmission(Map<String, String> inputValues) {
        this.inputValues = inputValues;
    }
}
