package com.bridarel.supervault;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Display;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;

import java.util.HashMap;

/**
 * Hosts the "Protected", "Apps" and "Settings" pages in a pager with a tab indicator. Leaving this
 * screen by any way other than Back broadcasts the logout action, so every screen listening for it
 * finishes.
 */
public class SvFragmentTabs extends FragmentActivity
{

  // Labels for the tabs. Also used to identify them.
  private static final String[]             LABELS                  =
                                                                        { "Protected", "Apps", "Settings" };
  private static final String               LOGOUT_ACTION           =
                                                                        "com.bridarel.supervault.ACTION_LOGOUT";
  private static final String               SETTINGS_TAB_ACTION     =
                                                                        "com.bridarel.supervault.SV_SETTINGS_TAB";
  // UI widgets
  private ViewPager                         mPager;                 // The pager widget.
  private HideFileAdapter                   mAdapter;               // The pager adapter, which provides the pages to the view pager
                                                                    // widget.
  private TabPageIndicator                  mIndicator;             // The tab page indicator widget.
  // Various DataBase information
  private DatabaseHelper                    mDbh;
  private String                            vaultPath;              // Path in phone where the files are saved
  // Map that list all displayed pages
  private HashMap<Integer, Fragment>        mPageReferenceMap       =
                                                                        new HashMap<Integer, Fragment>();
  // Map that list all displayed pages positions based on their titles
  private HashMap<String, Integer>          mPagePositionMap        =
                                                                        new HashMap<String, Integer>();
  // Receiver used to close the fragment activity based on action
  private BroadcastReceiver                 brClose;
  // Whether stopping this activity should broadcast the logout action
  private boolean                           close;
  // Current tab name for fragments that open different dialogs (one per tab)
  private String                            fragmentTab;
  // The current screen width in pixels
  private int                               screenWidth;

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // The no-title feature has to be requested before setContentView; requesting it after content
    // is added throws.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.view_pager_layout);

    // Registering close receiver
    registerCloseReceiver();

    // Get the database related information
    mDbh = new DatabaseHelper(this);
    // The vault path is read once and handed to fragments when they are created, so a later change
    // does not reach pages that already exist.
    vaultPath = mDbh.getDBVaultPath();
    mDbh.close();

    // Get the current screen width
    Display display = getWindowManager().getDefaultDisplay();
    screenWidth = (int) display.getWidth();

    // Getting the ViewPager
    mAdapter = new HideFileAdapter(getSupportFragmentManager());
    mPager = (ViewPager) findViewById(R.id.view_pager_pager);
    mPager.setAdapter(mAdapter);

    // Getting tabsPageIndicator
    mIndicator = (TabPageIndicator) findViewById(R.id.view_pager_indicator);
    mIndicator.setViewPager(mPager);

