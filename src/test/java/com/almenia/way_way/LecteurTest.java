/*
 * Drives the Lecteur player screen under Robolectric and always opens it the way the home screen
 * does: a click on an album row, then Lecteur built from the intent that click started. Each song
 * is given a length of 65 s, and the main looper's clock is advanced by hand, so the player's
 * repeating refresh, song chaining and ad counting run in a fixed order. Tests press buttons,
 * touch the seek bar, and send focus and buffering callbacks. They then read back the current URI,
 * the timer texts, the play/pause image and Lecteur's public fields. Private state with no
 * accessor is reached by reflection.
 */
package com.almenia.way_way;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class LecteurTest {

    /**
     * Kept so tests can drive lifecycle steps such as destroy; each call to ouvrir replaces it
     * along with lecteur.
     */
    ActivityController<Lecteur> ecran;
    Lecteur lecteur;

    /** Every song lasts 65 s; album n opened as a click on the home screen opens it. */
    void ouvrir(int album) {
        // Both hooks are set before any player is built, so every player created after this
        // reports 65000 ms and takes the emulated error behaviour.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        // as on a phone, a call in the wrong state puts the player in error
        ShadowMediaPlayer.setCreateListener((joueur, ombre) -> ombre.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MainActivity accueil = Robolectric.setupActivity(MainActivity.class);
        // A null view still reaches onListItemClick, and the position and id are both the album
        // index.
        accueil.getListView().performItemClick(null, album, album);
        // setup runs the lifecycle through resume, so the first song is already started when
        // ouvrir returns, as the first test checks.
        ecran = Robolectric.buildActivity(Lecteur.class, shadowOf(accueil).getNextStartedActivity()).setup();
        lecteur = ecran.get();
    }

    @Before
    public void ouvrirAlbum1() {
        // Every test starts with album 1 open, and tests that call ouvrir again build a further
        // Lecteur on top.
        ouvrir(0);
    }

    void cliquer(int id) {
        lecteur.findViewById(id).performClick();
    }

    void attendre(int secondes) {
        // Runs every task posted on the main looper that falls due within the given time;
        // attendre(0) runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondes));
    }

    String texte(int id) {
        return ((TextView) lecteur.findViewById(id)).getText().toString();
    }

    int image() {
        // Reports which drawable resource the play/pause button shows, using Robolectric's record
        // of the id the drawable was made from.
        return shadowOf(((ImageView) lecteur.findViewById(R.id.imgbtnplypause)).getDrawable()).getCreatedFromResId();
    }

    Handler boucle() {
        // The handler is private, so it is read by a field named handler; renaming that field
        // breaks these tests only at run time.
        return ReflectionHelpers.getField(lecteur, "handler");
    }

    String enCours() {
        return lecteur.myUri.toString();
    }

    @Test
    public void ouvrirLAlbumListeEtJoueLaPremiereChanson() {
        ListView liste = lecteur.findViewById(R.id.mobile_list);
        assertEquals(3, liste.getCount());
        // getViewByPosition returns the row for index 1, the list's second song.
        assertEquals("Chanson 2", ((TextView) lecteur.getViewByPosition(1, liste)).getText().toString());
        assertEquals("https://example.com/album1/1.mp3", enCours());
        assertTrue(lecteur.sdrPlayer.isPlaying());
        // 65000 ms is 1 min 5 s, which the end timer shows as 01.05.
        assertEquals("01.05", texte(R.id.xendtimer));
        assertEquals(R.drawable.pause_btn, image());
    }

    @Test
    public void uneChansonQuiNeSOuvrePasNeRelancePasSansFin() {
        // All three album 1 URLs fail on setDataSource, so no song can open and the player has to
        // stop instead of moving on from one failure to the next.
        for (int i = 1; i <= 3; i++) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(lecteur, Uri.parse("https://example.com/album1/" + i + ".mp3")), new IOException());
        }
        // Reopening is needed because the album opened before the test was built without these
        // failures.
        ouvrir(0);
        assertFalse(lecteur.sdrPlayer.isPlaying());
        assertEquals(0, lecteur.actuelPosition);
    }

    @Test
    public void fermerLEcranLibereLeLecteurLeFocusEtLaBoucle() {
        MediaPlayer lecteurAudio = lecteur.sdrPlayer;
        Runnable rafraichir = lecteur.notification;
        ecran.destroy();
        // END is the state a MediaPlayer reaches once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(lecteurAudio).getState());
        // Lecteur is its own focus listener, so abandoning focus must hand over that same object.
        assertSame(lecteur, shadowOf((AudioManager) lecteur.getSystemService(Context.AUDIO_SERVICE)).getLastAbandonedAudioFocusListener());
        // A refresh left queued after destroy would run against the released player.
        assertFalse(boucle().hasCallbacks(rafraichir));
    }

    @Test
    public void lAnalyseLitUrlAvantTitreRogneEtIgnoreLeReste() {
        // Album 2's XML gives two songs; the first url and the second title are checked.
        ouvrir(1);
        assertEquals(2, lecteur.chansons.size());
        assertEquals("Piste 2", lecteur.chansons.get(1).getTitre());
        assertEquals("https://example.com/album2/1.mp3", lecteur.chansons.get(0).getUrl());
    }

    @Test
    public void unSecondTitreAvantSonUrlRemplaceLePremier() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        xml.setInput(new StringReader("<album><titre>a</titre><titre>b</titre><url>u</url></album>"));
        // The proxy forwards each call declared by XmlPullParser to the real parser over the
        // string above; calls declared elsewhere, such as close, do nothing and return null.
        XmlResourceParser parseur = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {XmlResourceParser.class}, (p, m, a) -> m.getDeclaringClass().isInstance(xml) ? m.invoke(xml, a) : null);
        // For any id, getResources hands out that proxy, so the id 0 passed below does not matter.
        Activity album = new Activity() {
            @Override public Resources getResources() {
                return new Resources(lecteur.getAssets(), null, null) {
                    @Override public XmlResourceParser getXml(int id) { return parseur; }
                };
            }
        };
        // The method is private, so it is looked up and called by reflection with the Activity
        // above.
        Method lire = Lecteur.class.getDeclaredMethod("getChansonsFromAnXML", Activity.class, int.class);
        lire.setAccessible(true);
        // Two titles before one url leave only the last, b; the comparison relies on the Chanson
        // equality that ChansonTest checks.
        assertEquals(List.of(ChansonTest.chanson("b", "u")), lire.invoke(lecteur, album, 0));
    }

    @Test
    public void laProgressionAvanceChaqueSecondeEtLaChansonSuivanteDemarreALaFin() {
        attendre(5);
        assertEquals("00.05", texte(R.id.xstarttimer));
        // 5000 ms of 65000 ms is 7.69 %, and the bar shows 7.
        assertEquals(7, ((SeekBar) lecteur.findViewById(R.id.seekBar1)).getProgress());
        // After 63 s in total the first song still plays; one more second, 64 s of a 65 s song, is
        // enough for the second song to start.
        attendre(58);
        assertEquals("https://example.com/album1/1.mp3", enCours());
        attendre(1);
        assertEquals("https://example.com/album1/2.mp3", enCours());
        assertTrue(lecteur.sdrPlayer.isPlaying());
        // A skip has to replace the queued refresh, not add a second one beside it.
        Runnable ancienne = lecteur.notification;
        cliquer(R.id.nextBtn);
        assertFalse(boucle().hasCallbacks(ancienne));
        assertTrue(boucle().hasCallbacks(lecteur.notification));
    }

    @Test
    public void choisirUneChansonLaJoueQuitteLAleatoireEtSurligneSaLigne() {
        // Random mode is turned on first so the test can check that picking a row turns it off.
        cliquer(R.id.aleatoirBtn);
        ListView liste = lecteur.findViewById(R.id.mobile_list);
        // Row 2 is the third song, hence 3.mp3.
        liste.performItemClick(liste.getChildAt(2), 2, 2);
        assertFalse(lecteur.aleatoir);
        assertEquals("https://example.com/album1/3.mp3", enCours());
        // The picked row gets black at alpha 0x40, about 25 % opacity, and the other rows are
        // reset to transparent.
        assertEquals(Color.parseColor("#40000000"), ((ColorDrawable) liste.getChildAt(2).getBackground()).getColor());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) liste.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void suivantCompteEtBoucleParModuloPrecedentVaDeLaPremiereALaDerniere() {
        // Previous from the first song wraps to the last one, 3.mp3.
        cliquer(R.id.prevBtn);
        assertEquals("https://example.com/album1/3.mp3", enCours());
        assertEquals("السابق", ShadowToast.getTextOfLatestToast());
        cliquer(R.id.nextBtn);
        cliquer(R.id.nextBtn);
        // The position is not wrapped when stored: prev leaves 2, two nexts make 4, and 4 mod 3 =
        // 1 selects 2.mp3.
        assertEquals(4, lecteur.actuelPosition);
        assertEquals("https://example.com/album1/2.mp3", enCours());
        assertEquals("التالي", ShadowToast.getTextOfLatestToast());
        assertTrue(lecteur.sdrPlayer.isPlaying());
    }

    @Test
    public void lAleatoireResteJusquASuivantOuPrecedent() {
        Set<String> joues = new HashSet<>();
        // Twenty presses make it very unlikely that every random pick lands on the same song.
        for (int i = 0; i < 20; i++) {
            cliquer(R.id.aleatoirBtn);
            joues.add(enCours());
        }
        assertTrue(joues.size() > 1);
        assertTrue(lecteur.aleatoir);
        assertTrue(lecteur.sdrPlayer.isPlaying());
        // 64 s is enough for the current song to end and chain to another, and random mode stays
        // on through that.
        attendre(64);
        assertTrue(lecteur.aleatoir);
        // Only next and previous turn random mode off.
        cliquer(R.id.nextBtn);
        assertFalse(lecteur.aleatoir);
        cliquer(R.id.aleatoirBtn);
        cliquer(R.id.prevBtn);
        assertFalse(lecteur.aleatoir);
    }

    @Test
    public void pauseFaitClignoterLeTempsEtLectureLArrete() {
        cliquer(R.id.imgbtnplypause);
        assertFalse(lecteur.sdrPlayer.isPlaying());
        assertEquals(R.drawable.play_btn, image());
        // While paused, the elapsed timer carries an animation, and playing again clears it.
        assertNotNull(lecteur.findViewById(R.id.xstarttimer).getAnimation());
        cliquer(R.id.imgbtnplypause);
        assertTrue(lecteur.sdrPlayer.isPlaying());
        assertEquals(R.drawable.pause_btn, image());
        assertNull(lecteur.findViewById(R.id.xstarttimer).getAnimation());
        // a pause in the last second counts the song as finished
        lecteur.sdrPlayer.seekTo(64500);
        // attendre(0) lets the seek take effect before the press.
        attendre(0);
        cliquer(R.id.imgbtnplypause);
        assertEquals("https://example.com/album1/2.mp3", enCours());
    }

    @Test
    public void toucherLaBarreChercheSeulementPendantLaLecture() {
        SeekBar barre = lecteur.findViewById(R.id.seekBar1);
        // Progress 40 becomes 40 % of 65000 ms, which is 26000 ms, once the touch is handled.
        barre.setProgress(40);
        barre.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        attendre(0);
        assertEquals(26000, lecteur.sdrPlayer.getCurrentPosition());
        // With playback paused, the same gesture must leave the position where it stopped.
        cliquer(R.id.imgbtnplypause);
        int arret = lecteur.sdrPlayer.getCurrentPosition();
        barre.setProgress(10);
        barre.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        attendre(0);
        assertEquals(arret, lecteur.sdrPlayer.getCurrentPosition());
    }

    @Test
    public void accueilEtRetourMettentEnPauseEtOuvrentLAccueil() {
        // Home pauses playback without releasing the player, so the play press below resumes that
        // same player.
        cliquer(R.id.homeBtn);
        assertFalse(lecteur.sdrPlayer.isPlaying());
        assertEquals(MainActivity.class.getName(), shadowOf(lecteur).getNextStartedActivity().getComponent().getClassName());
        cliquer(R.id.imgbtnplypause);
        assertTrue(lecteur.sdrPlayer.isPlaying());
        ouvrir(0);
        // true means Lecteur handled back itself instead of leaving it to the default handling.
        assertTrue(lecteur.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(lecteur.sdrPlayer.isPlaying());
        assertEquals(MainActivity.class.getName(), shadowOf(lecteur).getNextStartedActivity().getComponent().getClassName());
        cliquer(R.id.imgbtnplypause);
        assertTrue(lecteur.sdrPlayer.isPlaying());
    }

    @Test
    public void leFocusAudioRepritPerduBaisseOuSuspend() {
        // The listener is taken from the last focus request Lecteur made.
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) lecteur.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;
        float volume = shadowOf(lecteur.sdrPlayer).getLeftVolume();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(lecteur.sdrPlayer.isPlaying());
        // A duck while paused leaves the volume as it was.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(volume, shadowOf(lecteur.sdrPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(lecteur.sdrPlayer.isPlaying());
        assertEquals(R.drawable.pause_btn, image());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        // A duck while playing lowers the volume to 0.1, and the next gain restores 1.
        assertEquals(0.1f, shadowOf(lecteur.sdrPlayer).getLeftVolume(), 0);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, shadowOf(lecteur.sdrPlayer).getLeftVolume(), 0);
        // A permanent loss pauses and shows the paused state, including the timer animation.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(lecteur.sdrPlayer.isPlaying());
        assertEquals(R.drawable.play_btn, image());
        assertNotNull(lecteur.findViewById(R.id.xstarttimer).getAnimation());
    }

    @Test
    public void chaqueQuatriemeChangementDemandeUnInterstitielMontreSeulementSIlEstCharge() {
        assertTrue(lecteur.findViewById(R.id.banner1) instanceof AdView);
        int[] demandes = new int[2];
        boolean[] charge = new boolean[1];
        AdListener[] ecouteur = new AdListener[1];
        // This replaces the ad with a counting one: demandes[0] counts loads, demandes[1] counts
        // shows, and charge[0] is what isLoaded answers.
        lecteur.mInterstitialAd = new InterstitialAd(lecteur) {
            @Override public void loadAd(AdRequest request) { demandes[0]++; }
            @Override public void setAdListener(AdListener listener) { ecouteur[0] = listener; }
            @Override public boolean isLoaded() { return charge[0]; }
            @Override public void show() { demandes[1]++; }
        };
        // Three nexts request no load; the fourth change, a prev, requests one and leaves
        // nombredechanson at 1.
        for (int i = 0; i < 3; i++) cliquer(R.id.nextBtn);
        assertEquals(0, demandes[0]);
        cliquer(R.id.prevBtn);
        assertEquals(1, demandes[0]);
        assertEquals(1, lecteur.nombredechanson);
        // The load callback shows the ad only when isLoaded is true.
        ecouteur[0].onAdLoaded();
        assertEquals(0, demandes[1]);
        charge[0] = true;
        ecouteur[0].onAdLoaded();
        assertEquals(1, demandes[1]);
    }

    @Test
    public void laMiseEnTamponDevientLaProgressionSecondaireDeChaqueLecteur() {
        // After a skip, the buffering listener has to be set on the new player too.
        cliquer(R.id.nextBtn);
        // the listener the current player holds, as its buffering would call it
        MediaPlayer.OnBufferingUpdateListener tampon = ReflectionHelpers.getField(lecteur.sdrPlayer, "mOnBufferingUpdateListener");
        tampon.onBufferingUpdate(lecteur.sdrPlayer, 42);
        // The 42 % reported as buffered becomes the bar's secondary progress as it is.
        assertEquals(42, ((SeekBar) lecteur.findViewById(R.id.seekBar1)).getSecondaryProgress());
    }
}
