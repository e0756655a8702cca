/*
 * Read-only Gson model of one handbook entry, filled by reflection from the id, title, description
 * and icon_type keys and read only through the getters.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

public class HandbookItem {
    /**
     * This is 0 when the key is missing from the JSON.
     */
    @SerializedName("id")
    private int id;
    @SerializedName("title")
    private String title;
    @SerializedName("description")
    private String description;
    @SerializedName("icon_type")
    private String iconType;

    public int getId() { return id; }
    public String getTitle() { return title; }
    public String getDescription() { return description; }
    public String getIconType() { return iconType; }
}
