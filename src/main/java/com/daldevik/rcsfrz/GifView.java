/*
 * Plays a GIF from a raw resource with android.graphics.Movie: setMovieResource decodes it,
 * onMeasure sizes the view to the movie, and onDraw picks the frame from elapsed time, stretches
 * it to the view and schedules the next draw, looping without end.
 */
package com.daldevik.rcsfrz;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * 播放GIF动画的View
 */
public class GifView extends View {
    private Movie mMovie;
    private long mMovieStart;

    public GifView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Movie只能在软件绘制下显示
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    public void setMovieResource(int resId) {
        try (InputStream is = getResources().openRawResource(resId)) {
            mMovie = Movie.decodeStream(is);
        } catch (IOException e) {
            mMovie = null;
        }
        // 0 marks not started, so the next onDraw restarts the animation from its first frame.
        mMovieStart = 0;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (mMovie == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // resolveSize uses the movie's own size unless the parent's spec limits it.
            setMeasuredDimension(resolveSize(mMovie.width(), widthMeasureSpec), resolveSize(mMovie.height(), heightMeasureSpec));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMovie == null || mMovie.width() <= 0 || mMovie.height() <= 0) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        // Falls back to 1000 ms so a zero duration cannot divide by zero; 2500 ms elapsed on an
        // 800 ms GIF shows frame time 100.
        int duration = mMovie.duration() > 0 ? mMovie.duration() : 1000;
        mMovie.setTime((int) ((now - mMovieStart) % duration));
        // 缩放到控件大小
        canvas.scale((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        mMovie.draw(canvas, 0, 0);
        // Requesting a redraw from inside onDraw keeps the animation running.
        invalidate();
    }
}
