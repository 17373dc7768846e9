/*
 * Static helpers for symbol text, trading-hour check scheduling, region detection and the default
 * symbol list. nextAllowedTime reads widget or alarm settings from default SharedPreferences and
 * parses them into TimeRange values. With isSameDay and nextStartTime, it returns 0 or the time
 * the next check may run. detectRegion tries the SIM country, then the default locale, then "USA",
 * and getRegionCode caches the answer in a static field.
 */
package com.calvinor.android.smartstock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.calvinor.android.smartstock.index.ChinaIndexSource;
import com.calvinor.android.smartstock.index.IndexSource;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstock.model.TimeRange;

import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class MarketUtils {
	
	/**
	 * Returns the text after the first colon, so "SHA:000001" gives "000001"; with no colon,
	 * indexOf is -1 and the whole symbol is kept.
	 */
	public static String stripMarketPrefix(String symbol) {
		String result = null;
		if(symbol != null) {
			int i = symbol.indexOf(":");
			result = symbol.substring(i + 1);
		}
		return result;
	}
	
	/**
	 * 验证是否是指数
	 * */
	public static boolean isIndexSymbol(String symbol) {
		boolean isIndex = false;
		if(symbol != null) {
			if (symbol.indexOf("INDEX") == 0) {
				isIndex = true;
			} else if (symbol.indexOf("INDEX") == 0) {
				isIndex = true;
			} else if (symbol.equals("SHA:000001") || symbol.equals("SHE:399001")) {
				isIndex = true;
			} else if(ChinaIndexSource.isCompositeIndex(symbol)) {
				isIndex = true;
			}
		}
		return isIndex;
	}
	
	/**
	 * here we check the day time for widget and alarm check, we only allow
	 * checking the stock quotes during day-by-day trading time.
	 * 
	 * @return 0 if the check may go on now, otherwise the earliest time at
	 *         which checking is allowed again.
	 * */
	public static long nextAllowedTime(Context context, long lastCheckTime, int type) {
		long nextAllowedTime = 0L;
		// Type 1 selects the widget settings and any other value the alarm ones; no previous
		// check, a clock that moved back, or the limit turned off all allow a check now.
		if (lastCheckTime == 0) {
			return nextAllowedTime;
		}
		long now = Calendar.getInstance().getTimeInMillis();
		if(now < lastCheckTime) {  // 时间倒退了
			return nextAllowedTime;
		}
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		boolean checkOnlyForDayTime = sp.getBoolean(type == 1 ? "WIDGET_CHECK_ONLY_FOR_DAY_TIME"
				: "ALARM_CHECK_ONLY_FOR_DAY_TIME", true);
		if (!checkOnlyForDayTime) {
			return nextAllowedTime;
		}
		// 寻找下一个可以处理的时间
		String rangeStr = sp.getString(
				type == 1 ? "WIDGET_CHECK_ONLY_FOR_DAY_TIME_RANGE" : "ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE",
				"1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
		// A null parse allows a check at once; otherwise each range yields a wait time and the
		// loop keeps the smallest.
		List<TimeRange> trs = TimeRange.parseStringRangeList(rangeStr);
		if (trs == null) {
			return nextAllowedTime;
		}
		
		boolean first = true;
		for (TimeRange timeRange : trs) {
			long nextTime = 0L;
			// 将当前时间分割，取小时和天，然后与时间段条件和该时间作比较，如不符，则返回一个可以的时间
			Calendar currentCal = Calendar.getInstance();
			
			// A range for which isProperTime is true leaves nextTime at 0.
			if (!timeRange.isProperTime()) {
				Calendar lastCal = Calendar.getInstance();
				lastCal.setTimeInMillis(lastCheckTime);
				
				// The weekday comes from now, while lastHHMM comes from the last check time
				// (lastCal).
				int currentWeekDay = currentCal.get(Calendar.DAY_OF_WEEK);
				int lastHHMM = 0;
				{
					int lastHour = lastCal.get(Calendar.HOUR_OF_DAY);
					int lastMins = lastCal.get(Calendar.MINUTE);
					String lastMinsStr = lastMins < 10 ? "0" + lastMins : String.valueOf(lastMins);
					// Time of day is packed as the hour followed by two-digit minutes, so 9:05
					// gives 905 and 13:30 gives 1330; these are compared with getStart and getEnd.
					lastHHMM = Integer.parseInt(lastHour + "" + lastMinsStr);
				}
				int checkingHHMM = 0;
				{
					int hour = currentCal.get(Calendar.HOUR_OF_DAY);
					int mins = currentCal.get(Calendar.MINUTE);
					String minsStr = mins < 10 ? "0" + mins : String.valueOf(mins);
					checkingHHMM = Integer.parseInt(hour + "" + minsStr);
				}

				boolean weekDayProperAccess = timeRange.isWeekDayOK(currentWeekDay);
				// 验证当天是否可以交易
				if (weekDayProperAccess) {
					// Same day: if both the last check and now precede the start, wait until
					// today's start. A last check before the end, or now past the start, allows a
					// check now, and a last check at or after the end waits for the next allowed
					// day. A last check from an earlier day allows a check now.
					if (isSameDay(currentCal, lastCal)) {
						if (lastHHMM < timeRange.getStart()) {  // 上次更新时间，在lunch time之前
							if (checkingHHMM < timeRange.getStart()) {  // 本次更新时间在lunch time之前
								// 当天的更新时间没过
								Calendar cal = Calendar.getInstance();
								cal.set(Calendar.HOUR_OF_DAY, timeRange.startHour);
								cal.set(Calendar.MINUTE, timeRange.startMins);
								nextTime = cal.getTimeInMillis();
							}
						} else if (lastHHMM < timeRange.getEnd()) {
							// 当天的更新时间已过
						} else {
							nextTime = nextStartTime(timeRange, 0); // 当天关市了~~~
						}
					}
				} else {
					// On a non-trading day, the check waits for the next allowed day only when
					// today's check was already made.
					if (isSameDay(currentCal, lastCal)) { // 当天不交易，等到下一个交易日
						nextTime = nextStartTime(timeRange, 0);
					}
					// 当天不交易
					else {
						int hour = lastCal.get(Calendar.HOUR_OF_DAY);
						int mins = lastCal.get(Calendar.MINUTE);
						String str = mins < 10 ? "0" + mins : String.valueOf(mins);
						int lastDayCheckingTime = Integer.parseInt(hour + str);
						
						int lastDayWeekDay = lastCal.get(Calendar.DAY_OF_WEEK); 
						// 往前推一天，之前的一天是交易时间时
						if (timeRange.isWeekDayOK(lastDayWeekDay)) {
							if (lastDayCheckingTime < timeRange.getEnd()) {
								// 可以做更新
							}
							else {
								long start = nextStartTime(timeRange, lastCal.getTimeInMillis());
								if (start < currentCal.getTimeInMillis()) {
									// 再下一天的更新时间已经过了，所以可以做更新
								} else {
									// 更新日应该在当天
									nextTime = nextStartTime(timeRange, 0);
								}
							}
						} else {
							long start = nextStartTime(timeRange, lastCal.getTimeInMillis());
							if (start < currentCal.getTimeInMillis()) {
								// 再下一天的更新时间已经过了，所以可以做更新
							} else {
								// 更新日应该在当天
								nextTime = nextStartTime(timeRange, 0);
							}
						}
					}
				}
			}
			
			// 取各时间段中最小的值，0表示现在就可以检查
			if (!first && nextTime >= nextAllowedTime) {
				nextTime = nextAllowedTime;
			} else {
				first = false;
			}
			nextAllowedTime = nextTime;
		}
		
		return nextAllowedTime;

	}
	
	private static boolean isSameDay(Calendar currentCal, Calendar lastCal) {
		int currentDay = currentCal.get(Calendar.DAY_OF_MONTH);
		int currentMonth = currentCal.get(Calendar.MONTH);
		int currentYear = currentCal.get(Calendar.YEAR);

		int checkingDay = lastCal.get(Calendar.DAY_OF_MONTH);
		int checkingMonth = lastCal.get(Calendar.MONTH);
		int checkingYear = lastCal.get(Calendar.YEAR);
		return currentDay == checkingDay && currentMonth == checkingMonth && currentYear == checkingYear;
	}
	
	
	private static long nextStartTime(TimeRange timeRange, long now) {
		Calendar cal = Calendar.getInstance();
		if(now > 0) {
			cal.setTimeInMillis(now);
		}
		// Example: for a range allowing only Monday to Friday, called on Friday, the add gives
		// Saturday. The loop then skips to Monday, and Monday at the start time is returned with
		// seconds zeroed.
		cal.add(Calendar.DAY_OF_MONTH, 1);  // 直接先加一天
		int daysLeft = 7;
		
		// The search stops after a week; if no weekday is allowed, the day a week on is used.
		while(daysLeft-- > 0) {
			int weekDay = cal.get(Calendar.DAY_OF_WEEK);
			boolean weekDayProperAccess = timeRange.isWeekDayOK(weekDay);
			if(! weekDayProperAccess) {
				cal.add(Calendar.DAY_OF_MONTH, 1);
			} else {
				break;
			}
		}
		
		cal.set(Calendar.HOUR_OF_DAY, timeRange.startHour);
		cal.set(Calendar.MINUTE, timeRange.startMins);
		cal.set(Calendar.SECOND, 0);
		long nextTime = cal.getTimeInMillis();
		
		return nextTime;
	}
	
	private static String regionCode;

	public static String getRegionCode(Context context) {
		// detectRegion never returns empty text, so detection normally runs once per process.
		if (TextUtils.isEmpty(regionCode)) {
			regionCode = detectRegion(context);
		}
		return regionCode;
	}

	private static synchronized String detectRegion(Context context) {
		String regionCode = null;
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// A missing telephony service throws and a missing SIM gives empty text; either way
			// the locale is tried next.
			regionCode = tm.getSimCountryIso().toLowerCase();
		} catch (Throwable e1) {
		}
		if (!TextUtils.isEmpty(regionCode)) {
			String region = countryCodeToRegion(regionCode.toLowerCase());
			if (region != null) {
				return region;
			}
		}

		regionCode = Locale.getDefault().getCountry();
		if (!TextUtils.isEmpty(regionCode)) {
			String region = countryCodeToRegion(regionCode.toLowerCase());
			if (region != null) {
				return region;
			}
		}
		return "USA";
	}
	
	/**
	 *  将国家代码转换为地区名称
	 */
	private static String countryCodeToRegion(String countryCode) {
		// Unlisted codes give null, which sends detectRegion to its next source; "hk" and "tw"
		// share one region.
		String region = null;
		if (countryCode.equals("us")) {
			region = "USA";
		} else if (countryCode.equals("gb")) {
			region = "UK";
		} else if (countryCode.equals("ca")) {
			region = "Canada";
		} else if (countryCode.equals("cn")) {
			region = "China";
		} else if (countryCode.equals("hk") || countryCode.equals("tw")) {
			region = "Hong Kong";
		} else if (countryCode.equals("kr")) {
			region = "Korea";
		} else if (countryCode.equals("jp")) {
			region = "Japan";
		} else if (countryCode.equals("au")) {
			region = "Australia";
		} else if (countryCode.equals("in")) {
			region = "India";
		}
		return region;
	}
	
	static IndexSource provider;
	
	
	public static List<SN> loadStocks(Context context) {
		// Built once from the first caller's context and reused; the edition depends only on the
		// package name.
		if(provider == null) {
			provider = Edition.createEditionProvider(context);
		}
		return provider.getTopSymbols();
	}
}
