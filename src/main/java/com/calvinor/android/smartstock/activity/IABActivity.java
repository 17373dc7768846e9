/*
 * Shows one card for the no-ads product, checks with in-app billing whether the user owns it, and
 * starts the purchase when the card is tapped. onCreate shows a wait overlay and fills the card
 * from the cached "nap" preference. It then creates the billing helper, starts setup and, on
 * success, queries the inventory. mGotInventoryListener hides the overlay, records the real
 * ownership and refreshes the card. A tap builds and launches the buy intent with request code
 * 10001, and onActivityResult hands the result back to the helper, which reports to
 * purchaseListener2. The flags noAdsPurchased, inventoryLoaded and purchaseInProgress are shared
 * by these callbacks and decide whether a tap may start a purchase.
 */
package com.calvinor.android.smartstock.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinor.android.iap.IabHelper;
import com.calvinor.android.iap.IabResult;
import com.calvinor.android.iap.Inventory;
import com.calvinor.android.iap.Purchase;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.LicenseKeys;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IABActivity extends BaseActivity {
	/**
	 * Product id used for the inventory lookup, the buy intent, the purchase check and every
	 * analytics event.
	 */
	private static final String sku_no_ads = "sku_no_ads";

	IABActivity.CardAdapter adapter;
	
	IabHelper billingHelper;
	/**
	 * Seeded from the "nap" preference in onCreate, then overwritten by the inventory query and by
	 * a successful purchase.
	 */
	boolean noAdsPurchased = false;
	List<SkuItem> items = new ArrayList<SkuItem>();
	SkuItem skuItem;
	/**
	 * Set when the inventory callback runs, whether or not the query succeeded; until then taps on
	 * the card are ignored.
	 */
	boolean inventoryLoaded = false;
	/**
	 * Set when a buy intent is requested and cleared first thing in purchaseListener2, so a second
	 * tap cannot start another flow meanwhile.
	 */
	boolean purchaseInProgress = false;
	
	/**
	 * Copies the ownership flag into the single card (1 owned, 0 to buy) and rebinds it; onCreate
	 * must already have created skuItem and adapter.
	 */
	public void updateUi() {
		skuItem.status = noAdsPurchased ? 1 : 0;
		new StringBuilder("updateUi . ").append(noAdsPurchased).append(" ").append(skuItem.status);
		adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		app.getAnalytics().trackEvent(this, "event_iab_init");
		
		// Other editions return before setContentView, so no layout, adapter or billing helper
		// exists; onDestroy and onActivityResult both handle the null helper.
		if (!Edition.isInterEdition(this)) {
			return;
		}

		String key = LicenseKeys.getPublicKey();

		setContentView(R.layout.iab);

		TextView contact = (TextView) findViewById(R.id.email);
		contact.setText(String.format(getString(R.string.iab_contact), Application.getSupportEmail()));
		contact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				app.sendFeedback(IABActivity.this);
			}
		});

		
		// Shows the wait overlay while setup and the inventory query run; the inventory callback
		// hides it.
		checkPurchases(true);
        
		RecyclerView skuList = (RecyclerView) findViewById(R.id.cardList);
		skuList.setHasFixedSize(false);
		LinearLayoutManager layoutManager = new LinearLayoutManager(this);
		layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
		skuList.setLayoutManager(layoutManager);
		
		// Cached result of an earlier query or purchase, so the card shows ownership before
		// billing answers; a missing value or anything but "true" counts as not owned.
		String purchased = this.prefs.get("nap");
		noAdsPurchased = (purchased != null && purchased.equals("true"));
		
		skuItem = new SkuItem();
		skuItem.title = getString(R.string.sku_no_ads);
		skuItem.description = getString(R.string.sku_no_ads_desc);
		skuItem.status = noAdsPurchased ? 1 : 0;
		items.add(skuItem);
		adapter = new CardAdapter(items);
		skuList.setAdapter(adapter);

		new StringBuilder("Creating IAB helper. ").append(noAdsPurchased).append(" ").append(skuItem.status).append(" ").append(purchased);
		// Created only after skuItem and adapter exist, because the billing callbacks end in
		// updateUi.
		billingHelper = new IabHelper(this, key);
		billingHelper.checkNotDisposed();
		billingHelper.debugLog = false;
		billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// On a setup failure no inventory query runs, so inventoryLoaded stays false and
				// taps on the card do nothing.
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					new StringBuilder("Problem setting up in-app billing: ").append(result);
					showBillingError();
					return;
				}
				// Hooray, IAB is fully set up. Now, let's get an inventory
				// of stuff we own.
				billingHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Replaces the cached flag with what the store reports, so if the inventory has no no-ads
	 * purchase the card goes back to status 0 and "nap" becomes "false".
	 */
	private IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			// have we been disposed of in the meantime? if so, quit.
			if (billingHelper == null)
				return;

			// Hidden before the failure check so the overlay goes away on both outcomes.
			checkPurchases(false);
			
			// Set before the failure check, so after a failed query taps are allowed and the
			// cached flag decides.
			inventoryLoaded = true;

			// Is it a failure?
			if (result.isFailure()) {
				showBillingError();
				return;
			}

			// "srt" records when ownership was last confirmed, in epoch milliseconds.
			prefs.put("srt", "" + System.currentTimeMillis());

			Purchase inPurchase = inventory.getPurchase(sku_no_ads);
			noAdsPurchased = (inPurchase != null);
			// Saved as "true" or "false", the form onCreate reads back.
			prefs.put("nap", String.valueOf(noAdsPurchased));
			
			new StringBuilder("Query inventory was successful . ").append(noAdsPurchased);

			updateUi();
		}
	};

	static boolean scheduleCleanup() {
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Nulling the helper after dispose makes the pending listeners and onActivityResult return
		// early.
		if (billingHelper != null) {
			billingHelper.dispose();
			billingHelper = null;
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Without a helper the result is dropped and super is not called either.
		if (billingHelper == null)
			return;

		// Pass on the activity result to the helper for handling
		if (!billingHelper.handleActivityResult(requestCode, resultCode, intent)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}

	final void showBillingError() {
		showMessage(getString(R.string.iab_error));
	}

	/**
	 * Simple dialog whose only button dismisses it.
	 */
	final void showMessage(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setPositiveButton(getString(android.R.string.ok), null);
		bld.create().show();
	}

	/**
	 * true shows the full-screen wait view; false sets it to GONE so it takes no space.
	 */
	final void checkPurchases(boolean on) {
		findViewById(R.id.screen_wait).setVisibility(on ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Holds the activity's items list itself, so updateUi changing skuItem and calling
	 * notifyDataSetChanged is enough to rebind.
	 */
	public final class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {

		private List<SkuItem> items;


		public CardAdapter(List<SkuItem> items) {
			this.items = items;
		}

		@Override
		public int getItemCount() {
			return items.size();
		}

		@Override
		public void onBindViewHolder(CardViewHolder viewHolder, int i) {
			SkuItem ci = items.get(i);
			viewHolder.titleView.setText(ci.title);
			viewHolder.descView.setText(ci.description);
			// Status 0 gives a blue "to buy" label; any other value gives a green "own" label.
			viewHolder.statusView.setBackgroundColor(ci.status == 0 ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.green));
			viewHolder.statusView.setText(ci.status == 0 ? R.string.iab_status_to_buy : R.string.iab_status_own);
		}

		@Override
		public CardViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
			View itemView = LayoutInflater.
					from(viewGroup.getContext()).
					inflate(R.layout.iab_card, viewGroup, false);

			return new CardViewHolder(itemView);
		}
	}

	/**
	 * Any card's click buys sku_no_ads; the bound item is not consulted.
	 */
	public final class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

		protected TextView titleView;
		protected TextView descView;
		protected TextView statusView;

		public CardViewHolder(View v) {
			super(v);
			titleView = (TextView) v.findViewById(R.id.title);
			descView = (TextView) v.findViewById(R.id.desc);
			statusView = (TextView) v.findViewById(R.id.label);

			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			// Ignore taps when already owned, before the inventory callback ran, or while a
			// purchase is pending.
			if (noAdsPurchased || !inventoryLoaded || purchaseInProgress) return;

			Map<String, String> analyticsEvent = new HashMap<String, String>();
			analyticsEvent.put("sku", sku_no_ads);
			app.getAnalytics().trackEvent(IABActivity.this, "event_iab_purchase", analyticsEvent);

			// The current date is sent along with the purchase request as
			// its developer payload.
			checkPurchases(true);
			// Current date text becomes the developer payload sent with the purchase request.
			String payload = (new Date()).toString();
			purchaseInProgress = true;

			// Runs the helper's purchase launch inline using its fields; flagStartAsync is paired
			// with flagEndAsync on each failure path below.
			IabHelper helper = billingHelper;
			IabHelper.OnIabPurchaseFinishedListener listener = purchaseListener2;
			helper.checkNotDisposed();
			helper.checkSetupDone("launchPurchaseFlow");
			helper.flagStartAsync("launchPurchaseFlow");
			if ("inapp".equals("subs") && !helper.subscriptionsSupported) {
				IabResult result = new IabResult(-1009, "Subscriptions are not available.");
				helper.flagEndAsync();
				if (listener != null) {
					listener.onIabPurchaseFinished(result, null);
				}
			} else {
				try {
					helper.logDebug("Constructing buy intent for " + sku_no_ads + ", item type: " + "inapp");
					// Asks the billing service for a buy intent with API version 3, this package
					// name, the product id, item type "inapp" and the payload.
					Bundle buyIntentBundle = helper.service.getBuyIntent(3, helper.context.getPackageName(), sku_no_ads, "inapp", payload);
					int response = helper.getResponseCodeFromBundle(buyIntentBundle);
					// A non-zero response means the service refused; the listener gets that code,
					// which clears purchaseInProgress, hides the overlay and shows the error.
					if (response != 0) {
						helper.logError("Unable to buy item, Error response: " + IabHelper.getResponseDesc(response));
						helper.flagEndAsync();
						IabResult result = new IabResult(response, "Unable to buy item");
						if (listener != null) {
							listener.onIabPurchaseFinished(result, null);
						}
					} else {
						PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
						helper.logDebug("Launching buy intent for " + sku_no_ads + ". Request code: 10001");
						// Stored on the helper so it can match the activity result for request
						// code 10001 and report to purchaseListener2.
						helper.requestCode = 10001;
						helper.purchaseListener = listener;
						helper.purchasingItemType = "inapp";
						// Opens the store's purchase screen; the zero mask and flag values leave
						// the fill-in intent's flags unchanged.
						startIntentSenderForResult(pendingIntent.getIntentSender(), 10001, new Intent(),
								Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
					}
				} catch (IntentSender.SendIntentException e) {
					// Each exception path reports a negative local result code through the same
					// listener, ending in the error dialog.
					helper.logError("SendIntentException while launching purchase flow for sku " + sku_no_ads);
					e.printStackTrace();
					helper.flagEndAsync();
					IabResult result = new IabResult(-1004, "Failed to send intent.");
					if (listener != null) {
						listener.onIabPurchaseFinished(result, null);
					}
				} catch (RemoteException e) {
					helper.logError("RemoteException while launching purchase flow for sku " + sku_no_ads);
					e.printStackTrace();
					helper.flagEndAsync();
					IabResult result = new IabResult(-1001, "Remote exception while starting purchase flow");
					if (listener != null) {
						listener.onIabPurchaseFinished(result, null);
					}
				}
			}
		}
	}
	
	/**
	 * Card data; status 0 means to buy and 1 means owned.
	 */
	public static final class SkuItem {
		String title;
		String description;
		int status;
	}
	
	/**
	 * Clears purchaseInProgress before the disposal check, so the flag is reset even when the
	 * activity is already gone.
	 */
	IabHelper.OnIabPurchaseFinishedListener purchaseListener2 = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			new StringBuilder("Purchase finished: ").append(result).append(", purchase: ").append(purchase);
			purchaseInProgress = false;

			// if we were disposed of in the meantime, quit.
			if (billingHelper == null) {
				return;
			}

			// A failed purchase keeps noAdsPurchased unchanged and only hides the overlay after
			// showing the error.
			if (result.isFailure()) {
				Map<String, String> analyticsEvent = new HashMap<String, String>();
				analyticsEvent.put("sku", sku_no_ads);
				app.getAnalytics().trackEvent(IABActivity.this, "event_iab_purchase_failed", analyticsEvent);

				new StringBuilder("Error purchasing: ").append(result);
				showBillingError();
				checkPurchases(false);
				return;
			}

			if (!IABActivity.scheduleCleanup()) {
				return;
			}

			// Writes the same "nap" and "srt" preferences as the inventory query, so the next
			// onCreate shows ownership at once.
			if (purchase.sku.equals(sku_no_ads)) {
				showMessage(getString(R.string.iab_purchase_done));
				prefs.put("srt", "" + System.currentTimeMillis());
				prefs.put("nap", "true");
				noAdsPurchased = true;
				
				updateUi();
				
				checkPurchases(false);

				// Log purchase
				Map<String, String> analyticsEvent = new HashMap<String, String>();
				analyticsEvent.put("sku", sku_no_ads);
				app.getAnalytics().trackEvent(IABActivity.this, "event_iab_purchase_success", analyticsEvent);
			}
		}
	};


}
