/*
 * Runs banner ad network adapters for an AdWhirlLayout. create picks a subclass by the config type
 * and the layout calls load. Subclasses then report back through the layout's tryShow, loadNextAd
 * and reportShown. The base class holds the layout only weakly, so each method first checks that
 * it is still alive. scheduleTimeout arms a task that runs once: if no ad has loaded by then, it
 * clears the adapter's listener and asks the layout for the next network. Overlay state and click
 * tracking are helpers that all subclasses share.
 */
package com.calvinor.android.kit.ad.network;

import android.app.Activity;
import android.os.Handler;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * Adapter for 3rd AD Network.
 */
public abstract class AdNetworkAdapter {
  /**
   * Weak, so a pending SDK callback or timeout does not keep the layout and its activity alive; a
   * null result means the layout is gone, and callers return quietly.
   */
  final protected WeakReference<AdWhirlLayout> layoutRef;
  protected AdNetworkConfig adConfig;
  protected String activityName;
  /**
   * Subclasses set this to true in their success callbacks; once it is true, the timeout task does
   * nothing.
   */
  protected boolean loaded;
  protected boolean overlayShown;
  /**
   * Nulled when the timeout task runs to its end; after that, scheduleTimeout no longer posts
   * anything.
   */
  Handler timeoutHandler;
  
  public final boolean isLoaded() {
    return loaded;
  }
  
  protected final String getLogPrefix() {
    return "[" + activityName + "] ";
  }
  
  public AdNetworkAdapter(AdWhirlLayout layout, AdNetworkConfig config) {
    // new Handler() binds to the Looper of the constructing thread, so adapters must be built on a
    // thread that has one, and the timeout task runs on that thread.
    this.timeoutHandler = new Handler();
    this.layoutRef = new WeakReference<AdWhirlLayout>(layout);
    this.adConfig = config;
    // The name is read once here and serves as the log prefix for the adapter's whole life.
    final Activity activity = layout.activityRef.get();
    if (activity != null) {
      this.activityName = AdUtils.getActivityName(activity);
    } else {
      this.activityName = "Unknown activity";
    }
  }
  
  public final boolean isOverlayShown() {
    return overlayShown;
  }

  final public void setOverlayShown(boolean overlayShown) {
    this.overlayShown = overlayShown;
    // After the overlay state changes, the layout is asked to refresh so it can react; this is
    // skipped if the layout has been collected.
    AdWhirlLayout layout = layoutRef.get();
    if (layout != null) {
      layout.refreshLayout();
    }
  }

  public void pause() {
    // do nothing here
  }

  public void resume() {
    // do nothing here
  }
  
  public void destroy() {
    // do nothing here
  }
  
  public final AdNetworkConfig getAdConfig() {
    return adConfig;
  }
  
  /**
   * Returns null for an unknown type, and also when a constructor throws anything, including
   * Errors such as a missing SDK class, since the catch takes Throwable; callers must handle null.
   */
  public static AdNetworkAdapter create(AdWhirlLayout layout, AdNetworkConfig config) {
    AdNetworkAdapter adapter;
    try {
      switch (config.type) {
      case 1:
        adapter = new AdmobAdapter(layout,
            config);
        break;
      case 7:
        adapter = new BaiduAdapter(layout,
            config);
        break;
      case 16:
        adapter = new GdtAdapter(layout,
            config);
        break;
      case 101:
        adapter = new CustomAdapter(layout,
            config);
        break;
      default:
        adapter = unsupportedAdapter(config);
      }
    } catch (final Throwable e) {
      adapter = unsupportedAdapter(config);
    }
    return adapter;
  }

  Runnable timeoutTask = new Runnable() {
    @Override
    public void run() {
      if (!loaded) {
        AdWhirlLayout layout = layoutRef.get();
        if (layout == null) {
          return;
        }
        Activity activity = layout.activityRef.get();
        if (activity == null) {
          return;
        }
        // Only the adapter the layout currently uses, on an active layout, may move to the next
        // network; any other adapter only drops its handler below.
        if (layout.currentAdapter() == AdNetworkAdapter.this
            && layout.active) {
          int height = layout.getHeight();
          // A layout at least 25 tall already shows something, so the timeout is ignored; this
          // return leaves timeoutHandler set, so the timeout can be scheduled again.
          if (height >= 25) {
            if (AdNetworkAdapter.this.adConfig != null) {
              StringBuilder sb = new StringBuilder();
              sb.append(AdNetworkAdapter.this.getLogPrefix())
                  .append(AdUtils.networkName(AdNetworkAdapter.this.adConfig.type))
                  .append(" timeout, but have layout, so ignore. height: ").append(height);
            }
            return;
          }
          if (AdNetworkAdapter.this.adConfig != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(AdNetworkAdapter.this.getLogPrefix())
                .append(AdUtils.networkName(AdNetworkAdapter.this.adConfig.type))
                .append(" timeout");
          }
          // The listener is cleared before loadNextAd so that a late callback from this adapter's
          // SDK cannot also act on the layout; errors here are ignored.
          try {
            AdNetworkAdapter.this.clearListener();
          } catch (final Exception e) {
          }
          layout.loadNextAd();
        }
        AdNetworkAdapter.this.timeoutHandler.removeCallbacks(timeoutTask);
        AdNetworkAdapter.this.timeoutHandler = null;
      }
    }
  };

  public final void scheduleTimeout() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    try {
      long timeout = layout.configManager.getConfig().timeout;
      // Timeouts under 5000 ms become 0, which disables them: 3000 posts nothing, while 8000 posts
      // the task to run 8 s later. An exception while reading the config also leaves no timeout.
      if (timeout < 5000L) {
        timeout = 0;
      }
      if (timeoutHandler != null && timeout > 0) {
        // Removing the task first means that scheduling again restarts the countdown instead of
        // queuing a second run.
        timeoutHandler.removeCallbacks(timeoutTask);
        timeoutHandler.postDelayed(timeoutTask, timeout);
      }
    } catch (final Exception e) {
    }
  }

  private static AdNetworkAdapter unsupportedAdapter(AdNetworkConfig config) {
    StringBuilder sb = new StringBuilder();
    sb.append("Unsupported ration type: ").append(config.type);
    return null;
  }

  public final void reportClick() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    Activity activity = layout.activityRef.get();
    if (activity == null || adConfig == null) {
      return;
    }
    // The cast throws if the application is not an AbsApplication.
    AbsApplication app = (AbsApplication) activity.getApplication();
    Map<String, String> map = new HashMap<String, String>();
    map.put("type", "" + adConfig.type);
    map.put("typeName", AdUtils.networkName(adConfig.type));
    app.getAnalytics().trackEvent(activity, "ad_banner_clicked", map);
  }

  /**
   * Starts the network request; the result arrives later through the subclass's SDK callbacks.
   */
  public abstract void load();

  /**
   * Must stop this adapter's SDK callbacks from reaching the layout; the timeout task calls it
   * before loadNextAd.
   */
  public abstract void clearListener();
}
