/*
 * Plays one audio file, whose path comes from the launching intent's data URI, with a play/pause
 * button, a stop button and a progress bar. onCreate checks the path and calls startPlayback,
 * which prepares a MediaPlayer asynchronously and starts it once it is ready. updateProgress then
 * repeats itself through the Handler every second while audio plays. The activity finishes on
 * stop, back or pause, and releasePlayer frees the player and cancels pending progress updates.
 */
package com.multiplatform.microphone;

import android.content.Context;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

public class PlayerActivity extends AppCompatActivity {

    ProgressBar progressBar;
    ImageView playButton, stopButton;
    Context context;
    String filePath = "";
    private final Handler handler = new Handler();
    /**
     * Set in onPrepared. It stays 0 until then, and updateProgress treats 0 as unknown and hides
     * the bar.
     */
    private long duration;
    MediaPlayer mediaPlayer;

    private void updateProgress() {
        if (duration == 0) {
            progressBar.setVisibility(View.GONE);
        } else {
            float currentPosition = mediaPlayer.getCurrentPosition();
            // Percentage of the track played. For example, 30000 ms of a 120000 ms track gives
            // (30000/120000)*100 = 25. The float position keeps the division from rounding to 0.
            int progress = (int) ((currentPosition / duration) * 100);
            progressBar.setProgress(progress);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                // Posts itself again one second later only while playback continues, so the loop
                // stops by itself on pause or when the track ends.
                Runnable notification = new Runnable() {
                    public void run() {
                        updateProgress();
                    }
                };
                handler.postDelayed(notification, 1000);
            }
        }
    }

    public void togglePlayback() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.play_icon_black);
            } else {
                mediaPlayer.start();
                playButton.setImageResource(R.drawable.pause_icon_black);
                // Clears any pending update before starting a new loop, so resuming playback never
                // runs two refresh loops at once.
                handler.removeCallbacksAndMessages(null);
                updateProgress();
            }
        }
    }

    public void startPlayback() {

        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.play_icon_black);

                    // On completion, the player returns to position 0 with the play icon, so the
                    // next tap restarts the track.
                    mediaPlayer.seekTo(0);
                    progressBar.setProgress(0);
                }
            });
            mediaPlayer.setDataSource(filePath);
            progressBar.setProgress(0);
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                public boolean onError(MediaPlayer mp, int what, int extra) {

                    if (filePath.trim().length() == 0) {
                        Toast.makeText(context, getString(R.string.no_format), Toast.LENGTH_SHORT).show();
                        finish();
                    }
                    // Returning false makes MediaPlayer call the completion listener after an
                    // error, which resets the button and the position.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.pause_icon_black);
                    mp.start();
                    duration = mediaPlayer.getDuration();
                    updateProgress();
                }
            });
            // Preparation runs asynchronously, and playback and the duration start only in
            // onPrepared. Exceptions thrown while setting up, such as an unreadable path, close
            // the activity.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            finish();
        }

    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            // Set to null so togglePlayback and later releasePlayer calls do nothing once the
            // player is freed.
            mediaPlayer = null;
        }

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_layout);

        progressBar = (ProgressBar) findViewById(R.id.player_progress);
        playButton = (ImageView) findViewById(R.id.player_play);
        stopButton = (ImageView) findViewById(R.id.player_stop);
        TextView nameView = (TextView) findViewById(R.id.player_name);

        nameView.setTypeface(Typeface.createFromAsset(getAssets(), "font1.ttf"));
        context = this;

        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                releasePlayer();
                finish();
            }
        });

        playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                togglePlayback();
            }
        });

        // Only the path part of the intent's data URI is used, so it is expected to point at a
        // local file.
        filePath = getIntent().getData().getPath();

        if (filePath == null) {
            Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (filePath.trim().length() == 0) {
            Toast.makeText(context, getString(R.string.programm_error), Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        nameView.setText((new File(filePath)).getName());
        startPlayback();

    }

    @Override
    protected void onDestroy() {
        releasePlayer();
        super.onDestroy();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing ends the activity, so leaving the screen stops playback through onDestroy and
        // releasePlayer.
        finish();
        overridePendingTransition(0, 0);
    }

}
