/*
 * Shows a menu screen whose preferences icon and three entries (new messages, archive, hide list)
 * each open another activity, with a "+N" badge for the new message count read from shared
 * preferences. A single close flag ties the lifecycle together: onStop broadcasts the logout
 * action unless the flag was cleared by the back key or by opening one of the entries, and
 * onCreate and onStart set it back to true. When the activity handles a configuration change
 * itself, the layout is inflated again and setUpViews rewires the new views.
 */
package com.bridarel.supervault;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SvMessagesBoard extends Activity
{
  /**
   * Value passed under the "actionDisplay" extra to the messages display screen.
   */
  private static final String NEW_MESSAGE     = "display_new_messages";
  /**
   * Preferences file from which onStart reads the stored "newMessagesNumber" string.
   */
  private static final String PREF_NEW_MSG   = "com.bridarel.supervault.NewMessagePreferences";


  // UI widgets
  private ImageView           mImageView;
  private LinearLayout        mNewMessages, mArchiveMessages, mHideList;
  private TextView            mTextView, mTextNewMessages, mTextHideList;

  // Broadcast receiver to receiver exit intents
  private BroadcastReceiver   closeReceiver;

  // Flag variables
  private boolean             close;

  // Notification related information
  private String              newMessagesNumber;

  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.vault_activity_layout);
    // FLAG_SECURE is only added above API 12, and it keeps the window content out of screenshots
    // and non-secure displays.
    if(Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1)
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);

    // Create and register receiver
    IntentFilter intentFilter = new IntentFilter();
    // different actions used in the IntentFilter
    intentFilter.addAction("com.bridarel.supervault.ACTION_LOGOUT");
    // registering the receiver
    closeReceiver = new BroadcastReceiver()
    {
      @Override
      public void onReceive(Context context, Intent intent)
      {
        finish();
      }
    };
    // Stays registered from onCreate to onDestroy, so the logout broadcast this activity sends in
    // onStop also reaches this receiver and finishes the activity itself.
    registerReceiver(closeReceiver, intentFilter);
    close = true;

    // Images and layout buttons
    mImageView = (ImageView) findViewById(R.id.vault_activity_preferences_icon);

    mNewMessages = (LinearLayout) findViewById(R.id.vault_activity_new_messages);
    mArchiveMessages = (LinearLayout) findViewById(R.id.vault_activity_archive_messages);
    mHideList = (LinearLayout) findViewById(R.id.vault_activity_hide_list);

    mTextView = (TextView) findViewById(R.id.vault_activity_new_message_number);
    mTextNewMessages = (TextView) findViewById(R.id.vault_activity_new_message_text);
    mTextHideList = (TextView) findViewById(R.id.vault_activity_hide_list_text);

    setUpViews();
  }

  public void onStart()
  {
    super.onStart();

    SharedPreferences notificationPreferences = getSharedPreferences(PREF_NEW_MSG, MODE_PRIVATE);
    // The count is stored as a string; a missing key gives "0", which hides the badge, while a
    // value such as "3" shows "+3".
    String nr = notificationPreferences.getString("newMessagesNumber", "0");
    newMessagesNumber = nr;
    if(!newMessagesNumber.equals("0"))
    {
      // Show the number of new messages
      mTextView.setText("+" + newMessagesNumber);
      mTextView.setVisibility(View.VISIBLE);
    }
    else
    {
      // Hide the new messages counter
      mTextView.setText("");
      mTextView.setVisibility(View.GONE);
    }
    // Re-armed each time the screen becomes visible again, because the click handlers clear the
    // flag before opening another screen; after returning, leaving the app again must still log
    // out.
    close = true;
  }

  public void onResume()
  {
    super.onResume();
  }

  public void onStop()
  {
    super.onStop();
    // The flag is false only after the back key or a menu entry; any other stop, such as pressing
    // home, sends the logout broadcast.
    if(close)
    {
      // Broadcast the logout action so the other screens close
      Intent closeIntent = new Intent();
      closeIntent.setAction("com.bridarel.supervault.ACTION_LOGOUT");
      sendBroadcast(closeIntent);
    }
  }

  public void onDestroy()
  {
    super.onDestroy();

    // Pairs with the registration in onCreate.
    unregisterReceiver(closeReceiver);

  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    // Clicking the back button will set the close variable to false, so we won't send the intent to close any other
    // activities
    if(keyCode == KeyEvent.KEYCODE_BACK)
    {
      close = false;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Inflating the layout again replaces every view, so all references must be looked up again
    // and listeners reattached, or they would point at views no longer shown.
    setContentView(R.layout.vault_activity_layout);
    // Images and layout buttons
    mImageView = (ImageView) findViewById(R.id.vault_activity_preferences_icon);
    mNewMessages = (LinearLayout) findViewById(R.id.vault_activity_new_messages);
    mArchiveMessages = (LinearLayout) findViewById(R.id.vault_activity_archive_messages);
    mHideList = (LinearLayout) findViewById(R.id.vault_activity_hide_list);
    mTextView = (TextView) findViewById(R.id.vault_activity_new_message_number);
    mTextNewMessages = (TextView) findViewById(R.id.vault_activity_new_message_text);
    mTextHideList = (TextView) findViewById(R.id.vault_activity_hide_list_text);
    setUpViews();

  }

  private void setUpViews()
  {

    // Whenever the archive label is resized, the new messages and hide list labels are given its
    // new width w, so the three labels stay equally wide.
    MyOnResizeListener listener = new MyOnResizeListener()
    {

      @Override
      public void onResize(int id, int w, int h, int oldw, int oldh)
      {
        mTextNewMessages.setWidth(w);
        mTextHideList.setWidth(w);
      }
    };

    // The cast requires that this view in the layout be a MyTextView.
    MyTextView changeSize = (MyTextView) findViewById(R.id.vault_activity_archive_text);
    changeSize.SetOnResizeListener(listener);

    mImageView.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Cleared before starting the next screen so that onStop here does not broadcast logout
        // and close the screen just opened.
        close = false;
        Intent intent = new Intent(SvMessagesBoard.this, SvSmsAlertPrefs.class);
        startActivity(intent);

      }
    });
    mNewMessages.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        close = false;
        Intent intent = new Intent(SvMessagesBoard.this, SvMessagesDisplay.class);
        intent.putExtra("actionDisplay", NEW_MESSAGE);
        startActivity(intent);
      }
    });
    mArchiveMessages.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        close = false;
        Intent intent = new Intent(SvMessagesBoard.this, SvMessagesArchive.class);
        startActivity(intent);
      }
    });
    mHideList.setOnClickListener(new View.OnClickListener()
    {

      @Override
      public void onClick(View v)
      {
        close = false;
        Intent intent = new Intent(SvMessagesBoard.this, SvMessagesHideList.class);
        startActivity(intent);
      }
    });

    // On the first call from onCreate the count has not been read yet, so it is null and the badge
    // is hidden until onStart; after a configuration change the last value read is reused.
    if(newMessagesNumber != null && !newMessagesNumber.equals("0"))
    {
      // Show the number of new messages
      mTextView.setText("+" + newMessagesNumber);
      mTextView.setVisibility(View.VISIBLE);
    }
    else
    {
      // Hide the new messages counter
      mTextView.setText("");
      mTextView.setVisibility(View.GONE);
    }
  }

}
