/*
 * Shows a Google Mobile Ads smart banner. load builds an AdView on the activity, attaches a
 * listener and requests one ad. Only the first result counts: a success adds the view to the
 * layout, and a failure moves on to the next network. Results after that only update state. pause,
 * resume and destroy forward to the AdView, and destroy detaches the listener first so the view
 * stops calling back.
 */
package com.calvinor.android.kit.ad.network;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;

/**
 * Admob Adapter
 */
public final class AdmobAdapter extends AdNetworkAdapter {
  AdView adView;
  /**
   * True until the first load result arrives; it gates both adding the view and moving to the next
   * network, so later results from the same AdView do neither.
   */
  boolean firstAttempt = true;

  public AdmobAdapter(AdWhirlLayout layout, AdNetworkConfig config) {
    super(layout, config);
  }

  @Override
  public final void load() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    Activity activity = layout.activityRef.get();
    if (activity != null) {
      new StringBuilder().append(getLogPrefix()).append("@Admob...");
      this.adView = new AdView(activity);
      // The config's appKey is used as the ad unit id.
      adView.setAdUnitId(this.adConfig.appKey);
      adView.setAdSize(AdSize.SMART_BANNER);
      adView.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
          new StringBuilder().append(getLogPrefix()).append(" Admob onDismissScreen");
          AdmobAdapter.this.setOverlayShown(false);
        }

        @Override
        public void onAdLeftApplication() {
          // NOTE: do nothing here
        }

        @Override
        public void onAdOpened() {
          // Opening the ad counts as a click and marks an overlay as shown until onAdClosed clears
          // it.
          AdmobAdapter.this.reportClick();
          new StringBuilder().append(getLogPrefix()).append(" Admob onPresentScreen");
          AdmobAdapter.this.setOverlayShown(true);
        }

        @Override
        public void onAdLoaded() {
          new StringBuilder().append(getLogPrefix()).append("Admob Success");
          AdmobAdapter.this.loaded = true;
          AdWhirlLayout layout = AdmobAdapter.this.layoutRef.get();
          if (layout == null) {
            return;
          }
          // tryShow is asked on every load, with the current firstAttempt. The view is added
          // through a runnable posted to the layout's handler, the placeholder dismissed and the
          // impression reported, but only when tryShow agrees on the first load and a view exists.
          if (layout.tryShow(AdmobAdapter.this, AdmobAdapter.this.firstAttempt) && AdmobAdapter.this.firstAttempt
              && AdmobAdapter.this.adView != null) {
            layout.handler.post(new AdWhirlLayout.AddViewRunnable(layout, AdmobAdapter.this.adView));
            layout.dismissPlaceholder();
            layout.reportShown(AdmobAdapter.this.adConfig.type);
          }
          AdmobAdapter.this.firstAttempt = false;
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
          new StringBuilder().append(getLogPrefix()).append("Admob Fail");
          // Detached so this AdView delivers no more callbacks after a failure.
          if (AdmobAdapter.this.adView != null) {
            AdmobAdapter.this.adView.setAdListener(null);
          }
          AdWhirlLayout layout = AdmobAdapter.this.layoutRef.get();
          if (layout == null) {
            return;
          }
          // Only the first failure hands over to the next network; a failure after an ad was shown
          // leaves the layout as it is.
          if (AdmobAdapter.this.firstAttempt) {
            layout.loadNextAd();
          }
          AdmobAdapter.this.firstAttempt = false;
        }
      });
      AdRequest adRequest = new AdRequest.Builder().build();
      adView.loadAd(adRequest);
    }
  }

  @Override
  public final void destroy() {
    super.destroy();
    if (adView != null) {
      new StringBuilder().append(getLogPrefix()).append(" Admob willDestroy");
      try {
        // The listener is detached before destroy; exceptions are ignored so teardown is not
        // interrupted.
        adView.setAdListener(null);
        adView.destroy();
      } catch (Exception e) {
      }
    }
  }

  @Override
  public final void pause() {
    super.pause();
    if (adView != null) {
      new StringBuilder().append(getLogPrefix()).append(" Admob pause");
      adView.pause();
    }
  }

  @Override
  public final void resume() {
    super.resume();
    if (adView != null) {
      new StringBuilder().append(getLogPrefix()).append(" Admob resume");
      adView.resume();
    }
  }

  @Override
  public final void clearListener() {
    if (adView != null) {
      adView.setAdListener(null);
    }
  }
}
