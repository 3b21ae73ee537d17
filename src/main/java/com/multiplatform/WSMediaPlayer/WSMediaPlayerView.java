/*
 * Builds a horizontal row in code: a play button with a progress spinner stacked over it, followed
 * by a waveform seek bar that fills the rest. createController ties these views to a new
 * PlayerController for one url, which drives them from then on. The view itself holds no playback
 * logic and only supplies the widgets.
 */
package com.multiplatform.WSMediaPlayer;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.multiplatform.microphone.R;

import com.masoudss.lib.utils.Utils;
import com.masoudss.lib.utils.WaveGravity;
import com.masoudss.lib.WaveformSeekBar;

public class WSMediaPlayerView extends LinearLayout {
    WaveformSeekBar waveView;
    ProgressBar progressBar;
    ImageView playButton;
    private Activity activity;
    public PlayerController controller;
    private String url;
    int idleIconRes, playingIconRes;

    public WSMediaPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        buildLayout();
    }

    void buildLayout() {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        final int height = (int) Utils.dp(getContext(), 40);
        final int waveViewHeight = (int) Utils.dp(getContext(), 25);
        final int spacing = (int) Utils.dp(getContext(), 2);
        final int padding = (int) Utils.dp(getContext(), 10);

        RelativeLayout playButtonView = new RelativeLayout(getContext());
        waveView = new WaveformSeekBar(getContext());
        progressBar = new ProgressBar(getContext());
        playButton = new ImageView(getContext());

        playButton.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        playButton.setImageResource(R.drawable.ic_play_v2);
        playButton.setPadding(padding, padding, padding, padding);

        progressBar.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar.setVisibility(GONE);

        // The container is height plus padding wide and spends that padding on its right side, so
        // the button area stays a height-by-height square with a gap before the waveform.
        playButtonView.setLayoutParams(new RelativeLayout.LayoutParams(height + padding, height));
        playButtonView.setPadding(0, 0, padding, 0);
        // The progress bar is added after the button, so it draws on top of the button while
        // visible.
        playButtonView.addView(playButton);
        playButtonView.addView(progressBar);
        waveView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, waveViewHeight));
        // A zero max means nothing is loaded; the prepare listeners later set it to the track
        // length.
        waveView.setMax(0);
        waveView.setProgress(0);
        waveView.setWaveBackgroundColor(getResources().getColor(R.color.v2_color_wsm_background));
        waveView.setBackgroundResource(R.drawable.bg_wsm_media_player);
        waveView.setWaveProgressColor(getResources().getColor(R.color.v2_color_wsm_progress));
        waveView.setWaveGravity(WaveGravity.CENTER);
        // One spacing value sets the bar width, the gap and the corner radius, so bars and gaps
        // come out equally wide.
        waveView.setWaveCornerRadius(spacing);
        waveView.setWaveGap(spacing);
        waveView.setWaveWidth(spacing);
        waveView.setPadding(padding, spacing, padding, spacing);
        waveView.setWaveCornerRadius(spacing);
        addView(playButtonView);
        addView(waveView);
    }

    /**
     * Each call builds a fresh controller for these same views. The new controller's constructor
     * runs resetUi, which replaces the click and seek listeners left by any earlier controller.
     */
    public PlayerController createController(Activity activity, String url, int idleIconRes, int playingIconRes, int position) {
        this.activity = activity;
        this.url = url;
        this.playingIconRes = playingIconRes;
        this.idleIconRes = idleIconRes;
        controller = null;
        controller = new PlayerController(activity, url, waveView, playButton, progressBar, idleIconRes, playingIconRes, position);
        return controller;
    }

    public View getPlayButtonView() {
        return playButton;
    }
}
