/*
 * Overrides the MediaPlayer calls that return state or change playback so each returns at once,
 * reporting 0 ms and not playing, so callers keep using the field without null checks. super()
 * still builds a platform MediaPlayer, so any method not overridden here reaches that object.
 */
package com.alsanix.android.widget;

import android.media.MediaPlayer;

/**
 * Null-object player that AudioPlayerView holds after its real player is released. Every call
 * it makes is a no-op here: nothing plays, positions and durations are 0, and release() can be
 * called any number of times.
 */
public class NullMediaPlayer extends MediaPlayer {

    public NullMediaPlayer() {
        super();
    }

    @Override
    public int getCurrentPosition() {
        return 0;
    }

    @Override
    public int getDuration() {
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public void setDataSource(String path) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public void reset() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void release() {
    }

    @Override
    public void start() {
    }

    @Override
    public void pause() {
    }

    @Override
    public void seekTo(int msec) {
    }
}
