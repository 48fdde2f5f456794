/*
 * Plays one of two full-length stotra recordings, chosen by a switch and streamed through the
 * app's shared proxy cache server, with play, pause and stop buttons, a seek bar and a
 * remaining-time label. Play requests audio focus and then either builds a new MediaPlayer that
 * starts once asynchronous preparation ends, or resumes the existing one; a Timer then updates the
 * seek bar and label every second. Stop, completion and focus loss release the player, cancel the
 * timer and set mediaPlayer and mTimer back to null, which is how the other methods tell whether
 * playback exists. A SoundPool plays bell and shankh effects, and an in-app review is requested at
 * start and launched when the track completes.
 */
package com.zalvaTec.bhaktamarstotra;

import android.content.Context;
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
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.danikula.videocache.HttpProxyCacheServer;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class FullStotraPlayActivity extends AppCompatActivity implements View.OnClickListener, AudioManager.OnAudioFocusChangeListener, SeekBar.OnSeekBarChangeListener {
    /**
     * Null when no track is loaded; set in playFullStotra, then released and nulled by Stop,
     * completion, focus loss and onDestroy.
     */
    private MediaPlayer mediaPlayer;
    private Button btnPlay;
    private Button btnPause;
    private Button btnStop;
    private ProgressBar progressBar;
    private SeekBar mSeekBar;
    private TextView txtDurationLeft;
    private Switch swChoice;
    private TextView txtSwitch;
    /**
     * Remote source picked by the switch; only its proxy form reaches the player.
     */
    private String audioAwsUrl;
    /**
     * Assigned only in playFullStotra, so onDestroy null-checks it in case Play was never pressed.
     */
    private AudioManager audioManager;
    private SoundPool soundPool;
    /**
     * Sound IDs returned by soundPool.load; playBellSound and playShankhSound pass them to play.
     */
    private int shankhSound;
    private int bellSound;

    /**
     * Max streams for the SoundPool, so the bell and the shankh can sound at the same time.
     */
    private final int NUMBER_OF_SIMULTANEOUS_SOUNDS = 2;

    /**
     * Drives the seek bar updates; created lazily in updateSeekBar and cancelled and nulled
     * wherever the player is released.
     */
    private Timer mTimer;
    private HttpProxyCacheServer proxyCacheServer;
    private App myApp;

    private ReviewManager reviewManager;
    /**
     * Stays null unless the review request succeeded; completion launches the review flow only
     * when it is set.
     */
    private ReviewInfo reviewInfo;
    private final String logTag = "BHAKTAMAR_FULLSTOTRA";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_stotra_play);

        // The review info is requested up front so it can be ready by the time the track ends; a
        // failure here is only logged.
        reviewManager = ReviewManagerFactory.create(getApplicationContext());
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                try {
                    if (task.isSuccessful()) {
                        Log.d(logTag, "Inside TASK is successful");
                        reviewInfo = task.getResult();
                    }
                } catch (Exception ex) {
                    Log.d("Review_Request_Flow_EX",ex.getMessage());
                }
            }
        });

        myApp = (App)getApplication();
        // The same proxy instance for the whole app, obtained through App.
        proxyCacheServer = myApp.getProxyCacheServer();

        createSoundPool();

        // Both effects are loaded once here; the returned IDs are what soundPool.play needs.
        bellSound = soundPool.load(this, R.raw.bell_sound, 1);
        shankhSound = soundPool.load(this, R.raw.shankh_sound, 1);

        btnPlay = findViewById(R.id.btnPlay2);
        btnPause = findViewById(R.id.btnPause2);
        btnStop = findViewById(R.id.btnStop2);
        btnPlay.setOnClickListener(this);
        btnPause.setOnClickListener(this);
        btnStop.setOnClickListener(this);

        mSeekBar = findViewById(R.id.seekBar);
        mSeekBar.setOnSeekBarChangeListener(this);
        txtDurationLeft = findViewById(R.id.txtDuration);

        progressBar = findViewById(R.id.loadingProgress);
        txtSwitch = findViewById(R.id.txtSwitchText);

        swChoice = findViewById(R.id.switch_choice);
        // The switch only changes the labels here; the recording is chosen in playFullStotra when
        // a new player is built, which is why the switch is disabled during playback.
        swChoice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    txtDurationLeft.setText(getResources().getString(R.string.full_duration));
                    txtSwitch.setText(getResources().getString(R.string.fullStotraOptionOne));
                } else {
                    txtDurationLeft.setText(getResources().getString(R.string.fullWithMantraduration));
                    txtSwitch.setText(getResources().getString(R.string.fullStotraOptionTwo));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {

        // Button states keep the actions in order: Play disables itself and the switch, Pause
        // re-enables Play, Stop resets everything.
        switch (v.getId()) {
            case R.id.btnPlay2:
                btnPlay.setEnabled(false); //disable if play was clicked
                btnPause.setEnabled(true); //make available
                btnStop.setEnabled(true);  //make available
                swChoice.setEnabled(false); //disable switch while playing
                playFullStotra();
                break;
            case R.id.btnPause2:
                // Pause does not null-check mediaPlayer, so it relies on being enabled only while
                // a player exists.
                mediaPlayer.pause();
                btnPause.setEnabled(false);
                btnPlay.setEnabled(true);
                btnStop.setEnabled(true);
                break;
            case R.id.btnStop2:
                if(mediaPlayer!=null) {
                    // The full duration is read before release, because a released player can no
                    // longer be queried.
                    txtDurationLeft.setText(formatDuration(mediaPlayer.getDuration()));
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                mSeekBar.setProgress(0);
                if(mTimer!=null) {
                    mTimer.cancel();
                    mTimer = null;
                }
                btnStop.setEnabled(false);
                btnPause.setEnabled(false);
                btnPlay.setEnabled(true);
                swChoice.setEnabled(true); //enable switch once audio is stopped
                // audioManager is assigned in playFullStotra, so this path expects Play to have
                // run first.
                audioManager.abandonAudioFocus(this);
                break;
        }
    }

    private void playFullStotra() {
        //request audio focus
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // API 26 and later use an AudioFocusRequest, older versions the stream-based call; both
        // register this activity for focus changes. The request result is not checked, so playback
        // proceeds either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                            new AudioAttributes.Builder()
                                    .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                    .build()
                    )
                    .setOnAudioFocusChangeListener(this)
                    .build();
            audioManager.requestAudioFocus(focusRequest);
        } else {
            audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        }

        //start music player
        if (mediaPlayer == null) {

            if(!swChoice.isChecked()) {
                audioAwsUrl = getResources().getString(R.string.fullBhaktamarByAnuradha);
            } else {
                audioAwsUrl = getResources().getString(R.string.fullBhaktamarWithMantraRidhiByMixed);
            }
            // The player only ever sees the proxy URL, which lets the cache server fetch and store
            // the audio.
            String proxyAudioAwsUrl = proxyCacheServer.getProxyUrl(audioAwsUrl);
            Uri audioAwsUri = Uri.parse(proxyAudioAwsUrl);

            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(this, audioAwsUri);
                // prepareAsync returns at once and playback begins in onPrepared, so the progress
                // bar stays visible until then.
                mediaPlayer.prepareAsync();
                progressBar.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
            }

            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    progressBar.setVisibility(View.INVISIBLE);
                    mp.start();
                    // The seek bar max is the duration in milliseconds, so its progress values are
                    // playback positions in milliseconds.
                    mSeekBar.setMax(mp.getDuration()); //track duration
                    txtDurationLeft.setText(formatDuration(mp.getDuration()));
                    updateSeekBar();
                }
            });

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // The same cleanup as Stop, followed by the review flow if review info
                    // arrived.
                    mSeekBar.setProgress(0);
                    btnStop.setEnabled(false);
                    btnPause.setEnabled(false);
                    btnPlay.setEnabled(true);
                    swChoice.setEnabled(true); //enable switch once audio is completed
                    if(mediaPlayer!=null) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    if(mTimer!=null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                    audioManager.abandonAudioFocus(FullStotraPlayActivity.this);

                    if(reviewInfo!=null) {
                        Log.d(logTag, "Inside Review flow");
                        Task<Void> flow = reviewManager.launchReviewFlow(FullStotraPlayActivity.this,reviewInfo);
                        flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                            @Override
                            public void onComplete(Task<Void> task) {
                                if (task.isSuccessful()) {
                                    Log.d(logTag, "Review flow was successful");
                                } else {
                                    Log.d(logTag, "Review flow failed");
                                }
                            }
                        });
                    }
                }
            });

        } else {
            //restart media player
            mediaPlayer.start();
            // updateSeekBar reuses mTimer if it is still set and schedules a new task on it.
            updateSeekBar();
        }
    }

    private void updateSeekBar() {
        if(mTimer==null) {
            mTimer = new Timer();
        }

        try {
          // Runs at once and then every 1000 ms on the Timer's own thread; only the label change
          // is posted to the UI thread, while setProgress is called from the timer thread.
          mTimer.scheduleAtFixedRate(new TimerTask() {
                int totalTime,currentTime,timeLeft;
                @Override
                public void run() {
                    try {
                        // While paused the task keeps firing but skips the update, so the shown
                        // position holds.
                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            totalTime = mediaPlayer.getDuration();
                            currentTime = mediaPlayer.getCurrentPosition();
                            // Example: a duration of 300000 and a position of 120000 give 180000
                            // ms left, shown as 03:00.
                            timeLeft = totalTime - currentTime;
                            if (timeLeft >= 0) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        txtDurationLeft.setText(formatDuration(timeLeft));
                                    }
                                });}
                            mSeekBar.setProgress(mediaPlayer.getCurrentPosition());
                        } else {
                            Log.d(logTag,"Inside run but seems like media player is PAUSED...");
                        }
                    } catch(Exception ex) {
                        Log.d("Media Player exception",String.valueOf(ex.getMessage()));
                    }
                }
            }, 0, 1000);
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    private String formatDuration(long millis) {
        // Whole minutes first, then total seconds minus those minutes' seconds. Example: 185000 ms
        // gives min 3 and sec 185 - 180 = 5, formatted as 03:05; minutes above 99 print with more
        // digits.
        long min = TimeUnit.MINUTES.convert(millis, TimeUnit.MILLISECONDS);
        long sec = TimeUnit.SECONDS.convert(millis, TimeUnit.MILLISECONDS) - TimeUnit.SECONDS.convert(min,TimeUnit.MINUTES);
        return String.format("%02d:%02d",min,sec);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // fromUser keeps the timer's own setProgress calls from seeking the player.
        if(mediaPlayer!=null && fromUser) {
            mediaPlayer.seekTo(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Pausing during the drag makes the timer task skip, so it stops moving the thumb under
        // the user's finger.
        if(mediaPlayer!=null) {
            mediaPlayer.pause();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Releasing the thumb always resumes playback, even if the track was paused before the
        // drag, so Play is disabled and Pause enabled to match.
        if(mediaPlayer!=null) {
            mediaPlayer.start();
            btnPlay.setEnabled(false);
            btnPause.setEnabled(true);
        }
    }

    /**
     * create the android sound pool used to play the sound effects
     */
    public void createSoundPool() {
        // If the device is on newer platform then invoke only the lollipop method
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            createNewSoundPool();
        } else {
            createOldSoundPool();
        }
    }

    /**
     * The pre-Lollipop constructor; its last argument is the sample-rate converter quality, passed
     * as 0.
     */
    public void createOldSoundPool() {
        soundPool = new SoundPool(NUMBER_OF_SIMULTANEOUS_SOUNDS, AudioManager.STREAM_MUSIC, 0);
    }

    public void createNewSoundPool(){
        // Only the stream count is set; the audio attributes keep the builder's defaults.
        soundPool = new SoundPool.Builder().setMaxStreams(NUMBER_OF_SIMULTANEOUS_SOUNDS).build();
    }

    public void playBellSound(View view) {
        // Arguments: sound ID, left and right volume 1, priority 0, loop 0 so it plays once, rate
        // 1 for normal speed.
        soundPool.play(bellSound, 1, 1, 0, 0, 1);
    }

    public void playShankhSound(View view) {
        soundPool.play(shankhSound, 1, 1, 0, 0, 1);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus values that match no case, such as a duckable transient loss, are ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                //resume/start again the MediaPlayer
                if(mediaPlayer!=null && !mediaPlayer.isPlaying()) {
                    mediaPlayer.start();
                    updateSeekBar();
                    btnPlay.setEnabled(false); //playback resumed, so play button is not needed
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                //lost focus for a short time, pause but DONT quit MediaPlayer
                if(mediaPlayer!=null) {
                    if(mediaPlayer.isPlaying()) {
                        mediaPlayer.pause();
                    }
                }
                //falls through; the player is only released below if it is still playing
            case AudioManager.AUDIOFOCUS_LOSS:
                //lost focus, stop MediaPlayer
                if(mediaPlayer!=null) {
                    // The player is released only if it is still playing, so a full loss while
                    // paused keeps the player and its position.
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.release();
                        mediaPlayer = null;
                        mTimer.cancel();
                        mTimer = null;
                        btnStop.setEnabled(false);
                        btnPause.setEnabled(false);
                        btnPlay.setEnabled(true);
                        swChoice.setEnabled(true);
                    }
                }
                break;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Each resource is null-checked because Play may never have run; soundPool is not, since
        // onCreate always creates it.
        if(mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(audioManager!=null) {
            audioManager.abandonAudioFocus(this);
        }

        soundPool.release();
        soundPool = null;

        if(mTimer!=null) {
            mTimer.cancel();
            mTimer = null;
        }
        super.onDestroy();
    }
}
