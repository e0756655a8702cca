/*
 * Gson model of one handbook page's title and content strings.
 */
package com.branetor.kbsintranett;

import com.google.gson.annotations.SerializedName;

public class HandbookPage {
    @SerializedName("title")
    public String title;
    @SerializedName("content")
    public String content;
}
