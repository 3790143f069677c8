/*
 * Checks Chanson equality: two songs are equal, with equal hash codes, exactly when title and url
 * both match, and null matches only null.
 */
package com.almenia.way_way;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class ChansonTest {

    /**
     * Fills a song through its setters; LecteurTest reuses this to build the song it expects from
     * parsing.
     */
    static Chanson chanson(String titre, String url) {
        Chanson c = new Chanson();
        c.setTitre(titre);
        c.setUrl(url);
        return c;
    }

    @Test
    public void egaleQuandTitreEtUrlConcordentNullCompris() {
        assertEquals(chanson("a", "u"), chanson("a", "u"));
        assertEquals(chanson("a", "u").hashCode(), chanson("a", "u").hashCode());
        assertEquals(chanson(null, null), chanson(null, null));
        assertNotEquals(chanson("a", "u"), chanson("a", "v"));
        assertNotEquals(chanson(null, "u"), chanson("a", "u"));
        assertNotEquals(chanson("a", "u"), chanson("a", null));
    }
}
