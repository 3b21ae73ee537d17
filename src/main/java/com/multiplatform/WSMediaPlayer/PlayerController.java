/*
 * Drives one list row of the audio player against the single MediaPlayer in MediaPlayerHolder. A
 * tap on an idle row calls playUrl, which marks the shared player busy and starts fetchFile.
 * FileLoadCallback then prepares the player and swaps in the play/pause listener. Starting
 * playback copies this row's views into the shared state, so a controller built later for the same
 * url restores progress, icon and waveform from it.
 */
package com.multiplatform.WSMediaPlayer;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.StrictMode;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.masoudss.lib.SeekBarOnProgressChanged;
import com.masoudss.lib.WaveformSeekBar;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.net.URI;
import java.net.URL;

import com.multiplatform.helper.Logger;

public class PlayerController {
    /**
     * Row index, stored as state.index when playback starts.
     */
    int position = 0;
    /**
     * Waveform amplitudes, filled once by FileLoadCallback or copied from the shared state on
     * restore.
     */
    int[] sample = null;
    /**
     * True from playUrl until the player is prepared or fails; while set, the idle click does
     * nothing.
     */
    boolean loading = false;
    /**
     * Set once the player is prepared for this row; while false, seek drags are ignored.
     */
    boolean active = false;
    WaveformSeekBar waveView;
    ImageView playButton;
    ProgressBar progressBar;
    Activity activity;

    private int idleIconRes, playingIconRes;

    private BaseAdapter adapter;


