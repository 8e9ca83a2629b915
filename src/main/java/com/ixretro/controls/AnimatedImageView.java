/*
 * Plays an animated GIF inside an ImageView. setMovieSource resets the state, downloads the bytes
 * on the thread-pool executor and decodes them into a Movie. Back on the main thread, the result
 * is kept only if it is still for the latest source, and the ready callback receives it. Until a
 * movie is present and iAmReady() has set the ready flag, onDraw falls back to normal ImageView
 * drawing. After that it draws the current frame scaled to fit and centred, then invalidates
 * itself to keep animating.
 */
package com.ixretro.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Movie;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.ixretro.utils.LogUtils;
import com.ixretro.utils.OnTaskCompleted;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An ImageView that plays an animated GIF. setMovieSource downloads and decodes the GIF off the
 * main thread and then calls the ready callback; the animation runs only after iAmReady(), scaled
 * to fit and centred in the view.
 */
public class AnimatedImageView extends ImageView {

    private static final String TAG = AnimatedImageView.class.getSimpleName();

    private Movie mMovie;
    private String mSource;
    private OnTaskCompleted mReadyCallback;
    private boolean mReady;
    /**
     * Uptime in ms at which the current loop began; 0 means not started yet, and the next onDraw
     * sets it.
     */
    private long mMovieStart;

    public AnimatedImageView(Context context) {
        super(context);
        init();
    }

    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        // Movie cannot draw on a hardware-accelerated canvas.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public void setReadyCallback(OnTaskCompleted callback) {
        mReadyCallback = callback;
    }

    public void setMovieSource(final String gifUrl) {
        mSource = gifUrl;
        // Clearing the movie and the ready flag at once makes onDraw show the plain ImageView
        // content. That lasts until the new GIF is decoded and iAmReady is called again for this
        // source.
        mMovie = null;
        mReady = false;
        mMovieStart = 0;
        invalidate();

        new AsyncTask<Void, Void, Movie>() {
            @Override
            protected Movie doInBackground(Void... params) {
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(gifUrl).openConnection();
                    InputStream in = connection.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                    in.close();
                    byte[] bytes = out.toByteArray();
                    // Yields null if the bytes cannot be decoded, and onPostExecute then discards
                    // the result.
                    return Movie.decodeByteArray(bytes, 0, bytes.length);
                } catch (Exception e) {
                    LogUtils.e(TAG, "Could not load GIF " + gifUrl, e);
                    return null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }

            @Override
            protected void onPostExecute(Movie movie) {
                // A newer setMovieSource replaced this one; drop the stale result.
                if (movie == null || !gifUrl.equals(mSource)) {
                    return;
                }
                mMovie = movie;
                if (mReadyCallback != null) {
                    mReadyCallback.onTaskCompleted(movie);
                }
                invalidate();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Starts the animation; called once the view has been zoomed into place.
     */
    public void iAmReady() {
        mReady = true;
        // Resetting the start makes the first frame drawn after this the beginning of the
        // animation.
        mMovieStart = 0;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A zero width or height would divide by zero in the scale computed below.
        if (mMovie == null || !mReady || mMovie.width() == 0 || mMovie.height() == 0) {
            super.onDraw(canvas);
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (mMovieStart == 0) {
            mMovieStart = now;
        }
        int duration = mMovie.duration();
        // A duration of 0 would make the modulo below divide by zero, so 1000 ms is used instead.
        if (duration == 0) {
            duration = 1000;
        }
        // E.g. 2500 ms after start with a 1000 ms GIF, setTime gets 500, the middle of the third
        // loop.
        mMovie.setTime((int) ((now - mMovieStart) % duration));

        // Fit inside the view: a 200x100 GIF in a 400x400 view gets scale min(2, 4) = 2. It is
        // drawn 400x200 and shifted 100 px down to centre it.
        float scale = Math.min((float) getWidth() / mMovie.width(), (float) getHeight() / mMovie.height());
        canvas.save();
        canvas.translate((getWidth() - mMovie.width() * scale) / 2f, (getHeight() - mMovie.height() * scale) / 2f);
        canvas.scale(scale, scale);
        mMovie.draw(canvas, 0, 0);
        canvas.restore();
        // Requests the next frame at once, so the view keeps redrawing while the animation runs.
        invalidate();
    }
}
