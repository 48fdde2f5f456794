/*
 * Plays one shloka's audio, streamed from a remote URL through a caching proxy, and shows the
 * matching card image; it also plays bell and shankh effects from a SoundPool. The user picks a
 * repeat count from two radio groups that act as one choice, then drives a single shared
 * MediaPlayer with Play, Pause and Stop. The completion listener replays the file until the count
 * is reached. If the switch is enabled and checked, it then swaps in a mantra file and then a
 * riddhi file, each counted to 108, before ending the session. The player field is read by the
 * buttons, the completion listener, the focus handler and onDestroy: null means no session, and
 * non-null means prepared, playing or paused.
 */
package com.zalvaTec.bhaktamarstotra;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.danikula.videocache.HttpProxyCacheServer;
import com.github.chrisbanes.photoview.PhotoView;

import java.io.IOException;

@SuppressLint("SetTextI18n")
public class ShlokaPlayActivity extends AppCompatActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Preference key for the voice; the two values below choose which shloka URL base is used.
     */
    private static final String VOICE_CHOICE = "voice";
    private static final String VOICE_AGS = "agarkar";
    private static final String VOICE_ANP = "paudwal";

    /**
     * Preference key for the card language; the two values below choose the drawable name prefix.
     */
    private static final String CARD_LANGUAGE = "cardLanguage";
    private static final String CARD_ENGLISH = "english";
    private static final String CARD_HINDI = "hindi";

    /**
     * Read from the launching intent, defaulting to 50 when the extra is absent; it is used in
     * both the drawable name and every audio file name.
     */
    private int shlokaNum;
    private Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Assigned only in playSelectedShloka, so it stays null until Play is first pressed; onDestroy
     * checks for that.
     */
    private AudioManager audioManager;

    private App myApp;
    private HttpProxyCacheServer proxyCacheServer;

    private ProgressBar loadingBar;

    private PhotoView photoCardView;

    private Button btnPlay;
    private Button btnPause;
    private Button btnStop;

    /* AudioFiles = On Server at Hidden AWS URL;
    Sound Tags = Bell and Shankh Sounds */
    private String audioAwsUrl;
    /**
     * Loaded in onCreate with two short effects; at most NUMBER_OF_SIMULTANEOUS_SOUNDS of them can
     * sound at once.
     */
    private SoundPool soundPool;
    private int bellSound, shankhSound;
    private final int NUMBER_OF_SIMULTANEOUS_SOUNDS = 2;

    private RadioGroup radioGroup1;
    private RadioGroup radioGroup2;
    private RadioButton selectedRadioBtn;

    private Switch swMantraRid;

    /**
     * False while the next extra file to load is the mantra; set true once the mantra is queued,
     * so the next switch-driven step loads the riddhi instead.
     */
    private Boolean isMantraPlayed;

    /**
     * Kept in fields so each group's listener can detach and reattach the other group's listener.
     */
    private RadioGroup.OnCheckedChangeListener listener1, listener2;

    /**
     * Zero means loop without end; the completion listener sets it to 108 for the mantra and
     * riddhi files.
     */
    private int repeatCount;
    /**
     * Holds the button's label while it shows progress such as "3/11", so the label can be
     * restored when playback stops or ends.
     */
    private String selectedRadioOrgTxt;

    private SharedPreferences preferences;

    @SuppressLint("CheckResult")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shloka_play);

        context = getApplicationContext();

        Intent intent = getIntent();

        /* Get Shloka Number from Intent */
        shlokaNum = intent.getIntExtra("shlokaNum", 50);

        /* 1 - Initialize all Views */
        loadingBar = findViewById(R.id.loadingBar);
        photoCardView = findViewById(R.id.photoCardView);
        // Must run after shlokaNum is read and photoCardView is found, because the drawable name
        // is built from the number.
        setImageCardView();

        btnPlay = findViewById(R.id.btnPlay);
        btnPause = findViewById(R.id.btnPause);
        btnStop = findViewById(R.id.btnStop);

        btnPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        radioGroup1 = findViewById(R.id.radio_times1);
        // Clearing the other group fires that group's listener, which would clear this group in
        // turn; detaching it first and reattaching it afterwards breaks that loop.
        listener1 = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                /* Remove OnChecked listener first ! */
                radioGroup2.setOnCheckedChangeListener(null);
                /* Uncheck Selection in other RadioGroup */
                radioGroup2.clearCheck();
                radioGroup2.setOnCheckedChangeListener(listener2);

                /* Repeat count is stored in the Selected Radio-Button's Tag */
                selectedRadioBtn = findViewById(i);

                // The tag must be an integer string, or parseInt throws; a tag "11" gives
                // repeatCount 11.
                repeatCount = Integer.parseInt(selectedRadioBtn.getTag().toString());

                btnPlay.setEnabled(true);
            }
        };
        radioGroup1.setOnCheckedChangeListener(listener1);

        radioGroup2 = findViewById(R.id.radio_times2);
        listener2 = new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                radioGroup1.setOnCheckedChangeListener(null);
                radioGroup1.clearCheck();
                radioGroup1.setOnCheckedChangeListener(listener1);

                selectedRadioBtn = findViewById(i);

                repeatCount = Integer.parseInt(selectedRadioBtn.getTag().toString());
                btnPlay.setEnabled(true);
            }
        };
        radioGroup2.setOnCheckedChangeListener(listener2);

        /* 2 - Mantra & Riddhi Options */
        isMantraPlayed = false;
        swMantraRid = findViewById(R.id.rmSwitch);
        // Checked by default, so the mantra and riddhi follow the shloka unless the user turns the
        // switch off.
        swMantraRid.setChecked(true);

        /* 3 - Some General Preparations */
        myApp = (App) getApplication();
        proxyCacheServer = myApp.getProxyCacheServer();

        preferences = PreferenceManager.getDefaultSharedPreferences(context);

        // The pool must exist before load; each load returns the sound ID that the play methods
        // use later.
        createSoundPool();
        bellSound = soundPool.load(this, R.raw.bell_sound, 1);
        shankhSound = soundPool.load(this, R.raw.shankh_sound, 1);
    }

    /**
     * Picks the card drawable from the language preference: shloka 5 gives "card_5" for Hindi or
     * "card_eng_5" for English. For any other stored value resID stays 0.
     */
    private void setImageCardView() {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        String cardLang = sharedPreferences.getString(CARD_LANGUAGE, "");

        int resID = 0;
        if (cardLang.equals(CARD_HINDI)) {
            resID = getResources().getIdentifier("card_" + shlokaNum, "drawable", getPackageName());
        }
        if (cardLang.equals(CARD_ENGLISH)) {
            resID = getResources().getIdentifier("card_eng_" + shlokaNum, "drawable", getPackageName());
        }
        photoCardView.setImageResource(resID);
    }

    @Override
    public void onClick(View view) {
        // Pause keeps the player, so the next Play resumes it. Stop releases the player and sets
        // it to null, so the next Play rebuilds the session from the shloka. Play also locks both
        // radio groups so the count cannot change mid-session.
        switch (view.getId()) {
            case R.id.btnPlay:
                btnPlay.setEnabled(false);
                btnPause.setEnabled(true);
                btnStop.setEnabled(true);
                setRadioGroupEnabled(false);
                playSelectedShloka();
                break;
            case R.id.btnPause:
                mediaPlayer.pause();

                btnPause.setEnabled(false);
                btnPlay.setEnabled(true);
                btnStop.setEnabled(true);
                break;
            case R.id.btnStop:
                mediaPlayer.release();
                mediaPlayer = null;
                audioManager.abandonAudioFocus(this);

                setRadioGroupEnabled(true);
                // The switch is not re-enabled here; a fresh start in playSelectedShloka
                // re-enables it.
                selectedRadioBtn.setText(selectedRadioOrgTxt);

                btnStop.setEnabled(false);
                btnPause.setEnabled(false);
                btnPlay.setEnabled(true);

                break;
        }
    }

    /**
     * Enables or disables every child of both groups, so they behave as one choice.
     */
    private void setRadioGroupEnabled(boolean isEnabled) {
        for (int i = 0; i < radioGroup1.getChildCount(); i++) {
            radioGroup1.getChildAt(i).setEnabled(isEnabled);
        }
        for (int i = 0; i < radioGroup2.getChildCount(); i++) {
            radioGroup2.getChildAt(i).setEnabled(isEnabled);
        }
    }

    /**
     * Audio focus is requested on every Play press, with AudioFocusRequest on API 26+ and the
     * stream-based call below that. The method then either builds a new session or resumes the
     * paused one.
     */
    private void playSelectedShloka() {

        audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .build())
                    .setOnAudioFocusChangeListener(this)
                    .build();

            audioManager.requestAudioFocus(focusRequest);

        } else {
            // Request audio focus for playback
            audioManager.requestAudioFocus(this,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
        }

        // A null player means there is no session yet, or the last one was stopped or finished.
        if (mediaPlayer == null) {

            // A fresh start begins with the shloka at the chosen count, whatever stage an earlier
            // play ended or was stopped in.
            isMantraPlayed = false;
            swMantraRid.setEnabled(true);
            // Read again from the tag because the completion listener may have left repeatCount at
            // 108.
            repeatCount = Integer.parseInt(selectedRadioBtn.getTag().toString());

            /* Selected Voice specific AWS Url */
            String voice = preferences.getString(VOICE_CHOICE, "");

            if (voice.equals(VOICE_AGS)) {
                audioAwsUrl = getResources().getString(R.string.shlokaFilesAwsUrl_AGS);
            }
            if (voice.equals(VOICE_ANP)) {
                audioAwsUrl = getResources().getString(R.string.shlokaFilesAwsUrl_ANP);
            }

            /* Shloka URL */
            String selectedShlokaUrl = audioAwsUrl + shlokaNum + ".mp3";

            /* URI Conversion of Selected Shloka Url, Proxy Server & Player Prep */
            String proxyShlokaUrl = proxyCacheServer.getProxyUrl(selectedShlokaUrl);
            // The file name is the shloka number plus ".mp3": shloka 7 gives the voice base URL
            // followed by "7.mp3". The proxy URL lets the cache server fetch the stream and store
            // it.
            Uri uri = Uri.parse(proxyShlokaUrl);
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(this, uri);
                // prepareAsync returns at once; the loading bar stays visible until onPrepared
                // hides it and starts playback.
                mediaPlayer.prepareAsync();
                loadingBar.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            /* Set OnPrepared Listener as audio is to be played from a Server */
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    loadingBar.setVisibility(View.INVISIBLE);
                    mediaPlayer.start();
                }
            });

            /* Backup Text && One Initial Count Text */
            selectedRadioOrgTxt = selectedRadioBtn.getText().toString();
            // A count of 0 means endless play, so no "1/N" label is shown.
            if (repeatCount != 0) {
                selectedRadioBtn.setText("1/" + repeatCount);
            }

            /* Radio Button can be Disabled, manually & programmatically
             * Enable it again */
            selectedRadioBtn.setEnabled(true);

            /* When Audio file ends */
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                // Counts plays of the current file. A new listener is made for each fresh session,
                // so the count starts at 1. With repeatCount 3: the first completion shows "2/3"
                // and sets loop to 2, the second shows "3/3" and sets it to 3, and the third falls
                // through to the switch check.
                int loop = 1;

                @Override
                public void onCompletion(MediaPlayer mp) {

                    /* Repeat Count Selected by the user is ZERO i.e. repeat indefinitely */
                    if (repeatCount == 0) {
                        // Calling start on a completed MediaPlayer plays the file again from the
                        // beginning.
                        mediaPlayer.start();
                    }

                    //repeatCount !=0
                    else if (loop < repeatCount) {
                        selectedRadioBtn.setText((loop + 1) + "/" + repeatCount);

                        mediaPlayer.start();
                        loop++;
                    }

                    /* Riddhi check
                     * GUI 'rmSwitch' button must be enabled && checked */
                    else if (swMantraRid.isEnabled() && swMantraRid.isChecked()) {

                        /* Prepare Media Player for next Url, isMantraPlayed will change to True */
                        updateMediaPlayer();
                        // The mantra and riddhi files are each counted from 1 to 108, reusing the
                        // same loop logic as the shloka.
                        loop = 1;
                        repeatCount = 108;
                        selectedRadioBtn.setText("1/" + repeatCount);

                        /* Media Player prepared for Shloka */
                        if (isMantraPlayed == false) {
                            // Set after updateMediaPlayer has already picked the mantra URL, so
                            // the next time this branch runs it picks the riddhi URL.
                            isMantraPlayed = true;
                        }
                    }

                    /* End of Media Player !
                     * swMantraRid.isEnabled() == false/swMantraRid.isChecked == false */
                    else {
                        /* Enable GUI */
                        setRadioGroupEnabled(true);
                        // Reached when the count is done and the switch is off or disabled. After
                        // the riddhi, updateMediaPlayer has disabled the switch, so this branch
                        // ends the session.
                        btnPlay.setEnabled(true);
                        btnPause.setEnabled(false);
                        btnStop.setEnabled(false);
                        swMantraRid.setEnabled(true);
                        selectedRadioBtn.setText(selectedRadioOrgTxt);

                        /* Release Media Player */
                        mediaPlayer.release();
                        mediaPlayer = null;
                        audioManager.abandonAudioFocus(ShlokaPlayActivity.this);
                    }
                }
            });
        } else {
            // Resumes a paused player from where it stopped; focus was requested again above.
            mediaPlayer.start();
            selectedRadioBtn.setEnabled(true);
        }
    }

    /**
     * Parses the checked button's label text rather than its tag, and looks only at radioGroup1.
     */
    private int repeatCount() {
        RadioButton selectedRadioButton = findViewById(radioGroup1.getCheckedRadioButtonId());
        return Integer.parseInt(selectedRadioButton.getText().toString());
    }

    /**
     * Reuses the existing player for the next extra file. The flag chooses the mantra or riddhi
     * URL, and choosing the riddhi disables the switch so the session ends after it.
     */
    private void updateMediaPlayer() {

        String proxyURL, selectedFileURL;
        String mantraUrl = getResources().getString(R.string.mantraFilesAwsUrl);
        String riddhiUrl = getResources().getString(R.string.riddhiFilesAwsUrl);

        /* Selected URL */
        if (isMantraPlayed == false) {
            selectedFileURL = mantraUrl + shlokaNum + ".mp3";
        } else {
            selectedFileURL = riddhiUrl + shlokaNum + ".mp3";
            swMantraRid.setEnabled(false);
        }

        /* Proxy URL */
        proxyURL = proxyCacheServer.getProxyUrl(selectedFileURL);
        // Logging only; whether the file is cached does not change the path taken.
        Log.d("SHLOKA_PLAY_ACTIVITY", "ProxyURL is " + proxyURL);

        /* Check if File is Cached by the Proxy-Server */
        if (proxyCacheServer.isCached(selectedFileURL)) {
            Log.d("SHLOKA_PLAY_ACTIVITY", "Cached");
        } else {
            Log.d("SHLOKA_PLAY_ACTIVITY", "Not Cached");
        }

        /* URI Conversion of Selected Shloka Url, Proxy Server & Player Prep */
        Uri uri = Uri.parse(proxyURL);
        Log.d("MAIN_ACTIVITY", "URI is " + uri);

        // A MediaPlayer that already has a data source must be reset before setDataSource can be
        // called again.
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepareAsync();
        } catch (IOException e) {
            e.printStackTrace();
        }

        /* Set OnPrepared Listener as audio is to be played from a Server */
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                mediaPlayer.start();
            }
        });
    }

    /**
     * Releases the player, the audio focus and the sound pool; audioManager is checked because
     * Play may never have been pressed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioManager != null) {
            audioManager.abandonAudioFocus(this);
        }

        soundPool.release();
        soundPool = null;
    }

    /**
     * Uses SoundPool.Builder on API 21 and above, and the older constructor on the music stream
     * below that.
     */
    public void createSoundPool() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    public void createNewSoundPool() {
        soundPool = new SoundPool.Builder()
                .setMaxStreams(NUMBER_OF_SIMULTANEOUS_SOUNDS)
                .build();
    }

    public void createOldSoundPool() {
        soundPool = new SoundPool(NUMBER_OF_SIMULTANEOUS_SOUNDS, AudioManager.STREAM_MUSIC, 0);
    }

    /**
     * Takes a View so it can be bound as a layout onClick handler. It plays at full volume on both
     * channels, with priority 0, no loop and normal rate.
     */
    public void playBellSound(View view) {
        float volume = 1;
        soundPool.play(bellSound, volume, volume, 0, 0, 1f);
    }

    public void playShankhSound(View view) {
        float volume = 1;
        soundPool.play(shankhSound, volume, volume, 0, 0, 1f);
    }

    /**
     * A transient loss pauses playback and falls into the loss case. The player is no longer
     * playing there, so it is kept and a later GAIN can resume it. A full loss during playback
     * releases the player and resets the controls; a full loss while paused changes nothing.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {

        switch (focusChange) {

            case AudioManager.AUDIOFOCUS_GAIN:
                // We have gained focus: start playback if it's paused
                if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // Pause playback, then fall through
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.pause();
                }

            case AudioManager.AUDIOFOCUS_LOSS:
                // Stop playback & clean up Media Player

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.release();
                    mediaPlayer = null;

                    btnStop.setEnabled(false);
                    btnPause.setEnabled(false);
                    btnPlay.setEnabled(true);
                    setRadioGroupEnabled(true);
                    selectedRadioBtn.setText(selectedRadioOrgTxt);
                }
                break;
        }
    }
}
