/*
 * Gson model of a form and its fields; is_active is kept as a raw Object and read through
 * getIsActive.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GravityForm {
    @SerializedName("id")
    public int id;
    @SerializedName("title")
    public String title;
    @SerializedName("description")
    public String description;
    @SerializedName("is_active")
    public Object isActive; // Bruker Object for sikkerhets skyld mot "1", 1 eller true

    /**
     * The form counts as active only when the value's text is "1" or "true" in any case; null
     * counts as inactive.
     */
    public boolean getIsActive() {
        if (isActive == null) return false;
        String val = isActive.toString();
        return "1".equals(val) || "true".equalsIgnoreCase(val);
    }

    @SerializedName("fields")
    public List<GravityField> fields;
}