    /**
     * Installed by resetUi; the first tap fetches the url, and later taps do nothing until loading
     * ends.
     */
    private View.OnClickListener idleClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (!loading) {
                playUrl(url);
            }
        }
    };

    /**
     * Toggles play and pause on the shared player. On start it copies this row's view, url, sample
     * and progress into the shared state. It also starts the one-second ticker, whose callback
     * resets this row once the player has been reset.
     */
    View.OnClickListener playClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            active = true;
            bindSeekListener();
            if (!MediaPlayerHolder.player.isPlaying()) {
                MediaPlayerHolder.player.start();
                MediaPlayerHolder.state.index = position;
                MediaPlayerHolder.state.active = true;
                MediaPlayerHolder.state.duration = waveView.getMax();
                MediaPlayerHolder.state.progress = waveView.getProgress();
                MediaPlayerHolder.state.waveView = waveView;
                MediaPlayerHolder.state.url = url.trim();
                MediaPlayerHolder.state.sample = sample;
                MediaPlayerHolder.startTicker(new Runnable() {
                    @Override
                    public void run() {
                        resetUi();
                        notifyAdapter(position);
                    }
                });
                playButton.setImageResource(playingIconRes);
            } else {
                MediaPlayerHolder.player.pause();
                playButton.setImageResource(idleIconRes);
            }
        }
    };

    public PlayerController(Activity activity, String url, WaveformSeekBar waveView, ImageView playButton, ProgressBar progressBar, int idleIconRes, int playingIconRes, int position) {
        this.url = url;
        this.activity = activity;
        this.waveView = waveView;
        this.playButton = playButton;
        this.progressBar = progressBar;
        this.idleIconRes = idleIconRes;
        this.playingIconRes = playingIconRes;
        this.position = position;

        // Lifts StrictMode limits on the calling thread, so disk or network calls made on it are
        // not flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);

        // The holder keeps the latest activity, which startTicker uses for the notification and
        // stopPlayback uses for the notification manager.
        MediaPlayerHolder.activity = activity;

        // A new controller starts idle and takes over the shared state only when its url matches
        // the playing one, for example a row rebuilt for the item that is playing.
        resetUi();
        if (MediaPlayerHolder.state.url.trim().contentEquals(url.trim()))
            restoreState();
    }

    String url;

    /**
     * Only one fetch runs at a time across all controllers. Busy is set here and cleared when the
     * player is prepared or fails; a call made meanwhile only shows a toast.
     */
    final void playUrl(String url) {
        if (MediaPlayerHolder.busy) {
            showBusyToast();
            return;
        }

        loading = true;
        MediaPlayerHolder.busy = true;
        fetchFile(url, new FileLoadCallback(this, url));
    }

    /**
     * The file name must be derived exactly as in fetchFile so the same cache file is found. It is
     * the whole normalized url, encoded, so each url has its own file.
     */
    final void deleteCachedFile(String url) {
        String normalizedUrl = normalizeUrl(url);
        String fileName = Uri.encode(normalizedUrl);
        File file = new File(getCacheDirPath() + fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    final void showPlaybackError() {
        try {
            // A failing toast, for example after the activity is gone, is swallowed.
            Toast.makeText(activity, "خطای ناشناخته هنگام پخش صدا لطفا مجددا امتحان نمایید!", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    private void showBusyToast() {
        try {
            Toast.makeText(activity, "موزیک دیگری درحال آماده سازی پخش است. لطفا صبر نمایید!", Toast.LENGTH_LONG).show();
        } catch (Exception ignored) {
        }
    }

    /**
     * Runs on a new thread and posts every listener call to the UI thread. If the cache file is
     * missing, it starts streaming, downloads the file meanwhile and then reports onCached;
     * otherwise it reports onFileReady. Errors are only logged.
     */
    private void fetchFile(final String url, final FileListener listener) {
        Logger.logWithTag("url", "url : " + url);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.onLoadingStart();
                        }
                    });
                    String normalizedUrl = normalizeUrl(url);
                    String fileName = Uri.encode(normalizedUrl);
                    File file = new File(getCacheDirPath() + fileName);
                    if (!file.exists()) {
                        // stream right away while the file is downloaded to the cache
                        activity.runOnUiThread(() -> listener.onStreamStart());
                        // Blocks this background thread until the whole file is written.
                        FileUtils.copyURLToFile(new URL(normalizedUrl), file);
                        activity.runOnUiThread(() -> listener.onCached(file));
                    } else {
                        activity.runOnUiThread(() -> listener.onFileReady(file));
                    }
                } catch (Exception ex) {
                    Logger.logWithTag("getFile", ex.getMessage() + ".");
                }
            }
        });
        thread.start();
    }

    /**
     * Ends with a separator, so callers append the file name to it directly.
     */
    private String getCacheDirPath() {
        File dir = activity.getDir("WSMediaPlayer", Context.MODE_PRIVATE);
        return dir.getPath() + File.separator;
    }

    private String normalizeUrl(String url) {
        try {
            URL u = new URL(url);
            URI uri = new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef());
            return uri.toURL().toString();
        } catch (Exception ex) {
            return "";
        }
    }

    private void bindSeekListener() {
        waveView.setOnProgressChanged(new SeekBarOnProgressChanged() {
            @Override
            public void onProgressChanged(WaveformSeekBar view, int progress, boolean fromUser) {
                // Seeks only for user drags, only while this row is active, and only within the
                // known duration.
                if (fromUser && MediaPlayerHolder.player != null && active && progress <= view.getMax()) {
                    try {
                        MediaPlayerHolder.player.seekTo(progress);
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

    public void play(String url) {
        // Marks the url as current before fetching, so isCurrentUrl already matches while
        // buildSample runs and the sample is saved to the shared state.
        MediaPlayerHolder.state.url = url.trim();
        playUrl(url);
    }

    /**
     * Puts the row back to idle with zero duration and progress, the idle icon and the idle click
     * listener, so the next tap starts a fetch.
     */
    public void resetUi() {
        active = false;
        loading = false;
        progressBar.setVisibility(View.GONE);
        waveView.setMax(0);
        waveView.setProgress(0);
        bindSeekListener();
        playButton.setImageResource(idleIconRes);
        playButton.setOnClickListener(idleClickListener);
    }

    /**
     * Copies the shared state into this row's views and points state.waveView at this row, so the
     * ticker updates the visible view; the icon follows whether the player is playing now.
     */
    public void restoreState() {
        if (MediaPlayerHolder.state != null) {
            waveView.setMax(MediaPlayerHolder.state.duration);
            waveView.setProgress(MediaPlayerHolder.state.progress);
            loading = MediaPlayerHolder.state.loading;
            progressBar.setVisibility(loading || MediaPlayerHolder.busy ? View.VISIBLE : View.GONE);

            active = MediaPlayerHolder.state.active;
            playButton.setImageResource(MediaPlayerHolder.player.isPlaying() ? playingIconRes : idleIconRes);
            active = MediaPlayerHolder.state.active;
            playButton.setOnClickListener(playClickListener);
            sample = MediaPlayerHolder.state.sample;
            waveView.setSample(sample);
            MediaPlayerHolder.state.waveView = waveView;
        }
        Logger.logWithTag("wsMediaplayer", "setActive()");
    }

    /**
     * Stages of fetchFile, each delivered on the UI thread: onLoadingStart first, then either
     * onStreamStart followed by onCached after the download, or onFileReady for an existing cache
     * file.
     */
    interface FileListener {
        void onCached(File file);

        void onFileReady(File file);

        void onStreamStart();

        void onLoadingStart();
    }

    public void setAdapter(BaseAdapter adapter) {
        this.adapter = adapter;
    }

    /**
     * Refreshes the whole list, and any failure is ignored.
     */
    public void notifyAdapter(int position) {
        try {
            if (adapter != null)
                adapter.notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

}
