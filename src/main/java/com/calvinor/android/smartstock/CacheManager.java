/*
 * Keeps the app's locally persisted state: recent symbols and alarm notifications, the latest
 * quote snapshot, a short-lived in-memory symbol-list cache, and disk-backed content, image and
 * chart caches. The lists and the snapshot load lazily on first access from private
 * SharedPreferences, where they are stored as UTF-8 JSON passed through DataCodec, and the
 * matching save method writes them back. Construction loads quotes, creates the content and image
 * caches, and schedules a sweep of the app cache directory. Read and write failures are swallowed,
 * so the getters return empty values rather than throwing.
 */
package com.calvinor.android.smartstock;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.support.v4.util.LruCache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.cache.DataCache;
import com.calvinor.android.common.utils.DataCodec;
import com.calvinor.android.smartstock.model.AlarmNotify;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstock.model.SimpleQuotesSnapShot;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class CacheManager {

	/**
	 * Stays null until getRecentStocks runs; addRecentStock reorders it and saveRecentStocks
	 * persists it under the key "recent".
	 */
	public List<SN> recentStocks;

	private List<AlarmNotify> recentNotifies;

	private LruCache<String, List<SN>> stockListCache;

	private long stockCacheTime;  // 本地缓存最多12个小时
	
	private SimpleQuotes quotes;

	/**
	 * new Handler() binds to the constructing thread's Looper, so instances must be created on a
	 * thread that has one.
	 */
	Handler handler = new Handler();

	// 保存行情缓存
	Runnable saveQuotesRunnable = new Runnable() {

		@Override
		public void run() {
			saveQuotes();
		}
	};

	Application application;

	/**
	 * Mutable static shared by all instances; a change takes effect on the next addRecentStock.
	 */
	public static int recentListLimit = 8;
	
	static int quotesCapacity = 200;

	private DataCache contentCache;

	private DataCache imageCache;

	private DataCache chartCache;
	
	public CacheManager(Application application) {
		this.application = application;
		initCaches();
	}
	
	public void initCaches() {
		getQuotes();  // 缓存最近的数据
		getContentCache();
		getImageCache();
		
		// The sweep waits 6000 ms, so file deletion does not run during start-up, and it runs on
		// the thread that called initCaches.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				cleanOldCache(application);
			}
		}, 6000);
	}

	public List<AlarmNotify> getRecentNotifies() {
		if (recentNotifies == null) {
			SharedPreferences prefs = application.getSharedPreferences("RECENT_LIST", Context.MODE_PRIVATE);
			String recentNotifiesCache = prefs.getString("recentNotifies",
					null);
			// A missing key or any decode or parse failure leaves the field null, so the block
			// below creates an empty list and saves it over the unreadable value.
			if (recentNotifiesCache != null) {
				try {
					byte[] jsonBuffer = recentNotifiesCache.getBytes("utf-8");
					jsonBuffer = DataCodec.decode(jsonBuffer);
					String recentJson = new String(jsonBuffer, "utf-8");
					recentNotifies = Application.objectMapper.readValue(recentJson,
							new TypeReference<List<AlarmNotify>>() {
							});
				} catch (Exception e) {
				}
			}
		}
		if (recentNotifies == null) {
			recentNotifies = new ArrayList<AlarmNotify>();
			saveRecentNotifies();
		}
		return recentNotifies;
	}

	public void saveRecentNotifies() {
		if (recentNotifies != null) {
			SharedPreferences prefs = application.getSharedPreferences("RECENT_LIST", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			try {
				byte[] jsonBuffer = Application.objectMapper.writeValueAsString(recentNotifies).getBytes(
						"utf-8");
				// Reverse of the read in getRecentNotifies; a serialization error skips the write
				// and keeps the old stored text.
				editor.putString("recentNotifies", DataCodec.encode(jsonBuffer));
				PrefsEditorUtils.commit(editor);
			} catch (IOException e) {
			}
		}
	}
	
	public List<SN> getRecentStocks() {
		if (recentStocks == null) {
			SharedPreferences prefs = application.getSharedPreferences("RECENT_LIST", Context.MODE_PRIVATE);
			String recentCache = prefs.getString("recent", null);
			if (recentCache != null) {
				try {
					byte[] jsonBuffer = recentCache.getBytes("utf-8");
					jsonBuffer = DataCodec.decode(jsonBuffer);
					String recentJson = new String(jsonBuffer, "utf-8");
					recentStocks = Application.objectMapper.readValue(recentJson,
							new TypeReference<List<SN>>() {
							});
				} catch (Exception e) {
				}
			}
		}
		if (recentStocks == null) {
			recentStocks = new ArrayList<SN>(10);
			saveRecentStocks();  //缓存
		}

		return recentStocks;
	}

	/**
	 * Puts a viewed symbol at the front of the recent list, once, keeping at most recentListLimit.
	 */
	public void addRecentStock(SN sn) {
		List<SN> recents = getRecentStocks();
		// Removing first moves a repeated symbol to the front instead of duplicating it; the match
		// uses SN's equals.
		recents.remove(sn);
		recents.add(0, sn);
		// Example: with the limit at 8 and eight entries, adding a new symbol gives nine, and the
		// oldest entry at the end is dropped.
		while (recents.size() > recentListLimit) {
			recents.remove(recents.size() - 1);
		}
		saveRecentStocks();
	}

	public void saveRecentStocks() {
		if (recentStocks != null) {
			SharedPreferences prefs = application.getSharedPreferences("RECENT_LIST", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			try {
				byte[] jsonBuffer = Application.objectMapper.writeValueAsString(recentStocks).getBytes(
						"utf-8");
				editor.putString("recent", DataCodec.encode(jsonBuffer));
				PrefsEditorUtils.commit(editor);
			} catch (IOException e) {
			}
		}
	}

	public synchronized DataCache getImageCache() {
		if (imageCache == null) {
			imageCache = new DataCache(application, "image");
		}
		return imageCache;
	}

	/**
	 * Chart images in the image folder: a copy older than the age asked for is fetched again.
	 */
	public synchronized DataCache getChartCache() {
		if (chartCache == null) {
			// Shares the "image" folder with getImageCache, so both read the same files; only
			// getBitmap differs.
			chartCache = new DataCache(application, "image") {
				@Override
				public Bitmap getBitmap(String url, long maxAge) {
					// Without a copy younger than maxAge, the bytes are downloaded on the calling
					// thread and stored; a null download falls through to whatever super.getBitmap
					// finds.
					if (!isCached(url, maxAge)) {
						byte[] data = application.getHttpClient().getBytes(url, null);
						if (data != null) {
							put(url, data);
						}
					}
					return super.getBitmap(url, maxAge);
				}
			};
		}
		return chartCache;
	}

	public synchronized DataCache getContentCache() {
		if (contentCache == null) {
			contentCache = new DataCache(application, "content");
		}
		return contentCache;
	}

	public LruCache<String, List<SN>> getStockListCache() {
		// 12 * 60 * 60 * 1000 = 43,200,000 ms; past that age the whole 10-entry cache is replaced
		// at once, rather than entries expiring one by one.
		if (stockListCache == null || (System.currentTimeMillis() - stockCacheTime) > 12 * 60 * 60 * 1000) {
			stockListCache = new LruCache<String, List<SN>>(10);
			stockCacheTime = System.currentTimeMillis();
		}
		return stockListCache;

	}

	/**
	 * 保存股票series
	 * */
	public void saveQuotes() {
		if (quotes != null) {
			quotes.normalize();  // 先整理一次
			SharedPreferences prefs = application.getSharedPreferences("CACHE_QUOTES_SP", Context.MODE_PRIVATE);
			try {
				SimpleQuotesSnapShot snapShot = new SimpleQuotesSnapShot();
				// LruCache.snapshot returns a copy, so serializing works on that copy and leaves
				// the live cache's access order unchanged.
				Map<String, SimpleQuote> map = quotes.getItems().snapshot();
				snapShot.setItems(map);
				snapShot.setLatestUpdateDate(quotes.getLatestUpdateDate());
				String snapShotJson = Application.objectMapper.writeValueAsString(snapShot);
				byte[] jsonBuffer = snapShotJson.getBytes("utf-8");
				String json = DataCodec.encode(jsonBuffer);
				// A null encoding keeps the previously stored snapshot.
				if (json != null) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("cache_quotes", json);
					PrefsEditorUtils.commit(editor);
				}
			} catch (Exception e) {
			}
		}

	}

	/**
	 * 获取股票series
	 * */
	public SimpleQuotes getQuotes() {
		if (quotes == null) {
			SharedPreferences prefs = application.getSharedPreferences("CACHE_QUOTES_SP", Context.MODE_PRIVATE);
			String cachedQuotes = prefs.getString("cache_quotes", null);
			
			if (cachedQuotes != null) {
				try {
					byte[] jsonBuffer = cachedQuotes.getBytes("utf-8");
					jsonBuffer = DataCodec.decode(jsonBuffer);
					String quotesJson = new String(jsonBuffer, "utf-8");
					SimpleQuotesSnapShot snapShot = Application.objectMapper.readValue(quotesJson,
							new TypeReference<SimpleQuotesSnapShot>() {
							});
					quotes = new SimpleQuotes();
					quotes.setLatestUpdateDate(snapShot.getLatestUpdateDate());
					Map<String, SimpleQuote> items = snapShot.getItems();
					if (items != null) {
						Iterator<String> ids = items.keySet().iterator();
						while (ids.hasNext()) {
							String key = ids.next();
							SimpleQuote sq = items.get(key);
							// Entries go through put, so the items cache keeps its own capacity,
							// and the map's iteration order becomes the recency order.
							quotes.getItems().put(key, sq);
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Reached when nothing was stored or loading failed, giving an empty snapshot.
		if (quotes == null) {
			quotes = new SimpleQuotes();
		}
		if (quotes.getItems() == null) {
			quotes.setItems(new LruCache<String, SimpleQuote>(SimpleQuotes.SIZE));
		}
		return quotes;
	}
	
	
	/**
	 * 删除一定时间段之前的文件。
	 * 
	 * @param path 清除的目录
	 * @param days 删除多少天之前的文件
	 * @return 删除的文件数
	 */
	private static int deleteExpiredFiles(File path, int days) {
		int deletedFiles = 0;
		// Null or non-directory paths return 0. Subdirectories are swept first, so an old
		// directory is removed only once File.delete finds it empty.
		if (path != null && path.isDirectory()) {
			try {
				// If listFiles returns null or any step throws, the sweep of this directory stops
				// and the count so far is kept.
				for (File file : path.listFiles()) {
					if (file.isDirectory()) {
						deletedFiles += deleteExpiredFiles(file, days);
					}
					// For 10 days the cutoff is 10 × 86,400,000 = 864,000,000 ms before now; the
					// long factor keeps the product out of int range.
					long cutoff = new Date().getTime() - (days * (1000L * 60 * 60 * 24));
					if (file.lastModified() < cutoff) {
						if (file.delete()) {
							deletedFiles++;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return deletedFiles;
	}
	
	public static void cleanOldCache(Context context) {
		deleteExpiredFiles(context.getCacheDir(), 10);
	}
	
	
}
