/*
 * Stand-in for ExoPlayer 2.4 (not served by Maven Central): the player, playing the prepared source's URI
 * (a file path or a content/file URI) through android.media.MediaPlayer, with ExoPlayer's state model:
 * prepare -> BUFFERING -> READY (playing while playWhenReady) -> ENDED; stop -> IDLE.
 */
package com.google.android.exoplayer2;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.concurrent.CopyOnWriteArraySet;

public class SimpleExoPlayer implements ExoPlayer {

    private final Context context;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private MediaPlayer mediaPlayer;
    private int playbackState = STATE_IDLE;
    private boolean playWhenReady;
    private long pendingSeekMs;
    private float volume = 1f;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Starts loading the source; READY follows once MediaPlayer has prepared it. */
    public void prepare(ExtractorMediaSource mediaSource) {
        final MediaPlayer player = player();
        player.reset();
        pendingSeekMs = 0;
        final Uri uri = mediaSource.getUri();
        try {
            final String scheme = uri.getScheme();
            if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
                player.setDataSource(uri.getPath());
            } else {
                player.setDataSource(context, uri);
            }
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            applyVolume();
            setState(STATE_BUFFERING);
            notifyLoading(true);
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        this.playWhenReady = playWhenReady;
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        }
        notifyState();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    /** Seeks in the prepared media; during preparation the position is applied once prepared. */
    public void seekTo(long positionMs) {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            mediaPlayer.seekTo((int) positionMs);
            for (EventListener listener : listeners) {
                listener.onPositionDiscontinuity();
            }
            if (playbackState == STATE_ENDED) {
                // Seeking out of the end makes the media playable again, as in ExoPlayer.
                if (playWhenReady) {
                    mediaPlayer.start();
                }
                setState(STATE_READY);
            }
        } else if (playbackState == STATE_BUFFERING) {
            pendingSeekMs = positionMs;
        }
    }

    /** Stops playback and drops the media: the player returns to IDLE. */
    public void stop() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
        }
        pendingSeekMs = 0;
        setState(STATE_IDLE);
    }

    /** Frees the MediaPlayer; the player is not used again. */
    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public long getCurrentPosition() {
        if (playbackState == STATE_READY || playbackState == STATE_ENDED) {
            return mediaPlayer.getCurrentPosition();
        }
        return pendingSeekMs;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    public float getVolume() {
        return volume;
    }

    private MediaPlayer player() {
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    notifyLoading(false);
                    if (pendingSeekMs > 0) {
                        mp.seekTo((int) pendingSeekMs);
                        pendingSeekMs = 0;
                    }
                    if (playWhenReady) {
                        mp.start();
                    }
                    setState(STATE_READY);
                }
            });
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    setState(STATE_ENDED);
                }
            });
            mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    fail(new IllegalStateException("MediaPlayer error " + what + "/" + extra));
                    return true;
                }
            });
        }
        return mediaPlayer;
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            // ExoPlayer takes any float; MediaPlayer needs 0..1.
            final float v = Math.max(0f, Math.min(1f, volume));
            mediaPlayer.setVolume(v, v);
        }
    }

    private void fail(Exception cause) {
        mediaPlayer.reset();
        final ExoPlaybackException error = new ExoPlaybackException("playback failed", cause);
        for (EventListener listener : listeners) {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyState();
        }
    }

    private void notifyState() {
        for (EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private void notifyLoading(boolean loading) {
        for (EventListener listener : listeners) {
            listener.onLoadingChanged(loading);
        }
    }
}
