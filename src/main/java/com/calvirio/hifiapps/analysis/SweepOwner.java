package com.calvirio.hifiapps.analysis;

/**
 * Wraps one Measurement reference, which the constructor sets.
 */
class SweepOwner {
    Measurement owner;

    SweepOwner(final Measurement measurement) {
        owner = measurement;
    }
}
