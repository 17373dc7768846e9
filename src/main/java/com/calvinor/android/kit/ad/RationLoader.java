/*
 * Fetches and parses the ad configuration for one slot and serves custom ad units. loadConfig
 * reads the JSON stored in the slot's SharedPreferences, fetches it over HTTP when none is stored,
 * and refreshes it on a background thread when it is stale. parseConfig then fills config and
 * splits the rations into banner, interstitial and native lists with summed weights. loadAd serves
 * AdUnits per type from a static LruCache of AdPools and fetches at most once a minute across all
 * instances. A config is written back with a new timestamp only if it was just fetched and parsed
 * fully.
 */
package com.calvinor.android.kit.ad;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.LruCache;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.HttpClient;
import org.apache.http.HttpEntity;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;
import com.calvinor.android.kit.ad.model.AdPool;
import com.calvinor.android.kit.ad.model.AdStyle;
import com.calvinor.android.kit.ad.model.AdUnit;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class RationLoader {

	WeakReference<Context>			contextRef;
	public String					slotId;

	/**
	 * Replaced on every parse, with a default AdStyle when the JSON cannot be read.
	 */
	private AdStyle					config;
	List<AdNetworkConfig>			rations;
	/**
	 * Read by InterstitialManager by index, in the order Collections.sort leaves them.
	 */
	List<AdNetworkConfig>			fullScreenRations;
	private List<AdNetworkConfig>	nativeRations;

	public String					locale;
	/**
	 * Sum of the banner weights; getConfig returns null while it is zero or less, e.g. when every
	 * ration is interstitial or native.
	 */
	double							weightTotal			= .0;
	private double					fullScreenWeight	= .0;
	private double					nativeWeight		= .0;

	/**
	 * Static, so the one-minute fetch limit in loadAd holds across all slots and types.
	 */
	public static long				lastFetchTime;

	/**
	 * Six hours: 1000*60*60*6 = 21,600,000 ms. A stored config older than this is refreshed, and a
	 * value of -1 would refresh on every load.
	 */
	private static long				cacheTtl			= 1000 * 60 * 60 * 6;

	/**
	 * Created on the first successful fetch; with capacity 3 it keeps pools for at most three
	 * types and evicts the least recently used.
	 */
	public static LruCache<String, AdPool>	cache;

	public RationLoader(WeakReference<Context> context, String slot) {
		this.contextRef = context;
		this.slotId = slot;
		this.locale = Locale.getDefault().toString();
	}

	public final AdStyle getConfig() {
		if (weightTotal <= .0) {
			return null;
		}
		return config;
	}

	/**
	 * Returns a unit from a fresh cached pool; an expired pool is removed and a new list is
	 * fetched. Returns null when the last fetch was under a minute ago, the fetch throws, or the
	 * response holds no valid unit.
	 */
	public final AdUnit loadAd(String type) {
		if (cache != null) {
			AdPool pool = cache.get(type);
			if (pool != null && pool.isEmpty() == false) {
				if (pool.isExpired() == true) {
					cache.remove(type);
				} else {
					return pool.pickUnit();
				}
			}
		}

		// at most one request per minute
		if (System.currentTimeMillis() - lastFetchTime < 60000L) {
			return null;
		}
		// Stamped before the request, so a failed fetch also blocks refetches: after a failure at
		// t=0, calls before t=60000 ms return null unless the cache serves them.
		lastFetchTime = System.currentTimeMillis();

		HttpClient client = AdUtils.createHttpClient(contextRef);

		try {
			Context context = contextRef.get();
			if (context != null) {
				String url = AdUtils.buildCustomUrl(context, slotId, type, "");
				HttpEntity resp = client.execute(new HttpGet(url)).getEntity();
				if (resp != null) {
					String json = readStream(resp.getContent());
					List<AdUnit> list = parseAdList(json);
					if (list == null || list.size() == 0) {
						return null;
					}
					if (cache == null) {
						cache = new LruCache<String, AdPool>(3);
					}
					AdPool pool = new AdPool();
					pool.units = list;
					pool.loadedTime = System.currentTimeMillis();
					cache.put(type, pool);
				}
			}
		} catch (Exception e) {

		}

		if (cache != null) {
			AdPool pool = cache.get(type);
			if (pool != null && pool.isEmpty() == false) {
				if (pool.isExpired() == true) {
					cache.remove(type);
				} else {
					return pool.pickUnit();
				}
			}
		}

		return null;
	}

	/**
	 * A missing stored config is fetched synchronously and parsed now. A stale, blank or "null"
	 * one is parsed as it stands while a background thread fetches a replacement, so this call
	 * never waits on that refresh.
	 */
	public final void loadConfig() {
		String json = null;
		boolean success = false;
		boolean refresh = false;

		Context context = contextRef.get();
		if (context == null)
			return;

		SharedPreferences pref = context.getSharedPreferences(slotId, Context.MODE_PRIVATE);
		json = pref.getString("config", null);
		// -1 when nothing was ever saved; a config saved at time T counts as stale from T +
		// 21,600,000 ms.
		long timestamp = pref.getLong("timestamp", -1);

		if (json == null || json.equals("null") || json.length() == 0 || cacheTtl == -1 || System.currentTimeMillis() >= (timestamp + cacheTtl)) {
			if (json != null) {
				refresh = true;
			} else {
				HttpClient client = AdUtils.createHttpClient(contextRef);

				String url = AdUtils.buildWhirlUrl(context, slotId);
				if (url != null && url.length() != 0) {
					HttpGet get = new HttpGet(url);
					try {
						HttpEntity response = client.execute(get).getEntity();
						if (response != null) {
							InputStream is = response.getContent();
							json = readStream(is);
							success = true;
						}
					} catch (Exception e) {
					}
				}
			}
		}

		if (refresh == true) {
			// The refresh thread parses and saves on its own; parseConfig is synchronized because
			// this thread and the caller may parse at the same time.
			new Thread(new Runnable() {

				@Override
				public void run() {
					String json = null;
					boolean success = false;
					Context context = contextRef.get();
					if (context != null) {
						SharedPreferences pref = context.getSharedPreferences(slotId, Context.MODE_PRIVATE);

						HttpClient client = AdUtils.createHttpClient(contextRef);

						String url = AdUtils.buildWhirlUrl(context, slotId);
						if (url != null && url.length() != 0) {
							HttpGet get = new HttpGet(url);
							try {
								HttpEntity response = client.execute(get).getEntity();
								if (response != null) {
									InputStream is = response.getContent();
									json = readStream(is);
									success = true;
								}
							} catch (Exception e) {
							}
						}

						boolean valid = parseConfig(json);
						// Saves only a fetched config that parsed completely, so a broken response
						// never replaces the stored one.
						if (success == true && valid == true) {
							SharedPreferences.Editor e = pref.edit();
							e.putString("config", json);
							e.putLong("timestamp", System.currentTimeMillis());
							e.commit();
						}
					}
				}
			}).start();
		}
		
		// On the stored-config path success stays false, so only a config fetched just now is
		// written back.
		boolean valid = parseConfig(json);
		if (success == true && valid == true) {
			SharedPreferences.Editor e = pref.edit();
			e.putString("config", json);
			e.putLong("timestamp", System.currentTimeMillis());
			e.commit();
		}
	}

	/**
	 * Returns the text with every line ending in "\n", or null if reading or closing fails; the
	 * stream is closed in every case.
	 */
	static String readStream(InputStream in) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in), 8192);
		StringBuilder sb = new StringBuilder();
		String line;
		try {
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				return null;
			}
		}
		return sb.toString();
	}

	/**
	 * True only when both the extra block and the rations array parse. A missing key or malformed
	 * JSON resets config to a default AdStyle and returns false; null or "null" input changes
	 * nothing and returns false.
	 */
	final synchronized boolean parseConfig(String json) {
		boolean extraParsed = false, rationsParsed = false;

		if (json != null && !json.equals("null")) {
			try {
				JSONObject obj = new JSONObject(json);
				extraParsed = parseExtra(obj.getJSONObject("extra"));
				rationsParsed = parseRations(obj.getJSONArray("rations"));
			} catch (NullPointerException e) {
				config = new AdStyle();
			} catch (JSONException e) {
				config = new AdStyle();
			}
		}

		return (extraParsed && rationsParsed) ? true : false;
	}

	private boolean parseExtra(JSONObject extra) {
		AdStyle cfg = new AdStyle();
		boolean success = false;

		try {
			// A missing key reads as 0, so a missing cycle_time ends up at the 10-second floor
			// below.
			cfg.refreshSeconds = extra.optInt("cycle_time");
			cfg.locationOn = extra.optInt("location_on");
			cfg.timeout = extra.optLong("timeout");

			if (cfg.refreshSeconds < 10) {
				cfg.refreshSeconds = 10;
			}

			JSONObject json = extra.optJSONObject("background_color_rgb");
			if (json != null) {
				cfg.bgRed = json.optInt("red");
				cfg.bgGreen = json.optInt("green");
				cfg.bgBlue = json.optInt("blue");
				// Alpha is a fraction scaled to 0..255: 0.5 gives (int) 127.5 = 127, and a missing
				// alpha gives 0.
				cfg.bgAlpha = (int) (json.optDouble("alpha", 0) * 255);
			}
			json = extra.optJSONObject("text_color_rgb");
			if (json != null) {
				cfg.textRed = json.optInt("red");
				cfg.textGreen = json.optInt("green");
				cfg.textBlue = json.optInt("blue");
				cfg.textAlpha = (int) (json.optDouble("alpha", 0) * 255);
			}

			success = true;
		} catch (Exception e) {
		}

		// Set even when parsing threw partway, keeping whatever fields were read by then.
		config = cfg;
		return success;
	}

	private boolean parseRations(JSONArray rationsJson) {
		List<AdNetworkConfig> rationList = new ArrayList<AdNetworkConfig>();
		List<AdNetworkConfig> fullScreenList = new ArrayList<AdNetworkConfig>();
		List<AdNetworkConfig> nativeList = new ArrayList<AdNetworkConfig>();

		// Reset so that a reparse does not add to the previous totals.
		weightTotal = .0;
		fullScreenWeight = .0;
		nativeWeight = .0;
		boolean success = false;

		try {
			for (int i = 0; i < rationsJson.length(); i++) {
				JSONObject rationJson = rationsJson.getJSONObject(i);
				if (rationJson != null) {
					AdNetworkConfig ration = new AdNetworkConfig();
					ration.networkId = rationJson.optString("nid");
					ration.type = rationJson.optInt("type");
					ration.networkName = rationJson.optString("nname");
					ration.ratio = rationJson.optInt("weight");
					ration.priority = rationJson.optInt("priority");

					if (ration.networkId == null)
						ration.networkId = "";
					if (ration.networkName == null)
						ration.networkName = "";

					// type extra
					ration.appKey = rationJson.optString("key");
					ration.positionId = rationJson.optString("key2");
					ration.placeId = rationJson.optString("key3");

					// Each ration goes only to the first matching category, checked as banner,
					// then interstitial, then native; other types are dropped.
					if (AdUtils.isBannerSupported(ration.type)) {
						weightTotal += ration.ratio;
						rationList.add(ration);
					} else if (AdUtils.isInterstitialSupported(ration.type)) {
						fullScreenList.add(ration);
						fullScreenWeight += ration.ratio;
					} else if (AdUtils.isNativeSupported(ration.type)) {
						nativeList.add(ration);
						nativeWeight += ration.ratio;
					} else {
						new StringBuilder("The ration NOT supported | type : ").append(ration.type).append(" with name : ")
								.append(AdUtils.networkName(ration.type));
					}
				}
			}
			success = true;
		} catch (JSONException e) {
		}

		// Order comes from AdNetworkConfig's natural ordering; the fields are assigned only after
		// sorting.
		Collections.sort(rationList);
		Collections.sort(fullScreenList);
		Collections.sort(nativeList);

		rations = rationList;
		fullScreenRations = fullScreenList;
		nativeRations = nativeList;

		new StringBuilder("rationsList ").append(rationList.size()).append(" : full screen ")
				.append(fullScreenRations.size()).append(" : native ").append(nativeRations.size());
		return success;
	}

	// create ad unit
	private static List<AdUnit> parseAdList(String json) {
		// Each element needs ad_type, redirect_url and ad_text, while img_url is optional. An
		// element missing one of these is skipped on its own, and an empty result or unparseable
		// JSON yields null.
		List<AdUnit> list = new ArrayList<AdUnit>();
		try {
			JSONArray array = new JSONArray(json);
			for (int i = 0; i < array.length(); i++) {
				try {
					AdUnit ad = new AdUnit();
					JSONObject obj = array.getJSONObject(i);
					ad.type = obj.getInt("ad_type");
					ad.imageUrl = obj.optString("img_url");
					ad.redirectUrl = obj.getString("redirect_url");
					ad.text = obj.getString("ad_text");
					list.add(ad);
				} catch (Exception e) {

				}
			}
		} catch (Exception e) {
		}

		return list.size() == 0 ? null : list;
	}

}
