/*
 * Holds one song as a title and a URL string with value equality: two instances are equal when
 * both fields match, with null matching null, and the hash combines the two field hashes the same
 * way.
 */
package com.almenia.way_way;

public class Chanson {
    private String titre;

    public String getTitre() {
        return titre;
    }

    public void setTitre(String titre) {
        this.titre = titre;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    private  String url;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Chanson chanson = (Chanson) o;

        if (titre != null ? !titre.equals(chanson.titre) : chanson.titre != null) return false;
        return url != null ? url.equals(chanson.url) : chanson.url == null;

    }

    @Override
    public int hashCode() {
        // Null fields hash as 0, so a song with both fields null hashes to 0 (31 * 0 + 0).
        int result = titre != null ? titre.hashCode() : 0;
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }
}
