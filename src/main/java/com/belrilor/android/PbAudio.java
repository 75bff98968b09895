/*
 * Plays audio in two ways: PCM samples streamed through one AudioTrack (initAudio, writeBuffer,
 * deinitAudio), and looping background music from an asset through one MediaPlayer. The
 * constructor calls native bindAudioFunctions. pauseAudio and resumeAudio, called from the
 * activity's lifecycle and focus handlers, pause or restart both and lower or raise this thread's
 * priority.
 */
package com.belrilor.android;

import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;

import java.io.IOException;

class PbAudio extends Thread {
    public PbAudio(PbActivity activity,Handler handler) {
        super("PbAudio");
        _activity = activity;
        _handler = handler;
        _audioTrack = null;
        this.setPriority(Thread.MAX_PRIORITY);
        setDaemon(true);
        bindAudioFunctions();
    }

    public native void bindAudioFunctions();
    private synchronized void pauseMusic() {
        if (_mediaPlayer != null)
            _mediaPlayer.pause();
    }

    /**
     * Stops the track before releasing it; nulling the field lets the next initAudio build a new
     * track.
     */
    public void deinitAudio() {
        if (_audioTrack != null) {
            _audioTrack.stop();
            _audioTrack.release();
            _audioTrack = null;
        }
    }

    /**
     * Creates the track only if none exists, and returns the requested size either way.
     * numChannels 1 means mono and any other count means stereo; format 1 means 16-bit and any
     * other value means 8-bit. The buffer is the larger of the request and the platform minimum: a
     * request of 2048 with a minimum of 4096 builds a 4096 track but returns 2048, which is the
     * count writeBuffer writes.
     */
    public int initAudio(int sampleRate, int numChannels, int format, int minBufferSize) {
        if (_audioTrack == null) {
            int channels;
            if (numChannels == 1)
                channels = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            else
                channels = AudioFormat.CHANNEL_CONFIGURATION_STEREO;

            int formatType;
            if (format == 1)
                formatType  = AudioFormat.ENCODING_PCM_16BIT;
            else
                formatType  = AudioFormat.ENCODING_PCM_8BIT;

            _bufferSize = minBufferSize;
            minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, formatType);
            int size;
            if (minBufferSize > _bufferSize)
                size = minBufferSize;
            else
                size = _bufferSize;

            _audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels,
                    formatType, size, AudioTrack.MODE_STREAM);
        }

        return _bufferSize;
    }

    /**
     * Replaces any current player. On an IOException the new player is released and the field set
     * to null, so the music calls then do nothing.
     */
    public synchronized void loadMusic(String filename,float volume) {
        if (_mediaPlayer != null)
            stopMusic();

        _mediaPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = _activity.getAssets().openFd(filename);
            _mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            _mediaPlayer.prepare();
            _mediaPlayer.setLooping(true);
            _mediaPlayer.setVolume(volume,volume);

        } catch (IOException ioe) {
            ioe.printStackTrace();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    public void pauseAudio() {
        this.setPriority(Thread.MIN_PRIORITY);
        if (_audioTrack != null)
            _audioTrack.pause();
        pauseMusic();
    }

    public synchronized void playMusic() {
        if (_mediaPlayer != null)
            _mediaPlayer.start();
    }

    public void resumeAudio() {
        this.setPriority(Thread.MAX_PRIORITY);
        if (_audioTrack != null)
            _audioTrack.play();
        playMusic();
    }

    public synchronized void stopMusic() {
        if (_mediaPlayer != null) {
            _mediaPlayer.stop();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
    }

    /**
     * While the activity is paused, sleeps 200 ms and returns 0, so a feeding loop is slowed
     * instead of spinning. Otherwise writes exactly _bufferSize shorts, so the buffer must hold at
     * least that many and initAudio must have run.
     */
    public synchronized int writeBuffer(short[] buffer) {
        if (_activity.paused == true) {
            try {
                sleep(200);
            } catch (InterruptedException ie) {
            }
            return 0;
        }
        return _audioTrack.write(buffer, 0, _bufferSize);
    }

    private Handler _handler;
    private AudioTrack _audioTrack;
    private int _bufferSize;
    private MediaPlayer _mediaPlayer;
    private PbActivity _activity;
}
