package com.bridarel.supervault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * Receiver used to trigger an intent when the media scanner has finished
 * 
 */
public class SvMediaScannerReceiver extends BroadcastReceiver
{

  private static final String    INTENT_ACTION = "com.bridarel.supervault.MediaScannerFinished";
  private static final String    UNVAULT_PREFS = "com.bridarel.supervault.UnvaultPreferences";

  @Override
  public void onReceive(Context context, Intent intent)
  {
    // Preferences used for unvaulting files
    SharedPreferences preferences = context.getSharedPreferences(UNVAULT_PREFS, Context.MODE_PRIVATE);
    boolean unvaultFiles = preferences.getBoolean("unvault_files", false);

    // Runs only when an unvault set the flag; other scanner-finished broadcasts are ignored.
    if(unvaultFiles && intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED))
    {
      // Clear the preferences
      SharedPreferences.Editor edit = preferences.edit();
      // clear drops every key in this file, and the two flags are then written back as false.
      // commit saves synchronously, so both flags are stored before the broadcast goes out.
      edit.clear();
      edit.putBoolean("unvault_files", false);
      edit.putBoolean("scan_running", false);
      edit.commit();

      // Notify that the media scanner has finished
      Intent i = new Intent();
      i.setAction(INTENT_ACTION);
      context.sendBroadcast(i);
    }
  }
}
