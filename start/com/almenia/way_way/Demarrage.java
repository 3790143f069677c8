/*
 * Runs the app as a launcher would, under Robolectric. It finds the launcher activity from the
 * manifest, builds it and prints its album list numbered from 1. If the album property is set, it
 * clicks that row and builds Lecteur from the intent the click started. It then advances the main
 * looper five seconds and prints the song titles followed by the elapsed and total timer texts.
 */
package com.almenia.way_way;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Start of the app under Robolectric, the host here: mvn -B test -Dtest=Demarrage [-Dalbum=N].
 * Every song lasts three minutes, standing in for the phone's decoder.
 */
@RunWith(RobolectricTestRunner.class)
public class Demarrage {

    @Test
    public void demarrer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(180000, 0));
        Intent lanceur = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // get(0) throws if no launcher activity is declared for this package.
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(lanceur, 0).get(0);
        // The class comes from the manifest, so this starts whichever activity is declared as the
        // launcher, not a class named here.
        Activity accueil = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), lanceur).setup().get();
        ListView albums = accueil.findViewById(android.R.id.list);
        for (int i = 0; i < albums.getCount(); i++) {
            System.out.println((i + 1) + ". " + albums.getItemAtPosition(i));
        }
        String album = System.getProperty("album");
        // Without -Dalbum, only the list is printed.
        if (album == null) return;
        // The album number is 1-based, as printed above; a value that is not a number throws
        // NumberFormatException.
        int position = Integer.parseInt(album) - 1;
        // A real row view is built from the adapter so the click passes a view, as a touch on the
        // row would.
        albums.performItemClick(albums.getAdapter().getView(position, null, albums), position, position);
        // Robolectric only records the started intent, so the player activity is built from it by
        // hand.
        Intent demande = shadowOf(accueil).getNextStartedActivity();
        Lecteur lecteur = Robolectric.buildActivity(Lecteur.class, demande).setup().get();
        // Advancing the clock five seconds lets the player's posted updates run, so the elapsed
        // timer has moved when it is printed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        for (Chanson chanson : lecteur.chansons) {
            System.out.println(chanson.getTitre());
        }
        System.out.println(((TextView) lecteur.findViewById(R.id.xstarttimer)).getText() + " / "
                + ((TextView) lecteur.findViewById(R.id.xendtimer)).getText());
    }
}
