/*
 * Keeps a rolling window of recorded 16-bit samples as a list of chunks, each tagged with the
 * absolute index of its first sample, so callers can address samples by their position in the
 * whole recording. addChunk appends a chunk, marks rising crossings in it unless markers are
 * supplied, and drops the oldest chunks while the rest still exceed capacity. findLatestMark,
 * collectSamplesSince and getSampleAt read from that window by absolute index, and a position from
 * findLatestMark can be passed to collectSamplesSince. The chunk list and counters are changed and
 * walked only while holding this object's lock.
 */
package com.calvirio.hifiapps.audio;

import android.app.Activity;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;

import java.util.Vector;

public class AudioBuffer {
    private static final String TAG = AudioBuffer.class.getSimpleName();
    /**
     * Returned by findLatestMark when no marker qualifies.
     */
    public static int defaultPosition = -1;
    public int capacity;
    /**
     * Sum of the lengths of the chunks still held; after trimming it exceeds capacity by at most
     * the length of the oldest chunk.
     */
    int bufferedSamples = 0; 
    Vector<Chunk> chunks = new Vector<>();
    Chunk lastChunk = null; 
    /**
     * Count of all samples ever added, which is also the absolute index the next chunk will start
     * at.
     */
    public long totalSamples = 0;
    int nextChunkNr = 0;
    int frameSize;
    /**
     * Read only to describe the recorder's state when collectSamplesSince fails.
     */
    AudioRecorder.RecorderThread recorder; 
    public AudioBuffer(int capacity, int frameSize, AudioRecorder.RecorderThread _recorder) {
        this.capacity = capacity;
        this.frameSize = frameSize;
        recorder = _recorder;
    }

    public synchronized  void addChunk(short[] samples, Vector<Integer> markers) {
        // The new chunk starts at the current total, so its first sample's absolute index equals
        // the number of samples added before it.
        Chunk chunk = new Chunk(samples, nextChunkNr++, totalSamples);
        chunks.add(chunk);
        int sz = samples.length;
        totalSamples += sz;
        bufferedSamples += sz;
        if (markers == null) {
            // Default marking: rising crossings above 10, with at least 1001 samples between
            // markers within one chunk.
            chunk.markCrossings((short)10, true, 1000);
        } else {
            chunk.markers = markers; 
        }
        // Trims oldest chunks while dropping one still leaves more than capacity buffered; the
        // newest chunk is always kept. Example: capacity 1000 and four 400-sample chunks give
        // 1600; one removal leaves 1200, a second would leave 800, so the loop stops at 1200.
        while(chunks.size() >= 2) {
            if (bufferedSamples - chunks.get(0).samples.length > capacity) {
                bufferedSamples -= chunks.get(0).samples.length; 
                chunks.remove(0);
            } else{
                break;
            }
        }
    }

    /**
     * Copies every buffered sample from absolute index _begin onward into a new array scaled by
     * the peak magnitude, appending a trace to _dbgRec; returns null if anything throws.
     */
    public double[]  collectSamplesSince(Activity activity, long _begin, StringBuilder _dbgRec) {
        _dbgRec.append(" {getAll(_begin=" + _begin + "): lTotal=" + totalSamples + " sumBufferContentSz=" + bufferedSamples);
        int iCheck = 0;
        try {
            // Polls up to ten times, 100 ms apart, until the span from _begin to the newest sample
            // fits inside the buffered samples.
            for (int i = 0; i < 10; i++) {
                iCheck = 0;
                synchronized (AudioBuffer.this) {
                    if ((int) (totalSamples - _begin) <= bufferedSamples) {
                        break;
                    }
                }
                _dbgRec.append(" wait.." + totalSamples);
                AppUtils.sleep(100);
            }

            synchronized (AudioBuffer.this) {
                iCheck = 0;
                int len = (int) (totalSamples - _begin);
                // When _begin lies before the oldest held chunk, the result is cut to the buffered
                // length and holds every buffered sample from the oldest onward.
                if (len > bufferedSamples) {
                    Logger.logError(activity, TAG, "34635 getAll: sumBufferContentSz=" + bufferedSamples + " < len(=" + len + "), lTotal(=" + totalSamples + ") - _begin(=" + _begin + ") = " + (totalSamples - _begin) + "\n _dbgRec=" + _dbgRec, null);
                    len = bufferedSamples;
                    
                }
                double[] samples = new double[len];
                int outp = 0;
                int  max=0;
                for (Chunk chunk: chunks) {
                    // Chunks that end before _begin are passed over; the per-sample check below
                    // handles the chunk that straddles it.
                    if (chunk.startIndex + chunk.samples.length >= _begin) {
                        for (int i = 0; i < chunk.samples.length; i++) {
                            short sample = chunk.samples[i];
                            // Output starts at _begin
                            long _idx = chunk.startIndex + i;
                            if (_idx >= _begin) {
                                // Skip once the output array is full
                                if (outp == len) {
                                    continue;
                                }
                                // Counts copied samples so that a count differing from len can be
                                // logged below.
                                iCheck++;
                                max=Math.max(max,Math.abs(sample));
                                samples[outp++] = sample;
                            }

                        }
                    }
                }
                if (iCheck != len) {
                    Logger.logError(activity, TAG, "45642 iCheck=" + iCheck+" sumBufferContentSz="+bufferedSamples+" len="+ len, null );
                }
                // Normalize to the peak amplitude
                double m_16 = 1d / max;
                // Example: with a peak of 16384, a sample of 8192 becomes 0.5 and the peak itself
                // 1.0.
                for (int i = 0; i < len; i++) {
                    samples[i] *= m_16;
                }
                _dbgRec.append("} ");
                return samples;
            }
        } catch (Exception e) {
            String m="NULL";
            // Builds a description of the recorder's flags for the log; if reading them throws,
            // that exception's message is logged instead.
            try {
                m= recorder!=null
                        ? " isPaused1=" + recorder.paused + " status=" + recorder.status+" isRunning=" + recorder.running+" mode="+recorder.mode
                        :"NULL";
            } catch (Exception e_2) {
                m=e_2.getMessage();

            }
            Logger.logError(activity, TAG,  "45643 iCheck=" + iCheck + " this.sumBufferContentSz=" + bufferedSamples + " lTotal=" + totalSamples + " _begin="+_begin+" Looper:"+m, e);
        }
        return null;
    }

