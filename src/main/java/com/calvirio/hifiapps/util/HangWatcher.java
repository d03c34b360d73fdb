/*
 * Starts its own watchdog thread on construction. If stop isn't called within timeoutMs of uptime,
 * it logs the accumulated messages as an error and shows them in a dialog on the UI thread.
 * Callers add timestamped notes with mark.
 */
package com.calvirio.hifiapps.util;

import android.app.Activity;
import android.os.SystemClock;

public class HangWatcher implements Runnable{

	private static final String TAG=HangWatcher.class.getSimpleName();
	int timeoutMs;
	StringBuilder log=new StringBuilder();
	Activity activity;
	String title;
	long startTime;
	volatile boolean running;

	public HangWatcher(final int _timeoutMs,String _msg,Activity _baseActivity,String _title){
		log.append(_msg);
		title=_title;
		activity=_baseActivity;
		timeoutMs=_timeoutMs;
		startTime=SystemClock.uptimeMillis();
		running=true;
		new Thread(this).start();
	}

	public void stop(){
		running=false;
	}

	public void mark(String _msg){
		long currentTime=SystemClock.uptimeMillis();
		synchronized(log){
			// Entries are appended with no separator, for example "350 ms: loading".
			log.append((currentTime-startTime)+" ms: "+_msg);
		}
	}

	@Override public void run(){
		Thread.currentThread().setName("HangWatcher");
		// running is read only here, so a stop() that arrives during the 200 ms sleep still lets
		// one timeout check run. After a report the thread ends.
		while(running){
			AppUtils.sleep(200);
			if(SystemClock.uptimeMillis()-startTime>timeoutMs){
				try{
					final String report;
					synchronized(log){
						report=log.toString();
					}
					Logger.logError(activity,TAG,"43645 "+report,new RuntimeException("43645 "+report));
					if(activity!=null)activity.runOnUiThread(new Runnable(){
						@Override public void run(){
							try{
								AppUtils.showDontShowAgainDialog(activity,AppUtils.pickStringByLanguage("Monitoring","Überwachung"),report,title);
							}catch(Exception e){
								// ignore
							}
						}
					});
				}catch(Exception e){
					// ignore
				}
				return;
			}
		}
	}
}
