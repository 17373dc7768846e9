/*
 * Splash screen without an action bar that hides the navigation bar, preloads app data on a delay
 * and then opens either PreLauncherActivity or Launcher. The delayed runnable loads the data,
 * decides showPreLauncher and only then sends the message that SplashHandler turns into the next
 * activity. Because of this order, the handler always reads the decided value.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.smartstock.Application;

public class SplashActivity extends Activity {
  private Handler handler;
  private boolean showPreLauncher = false;

  @Override
  public final boolean hasActionBar() {
    return false;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // System UI flags are set only on API 14 and above. Any failure is ignored and the splash
    // still proceeds.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      try {
        getWindow().getDecorView().setSystemUiVisibility(
          View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
      } catch (Exception ignore) {
      }
    }
    final Application app = (Application) getApplication();
    handler = new SplashHandler(this);
    // Loading starts after 200 ms and the next screen follows 400 ms later. The data store calls
    // keep their order: portfolios, alarms, notes, then the recent list, then the app's symbols.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        app.dataStore.getPortfolios();
        app.dataStore.getAlarms();
        app.dataStore.getNotes();
        app.watchlist.getRecentStocks();
        app.collectSymbols();
        // The decision is made after loading and before the message is sent, so handleMessage
        // reads the final value.
        showPreLauncher = isTermsPending(SplashActivity.this);
        handler.sendEmptyMessageDelayed(0, 400);
      }
    }, 200);
  }

  /**
   * Returns true if any display key is missing or the terms status is not 2. For example, with
   * status 2 but no COLOR key, it returns true. PreLauncherActivity then goes straight to saving
   * defaults without showing the terms.
   */
  private static boolean isTermsPending(SplashActivity activity) {
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
    final int status = settings.getInt("TERMS_OF_USE", 0);
    return !settings.contains("BACKGROUND") || !settings.contains("FONT") || !settings.contains("COLOR") || status != 2;
  }

  private static final class SplashHandler extends ActivityHandler {

    @Override
    public final void handleMessage(Message msg, Object object) {
      // The object argument is cast to the SplashActivity passed to the constructor.
      SplashActivity activity = (SplashActivity) object;
      activity.startActivity(new Intent(activity, (activity.showPreLauncher ? PreLauncherActivity.class : Launcher.class)));
      // Finishing keeps the splash off the back stack.
      activity.finish();
    }

    public SplashHandler(SplashActivity activity) {
      super(activity);
    }
  }
}
