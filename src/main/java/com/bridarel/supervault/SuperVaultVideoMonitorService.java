package com.bridarel.supervault;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.IBinder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/* <p>This service used to start new thread and Monitor logs 
 * <p>if {@link Intent} is null get data(video path, activity view package, ...) from shared preference
 * <p>catch 'activity created' log
 * <p>catch 'activity paused' log
 * <p>catch 'activity finished' log
 * <p>compare results with commited data
 * <p>broadcast the result
 */

public class SuperVaultVideoMonitorService extends Service {
	
	/*
	 * shared preferences key labels
	 */
	private static final String PREF_VIDEO_MONITOR = "super.vault.video.monitor.preferences";
	private static final String PREF_VIDEO = "video_monitor_pref_video_path";
	private static final String PREF_PACK = "video_monitor_pref_activity_package";
	private static final String PREF_PACK_CLASS = "video_monitor_pref_activity_package_class";
	
	/*
	 * intent data labels
	 */
	private static final String ACTION_INTENT = "super.vault.monitor.service";
	
	
	/*
	 * logs tags
	 */
	private static final String CREATE_ACTIVITY = "am_create_activity";
	private static final String PAUSE_ACTIVITY = "am_pause_activity";
	private static final String FINISH_ACTIVITY = "am_finish_activity";
	
	private static final int CLOSE = 21;
	private static final int RESUME = 22;
	
	/*
	 * path to the monitored video
	 */
	private String videoPath;
	/*
	 * package for shared activities
	 */
	private String activityViewPackage;	
	/*
	 * package class of the monitored activity
	 */
	private String activityViewPackageClass;
	
	/*
	 * full path class name of monitoring activity
	 */
	private String activityViewName;
	
	/*
	 * keep track of loop - stop loop if true
	 */
	private boolean stop;
	
	/*
	 * {@link AsyncTask}
	 */
	private MonitorLogs monitorAsync;

	/* (non-Javadoc)
	 * @see android.app.Service#onBind(android.content.Intent)
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	/* (non-Javadoc)
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		stop = false;
		
		// A null intent arrives when the system restarts this START_STICKY service, so the state
		// is restored from preferences.
		if(intent == null) {
			getDataFromSPref();		
		} else {
			videoPath = intent.getStringExtra("video_path");
			activityViewPackage = intent.getStringExtra("activity_view_package");
			activityViewPackageClass = intent.getStringExtra("activity_view_package_class");
			
			// Data is persisted only when a path was supplied, so an intent without one reuses the
			// saved values.
			if (videoPath != null) {
				saveDataInSPref(videoPath, activityViewPackage, activityViewPackageClass);
			}
			
			if(videoPath == null) {
				getDataFromSPref();
			}
		}
		
		
		// This sentinel path stops monitoring. It was saved just above, so clearing the
		// preferences here also keeps a sticky restart from resuming it.
		if(videoPath != null && videoPath.equals("SuperVaultMonitorService.STOP")) {
			stop = true;
			SharedPreferences settings = getSharedPreferences(PREF_VIDEO_MONITOR, Context.MODE_PRIVATE);
	    	SharedPreferences.Editor editor = settings.edit();
	    	editor.clear();
	    	editor.commit();
	    	
	    	if(monitorAsync != null) {
	    		monitorAsync.cancel(true);
	    	}
			stopSelf();
		} else {
			if(monitorAsync != null) {
				monitorAsync.cancel(true);
			}
			monitorAsync = new MonitorLogs();
			monitorAsync.execute();
		}
		
		// After the process is killed, the system restarts the service with a null intent, which
		// is handled above.
		return Service.START_STICKY;
	}
	 
	/**
	 * Only called from the task's own onProgressUpdate, where monitorAsync is already set.
	 */
	private void cancelAsync() {
		stop = true;
		monitorAsync.cancel(true);
		stopSelf();
	}
	
	/*
	 * save commited data in shared preferences
	 */
	private void saveDataInSPref(String path, String pack, String packClass) {
		
		SharedPreferences settings = getSharedPreferences(PREF_VIDEO_MONITOR, Context.MODE_PRIVATE);
    	SharedPreferences.Editor editor = settings.edit();
    	editor.putString(PREF_VIDEO, path);
    	editor.putString(PREF_PACK, pack);
    	editor.putString(PREF_PACK_CLASS, packClass);
    	editor.commit();
		
	}
	
