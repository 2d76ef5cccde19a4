package com.zenrelix.callbox;

import android.media.AudioManager;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * One MediaPlayer for one recording. The fragment hears prepared, completion, error, info and
 * buffering events; preparing runs asynchronously. The output follows the speaker setting: the
 * music stream plays on the loudspeaker, the voice-call stream on the earpiece.
 */
public class AudioPlayerControl {
    public MediaPlayer player;

    public AudioPlayerControl(String path, SlidingPlayerFragment listener) throws IOException {
        player = new MediaPlayer();
        player.setAudioStreamType(MainAppData.getInstance().isSpeakerPhone()
                ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL);
        player.setOnPreparedListener(listener);
        player.setOnCompletionListener(listener);
        player.setOnErrorListener(listener);
        player.setOnInfoListener(listener);
        player.setOnBufferingUpdateListener(listener);
        player.setDataSource(path);
        player.prepareAsync();
    }

    public int getCurrentPosition() {
        return player != null ? player.getCurrentPosition() : 0;
    }

    public void seekTo(int position) {
        if (player != null) {
            player.seekTo(position);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    public void start() {
        if (player != null) {
            player.start();
        }
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public void destroy() {
        if (player != null) {
            player.release();
            player = null;
        }
    }
}
