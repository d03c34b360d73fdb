/*
 * Watches an audio recorder for stalls, silent input, buffer overruns and sample-rate drift, and
 * reports them as status events. processRead runs on each buffer read: it flags all-zero data and,
 * at most every 2 s, compares the samples read with those the elapsed time predicts. start2 must
 * run first; it seeds the counters and the rate, then starts a watcher that polls every 200 ms
 * while the source is running. The watcher reports a stall once no read has happened for a second,
 * and shows the latest event on the source's status line. Events go into a short deduplicated list
 * that flushEvents writes to the log and clears.
 */
package com.calvirio.hifiapps.audio_spa;

import android.app.Activity;
import android.os.SystemClock;

import com.calvirio.hifiapps.audio.AudioRecorder.RecorderThread;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;

public class RecordingMonitor {
	private static final String TAG = "d";
	public long startTime;
	public long lastReadTime;
	public long lastCheckTime;
	public Vector<LogEntry> events= new Vector<LogEntry>();
	RecorderThread source;
	long samplesRead;
	long lastOverrunTime;
	double measuredRate;
	/**
	 * Number of samples the read count may lag behind the expected count before an overrun is
	 * reported.
	 */
	int slack;
	/**
	 * Set by each 2 s check; true only when that check found an overrun.
	 */
	boolean overrunNow=false;
	

	public RecordingMonitor(int _slack, RecorderThread _source) {
		slack= _slack;
		source= _source;
	}
	
	public static class LogEntry {
		long timestamp;
		String message;
		RecorderStatus status;

		LogEntry(RecorderStatus _status, String _message) {
			timestamp= SystemClock.uptimeMillis();
			message= _message;
			status= _status;
		}
	}
	
	public enum RecorderStatus {
		ERROR_NOT_LOOPING, WARNING_SIGNAL_0, WARNING_MAX_SHORT_REACED, WARNING_BUFFER_OVERRUN, RECORDER_OK;
	}
	
	public boolean isOverrun() {
		return overrunNow;
	}

	// logs all collected events and clears them
	public synchronized void flushEvents() {
		long now= SystemClock.uptimeMillis();
		for (LogEntry event: events) {
			Logger.logAction(source.activity, true, TAG, Logger.ActionType.Last_recording_error, ""+event.status +"("+(now-event.timestamp)+" ms ago): "+event.message);
		}
		events.clear();
	}
	
	public synchronized void addEvent(RecorderStatus _status, String message) {
		// Do not add duplicate status.
		int size = events.size();
		// Consecutive repeats of a status are dropped, and RECORDER_OK is never the first entry,
		// so the list records changes of state.
		if (size > 0 && events.get(size - 1).status == _status) {
			// do nothing
		} else if (size == 0 && (_status == RecorderStatus.RECORDER_OK)) {
			// do nothing
		} else {
			// An entry is removed only when 11 are held, so the list never grows past 11.
			if (size>10) {
				events.removeElementAt(0);
			}
			events.add(new LogEntry(_status, message));
		}
	}

	public void start2() {
		samplesRead = 0;
		lastOverrunTime = 0;
		startTime = SystemClock.uptimeMillis();
		lastReadTime = startTime;
		lastCheckTime= startTime;
		// The nominal rate is the starting estimate that processRead later smooths.
		measuredRate = source.sampleRate;
		
		WatcherThread looper= new WatcherThread();
		Thread thread = new Thread(looper);
		thread.start();
	}

	class WatcherThread implements Runnable {
		@Override
		public void run() {

			Thread.currentThread().setName("RecorderWatcher");
			String prototypeMessage=source.activity.getString(R.string.sorry_not_responding);
			while (source.running) {
				AppUtils.sleep(200);

				long timestamp = SystemClock.uptimeMillis();
				long dT = timestamp - lastReadTime;
				long dTSeconds= dT/1000;
				if (source!= null && source.running) {
					SimpleDateFormat df= new SimpleDateFormat("HH:mm:ss.SSS", Locale.ENGLISH);
					String status=""; 
					// Integer seconds, so a stall is reported only after 1000 ms without a read;
					// 2300 ms puts 2 in place of "xxx".
					if (dTSeconds>0) {
						String message= prototypeMessage.replace("xxx", ""+(dT/1000));
						addEvent(RecorderStatus.ERROR_NOT_LOOPING, message);
					}
					LogEntry event = null;
					synchronized (events) {
						int size=events.size();
						if (size>0) {
							event = events.get(size-1);
						}
					}
					if (event != null) {
						// A latest event of RECORDER_OK sends an empty string, which clears an
						// earlier warning from the status line.
						if (event.status!=RecorderStatus.RECORDER_OK) {
							status= df.format(new Date())+":"+event.message;
						}
						source.updateStatus(status);
					}
				}
			} 
			source.updateStatus("Recording stopped");
		}
	}
	