	/*
	 * get data from shared preferences
	 */
	private void getDataFromSPref() {
		
		SharedPreferences settings = getSharedPreferences(PREF_VIDEO_MONITOR, Context.MODE_PRIVATE);
		videoPath = settings.getString(PREF_VIDEO, null);
		activityViewPackage = settings.getString(PREF_PACK, null);
		activityViewPackageClass = settings.getString(PREF_PACK_CLASS, null);
	}
	
	/*
	 * inner class AsyncTask
	 * in onPreExecute clean logs
	 * in background monitors logs
	 * on progress update broadcasts the result and stops the service
	 */
	private class MonitorLogs extends AsyncTask<Void, Integer, Void>{

		@Override
		protected void onPreExecute() {
			
			try {
				// Clears the events buffer so entries from before this start cannot match. The clear
				// must be done before the reader starts, or the reader can still get the old entries.
				Runtime.getRuntime().exec(new String[] { "logcat", "-b", "events", "-c" }).waitFor();
			} catch (Exception et) {
				et.printStackTrace();
			}
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			
			while(!isCancelled() && !stop) {
				BufferedReader reader = null;
				Process eventLogProcess = null;
				try {
					// Only the three activity tags at Info level are printed and everything else
					// is silenced. "-v time" adds timestamps.
					eventLogProcess = Runtime.getRuntime().exec(new String[] { "logcat", "-b", "events", "-v", "time",  CREATE_ACTIVITY + ":I", FINISH_ACTIVITY + ":I", PAUSE_ACTIVITY + ":I", "*:S" });
					reader = new BufferedReader(new InputStreamReader(eventLogProcess.getInputStream()), 8192);
					
					// readLine blocks until a new line arrives, so cancellation and stop are only
					// noticed after the next log entry.
					while(reader != null && !stop) {
						
						String line = reader.readLine();
						
						if(isCancelled()) {
							// The events buffer is cleared again on cancel so the next run starts
							// fresh.
							Runtime.getRuntime().exec(new String[] { "logcat", "-b", "events", "-c" });
							break;
						}
						if(line == null) {
							break;
						}
						if(line != null) {
							if(line.contains(CREATE_ACTIVITY)) {
								processCreateLine(line);
							} else if(line.contains(FINISH_ACTIVITY)) { 
								processFinishLine(line);
							} else if(line.contains(PAUSE_ACTIVITY)) {
								processPauseLine(line);
							}
						}
					}
				} catch (IOException e) {					
					e.printStackTrace();
					
				} finally {
					if(eventLogProcess != null) {
						eventLogProcess.destroy();
					}
					Utils.closeQuietly(reader);
				}
			}
			
			return null;
		}

		/**
		 * A pause of the remembered activity or the watched package sends CLOSE. stop is set first
		 * so the read loop exits.
		 */
		private void processPauseLine(String line) {
			
			if(activityViewName != null && line.contains(activityViewName)) {
			stop = true;
			publishProgress(CLOSE);
			} else if(activityViewPackage != null && line.contains(activityViewPackage)) {
				stop = true;
				publishProgress(CLOSE);
			}
		}

		/**
		 * A finish of the remembered activity sends RESUME. A match on the package alone only ends
		 * monitoring, with no broadcast.
		 */
		private void processFinishLine(String line) {
			
			
			if(activityViewName != null && line.contains(activityViewName)) {
				stop = true;
				publishProgress(RESUME);
			} else if(activityViewPackage != null && line.contains(activityViewPackage)) {
					stop = true;
			}
		}

		private void processCreateLine(String line) {
			
				// Only view intents are considered, and a later matching line overwrites
				// activityViewName.
				if(line.contains(Intent.ACTION_VIEW)) {
				
				if(videoPath != null && line.contains(videoPath) ||
						(activityViewPackage != null && line.contains(activityViewPackage)) ||
						(activityViewPackageClass != null && line.contains(activityViewPackageClass))) {
					
					// activity name is the last comma-separated field before the action
					String name = line.substring(0, line.indexOf(Intent.ACTION_VIEW) - 1);
					// For example, "...,com.example/.Player,android.intent.action.VIEW,..." gives
					// "com.example/.Player". The -1 drops the comma before the action.
					name = name.substring(name.lastIndexOf(",")+1);
					
					activityViewName = name;
				}
			}
			
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {		
			
			// Runs on the main thread. The broadcast is limited to this package and carries CLOSE
			// (21) or RESUME (22), after which the service stops.
			Intent i = new Intent(ACTION_INTENT);
			i.setPackage(getPackageName());
			i.putExtra("intent_message", values[0]);
			sendBroadcast(i);
			cancelAsync();
		}
		
	}

}
