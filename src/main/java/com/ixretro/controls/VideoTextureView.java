/*
 * Plays one video on a TextureView through a MediaPlayer. play() creates that player lazily, and
 * stop(), reset(), release() and setDataSource() throw it away. The flags mPreparing, mPrepared
 * and mPlayWhenPrepared track asynchronous preparation: play() either starts a prepared player or
 * asks for a start once prepared, and pause() withdraws that request. The Surface is built
 * whenever the texture appears and is handed to the current player, or to one created later, so
 * the two may arrive in either order. Looping and mute live in fields and are reapplied to every
 * new player.
 */
package com.ixretro.controls;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.ixretro.utils.LogUtils;

import java.io.IOException;

/**
 * A TextureView that plays one video (a local file or a stream URL) with a MediaPlayer.
 * play() prepares asynchronously and starts when ready; the surface is attached whenever the
 * texture becomes available, so preparing also works while the view is hidden. stop() releases
 * the player but keeps the data source, so a later play() prepares again; reset() also forgets
 * the data source.
 */
public class VideoTextureView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = VideoTextureView.class.getSimpleName();

    public interface MediaPlayerListener {
        void onVideoPrepared();
        void onVideoEnd();
    }

    private MediaPlayer mMediaPlayer;
    private Surface mSurface;
    private String mSource;
    private MediaPlayerListener mListener;
    private boolean mPreparing;
    private boolean mPrepared;
    private boolean mPlayWhenPrepared;
    /**
     * True until play(), and true again after stop, reset, a new data source, completion or an
     * error; isStopped reports it.
     */
    private boolean mStopped = true;
    private boolean mLooping;
    private boolean mMuted;

    public VideoTextureView(Context context) {
        super(context);
        setSurfaceTextureListener(this);
    }

    public VideoTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
    }

    public void setListener(MediaPlayerListener listener) {
        mListener = listener;
    }

    public void setDataSource(String pathOrUrl) {
        // The old player was prepared for the old source, so it is released; the next play()
        // prepares a new one.
        releasePlayer();
        mSource = pathOrUrl;
        mStopped = true;
    }

    public boolean isDataSourceSet() {
        return mSource != null;
    }

    public void setLooping(boolean looping) {
        mLooping = looping;
        if (mMediaPlayer != null) {
            mMediaPlayer.setLooping(looping);
        }
    }

    public void play() {
        if (mSource == null) {
            return;
        }
        mStopped = false;
        // mPrepared implies a live player, because releasePlayer clears the flag whenever the
        // player goes away.
        if (mPrepared) {
            mMediaPlayer.start();
        } else {
            mPlayWhenPrepared = true;
            // A second play() during preparation must not create another MediaPlayer; the pending
            // one will start on prepare because mPlayWhenPrepared is set.
            if (!mPreparing) {
                prepare();
            }
        }
    }

    public void pause() {
        // Clearing the request also covers a pause during preparation, so onPrepared will not
        // start playback.
        mPlayWhenPrepared = false;
        if (mPrepared && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public void stop() {
        releasePlayer();
        mStopped = true;
    }

    public void reset() {
        releasePlayer();
        mSource = null;
        mStopped = true;
    }

    public void release() {
        releasePlayer();
        // Unlike stop, this drops the listener. The source stays, so a later play() still prepares
        // but reports nothing.
        mListener = null;
    }

    public boolean isPlaying() {
        if (mMediaPlayer == null) {
            return false;
        }
        // A player that is still preparing is not playing yet, so the answer is whether it will
        // start once prepared.
        if (mPreparing) {
            return mPlayWhenPrepared;
        }
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public boolean isStopped() {
        return mStopped;
    }

    public boolean isMuted() {
        return mMuted;
    }

    public void mute() {
        mMuted = true;
        applyVolume();
    }

    public void unmute() {
        mMuted = false;
        applyVolume();
    }

    public int getDuration() {
        // These MediaPlayer calls are only valid on a prepared player, so 0 is returned before
        // that.
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public int getCurrentPosition() {
        return mPrepared ? mMediaPlayer.getCurrentPosition() : 0;
    }

    private void prepare() {
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mPreparing = false;
                mPrepared = true;
                if (mPlayWhenPrepared) {
                    mp.start();
                }
                if (mListener != null) {
                    mListener.onVideoPrepared();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // A looping player never completes; after completion start() plays from the top.
                mStopped = true;
                if (mListener != null) {
                    mListener.onVideoEnd();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                LogUtils.e(TAG, "MediaPlayer error " + what + "/" + extra + " for " + mSource);
                // stop() releases the player and clears every flag, so a later play() prepares
                // again from the same source. Returning true keeps the completion listener from
                // being called for this error.
                stop();
                return true;
            }
        });
        try {
            mMediaPlayer.setDataSource(mSource);
            if (mSurface != null) {
                // If the texture is not available yet, onSurfaceTextureAvailable attaches the
                // surface once it is.
                mMediaPlayer.setSurface(mSurface);
            }
            mMediaPlayer.setLooping(mLooping);
            applyVolume();
            // Set before prepareAsync so that a play() arriving before onPrepared waits instead of
            // preparing a second player.
            mPreparing = true;
            mMediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            LogUtils.e(TAG, "Could not prepare " + mSource, e);
            // E.g. a bad path or URL: the half-built player is released and the view is left
            // stopped.
            stop();
        }
    }

    private void applyVolume() {
        if (mMediaPlayer != null) {
            float volume = mMuted ? 0f : 1f;
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            // A released MediaPlayer cannot be reused, hence the null, which also makes isPlaying
            // and the flags report idle.
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mPreparing = false;
        mPrepared = false;
        mPlayWhenPrepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        mSurface = new Surface(surfaceTexture);
        if (mMediaPlayer != null) {
            mMediaPlayer.setSurface(mSurface);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        if (mMediaPlayer != null) {
            // The player is detached before the Surface is released, so it never renders into a
            // released surface.
            mMediaPlayer.setSurface(null);
        }
        if (mSurface != null) {
            mSurface.release();
            mSurface = null;
        }
        // Returning true lets TextureView release the SurfaceTexture now, as nothing here holds it
        // any longer.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
