/*
 * Shows a GDT banner through a BannerView. load builds the view with the config's app key and
 * position id, attaches a listener and requests one ad. Only the first result matters to the
 * layout: a received ad is added and reported, and a missing ad moves to the next network. Later
 * callbacks only update state. Overlay callbacks toggle overlayShown, and destroy detaches the
 * listener before destroying the view.
 */
package com.calvinor.android.kit.ad.network;

import android.app.Activity;

import com.qq.e.ads.banner.ADSize;
import com.qq.e.ads.banner.BannerADListener;
import com.qq.e.ads.banner.BannerView;
import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;

/**
 * GDT Adapter.
 */
public final class GdtAdapter extends AdNetworkAdapter {
  /**
   * True until the first received or missing ad; only that first result adds the view or falls
   * through to the next network.
   */
  boolean firstAttempt = true;
  BannerView bannerView;

  public GdtAdapter(AdWhirlLayout layout, AdNetworkConfig config) {
    super(layout, config);
  }

  @Override
  public final void load() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    final Activity activity = layout.activityRef.get();
    if (activity != null) {
      new StringBuilder().append(getLogPrefix()).append("@GDT...");
      // Built at ADSize.BANNER from the config's appKey and positionId.
      this.bannerView = new BannerView(activity, ADSize.BANNER, adConfig.appKey, adConfig.positionId);
      bannerView.setADListener(new BannerADListener() {
        @Override
        public void onADClicked() {
          // Clicks are tracked through the shared reportClick event.
          GdtAdapter.this.reportClick();
        }

        @Override
        public void onADLeftApplication() {
          // nothing to do here
        }

        @Override
        public void onADOpenOverlay() {
          new StringBuilder().append(getLogPrefix()).append(" GDT onADOpenOverlay");
          // Marks the overlay as shown, and the layout refreshes; onADCloseOverlay reverses it.
          GdtAdapter.this.setOverlayShown(true);
        }

        @Override
        public void onADCloseOverlay() {
          new StringBuilder().append(getLogPrefix()).append(" GDT onADCloseOverlay");
          GdtAdapter.this.setOverlayShown(false);
        }

        @Override
        public void onADExposure() {
          new StringBuilder().append(getLogPrefix()).append("GDT onAdExposure, do nothing");
        }
        
        @Override
        public void onADReceiv() {
          new StringBuilder().append(getLogPrefix()).append("GDT Success");
          GdtAdapter.this.loaded = true;
          AdWhirlLayout layout = GdtAdapter.this.layoutRef.get();
          if (layout == null) {
            return;
          }
          // tryShow is asked on every received ad. The view is added through the layout's handler
          // and reported only when tryShow agrees on the first result and the view exists.
          if (layout.tryShow(GdtAdapter.this, GdtAdapter.this.firstAttempt) && GdtAdapter.this.firstAttempt
              && GdtAdapter.this.bannerView != null) {
            layout.handler.post(new AdWhirlLayout.AddViewRunnable(layout, GdtAdapter.this.bannerView));
            layout.dismissPlaceholder();
            layout.reportShown(GdtAdapter.this.adConfig.type);
          }
          GdtAdapter.this.firstAttempt = false;
        }

        @Override
        public void onADClosed() {
          new StringBuilder().append(getLogPrefix()).append(" GDT onBannerClosed, do nothing");
        }

        @Override
        public void onNoAD(int errorCode) {
          new StringBuilder().append(getLogPrefix()).append("GDT Fail ").append(errorCode);
          // Detached so this view delivers no more callbacks after a failure.
          if (GdtAdapter.this.bannerView != null) {
            GdtAdapter.this.bannerView.setADListener(null);
          }
          AdWhirlLayout layout = GdtAdapter.this.layoutRef.get();
          if (layout == null) {
            return;
          }
          // Only the first failure hands over to the next network.
          if (GdtAdapter.this.firstAttempt) {
            layout.loadNextAd();
          }
          GdtAdapter.this.firstAttempt = false;
        }
      });
      // The close button is hidden and 0 is passed to setRefresh before the single load request.
      bannerView.setShowClose(false);
      bannerView.setRefresh(0);
      bannerView.loadAD();
    }
  }

  @Override
  public final void destroy() {
    super.destroy();
    if (bannerView != null) {
      new StringBuilder().append(getLogPrefix()).append("GDT willDestroy");
      try {
        // The listener is detached before destroy; exceptions are ignored so teardown is not
        // interrupted.
        bannerView.setADListener(null);
        bannerView.destroy();
      } catch (Exception e) {
      }
    }
  }

  @Override
  public final void clearListener() {
    // Only detaches the listener; the view is kept so destroy can still release it.
    if (bannerView != null) {
      bannerView.setADListener(null);
    }
  }
}
