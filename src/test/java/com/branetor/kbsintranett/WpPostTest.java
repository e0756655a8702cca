/*
 * Checks how WpPost picks a category name from the first group of embedded terms. A known category
 * such as HMS wins, then a term like "Alle ansatte Bergen", which maps to "Til info", then the
 * first term. A post with nothing embedded gives "".
 */
package com.branetor.kbsintranett;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The category a post is filed under, which the news filter compares with. */
public class WpPostTest {

    /**
     * Builds a post whose embedded term list holds a single group containing these names, which is
     * the group getCategoryName reads.
     */
    private static WpPost post(String... termNames) {
        List<WpPost.Term> terms = new ArrayList<>();
        for (String name : termNames) {
            WpPost.Term term = new WpPost.Term();
            term.name = name;
            terms.add(term);
        }
        WpPost post = new WpPost();
        post.embedded = new WpPost.Embedded();
        post.embedded.termList = Collections.singletonList(terms);
        return post;
    }

    @Test
    public void aKnownCategoryWinsThenAllEmployeesThenTheFirstTerm() {
        assertEquals("HMS", post("Alle ansatte", "Diverse", "HMS").getCategoryName());
        assertEquals("Til info", post("Diverse", "Alle ansatte Bergen").getCategoryName());
        assertEquals("Diverse", post("Diverse", "Annet").getCategoryName());
        assertEquals("", new WpPost().getCategoryName());
    }
}
