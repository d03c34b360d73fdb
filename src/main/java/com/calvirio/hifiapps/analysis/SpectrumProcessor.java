package com.calvirio.hifiapps.analysis;

import android.content.Context;

import java.io.Serializable;

/**
 * Corrects a measured spectrum by the microphone and device calibration of the room, inside
 * ImpulseResponses.getImpulseResponse, before the impulse response is taken from it.
 */
public class SpectrumProcessor implements Serializable {
    private final Room room;

    public SpectrumProcessor(Room room) {
        this.room = room;
    }

    /** Active when the room names a calibration file that could be loaded. */
    public boolean isActive(Context context) {
        return room != null && room.ensureCalibration(context);
    }

    public void process(Context context, Signal spectrum, int sampleRate) {
        room.applyCalibration(context, new Spectrum(spectrum.samples), sampleRate);
    }
}