    // Index 2 is "Settings" in LABELS, so reordering LABELS means changing this index too.
    if(getIntent() != null && getIntent().getAction() != null && getIntent().getAction().equals(SETTINGS_TAB_ACTION))
    {
      // Open the settings tab when requested by the intent action
      mIndicator.setCurrentItem(2);
      mPager.setCurrentItem(2);

    }

  }

  /** Adapter used to instantiate the different pages based on their tab titles */
  class HideFileAdapter extends FragmentPagerAdapter implements TitleProvider
  {
    public HideFileAdapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public Fragment getItem(int position)
    {
      Fragment myFragment;
      // getCount returns LABELS.length, so position is already 0 to 2 and the modulo leaves it
      // unchanged.
      String tab = LABELS[position % LABELS.length];
      if(tab.equals("Protected"))
      {
        myFragment =
            ProtectedAppsFragment.newInstance(LABELS[position % LABELS.length], vaultPath, screenWidth);
        // Add the new fragment to our map and keep track of position
        mPageReferenceMap.put(Integer.valueOf(position), myFragment);
        // The keys are the exact label strings, and the tabTitle given to the lookup methods below
        // must match them. The maps are also filled in instantiateItem, which runs for restored pages.
        mPagePositionMap.put("Protected", position);
      }
      else if(tab.equals("Apps"))
      {

        myFragment = AllAppsFragment.newInstance(vaultPath);

        // Add the new fragment to our map and keep track of position
        mPageReferenceMap.put(Integer.valueOf(position), myFragment);
        mPagePositionMap.put("Apps", position);
      }
      else
      {
        // Add settings fragment
        myFragment = new AppsSettingsFragment();
        // Add the new fragment to our map and keep track of position
        mPageReferenceMap.put(Integer.valueOf(position), myFragment);
        mPagePositionMap.put("Settings", position);
      }
      return myFragment;
    }

    @Override
    public int getCount()
    {
      return LABELS.length;
    }

    @Override
    public String getTitle(int position)
    {
      return LABELS[position % LABELS.length];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
      Fragment fragment = (Fragment) super.instantiateItem(container, position);
      mPageReferenceMap.put(Integer.valueOf(position), fragment);
      mPagePositionMap.put(LABELS[position % LABELS.length], position);
      return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
      // Only delegates, so a destroyed page keeps its entry in both maps.
      super.destroyItem(container, position, object);
    }
  }

  @Override
  protected void onResume()
  {
    super.onResume();
    // Re-armed on every resume, so a Back press that did not leave the screen does not stop a
    // later logout broadcast.
    close = true;

  }

  @Override
  protected void onStop()
  {
    super.onStop();
    // This activity also listens for the logout action, so the broadcast finishes it along with
    // the other screens.
    if(close)
    {
      // Broadcast the logout action so the other screens close
      Intent intentClose = new Intent();
      intentClose.setAction(LOGOUT_ACTION);
      sendBroadcast(intentClose);
    }

  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
    // Pairs with the registration made in onCreate. Unregistering a receiver that is not
    // registered throws IllegalArgumentException.
    unregisterReceiver(brClose);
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

  private void registerCloseReceiver()
  {

    // Register Receiver here
    brClose = new BroadcastReceiver()
    {

      @Override
      public void onReceive(Context context, Intent intent)
      {
        finish();
      }
    };
    registerReceiver(brClose, new IntentFilter(LOGOUT_ACTION));

  }

  /**
   * fragmentTab is kept for setNotificationIcon, which finds its page through this field rather
   * than through its own argument.
   */
  public void showDialog(int alertNumber, String appName, String activityName, String packageName, String tabTitle)
  {
    // Remember the tab that opened the dialog
    fragmentTab = tabTitle;
    DialogFragment newFragment = MyCustomDialogFragment.newInstance(alertNumber, appName, activityName, packageName);
    newFragment.show(getSupportFragmentManager(), "dialog");
  }

  public void showDialog(int alertNumber, String tabTitle)
  {
    // Remember the tab that opened the dialog
    fragmentTab = tabTitle;
    DialogFragment newFragment = MyCustomDialogFragment.newInstance(alertNumber);
    newFragment.show(getSupportFragmentManager(), "dialog");
  }
  
  /**
   * tabTitle must be "Protected" and that page must already have been created. An unknown title
   * makes get return null, so intValue throws, and another tab fails the cast.
   */
  public void removeAppsFromProtectedList(String activityName, String packageName, String tabTitle)
  {
    fragmentTab = tabTitle;
    // Refresh the apps list from ProtectedAppsFragment
    int position = mPagePositionMap.get(fragmentTab).intValue();
    ((ProtectedAppsFragment) mPageReferenceMap.get(position)).removeAppFromList(activityName, packageName);

  }
  
  public void removeAppsFromProtectedList(String appName, String activityName, String packageName, String tabTitle)
  {
    fragmentTab = tabTitle;
    // Refresh the apps list from ProtectedAppsFragment
    int position = mPagePositionMap.get(fragmentTab).intValue();
    ((ProtectedAppsFragment) mPageReferenceMap.get(position)).removeAppFromList(appName, activityName, packageName);

  }

  /**
   * title must be "Apps", because the page found is cast to AllAppsFragment.
   */
  public void setUnlockInAppsList(String appName, String activityName, String packageName, String title)
  {
    fragmentTab = title;
    // Refresh the apps list from AllAppsFragment
    int position = mPagePositionMap.get(fragmentTab).intValue();
    ((AllAppsFragment) mPageReferenceMap.get(position)).removeAppFromLockList(appName, activityName, packageName);

  }

  public void addAppsToProtectedList(String activityName, String packageName, String tabTitle)
  {
    fragmentTab = tabTitle;
    // Refresh the apps list from ProtectedAppsFragment
    int position = mPagePositionMap.get(fragmentTab).intValue();
    ((ProtectedAppsFragment) mPageReferenceMap.get(position)).addAppToList(activityName, packageName);

  }

  /**
   * The page is looked up from fragmentTab, not from title, so an earlier showDialog or list call
   * must have set fragmentTab to "Settings".
   */
  public void setNotificationIcon(String title)
  {
    // Refresh the notification icon
    int position = mPagePositionMap.get(fragmentTab).intValue();
    ((AppsSettingsFragment) mPageReferenceMap.get(position)).setNotificationIcon(title);
  }
  


}
