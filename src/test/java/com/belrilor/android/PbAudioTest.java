/*
 * Tests PbAudio, the object the activity keeps in PbActivity.audio, which plays PCM through an
 * AudioTrack and looping music through a MediaPlayer. The tests read both objects from its private
 * fields by reflection. Engine's rule clears PbActivity.audio and gives ShadowMediaPlayer default
 * media info, so any music source can be prepared.
 */
package com.belrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.media.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PbAudioTest {
    @Rule
    public Engine engine = new Engine();

    static MediaPlayer player() {
        // Package-visible so that PbActivityTest can check the player too, and null once music is
        // stopped or the activity is destroyed.
        return ReflectionHelpers.getField(PbActivity.audio, "_mediaPlayer");
    }

    private static AudioTrack track() {
        return ReflectionHelpers.getField(PbActivity.audio, "_audioTrack");
    }

    @Test
    public void audioTrackAndMusicServeTheEngine() throws Exception {
        Engine.start();
        PbAudio audio = PbActivity.audio;
        int platformMinimum = AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_CONFIGURATION_STEREO,
                AudioFormat.ENCODING_PCM_16BIT);
        // initAudio returns the buffer size in use, and asking for twice the platform minimum at
        // 22050 Hz stereo 16-bit gives back that size.
        assertEquals(platformMinimum * 2, audio.initAudio(22050, 2, 1, platformMinimum * 2));
        AudioTrack track = track();
        // The track counts frames of 4 bytes (2 channels x 2 bytes), so the frame count is the
        // buffer size / 4.
        assertEquals(platformMinimum * 2 / 4, track.getBufferSizeInFrames());
        // A second initAudio keeps the first track and size, so its arguments have no effect.
        assertEquals(platformMinimum * 2, audio.initAudio(8000, 1, 0, 16));
        assertSame(track, track());
        // One short less than the buffer size gives ERROR_BAD_VALUE, and a full buffer gives 0.
        assertEquals(AudioTrack.ERROR_BAD_VALUE, audio.writeBuffer(new short[platformMinimum * 2 - 1]));
        assertEquals(0, audio.writeBuffer(new short[platformMinimum * 2]));
        audio.pauseAudio();
        assertEquals(AudioTrack.PLAYSTATE_PAUSED, track.getPlayState());
        audio.resumeAudio();
        assertEquals(AudioTrack.PLAYSTATE_PLAYING, track.getPlayState());
        audio.deinitAudio();
        assertNull(track());

        audio.loadMusic("bangbangracing.midi", 0.25f);
        MediaPlayer first = player();
        assertTrue(first.isLooping());
        assertEquals(0.25f, shadowOf(first).getLeftVolume(), 0);
        audio.playMusic();
        assertTrue(first.isPlaying());
        audio.loadMusic("bangbangracing.midi", 1f);
        // Loading again ends the previous player (state END) and creates a new one.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        assertNotSame(first, player());
        audio.stopMusic();
        assertNull(player());
    }

    @Test
    public void writeBufferWaitsAndWritesNothingWhilePaused() throws Exception {
        // While the activity is paused, writeBuffer waits at least 200 ms and returns 0.
        Engine.start().paused = true;
        PbActivity.audio.initAudio(22050, 2, 1, 4096);
        long start = System.nanoTime();
        assertEquals(0, PbActivity.audio.writeBuffer(new short[1]));
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }
}
