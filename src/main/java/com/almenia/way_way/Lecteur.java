/*
 * Plays the songs of one album in a list with play/pause, next, previous, shuffle and home
 * buttons; the album is an XML resource chosen by an intent extra. Every song change goes through
 * startPlaying, which resolves the index, prepares and starts a MediaPlayer, highlights the row
 * and calls primarySeekBarProgressUpdater. That method runs once a second on the handler while
 * playing: it moves the seek bar, updates the elapsed time and advances near the end of a song.
 * The shared index actuelPosition can grow past the list size and is reduced modulo the size where
 * it is read. Audio focus changes pause, resume or duck the same player, and afficher counts song
 * changes to load an interstitial ad.
 */
package com.almenia.way_way;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Lecteur extends Activity implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Lecteur de listes de chansons
     * */

    ListView listView;

    // La liste des chansons de l'album
    List<Chanson> chansons;

    // La ressource XML de l'album musical
    int albumId;

    /**
     * Counter of song changes used by afficher; it starts at 1 and goes back to 1 when an
     * interstitial is requested.
     */
    int nombredechanson;

    private AudioManager mAudioManager;

    private final Handler handler = new Handler();

    TextView txtendtime,txtstarttime;
    SeekBar seekbar;

    ImageView imgplay,imgHome,imgPrev,imgNext,imgAleatoir;


    MediaPlayer sdrPlayer;
    // remis a chaque nouveau lecteur par startPlaying
    MediaPlayer.OnBufferingUpdateListener tampon;
    /**
     * Duration of the current song, cached from getDuration; it is the divisor for the seek bar
     * percentage and the base of the touch seek position.
     */
    private int mediaFileLengthInMilliseconds;
    /**
     * Index of the current song; next and auto-advance increase it without bound, so every read
     * takes it modulo chansons.size().
     */
    int actuelPosition;

    /**
     * adaptateur affichant la liste de chansons de l'album
     * */
    ListAdapter adapter;
    private int selectionColor;
    /**
     * The pending progress runnable, kept so it can be removed before a new one is posted and in
     * onDestroy.
     */
    Runnable notification;

    Uri myUri;
    /**
     * When true, startPlaying ignores actuelPosition and draws a random index; a row tap, next or
     * previous clears it, but automatic advance keeps it.
     */
    boolean aleatoir;

    View selectedView;

    private AdView mAdView;

    InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lecteur);

        // l'album actuellement choisi
        albumId=getIntent().getIntExtra("postion",0);

        // With the counter starting at 1, afficher's check at 5 is first met on the fourth song
        // change.
        nombredechanson=1;

        selectionColor= Color.parseColor("#40000000");

        txtstarttime=findViewById(R.id.xstarttimer);
        txtendtime=findViewById(R.id.xendtimer);
        seekbar=findViewById(R.id.seekBar1);

        // Les boutons
        imgplay=findViewById(R.id.imgbtnplypause);
        imgNext=findViewById(R.id.nextBtn);
        imgPrev=findViewById(R.id.prevBtn);
        imgAleatoir=findViewById(R.id.aleatoirBtn);
        imgHome=findViewById(R.id.homeBtn);

        mAdView = findViewById(R.id.banner1);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.myInter));



        // The activity passes itself as focus listener, so onAudioFocusChange receives the later
        // gains and losses for this request.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Request audio focus for playback
        mAudioManager.requestAudioFocus(this, // Use the music stream.
            AudioManager.STREAM_MUSIC,
            // Request permanent focus.
            AudioManager.AUDIOFOCUS_GAIN
        );
        // initialisation du lecteur
        sdrPlayer=new MediaPlayer();

        listView=findViewById(R.id.mobile_list);

        try {
            // attribuer la liste de chansons au variable
			chansons = getChansonsFromAnXML(this,albumId);

		} catch (Exception e) {}



        // The adapter shows the parsed songs; rows are later looked up by position through
        // getViewByPosition for highlighting.
        adapter = new ListAdapter(this,R.layout.activity_listview, chansons);

        listView.setAdapter(adapter);

        // The first song is index 0, since actuelPosition starts at 0 and aleatoir at false.
        startPlaying();

        // lecture de la chanson apres son click
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id)
            {
                // Clears shuffle so startPlaying plays the tapped row instead of a random one.
                aleatoir=false;

                System.out.println("==========================POSITION DU LECTEUR===================="+position);
                nombredechanson++;
                afficher();
                // The old player is stopped and released before it is replaced, so only one player
                // holds resources.
                sdrPlayer.stop();
                sdrPlayer.release();

                // initialisation d'une nouvelle instance du media player

                sdrPlayer=new MediaPlayer();

                selectedView= getViewByPosition(position,listView);

                selectedView.setBackgroundColor(selectionColor);

                actuelPosition=position;
                // lancement du player
                startPlaying();
            }
        });

        seekbar.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                // Seeking happens only while playing; the target is the percent progress times one
                // hundredth of the duration, e.g. 185000 ms at progress 50 gives 1850 * 50 = 92500
                // ms.
                if(sdrPlayer.isPlaying()){
                    SeekBar sb = (SeekBar)v;

                    int playPositionInMillisecconds = (mediaFileLengthInMilliseconds / 100)*sb.getProgress();
                    sdrPlayer.seekTo(playPositionInMillisecconds);
                }
                // Returning false lets the SeekBar still handle the touch and move its thumb.
                return false;
            }
        });
        sdrPlayer.setOnBufferingUpdateListener(tampon = new MediaPlayer.OnBufferingUpdateListener() {

            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                // The buffering percent is shown as secondary progress, on the same 0 to 100 scale
                // as the primary progress.
                seekbar.setSecondaryProgress(percent);
            }
        });

        // listener du bouton de la chanson suivante

        imgNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aleatoir=false;
                // arret du player
                sdrPlayer.stop();
                sdrPlayer.release();

                // initialisation d'une nouvelle instance du media player

                sdrPlayer=new MediaPlayer();
                // There is no wrap here: past the last song the index keeps growing and
                // startPlaying takes it modulo the size, e.g. size 8 and index 8 plays song 0.
                actuelPosition++;
                nombredechanson++;
                afficher();
                Toast.makeText(getBaseContext(),"التالي",Toast.LENGTH_SHORT).show();
                // lancement du media player
                startPlaying();
            }
        });

        imgPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                aleatoir=false;
                // arret du player
                sdrPlayer.stop();
                sdrPlayer.release();

                // initialisation d'une nouvelle instance du media player

                sdrPlayer=new MediaPlayer();

                // Previous wraps explicitly from the first song to the last, because decrementing
                // 0 would give -1 and Java's modulo keeps negative values negative.
                if (actuelPosition==0){
                    actuelPosition = chansons.size()-1;
                }else{
                    actuelPosition = actuelPosition -1;
                }

                nombredechanson++;
                afficher();
                Toast.makeText(getBaseContext(),"السابق",Toast.LENGTH_SHORT).show();
                startPlaying();
            }
        });
        imgAleatoir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // arret du player
                sdrPlayer.stop();
                sdrPlayer.release();

                // initialisation d'une nouvelle instance du media player

                sdrPlayer=new MediaPlayer();

                // Shuffle stays on until a tap, next or previous clears it, so automatic advances
                // also pick random songs.
                aleatoir=true;
                Toast.makeText(getBaseContext(),"تشغيل عشوائي",Toast.LENGTH_SHORT).show();
                startPlaying();
            }
        });

        imgHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Home pauses rather than releases the player, and this activity is not finished.
                Intent intent = new Intent(Lecteur.this, MainActivity.class);
                sdrPlayer.pause();
                startActivity(intent);

            }
        });

        imgplay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The duration is read again on each press, which refreshes the end-time label
                // before toggling.
                mediaFileLengthInMilliseconds = sdrPlayer.getDuration();

                // For example, 185000 ms gives 3 minutes and 5 seconds, shown as "03.05".
                int seconds = (mediaFileLengthInMilliseconds /1000 ) % 60;
                // Minutes are taken modulo 60, so hours are dropped: 3725000 ms shows as 02.05.
                int minutes = (mediaFileLengthInMilliseconds /60000) % 60;

                String time= pad(minutes)+"."+pad(seconds);


                txtendtime.setText(time);

                if(!sdrPlayer.isPlaying()){

                    sdrPlayer.start();
                    imgplay.setImageResource(R.drawable.pause_btn);
                    Toast.makeText(getBaseContext(),"تشغيل",Toast.LENGTH_SHORT).show();
                    txtstarttime.clearAnimation();

                }else{

                    sdrPlayer.pause();
                    // While paused, the elapsed-time label blinks with an endless 100 ms fade-in;
                    // starting playback clears the animation.
                    Animation anim = new AlphaAnimation(0.0f, 1.0f);
                    anim.setDuration(100); //You can manage the blinking time with this parameter
                    anim.setStartOffset(20);
                    anim.setRepeatCount(Animation.INFINITE);
                    txtstarttime.startAnimation(anim);

                    imgplay.setImageResource(R.drawable.play_btn);
                    Toast.makeText(getBaseContext(),"إيقاٿ",Toast.LENGTH_SHORT).show();
                }
                // Restarts the progress loop; it reschedules itself only while the player is
                // playing, so after a pause it updates the bar once and stops.
                primarySeekBarProgressUpdater();
            }
        });
    }


    /**
     * Parsing du Fichier XML
     */
    private List<Chanson> getChansonsFromAnXML(Activity activity, int monfichier) throws XmlPullParserException, IOException {
        // Each titre or url element sets the matching field on the current Chanson. After every
        // event, once both fields are set, the song is added and a new one is begun. So titre,
        // url, titre, url yields two songs, and a second titre before its url replaces the first.
        List<Chanson> mesChansons = new ArrayList<Chanson>();

        Resources res =activity.getResources();
        XmlResourceParser xpp = res.getXml(monfichier);
        // Steps past the initial START_DOCUMENT event before the loop starts.
        xpp.next();
        int eventType = xpp.getEventType();
        Chanson chanson = new Chanson();

        while (eventType != XmlPullParser.END_DOCUMENT) {
            if(eventType == XmlPullParser.START_TAG) {
                String balise = xpp.getName();
                if(balise.equals("titre")){
                    // nextText reads the element's text and leaves the parser on its end tag;
                    // surrounding whitespace is trimmed.
                    chanson.setTitre(xpp.nextText().trim());}
                else if(balise.equals("url")){
                    chanson.setUrl(xpp.nextText().trim());}


            }
            if((chanson.getTitre()!=null&&chanson.getUrl()!=null)){
                mesChansons.add(chanson);
                chanson=new Chanson();
            }

            eventType = xpp.next();
        }
        xpp.close();
        return mesChansons;
    }


    private void primarySeekBarProgressUpdater() {



        // Re-highlights the current row on every tick, with the index reduced modulo the list
        // size.
        int p = actuelPosition%(chansons.size());

        selectedView = getViewByPosition(p, listView);

        selectedView.setBackgroundColor(selectionColor);

        // Progress is a percentage of the cached duration, e.g. 60000 ms into 240000 ms gives 25.
        seekbar.setProgress((int)(((float)sdrPlayer.getCurrentPosition()/mediaFileLengthInMilliseconds)*100));

        // Within the last second of a song this advances: it counts the change, increases the
        // index and starts the next song, and startPlaying calls this method again for that song.
        if (sdrPlayer.getCurrentPosition()+1000>= mediaFileLengthInMilliseconds){


            nombredechanson++;
            afficher();
            actuelPosition++;
            Toast.makeText(getBaseContext(),"التالي",Toast.LENGTH_SHORT).show();
            startPlaying();


        }
        if(sdrPlayer.isPlaying()){

            // la boucle precedente est retiree, une seule tourne
            handler.removeCallbacks(notification);
            // The runnable calls this method again after one second, which forms the periodic
            // loop, and then writes the elapsed-time label.
            notification=new Runnable() {
                public void run() {

                    primarySeekBarProgressUpdater();
                    int elapsed = sdrPlayer.getCurrentPosition();
                    int elapsedseconds = (elapsed /1000 ) % 60;
                    int elapsedminutes = (elapsed /60000) % 60;

                    // pad keeps two digits each. For example, 65000 ms shows "01.05".
                    String timeelapsed= pad(elapsedminutes)+"."+pad(elapsedseconds);
                    txtstarttime.setText(timeelapsed);
                }
            };


            handler.postDelayed(notification,1000);

        }



    }

    private String pad(int c) {
        // Single-digit values get a leading zero: 7 gives 07, 12 gives 12.
        if (c >= 10)
            return String.valueOf(c);
        else
            return "0" + c;
    }

    public void onDestroy() {
        super.onDestroy();
        // The pending tick is removed first so it cannot run against the released player.
        handler.removeCallbacks(notification);
        sdrPlayer.release();
        mAudioManager.abandonAudioFocus(this);
    }

    private void startPlaying() {

        // Shuffle overwrites the position with a fresh index from 0 to size - 1.
        if(aleatoir) {

            Random r = new Random();


            actuelPosition = r.nextInt(chansons.size());

        }
        // The index is reduced modulo the size, e.g. size 8 and actuelPosition 9 plays song 1.
        myUri = Uri.parse(chansons.get(actuelPosition % chansons.size()).getUrl()); // initialize Uri here

        // setDataSource is only valid on an idle player, so a playing one is replaced first and a
        // paused or finished one is reset.
        if(sdrPlayer.isPlaying()){
            sdrPlayer.stop();
            sdrPlayer.release();
            sdrPlayer = new MediaPlayer();
        }
        sdrPlayer.reset();
        sdrPlayer.setOnBufferingUpdateListener(tampon);

        try {
            sdrPlayer.setDataSource(this, myUri);
            sdrPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            // prepare is synchronous, so getDuration below returns the prepared song's length.
            sdrPlayer.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            // rien a jouer : le lecteur n'est pas pret
            return;
        }

        // All rows are cleared to transparent first, so only the current one keeps the highlight.
        for(int i=0;i<chansons.size();i++){
            selectedView = getViewByPosition(i, listView);
            selectedView.setBackgroundColor(Color.TRANSPARENT);

        }
        int p = actuelPosition%(chansons.size())	;

        selectedView = getViewByPosition(p, listView);

        selectedView.setBackgroundColor(selectionColor);

        mediaFileLengthInMilliseconds = sdrPlayer.getDuration();
        int seconds = (mediaFileLengthInMilliseconds /1000 ) % 60;
        int minutes = (mediaFileLengthInMilliseconds /60000) % 60;

        String time= pad(minutes)+"."+pad(seconds);


        txtendtime.setText(time);



        // Playback starts unconditionally, so a song change made while paused also resumes
        // playback and shows the pause icon.
        sdrPlayer.start();
        imgplay.setImageResource( R.drawable.pause_btn);

        txtstarttime.clearAnimation();

        // Starts the once-a-second progress loop for the new song.
        primarySeekBarProgressUpdater();
    }
    /**
     * retour a la main activity apres le click du BackBtn
     */

    @Override
    public void onBackPressed() {

        // super finishes this activity, then MainActivity is started and finish is called again.
        super.onBackPressed();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back pauses playback and opens MainActivity. Returning true consumes the key, and this
        // activity is not finished here.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent intent = new Intent(Lecteur.this, MainActivity.class);
            // mettre le lecteur en pause
            sdrPlayer.pause();
            startActivity(intent);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    public View getViewByPosition(int pos, ListView listView) {
        // Visible rows come from the list's children by offset from the first visible position,
        // e.g. first visible 3 and pos 5 gives child 2; rows off screen get a new view built by
        // the adapter, which is not attached to the list.
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;
        if (pos >= firstListItemPosition && pos <= lastListItemPosition) {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
        else{
            return listView.getAdapter().getView(pos, null, listView);
        }

    }

    /**
     * Refreshes the end-time label on every focus change. Gain resumes playback at full volume,
     * loss pauses it with the blinking label, ducking drops the volume to 10%, and a transient
     * loss pauses only if playing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        mediaFileLengthInMilliseconds = sdrPlayer.getDuration();
        int seconds = (mediaFileLengthInMilliseconds /1000 ) % 60;
        int minutes = (mediaFileLengthInMilliseconds /60000) % 60;
        String time= pad(minutes)+"."+pad(seconds);
        txtendtime.setText(time);

        switch (focusChange)
        {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Resume playback
                sdrPlayer.start();
                sdrPlayer.setVolume(1.0F, 1.0F);
                imgplay.setImageResource( R.drawable.pause_btn);
                Toast.makeText(getBaseContext(),"تشغيل",Toast.LENGTH_SHORT).show();
                txtstarttime.clearAnimation();
                primarySeekBarProgressUpdater();

                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                // Pause playback
                sdrPlayer.pause();
                Animation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(100); //You can manage the blinking time with this parameter
                anim.setStartOffset(20);
                anim.setRepeatCount(Animation.INFINITE);
                txtstarttime.startAnimation(anim);

                imgplay.setImageResource(R.drawable.play_btn);
                Toast.makeText(getBaseContext(),"إيقاٿ", Toast.LENGTH_SHORT).show();
                primarySeekBarProgressUpdater();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // Lower the volume, keep playing
                if(sdrPlayer.isPlaying()){
                    // Ducking applies only while playing; a later focus gain restores the volume
                    // to 1.0.
                    sdrPlayer.setVolume(0.1F, 0.1F);}

                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Lost focus for a short time, but we have to stop
                // playback. We don't release the media player because playback
                // is likely to resume
                if(sdrPlayer.isPlaying()){
                    sdrPlayer.pause();}

                break;
        }

    }

    /**
     * Shows the ad only if loading has finished; it is called from onAdLoaded, where that holds.
     */
    private void showInterstitial() {
// Show the ad if it's ready.
        if (mInterstitialAd.isLoaded()) {

            mInterstitialAd.show();

        }
    }


    private  void afficher(){

        // The counter starts at 1 and is increased before each call, so it reaches 5 on every
        // fourth song change. An ad is then requested and shown from onAdLoaded once ready, and
        // the counter restarts at 1.
        if (nombredechanson==5){

            AdRequest adRequest = new AdRequest.Builder().build();

            mInterstitialAd.loadAd(adRequest);
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    showInterstitial();
                }


            });
            nombredechanson=1;

        }
    }
}
