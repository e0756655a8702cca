/*
 * Gson model for an entries reply: a total count plus each entry as a string-to-string map.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;

public class GravityEntryResponse {
    @SerializedName("total_count")
    public int totalCount;

    @SerializedName("entries")
    public List<Map<String, String>> entries;
}
