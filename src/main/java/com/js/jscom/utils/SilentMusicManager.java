/*
 * Plays one second of silence in an endless loop through a single static AudioTrack. start and
 * stop share that track under the class lock, and a second start does nothing until stop has
 * released it.
 */
package com.js.jscom.utils;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.preference.PreferenceManager;

/**
 * Keeps the process alive by looping one second of silence while the setting_SilentMusic
 * preference is on.
 */
public class SilentMusicManager {
    /**
     * At 8000 mono 16-bit frames per second, the buffer of SAMPLE_RATE * 2 bytes holds exactly one
     * second: 8000 frames of 2 bytes each.
     */
    private static final int SAMPLE_RATE = 8000;

    private static AudioTrack audioTrack;

    public static void checkAndStart(Context context) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("setting_SilentMusic", false)) {
            start(context);
        }
    }

    public static synchronized void start(Context context) {
        if (audioTrack != null)
            return;
        try {
            // A static track of zero samples, replayed endlessly by its loop points.
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, SAMPLE_RATE * 2, AudioTrack.MODE_STATIC);
            // A static-mode track must be filled before play, and the new array holds only zero
            // samples.
            track.write(new byte[SAMPLE_RATE * 2], 0, SAMPLE_RATE * 2);
            // Loops frames 0 to 8000, the whole buffer; a count of -1 repeats it without end.
            track.setLoopPoints(0, SAMPLE_RATE, -1);
            track.play();
            // The track is stored only after play returns, so a start that throws leaves the field
            // null and a later start tries again.
            audioTrack = track;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static synchronized void stop() {
        if (audioTrack == null)
            return;
        try {
            audioTrack.stop();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The track is released even when stop throws, then nulled so the next start builds a new
        // one.
        audioTrack.release();
        audioTrack = null;
    }
}
