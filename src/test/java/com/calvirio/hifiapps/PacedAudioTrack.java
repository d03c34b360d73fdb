package com.calvirio.hifiapps;

import android.media.AudioTrack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/** Test shadow: an AudioTrack that takes short[] writes at the pace of a real device. */
@Implements(AudioTrack.class)
public class PacedAudioTrack extends ShadowAudioTrack {
    @RealObject AudioTrack track;

    @Implementation
    protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
        try {
            Thread.sleep(1000L * size / track.getChannelCount() / track.getSampleRate());
        } catch (InterruptedException e) {
            return 0;
        }
        return size;
    }
}
