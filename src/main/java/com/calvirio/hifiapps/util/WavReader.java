package com.calvirio.hifiapps.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads 16-bit PCM WAV data, as WavWriter writes it, from a file or a raw resource. The whole
 * stream is read at open; readSamples then hands out the samples of the data chunk, channels
 * interleaved.
 */
public class WavReader {
    private byte[] bytes;
    private int channels;
    private int dataStart;
    private int dataEnd;
    private int position;

    private WavReader(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Returns null and sets err.error when the file can't be read as a 16-bit PCM WAV. */
    public static WavReader openFile(Context c, File f, NameValue err) {
        try (InputStream in = new FileInputStream(f)) {
            return openRaw(in, err);
        } catch (IOException e) {
            err.error = "" + e;
            return null;
        }
    }

    /** Reads the stream to its end and closes it; on failure returns null and sets err.error. */
    public static WavReader openRaw(InputStream in, NameValue err) {
        try (InputStream input = in) {
            WavReader reader = new WavReader(Logger.readAll(input));
            reader.readHeader();
            reader.resetPosition();
            return reader;
        } catch (Exception e) {
            err.error = "" + e;
            return null;
        }
    }

    /** Finds the fmt and data chunks; only PCM with 16 bits per sample is accepted. */
    public void readHeader() throws IOException {
        if (bytes.length < 12 || !text(0).equals("RIFF") || !text(8).equals("WAVE")) {
            throw new IOException("not a RIFF WAVE file");
        }
        int pos = 12;
        boolean fmtSeen = false;
        while (pos + 8 <= bytes.length) {
            String id = text(pos);
            int size = littleEndian(pos + 4, 4);
            if (id.equals("fmt ")) {
                if (littleEndian(pos + 8, 2) != 1 || littleEndian(pos + 22, 2) != 16) {
                    throw new IOException("only 16-bit PCM is read");
                }
                channels = littleEndian(pos + 10, 2);
                fmtSeen = true;
            } else if (id.equals("data") && fmtSeen) {
                dataStart = pos + 8;
                dataEnd = (int) Math.min(bytes.length, (long) dataStart + size);
                return;
            }
            // chunks of odd size are followed by a pad byte
            pos += 8 + size + (size & 1);
        }
        throw new IOException("no fmt and data chunk");
    }

    public int getChannels() {
        return channels;
    }

    public void skipToData() {
        position = dataStart;
    }

    public void resetPosition() {
        skipToData();
    }

    /**
     * Reads up to frames frames (one sample per channel each) into buf as 16-bit values and
     * returns the number of frames read: 0 at the end of the data.
     */
    public int readSamples(int[] buf, int frames) {
        int n = Math.min(frames, (dataEnd - position) / (2 * channels));
        for (int i = 0; i < n * channels; i++) {
            buf[i] = (short) littleEndian(position + 2 * i, 2);
        }
        position += n * 2 * channels;
        return n;
    }

    public void close() {
        bytes = new byte[0];
        dataStart = dataEnd = position = 0;
    }

    private String text(int pos) {
        return new String(bytes, pos, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private int littleEndian(int pos, int count) {
        int v = 0;
        for (int i = count - 1; i >= 0; i--) {
            v = (v << 8) | (bytes[pos + i] & 0xff);
        }
        return v;
    }
}