    /**
     * Walks chunks from newest to oldest and each chunk's markers from last to first, returning
     * the absolute index of the newest marker at least _backoffSamples older than the total.
     * Example: with 10000 samples recorded and a backoff of 500, the first marker at or before
     * index 9500 wins.
     */
    public synchronized long findLatestMark(int _backoffSamples) {
        for (int iChunk = chunks.size() - 1; iChunk >= 0; iChunk--) {
            Vector<Integer> markers = chunks.get(iChunk).markers;
            for (int i = markers.size() - 1; i >= 0; i--) {
                int _markerRelativePosition = markers.get(i);
                if (totalSamples - _backoffSamples >= (chunks.get(iChunk).startIndex + _markerRelativePosition) ) {
                    return chunks.get(iChunk).startIndex + _markerRelativePosition;
                }

            }
        }

        return defaultPosition;
    }

    /**
     * Returns the sample at an absolute index as a boxed number, or 0 when the index has not been
     * recorded yet (logged) or its chunk has already been trimmed.
     */
    public synchronized  Number getSampleAt(Activity activity, long _index, String _dbgRec) {
        if (_index >= totalSamples) {
            Logger.logError(activity, TAG, "54664 " + _dbgRec + " _index=" + _index + " lTotal=" + totalSamples+" nextChunkNr="+nextChunkNr, null);
            return 0 ;
        } else {
            // Consecutive lookups usually fall in the same chunk, so the chunk found last is
            // checked before scanning the list.
            if (lastChunk != null && lastChunk.startIndex <= _index && lastChunk.startIndex + lastChunk.samples.length > _index) {
                return lastChunk.samples[ (int) (_index - lastChunk.startIndex)]; 
            } else {
                for (Chunk chunk: chunks) {
                    if (chunk.startIndex <= _index && chunk.startIndex + chunk.samples.length > _index) {
                        lastChunk = chunk;
                        return lastChunk.samples[ (int) (_index - lastChunk.startIndex)];
                    }
                }
            }

        }
        return 0;
    }

    /**
     * One block of samples as added, with its absolute start index and crossing positions relative
     * to that start.
     */
    public class Chunk {
        long startIndex;
        short samples[];
        Vector<Integer> markers = null;
        int number;
        Chunk(short samples []  ,int number, long _startIndex) {
           this.samples = samples;
           this.number = number; 
           startIndex = _startIndex;
        }
        /**
         * Records the index just before each crossing of min (upward when rising, downward
         * otherwise), then jumps backoffSteps ahead, so markers are at least backoffSteps + 1
         * apart. Example with min 10 and 1000 steps: samples 5 at index 3 and 40 at index 4 add
         * marker 3, and checking resumes at index 1005.
         */
        public void markCrossings(short min, boolean rising, int backoffSteps) {
            markers = new Vector<Integer>();
            if (rising) {
                for (int i = 1; i < samples.length; i++) {
                    if (samples[i - 1] <= min && samples[i] > min) {
                        markers.add(i - 1);
                        i += backoffSteps;
                    }
                }
            } else {
                for (int i = 1; i < samples.length; i++) {
                    if (samples[i - 1] >= min && samples[i] < min) {
                        markers.add(i - 1);
                        i += backoffSteps;
                    }
                }

            }

        }


    }

}
