package com.calvirio.hifiapps.audio_spa;

import android.os.SystemClock;

// Measures how often tick() is called per second, over windows of windowMs.
public class RateCounter {
	String name;
	long count;
	long windowStart;
	long windowMs=2000;
	double rate;

	RateCounter(String name) {
		this.name= name;
		this.count = 0;
		this.windowStart= SystemClock.uptimeMillis();
	}
	
	public void tick() {
		count++;
		long now = SystemClock.uptimeMillis();
		long dTMs = now-windowStart;
		// rate stays 0 until the first window closes; e.g. 100 ticks in 2000 ms give 50.0.
		if (windowStart+windowMs<=now) {
			rate= (count*1000.0)/((double) dTMs);
			windowStart= now;
			count= 0;
		}
	}
}
