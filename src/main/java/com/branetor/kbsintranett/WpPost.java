/*
 * Gson model of one WordPress REST post, including the _embedded block that the posts endpoints
 * request. The nested classes map the rendered text fields, featured media, authors and taxonomy
 * terms; this class and each nested class are Serializable, so a whole post can go through Java
 * serialization. The getters give display values with fallbacks: "Uten tittel" for a missing
 * title, "Ukjent" for a missing author, an empty string for a missing excerpt, content or
 * category, and null when there is no featured image.
 */
package com.branetor.kbsintranett;

import android.text.Html;
import android.text.Spanned;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

public class WpPost implements Serializable {
    @SerializedName("title")
    public Rendered title;

    @SerializedName("excerpt")
    public Rendered excerpt;

    @SerializedName("content")
    public Rendered content; // Fullt innhold

    @SerializedName("date")
    public String date;

    @SerializedName("_embedded")
    public Embedded embedded;

    public static class Rendered implements Serializable {
        @SerializedName("rendered")
        public String renderedString;
    }

    public static class Embedded implements Serializable {
        @SerializedName("wp:featuredmedia")
        public List<Media> mediaList;

        @SerializedName("author")
        public List<Author> authorList;

        /**
         * One inner list per taxonomy group; getCategoryName reads only the first.
         */
        @SerializedName("wp:term")
        public List<List<Term>> termList;
    }

    public static class Media implements Serializable {
        @SerializedName("source_url")
        public String sourceUrl;
    }

    public static class Author implements Serializable {
        @SerializedName("name")
        public String name;
    }

    public static class Term implements Serializable {
        @SerializedName("name")
        public String name;
    }

    /**
     * Returns the rendered title as HTML text without parsing it, unlike the excerpt; a title
     * object with a null rendered string gives null.
     */
    public String getTitleStr() {
        return title != null ? title.renderedString : "Uten tittel";
    }

    public String getExcerptStr() {
        if (excerpt != null) {
            // FROM_HTML_MODE_COMPACT turns the HTML into styled text; toString drops the styling,
            // and trim removes surrounding whitespace and line breaks left by block tags.
            Spanned parsed = Html.fromHtml(excerpt.renderedString, Html.FROM_HTML_MODE_COMPACT);
            return parsed.toString().trim();
        }
        return "";
    }

    public String getContentStr() {
        return content != null ? content.renderedString : "";
    }

    /**
     * Only the first embedded media entry is used.
     */
    public String getFeaturedImageUrl() {
        if (embedded != null && embedded.mediaList != null && !embedded.mediaList.isEmpty()) {
            return embedded.mediaList.get(0).sourceUrl;
        }
        return null;
    }

    public String getAuthorName() {
        if (embedded != null && embedded.authorList != null && !embedded.authorList.isEmpty()) {
            return embedded.authorList.get(0).name;
        }
        return "Ukjent";
    }

    public String getCategoryName() {
        if (embedded != null && embedded.termList != null && !embedded.termList.isEmpty()) {
            List<Term> terms = embedded.termList.get(0);
            if (terms != null && !terms.isEmpty()) {
                // Sjekker navnet mot vår kjente liste
                List<String> knownCategories = Arrays.asList(
                    "Avtaler og invitasjoner", "BHT", "Bilhold", "Cordel",
                    "Ferieavvikling", "Fest og moro", "Generell drift", 
                    "HMS", "IT og sikkerhet", "Miljøfyrtårn", "Møtereferat", "SMX"
                );

                // Prioritert søk etter kjente Kategori-navn
                for (Term term : terms) {
                    // Exact, case-sensitive match against the known names, in term order. Example:
                    // the terms "Alle ansatte" and "HMS" give "HMS", because this loop runs before
                    // the fallback.
                    if (knownCategories.contains(term.name)) {
                        return term.name;
                    }
                }
                
                // Fallback til "Til info" hvis det er en "Alle ansatte" tag
                for (Term term : terms) {
                    // Substring match: a term containing "Alle ansatte", with no known category
                    // present, gives "Til info". Otherwise the first term's name is returned, so a
                    // lone term "Nyheter" gives "Nyheter".
                    if (term.name.contains("Alle ansatte")) {
                        return "Til info";
                    }
                }

                // Hvis ingen kjent kategori funnes
                return terms.get(0).name;
            }
        }
        return "";
    }
}
