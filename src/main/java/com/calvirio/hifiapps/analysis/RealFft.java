/*
 * Forward FFT of real data at one fixed size: the constructor builds the wavetable and a work
 * buffer once through the inherited initTable, and transform reuses both on every call.
 */
package com.calvirio.hifiapps.analysis;

public class RealFft extends FftBase {
    public double scale;
    private double[] forward;   // wavetable, 2*size+15 entries
    private double[] wTable;    // work buffer, size entries
    private int size;

    //size is the fft size.
    public RealFft(int size) {

        this.size = size;
        this.scale = (double)size;
        if (forward == null || forward.length != 2 * size + 15) {
            forward = new double[2 * size + 15];
        }

        initTable(size, forward);
        wTable = new double[size];

    }

    public void transform(double[] data) {
        // Tables were built for exactly size points, so an array of any other length is rejected.
        if( data.length != size ) {
            throw new IllegalArgumentException("The length of data can not match that of the wavetable");
        } else {
            transformForward(size, data, forward, wTable);
        }
    }
}
