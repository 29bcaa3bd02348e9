package com.bridarel.supervault;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.IBinder;
import android.provider.CallLog;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

/**
 * Started by ContactsList and ContactDetailsList after the vault placed a call to a hidden contact,
 * with that number as extra "phoneNumber". It follows the call state and, once the call has ended,
 * deletes that number's entries from the call log, so the hidden contact leaves no trace, then
 * stops itself.
 */
public class MyPhoneStateListener extends Service {

	/**
	 * The phone app writes the call's log entry just after the call ends, so the entries are
	 * deleted this long after the state returns to idle.
	 */
	private static final long DELETE_DELAY = 2000;

	private TelephonyManager telephonyManager;
	private CallStateListener listener;
	private Handler handler = new Handler();
	private String phoneNumber;
	private boolean callStarted;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart with a null intent has no number to clear.
		if (intent == null || intent.getStringExtra("phoneNumber") == null) {
			if (listener == null)
				stopSelf();
			return Service.START_NOT_STICKY;
		}
		phoneNumber = intent.getStringExtra("phoneNumber");

		if (listener == null) {
			callStarted = false;
			telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			listener = new CallStateListener();
			// Reports the current state at once, then each change.
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
		}
		return Service.START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		stopListening();
	}

	private class CallStateListener extends PhoneStateListener {
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			if (state == TelephonyManager.CALL_STATE_OFFHOOK || state == TelephonyManager.CALL_STATE_RINGING) {
				callStarted = true;
			} else if (state == TelephonyManager.CALL_STATE_IDLE && callStarted) {
				// Idle before the call went off hook means it has not started yet.
				callStarted = false;
				stopListening();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						deleteCallLogEntries(phoneNumber);
						stopSelf();
					}
				}, DELETE_DELAY);
			}
		}
	}

	private void stopListening() {
		if (telephonyManager != null && listener != null)
			telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		listener = null;
	}

	/**
	 * Deletes every call log entry whose number is the same phone number as number, whatever its
	 * formatting ("+1 555-0100" and "5550100" can match).
	 */
	private void deleteCallLogEntries(String number) {
		ContentResolver cr = getContentResolver();
		Cursor cursor = null;
		try {
			cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[] {CallLog.Calls._ID, CallLog.Calls.NUMBER},
					null, null, null);
			if (cursor == null)
				return;
			while (cursor.moveToNext()) {
				String logNumber = cursor.getString(1);
				if (logNumber != null && (logNumber.equals(number) || PhoneNumberUtils.compare(logNumber, number))) {
					cr.delete(CallLog.Calls.CONTENT_URI, CallLog.Calls._ID + "=?",
							new String[] {String.valueOf(cursor.getLong(0))});
				}
			}
		} catch (RuntimeException e) {
			// No access to the call log, e.g. a missing permission: nothing can be deleted.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
	}
}
