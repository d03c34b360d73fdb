package com.calvirio.hifiapps;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Test shadow of the speaker, and the microphone's sources: an AudioTrack takes short[] writes at
 * the pace of a real device. After {@link #listen()} what is written (stereo) comes back to the
 * AudioRecord, the left channel after delay[0] frames and the right one after delay[1], each scaled
 * by gain; once playing began the recorder waits for what was played. After {@link #hearSine} the
 * microphone hears a sine.
 */
@Implements(AudioTrack.class)
public class Loopback extends ShadowAudioTrack {
    static final Object lock = new Object();
    static int[] delay = {0, 0};
    static double gain;
    static short[][] played = new short[2][8192];
    static short[] mic = new short[1 << 20];
    static long frames, read;
    static boolean playing;

    @RealObject AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        synchronized (lock) {
            for (int i = offset; i + 1 < offset + size; i += 2, frames++) {
                double v = 0;
                for (int ch = 0; ch < 2; ch++) {
                    played[ch][(int) (frames % 8192)] = data[i + ch];
                    v += frames >= delay[ch] ? gain * played[ch][(int) ((frames - delay[ch]) % 8192)] : 0;
                }
                mic[(int) (frames % mic.length)] = (short) v;
            }
            playing = true;
            lock.notifyAll();
        }
        sleep(1000L * size / track.getChannelCount() / track.getSampleRate());
        return size;
    }

    @Implementation
    protected void native_release() {
        synchronized (lock) {
            playing = false;
            lock.notifyAll();
        }
    }

    /** The microphone hears the room, which forgets what was played before. */
    static void listen() {
        synchronized (lock) {
            frames = read = 0;
            playing = false;
        }
        ShadowAudioRecord.setSourceProvider(audioRecord -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
                return record(audioData, offsetInShorts, sizeInShorts);
            }
        });
    }

    private static int record(short[] buffer, int offset, int size) {
        synchronized (lock) {
            try {
                for (long end = System.currentTimeMillis() + 3000; frames - read < size && playing && System.currentTimeMillis() < end; )
                    lock.wait(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            int n = (int) Math.min(size, frames - read);
            for (int i = 0; i < size; i++)
                buffer[offset + i] = i < n ? mic[(int) (read++ % mic.length)] : 0;
        }
        sleep(size * 1000L / 48000);
        return size;
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Sample n of a sine at hz, sampled at 48 kHz, half full scale. */
    public static short sine(double hz, long n) {
        return (short) Math.round(16384 * Math.sin(2 * Math.PI * hz * n / 48000));
    }

    /** The microphone hears a sine at hz, delivered at the pace of a real one at 48 kHz. */
    public static void hearSine(double hz) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            long n = 0;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) audioData[offset + i] = sine(hz, n++);
                sleep(1000L * size / 48000);
                return size;
            }
        });
    }
}
