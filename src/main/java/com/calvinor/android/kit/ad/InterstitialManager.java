/*
 * Runs an interstitial waterfall across several ad SDKs for one slot. The constructor starts a
 * thread that loads the slot's rations through RationLoader; loadNext then builds the SDK ad for
 * the ration at index failCount on the activity's UI thread. Each SDK listener maps its ready,
 * shown and closed events onto AdCallback and analytics. Its failure event advances failCount and
 * tries the next ration until the list runs out. The loader thread and the listeners share
 * failCount, ad and ready, and isLoaded reads ad and ready.
 */
package com.calvinor.android.kit.ad;

import android.app.Activity;
import android.content.Context;

import com.baidu.mobads.InterstitialAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.qq.e.ads.interstitial.InterstitialADListener;
import com.qq.e.ads.interstitial.InterstitialAD;
import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.common.utils.AnalyticsTracker;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class InterstitialManager {

	/**
	 * Held weakly so a pending load does not keep the activity alive; each step returns early once
	 * it is cleared.
	 */
	public WeakReference<Activity>	activityRef;
	/**
	 * Set by LoadRunnable before the first loadNext; loadNext returns early while it is null.
	 */
	RationLoader				loader;

	/**
	 * Index of the ration to try next. With 3 rations, two failures make loadNext try index 2, and
	 * a third failure ends the chain because 3 < 3 is false.
	 */
	int							failCount			= 0;
	public Object				ad;
	AdCallback					callback;

	/**
	 * Makes onAdReady and the ready report run once per attempt even if the SDK repeats its ready
	 * event; for the com.qq.e ad, isLoaded returns this flag.
	 */
	boolean						ready;

	public InterstitialManager(Activity activity, String slot, AdCallback callback) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.callback = callback;

		// Config loading can block on network I/O, so it runs off the caller's thread, and the
		// caller gets the manager back before any ad is requested.
		new Thread(new LoadRunnable(this, slot)).start();
	}

	/**
	 * Tries the ration at index failCount by posting its ad creation to the UI thread. A null
	 * loader, a cleared activity, a null ration list or an index past its end end the chain
	 * without a callback.
	 */
	static void loadNext(final InterstitialManager manager) {
		Activity activity = manager.activityRef.get();
		if (activity == null || manager.loader == null)
			return;

		AdNetworkConfig nextNetwork = null;
		RationLoader loader = manager.loader;
		int idx = manager.failCount;
		if (loader.fullScreenRations != null && loader.fullScreenRations.size() > idx) {
			nextNetwork = loader.fullScreenRations.get(idx);
		}

		if (nextNetwork != null) {
			final AdNetworkConfig ration = nextNetwork;
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// A throw from an SDK constructor or load call counts as this ration's failure.
					try {
						Activity act = manager.activityRef.get();
						if (act != null) {
							// track
							{
								Map<String, String> event = new HashMap<String, String>();
								event.put("type", ration.type + "");
								event.put("typeName", AdUtils.networkName(ration.type));
								((AbsApplication) act.getApplication()).getAnalytics().trackEvent(act, "ad_interstial_request",
										event);
							}

							// Taken here so the failure listeners below compare failCount with the
							// list size at the time this ration was tried.
							final int size = manager.loader.fullScreenRations.size();

							new StringBuilder("Try intersital ad @ time ").append(manager.failCount).append(" WITH ration ")
									.append(AdUtils.networkName(ration.type));

							// Type 201 uses the com.google.android.gms.ads InterstitialAd, and a
							// click is reported from onAdLeftApplication. A ration of a type other
							// than 201, 204 or 203 creates no ad and starts no next attempt.
							if (ration.type == 201) {
								InterstitialAd ad = new InterstitialAd(act);
								ad.setAdUnitId(ration.appKey);
								manager.ad = ad;
								ad.setAdListener(new AdListener() {
									@Override
									public void onAdClosed() {
										if (manager.callback != null) {
											manager.callback.onAdClosed();
										}
									}

									@Override
									public void onAdFailedToLoad(int errorCode) {
										new StringBuilder("intersital ad fail: ").append(AdUtils.networkName(ration.type));
										// Clearing ad and ready before the retry keeps isLoaded
										// false and lets the next network's ready event call
										// onAdReady again.
										manager.failCount++;
										manager.ad = null;
										manager.ready = false;

										if (manager.failCount < size) {
											loadNext(manager);
										}
									}

									@Override
									public void onAdLeftApplication() {
										manager.reportEvent(ration, "click");
									}

									@Override
									public void onAdLoaded() {
										if (manager.ready == false) {
											new StringBuilder("Ready: ").append(AdUtils.networkName(ration.type));
											manager.ready = true;

											if (manager.callback != null) {
												manager.callback.onAdReady(manager);
											}

											// track
											manager.reportEvent(ration, "ready");
										}
									}

									@Override
									public void onAdOpened() {
										if (manager.callback != null) {
											manager.callback.onAdShown();
										}

										// track
										manager.reportEvent(ration, "show");
									}
								});
								ad.loadAd(new AdRequest.Builder().build());
							} else if (ration.type == 204) {
								// Type 204 builds the com.qq.e InterstitialAD from appKey and
								// positionId; shown is reported from onADExposure, while
								// onADOpened does nothing.
								InterstitialAD ad = new InterstitialAD(act, ration.appKey, ration.positionId);
								manager.ad = ad;
								ad.setADListener(new InterstitialADListener() {
									@Override
									public void onADReceive() {
										if (manager.ready == false) {
											new StringBuilder("Ready: ").append(AdUtils.networkName(ration.type));
											manager.ready = true;

											if (manager.callback != null) {
												manager.callback.onAdReady(manager);
											}

											// track
											manager.reportEvent(ration, "ready");
										}
									}

									@Override
									public void onNoAD(int errorCode) {
										new StringBuilder("intersital ad fail: ").append(AdUtils.networkName(ration.type))
												.append(" ").append(errorCode);
										manager.failCount++;
										manager.ad = null;
										manager.ready = false;

										if (manager.failCount < size) {
											loadNext(manager);
										}
									}

									@Override
									public void onADOpened() {

									}

									@Override
									public void onADExposure() {
										if (manager.callback != null) {
											manager.callback.onAdShown();
										}

										// track
										manager.reportEvent(ration, "show");
									}

									@Override
									public void onADClicked() {
										manager.reportEvent(ration, "click");
									}

									@Override
									public void onADLeftApplication() {

									}

									@Override
									public void onADClosed() {
										if (manager.callback != null) {
											manager.callback.onAdClosed();
										}
									}
								});
								ad.loadAD();
							} else if (ration.type == 203) {
								// Type 203 builds the com.baidu.mobads InterstitialAd from placeId
								// and sets the app SID from appKey before loading.
								com.baidu.mobads.InterstitialAd ad = new com.baidu.mobads.InterstitialAd(act,
										ration.placeId);
								com.baidu.mobads.InterstitialAd.setAppSid(act, ration.appKey);
								manager.ad = ad;
								ad.setListener(new InterstitialAdListener() {
									@Override
									public void onAdClick(com.baidu.mobads.InterstitialAd interstitial) {
										manager.reportEvent(ration, "click");
									}

									@Override
									public void onAdDismissed() {
										if (manager.callback != null) {
											manager.callback.onAdClosed();
										}
									}

									@Override
									public void onAdFailed(String reason) {
										new StringBuilder("intersital ad fail: ").append(AdUtils.networkName(ration.type));
										manager.failCount++;
										manager.ad = null;
										manager.ready = false;

										if (manager.failCount < size) {
											loadNext(manager);
										}
									}

									@Override
									public void onAdPresent() {
										if (manager.callback != null) {
											manager.callback.onAdShown();
										}

										// track
										manager.reportEvent(ration, "show");
									}

									@Override
									public void onAdReady() {
										if (manager.ready == false) {
											new StringBuilder("Ready: ").append(AdUtils.networkName(ration.type));
											manager.ready = true;

											if (manager.callback != null) {
												manager.callback.onAdReady(manager);
											}

											// track
											manager.reportEvent(ration, "ready");
										}
									}
								});
								ad.loadAd();
							}
						}
					} catch (Throwable e) {
						// The list size is read afresh here because the throw may come from the
						// analytics call, before size is set.
						e.printStackTrace();
						manager.failCount++;
						manager.ad = null;
						if (manager.failCount < manager.loader.fullScreenRations.size()) {
							loadNext(manager);
						}
					}
				}
			});

		}
	}

	/**
	 * Sends "ad_interstial_" plus the event, e.g. "click" gives "ad_interstial_click", with the
	 * ration type and network name; a null ration or a cleared activity sends nothing.
	 */
	void reportEvent(AdNetworkConfig ration, String event) {
		if (ration != null) {
			Activity act = activityRef.get();
			if (act != null) {
				AnalyticsTracker tracker = ((AbsApplication) act.getApplication()).getAnalytics();
				Map<String, String> property = new HashMap<String, String>();
				property.put("type", ration.type + "");
				property.put("typeName", AdUtils.networkName(ration.type));
				tracker.trackEvent(act, "ad_interstial_" + event, property);
			}
		}
	}

	/**
	 * The Google and Baidu ads are asked directly whether they are loaded; for any other ad object
	 * the listener's ready flag decides, and a null ad gives false.
	 */
	public final boolean isLoaded() {
		if (ad == null) {
			return false;
		} else {
			if (ad instanceof InterstitialAd) {
				return ((InterstitialAd) ad).isLoaded();
			} else if (ad instanceof com.baidu.mobads.InterstitialAd) {
				return ((com.baidu.mobads.InterstitialAd) ad).isAdReady();
			} else {
				return ready;
			}
		}
	}

	/**
	 * Holds the manager weakly so the thread does not keep an abandoned manager alive; it exits if
	 * the manager or its activity is gone.
	 */
	private static final class LoadRunnable implements Runnable {
		private WeakReference<InterstitialManager>	managerRef;
		private String	slot;

		public LoadRunnable(InterstitialManager manager, String slot) {
			this.managerRef = new WeakReference<InterstitialManager>(manager);
			this.slot = slot;
		}

		@Override
		public final void run() {
			InterstitialManager manager = managerRef.get();
			if (manager == null)
				return;

			Activity activity = manager.activityRef.get();
			if (activity != null) {
				if (manager.loader == null) {
					// Given the application context rather than the activity, so the loader holds
					// no reference to the activity.
					manager.loader = new RationLoader(new WeakReference<Context>(activity.getApplicationContext()), slot);
				}
				// Must finish before loadNext, which reads the fullScreenRations this parse fills
				// in.
				manager.loader.loadConfig();
				InterstitialManager.loadNext(manager);
			}
		}
	}

}
