/*
 * Streams one audio URL at a time through a MediaPlayer and keeps a progress bar and a play button
 * in step with it. play records the URL and schedules startPlayer through updateHandler;
 * startPlayer builds a new player and prepares it asynchronously, and the prepared listener then
 * starts playback and a one-second progress loop. The flags playing, paused and prepared are
 * shared by every method and listener. While a player is still preparing, play and stop cannot
 * release it, so they retry through retryHandler and stopHandler every 100 ms.
 */
package com.multiplatform.helper;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.multiplatform.microphone.R;

public class AudioPlayer {
    MediaPlayer mediaPlayer;
    ProgressBar progressBar;
    /**
     * True from play until stop. The prepared listener and the retry handlers check it to decide
     * whether to start or release the player.
     */
    boolean playing = false;
    /**
     * False only while prepareAsync is running. A player is released only when this is true.
     */
    boolean prepared = true;
    public long lastPosition;
    /**
     * Set true by play and flipped by togglePlayPause. When it is true and the player is prepared,
     * a toggle pauses the player, and onPrepared starts playback only while it is true.
     */
    boolean paused = false;
    private long duration;
    Context context;
    Handler updateHandler;
    /**
     * Runs the progress loop. Its callbacks are removed before each restart so that only one chain
     * of updates is posted.
     */
    private final Handler progressHandler = new Handler();
    Handler retryHandler;
    Handler stopHandler;
    boolean seekPending = false;
    ImageView playButton;
    public String url;
    public String title;

    public AudioPlayer(ProgressBar progressBar, ImageView playButton, Context context){
        this.playButton = playButton;
        this.context = context;
        this.progressBar = progressBar;
        lastPosition = 0;
        url = "";
        title = "";
        // Handler() binds to the current thread's Looper, so the constructor must run on a thread
        // that has one, and all callbacks run on that thread.
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                startPlayer();
            }
        };

        retryHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(playing)
                    play(title, url);
            }
        };

        stopHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if(!playing)
                    stop();
            }
        };

    }

    /**
     * Sets progress to position over duration times 100, so 30000 ms of 120000 ms gives 25. It
     * reposts itself every 1000 ms only while the player is playing, so the loop ends by itself
     * when playback pauses or finishes.
     */
    private void updateProgress() {
        if(mediaPlayer!=null) {
            progressBar.setProgress((int) (((float) mediaPlayer.getCurrentPosition() / duration) * 100));
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                Runnable nextUpdate = new Runnable() {
                    public void run() {
                        updateProgress();
                    }
                };
                progressHandler.postDelayed(nextUpdate, 1000);
            }
        }
    }

    /**
     * With a prepared player, paused true pauses it and shows the play icon; otherwise it starts
     * the player and the progress loop. With no prepared player only the icon and the flag change,
     * and that decides whether onPrepared will start playback.
     */
    public void togglePlayPause() {
        if(prepared && mediaPlayer != null) {
            if (paused) {
                mediaPlayer.pause();
                playButton.setImageResource(R.drawable.play_icon);
            } else {
                if(progressHandler!=null)
                    progressHandler.removeCallbacksAndMessages(null);
                mediaPlayer.start();
                updateProgress();
                playButton.setImageResource(R.drawable.pause_icon);
            }
        }else{
            if(paused)
                playButton.setImageResource(R.drawable.play_icon);
            else
                playButton.setImageResource(R.drawable.pause_icon);
        }
        // The flag is inverted after every call, whichever branch ran.
        if (!paused)
            paused = true;
        else
            paused = false;
    }

    /**
     * Replaces the mediaPlayer field without releasing the old player, which is why play releases
     * a prepared player before scheduling this.
     */
    public void startPlayer(){
        this.mediaPlayer = new MediaPlayer();
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try {
            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    playButton.setImageResource(R.drawable.play_icon);
                    // Rewinds and clears paused, so the next togglePlayPause starts playback from
                    // the beginning.
                    mediaPlayer.seekTo(0);
                    progressBar.setProgress(0);
                    paused = false;
                }
            });
            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
                public void onBufferingUpdate(MediaPlayer mp, int percent) {
                    progressBar.setSecondaryProgress(percent);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Returning false lets MediaPlayer call the completion listener after an
                    // error, which resets the button and the progress bar.
                    return false;
                }
            });
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    // If stop ran during preparation, playing is false and the new player is
                    // released here instead of started.
                    prepared = true;
                    if (playing) {
                        if (paused)
                            mp.start();
                        duration = mediaPlayer.getDuration();
                        updateProgress();
                    } else
                        stop();
                }
            });
            // If setDataSource throws, the exception is swallowed and prepared keeps its old
            // value, because it is cleared only after this call.
            mediaPlayer.setDataSource(url);
            progressBar.setProgress(0);
            prepared = false;
            mediaPlayer.prepareAsync();
        }catch (Exception ex){
        }
    }

    public void play(String title, String url) {
        playButton.setImageResource(R.drawable.pause_icon);
        // Only spaces are encoded in the URL; other characters pass through as given.
        this.url = url.replace(" ", "%20");
        this.title = title;
        progressBar.setProgress(0);
        // A prepared player is stopped and released before a new one is built.
        if(mediaPlayer!=null) {
            if(prepared) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }else{
                // A player still preparing is not released; play is retried every 100 ms until
                // prepared. playing is set so a stop() before this call does not drop the retry.
                playing = true;
                retryHandler.sendEmptyMessageDelayed(0, 100);
                return;
            }
        }
        // paused true means playback is wanted, so onPrepared will start the new player.
        paused = true;
        playing = true;
        // Dropping any pending start means rapid calls build only one player, 100 ms after the
        // last call.
        updateHandler.removeCallbacksAndMessages(null);
        updateHandler.sendEmptyMessageDelayed(0, 100);
    }

    public void stop() {
        paused = false;
        playing = false;
        if (mediaPlayer != null) {
            if(prepared) {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }else{
                // Release waits until preparation ends. stopHandler calls stop again after 100 ms
                // unless play has set playing in the meantime.
                stopHandler.sendEmptyMessageDelayed(0, 100);
            }
        }
        if(progressHandler!=null)
            progressHandler.removeCallbacksAndMessages(null);
        // Cancels a startPlayer still pending from play, so no player is built after stop.
        updateHandler.removeCallbacksAndMessages(null);
        seekPending = false;
    }
}
