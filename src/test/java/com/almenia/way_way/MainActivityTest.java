/*
 * Starts the home screen under Robolectric and checks it lists two albums. It then taps the second
 * album and checks that the started intent opens Lecteur on R.xml.album2 under the postion key.
 */
package com.almenia.way_way;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void choisirUnAlbumOuvreLeLecteurSurSaRessource() {
        MainActivity accueil = Robolectric.setupActivity(MainActivity.class);
        ListView albums = accueil.getListView();
        assertEquals(2, albums.getCount());
        assertEquals("Album 2", albums.getItemAtPosition(1));

        // A null view still reaches onListItemClick, which uses only the position.
        albums.performItemClick(null, 1, 1);
        Intent demande = shadowOf(accueil).getNextStartedActivity();
        assertEquals(Lecteur.class.getName(), demande.getComponent().getClassName());
        assertEquals(R.xml.album2, demande.getIntExtra("postion", 0));
    }
}
