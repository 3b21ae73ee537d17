// A small replacement for the WaveformSeekBar library's view (com.masoudss.lib), written from the app's calls:
// draws one rounded bar per slice of the sample array, vertically centred, bars left of progress/max in the
// progress colour; touching or dragging sets the progress and reports it with fromUser = true.
package com.masoudss.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.masoudss.lib.utils.WaveGravity;

public class WaveformSeekBar extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bar = new RectF();
    private int[] sample;
    private int max, progress;
    private int waveBackgroundColor, waveProgressColor;
    private float waveWidth, waveGap, waveCornerRadius;
    private SeekBarOnProgressChanged onProgressChanged;

    public WaveformSeekBar(Context context) {
        super(context);
    }

    public void setSample(int[] sample) {
        this.sample = sample;
        invalidate();
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public int getMax() {
        return max;
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
        if (onProgressChanged != null) onProgressChanged.onProgressChanged(this, progress, false);
    }

    public int getProgress() {
        return progress;
    }

    public void setOnProgressChanged(SeekBarOnProgressChanged listener) {
        onProgressChanged = listener;
    }

    public void setWaveBackgroundColor(int color) {
        waveBackgroundColor = color;
        invalidate();
    }

    public void setWaveProgressColor(int color) {
        waveProgressColor = color;
        invalidate();
    }

    /** CENTER, the only gravity there is here: the bars are always centred. */
    public void setWaveGravity(WaveGravity gravity) {
    }

    public void setWaveCornerRadius(float radius) {
        waveCornerRadius = radius;
        invalidate();
    }

    public void setWaveGap(float gap) {
        waveGap = gap;
        invalidate();
    }

    public void setWaveWidth(float width) {
        waveWidth = width;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (sample == null || sample.length == 0 || waveWidth <= 0) return;
        float left = getPaddingLeft(), top = getPaddingTop();
        float width = getWidth() - left - getPaddingRight();
        float height = getHeight() - top - getPaddingBottom();
        if (width <= 0 || height <= 0) return;
        int bars = Math.max(1, (int) ((width + waveGap) / (waveWidth + waveGap)));
        int peak = 1;
        for (int v : sample) peak = Math.max(peak, Math.abs(v));
        float progressX = left + (max > 0 ? width * Math.min(1f, Math.max(0f, progress / (float) max)) : 0f);
        for (int i = 0; i < bars; i++) {
            int value = Math.abs(sample[(int) ((long) i * sample.length / bars)]);
            float h = Math.max(waveWidth, height * value / peak);
            float x = left + i * (waveWidth + waveGap);
            float y = top + (height - h) / 2f;
            bar.set(x, y, x + waveWidth, y + h);
            paint.setColor(x < progressX ? waveProgressColor : waveBackgroundColor);
            canvas.drawRoundRect(bar, waveCornerRadius, waveCornerRadius, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                getParent().requestDisallowInterceptTouchEvent(true);
                // fall through
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                float width = getWidth() - getPaddingLeft() - getPaddingRight();
                float ratio = width > 0 ? (event.getX() - getPaddingLeft()) / width : 0f;
                progress = Math.round(Math.min(1f, Math.max(0f, ratio)) * max);
                invalidate();
                if (onProgressChanged != null) onProgressChanged.onProgressChanged(this, progress, true);
                return true;
            default:
                return true;
        }
    }
}