	/**
	 * Returns false when the 2 s check was skipped and true once it ran. The zero test scans the
	 * whole array, not just the first n samples.
	 */
	public boolean processRead(Activity activity, int n, final short[] data) {
			boolean signalOk=false;
			for (int i=0; i<data.length; i++) {
				if (data[i]!=0) {
					signalOk=true;
					break;
				}
			}
			boolean ok = true;
			
			if (!signalOk) {
				ok = false;
				RecorderStatus status = RecorderStatus.WARNING_SIGNAL_0;
				String message = " Mic on? " + n + " samples without any signal";
				addEvent(status, message);
			}

			lastReadTime = SystemClock.uptimeMillis();
			if (this.samplesRead == 0) {
				// On the first read, or after a reset, the start is moved back by this buffer's
				// length: 4410 samples at 44100 Hz is 100 ms.
				startTime = lastReadTime - 1000 * n / source.sampleRate;
			}
			long finishedTime = lastReadTime;
			samplesRead += n;

			// Check every 2 seconds.
			if (lastCheckTime + 2000 > finishedTime) {
				return false;
			}
			lastCheckTime += 2000;
			// If the reads fell more than one period behind, the check time jumps to now so that
			// checks do not pile up: 2000 + 2000 <= 5000 sets it to 5000.
			if (lastCheckTime + 2000 <= finishedTime) {
				lastCheckTime = finishedTime;
			}

			// Compute devation between target rate and read rate in samples.
			long dT = finishedTime - startTime;
			// At 44100 Hz, 10000 ms predicts 441000 samples.
			long samplesExpected = (long) (((double) dT * measuredRate) / 1000);
			double dTSecondsActual = (double) samplesRead / measuredRate;
			double dTSecondsExpected = (double) samplesExpected / measuredRate;
			long diff = samplesExpected - samplesRead;

			// Buffer overruns mean that the app could not follow
			// the recording in realtime. They are recorded and logged.
			if ((diff > slack)) {
				ok = false;
				StringBuilder sb = new StringBuilder();
				sb.append("Looper.run(): Buffer Overrun occured !\n");
				sb.append(" should read " + samplesExpected + " (");
				sb.append(Math.round(dTSecondsExpected*1000.0)/1000.0 + "s)");
				sb.append(", actual read " + samplesRead + " (");
				sb.append(Math.round(dTSecondsActual*1000.0)/1000.0 + "s)\n");
				sb.append(" diff " + diff + " (");
				sb.append(Math.round((dTSecondsExpected - dTSecondsActual)*1000.0)/1000.0 + "s)");
				sb.append(" sampleRate = " + Math.round(measuredRate*100)/100.0 + "\n"); 
				sb.append(" Overrun counter reseted.");
				String message = ((sb.toString()));
				RecorderStatus status = RecorderStatus.WARNING_BUFFER_OVERRUN;
				addEvent(status, message);
				Logger.debug(activity, TAG, message);
				lastOverrunTime = finishedTime;
				samplesRead = 0;
			}
			
			// check sample rate. Reset measurements if we are off.
			if (samplesRead > (10 * source.sampleRate)) {
				double alpha = 0.9;
				double measuredRateNew = samplesRead * 1000.0 / (finishedTime - startTime);
				measuredRate = alpha * measuredRate + 0.1 * measuredRateNew;
				
				double error = Math.abs(measuredRate - source.sampleRate); 
				double maxError = 0.0145*source.sampleRate;
				if (error > maxError) {
					ok = false;
					StringBuilder sb = new StringBuilder();
					sb.append("Looper.run(): Sample rate inaccurate, possible hardware problem !\n");
					sb.append(" should read " + samplesExpected + " (");
					sb.append(Math.round(dTSecondsExpected*1000.0)/1000.0 + "s)");
					sb.append(", actual read " + samplesRead + " (");
					sb.append(Math.round(dTSecondsActual*1000.0)/1000.0 + "s)\n");
					sb.append(" diff " + diff + " (");
					sb.append(Math.round((dTSecondsExpected - dTSecondsActual)*1000.0)/1000.0 + "s)");
					sb.append(" sampleRate = " + Math.round(measuredRate*100)/100.0 + "\n"); 
					sb.append(" Overrun counter reseted.");
					String message = ((sb.toString()));
					
					RecorderStatus status = RecorderStatus.WARNING_BUFFER_OVERRUN;
					addEvent(status, message);
					Logger.debug(activity, TAG, message);
					samplesRead=0;
					
				}
			}
			
			// Added only when this call raised no warning; the deduplication keeps one OK after a
			// run of OK checks.
			if (ok) {
				addEvent(RecorderStatus.RECORDER_OK, "");
			}
			
			// Equal only when an overrun was found in this check, because only that branch sets
			// lastOverrunTime to finishedTime.
			overrunNow= lastOverrunTime==finishedTime;
		
			return true;
	}

}
