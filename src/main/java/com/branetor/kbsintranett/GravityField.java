/*
 * Gson model of one form field, with nested types for choices and conditional-logic rules. The
 * inputs, choices and conditionalLogic fields are read by their own adapters instead of Gson's
 * default handling. ChoicesAdapter turns a null, empty-string or non-array choices value into an
 * empty list. inputs holds sub-fields of this same type, so fields can nest.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.JsonAdapter;
import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class GravityField {
    // Conditional Logic classes
    public static class Rule {
        @SerializedName("fieldId")
        public String fieldId;
        @SerializedName("operator")
        public String operator;
        @SerializedName("value")
        public String value;
    }

    public static class ConditionalLogic {
        @SerializedName("actionType")
        public String actionType;
        @SerializedName("logicType")
        public String logicType;
        @SerializedName("rules")
        public List<Rule> rules;
    }

    public static class Choice {
        @SerializedName("text")
        public String text;
        @SerializedName("value")
        public String value;
    }

    @SerializedName("id")
    public String id;
    @SerializedName("label")
    public String label;
    @SerializedName("description")
    public String description;
    @SerializedName("type")
    public String type;
    @SerializedName("inputType")
    public String inputType;
    @SerializedName("isRequired")
    public boolean isRequired;
    /**
     * The JSON key gwreadonly_enable is exposed as readOnly; when the key is absent, the boolean
     * stays false.
     */
    @SerializedName("gwreadonly_enable")
    public boolean readOnly;
    @SerializedName("defaultValue")
    public String defaultValue;
    @SerializedName("checkboxLabel")
    public String checkboxLabel;
    @SerializedName("content")
    public String content;
    @SerializedName("gpnfForm")
    public String gpnfForm;
    /**
     * The hyphenated JSON key gppa-values-templates is read into a string-to-string map.
     */
    @SerializedName("gppa-values-templates")
    public Map<String, String> gppaTemplates;
    @SerializedName("isHidden")
    public boolean isHidden;

    @JsonAdapter(InputsAdapter.class)
    @SerializedName("inputs")
    public List<GravityField> inputs;

    @JsonAdapter(ChoicesAdapter.class)
    @SerializedName("choices")
    public List<Choice> choices;

    @SerializedName("adminLabel")
    public String adminLabel;
    @SerializedName("visibility")
    public String visibility;

    @JsonAdapter(ConditionalLogicAdapter.class)
    @SerializedName("conditionalLogic")
    public ConditionalLogic conditionalLogic;
}
