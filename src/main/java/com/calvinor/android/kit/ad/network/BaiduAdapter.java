/*
 * Shows a Baidu banner, with the adapter acting as its own listener. load places the AdView in the
 * layout's container far off-screen so the SDK can load it there. The success callbacks then ask
 * the layout to show it. The first failure clears the adapter and moves to the next network.
 * clearListener removes and destroys the view, so afterwards the adapter holds no view.
 */
package com.calvinor.android.kit.ad.network;

import android.app.Activity;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;

import org.json.JSONObject;

/**
 * BaiduMobAd AD Adapter
 */
public final class BaiduAdapter extends AdNetworkAdapter implements AdViewListener {
  /**
   * True until the first success or failure; only that first result shows the ad or falls through
   * to the next network.
   */
  boolean firstAttempt = true;
  private AdView adView;
  
  public BaiduAdapter(AdWhirlLayout layout, AdNetworkConfig config) {
    super(layout, config);
  }
  
  @Override
  public final void destroy() {
    super.destroy();
    if (adView != null) {
      new StringBuilder().append(getLogPrefix()).append("Baidu willDestroy");
      try {
        adView.setListener(null);
        adView.destroy();
      } catch (final Exception e) {
      }
    }
  }

  @Override
  public final void clearListener() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout != null) {
      new StringBuilder().append(getLogPrefix()).append("@Baidu CLEAR listener, remove adView");
      if (adView != null) {
        try {
          layout.removeView(adView);
        } catch (Exception e) {
          // nothing to do here
        }
      }
    }
    // Destroyed after removal; adView is nulled so a later destroy does nothing.
    destroy();
    adView = null;
  }
  
  @Override
  public final void load() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    final Activity activity = layout.activityRef.get();
    if (activity != null) {
      // An empty place id fails right away, which on the first attempt moves to the next network.
      if (TextUtils.isEmpty(adConfig.placeId)) {
        onAdFailed(null);
        return;
      }
      new StringBuilder().append(getLogPrefix()).append("@Baidu... ")
      .append(adConfig.appKey).append(" - ").append(adConfig.placeId);
      // The app id is set on the SDK before the view is created.
      AdView.setAppSid(activity, adConfig.appKey);
      adView = new AdView(activity, adConfig.placeId);
      adView.setListener(this);
      AdView view = adView;
      RelativeLayout group = layout.containerRef.get();
      // With no container, the view is created and listening but never added.
      if (group == null) {
        return;
      }
      RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
          RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
      // The huge negative margins keep the view outside the visible area; index 0 puts it behind
      // the container's other children.
      layoutParams.setMargins(-1000000, -1000000, 0, 0);
      layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      group.addView(view, 0, layoutParams);
    }
  }
  
  @Override
  public void onAdClick(JSONObject info) {
    reportClick();
  }

  @Override
  public void onAdFailed(String err) {
    new StringBuilder().append(getLogPrefix()).append("Baidu Fail ").append(err);
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    // On the first failure the view is removed and destroyed before the next network loads; the
    // empty-placeId path from load arrives here with a null message.
    if (firstAttempt) {
      new StringBuilder().append(getLogPrefix()).append("@Baidu remove listener");
      clearListener();
      layout.loadNextAd();
    }
    firstAttempt = false;
  }

  @Override
  public void onAdReady(AdView view) {
  }
  
  /**
   * Shared by onAdShow and onAdSwitch, so each shown or switched ad marks the adapter loaded, but
   * only the first can show it.
   */
  private void handleSuccess() {
    new StringBuilder().append(getLogPrefix()).append("Baidu Success");
    this.loaded = true;
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    // The view already sits in the container, so ShowViewRunnable is posted instead of adding it;
    // the impression is reported only when a view exists, and the placeholder is dismissed either
    // way.
    if (layout.tryShow(this, firstAttempt) && firstAttempt) {
      if (adView != null) {
        layout.handler.post(new AdWhirlLayout.ShowViewRunnable(layout));
        layout.reportShown(adConfig.type);
      }
      layout.dismissPlaceholder();
    }
    firstAttempt = false;
  }
  
  @Override
  public void onAdShow(JSONObject response) {
    handleSuccess();
  }

  @Override
  public void onAdSwitch() {
    handleSuccess();
  }
}
