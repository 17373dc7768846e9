/*
 * Runs the price-alert cycle as a broadcast receiver. A wake-up alarm asks SymbolUpdateService to
 * refresh quotes for every symbol that has an alarm. Quote-update broadcasts then trigger a check
 * of the cached quotes against the saved alarms. Matching alarms become notifications that open
 * the details screen with a parent back stack, and each one is also recorded in the recent-notify
 * list. scheduleNextCheck keeps a single pending wake-up by cancelling and re-setting the same
 * PendingIntent; it runs after every requested update and after boot. The default preferences hold
 * the user settings and the last quote request time, while a private alertCenter file throttles
 * alarm checks.
 */
package com.calvinor.android.smartstock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.TaskStackBuilder;
import android.support.v4.util.LruCache;
import android.support.v4.app.NotificationCompat;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.smartstock.activity.PortfolioTwoPanesActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivity;
import com.calvinor.android.smartstock.activity.PositionDetailsActivityDummyParentTwoPanes;
import com.calvinor.android.smartstock.model.Alarm;
import com.calvinor.android.smartstock.model.AlarmNotify;
import com.calvinor.android.smartstock.model.Alarms;
import com.calvinor.android.smartstock.model.SimpleQuote;
import com.calvinor.android.smartstock.model.SimpleQuotes;
import com.calvinor.android.smartstock.model.TimeRange;
import com.calvinor.android.smartstock.service.SymbolUpdateService;
import com.calvinor.android.smartstockcn.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class AlertCenter extends BroadcastReceiver {

    /**
     * Appended to the package name to form the detail-screen action, following the same package +
     * ".action." + name pattern as Application.buildActionName.
     */
    private final static String ACTION_SHOW_DETAIL = ".action.SHOW_DETAIL";
    /**
     * Shared by the whole process and incremented once per notification, so no two content
     * PendingIntents share a request code and each one keeps its own extras.
     */
    private static final AtomicInteger requestCodeCounter = new AtomicInteger(0);

    public AlertCenter()
    {
    }

    /**
     * Dispatches on the action name and ignores intents without an action. The quote-update
     * actions are resolved through buildActionName, so they carry this package's prefix.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        final String action = intent.getAction();
        Application application = (Application) context.getApplicationContext();
        if (action != null)
        {
            // Scheduled wake-up: request fresh quotes for every symbol that has an alarm, then
            // record the request time and arm the next wake-up.
            if (action.equals(application.buildActionName("QUOTES_UPDATE_REQUESTED")))
            {
                Alarms alarms = ((Application) context.getApplicationContext()).dataStore.getAlarms();
                if (alarms != null)
                {
                    Set<String> keys = alarms.keySet();
                    if (keys != null)
                    {
                        // Builds a comma-joined list with a trailing comma: keys A and B give
                        // "A,B," in key-set order. An empty key set leaves the buffer empty, and
                        // no service is started.
                        StringBuffer symbols = new StringBuffer();
                        for (String key : keys)
                        {
                            symbols.append(key + ",");
                        }

                        if (symbols.length() > 0)
                        {
                            String symbolList = symbols.toString();
                            Intent serviceIntent = new Intent(context, SymbolUpdateService.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("symbols", symbolList);
                            serviceIntent.putExtras(bundle);
                            context.startService(serviceIntent);
                        }
                    }
                }
                // Written before scheduleNextCheck runs, under the key that method reads for
                // MarketUtils.nextAllowedTime, so the next schedule is based on this request.
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                SharedPreferences.Editor edit = preferences.edit();
                edit.putLong("latest_alert_quotes_check_time", System.currentTimeMillis());
                PrefsEditorUtils.apply(edit);

                // false means the next wake-up waits a full check interval instead of firing now.
                scheduleNextCheck(context, false);
            } else if (action.equals(Intent.ACTION_BOOT_COMPLETED))
            {
                scheduleNextCheck(context, true);
            } else if (action.equals(application.buildActionName("QUOTES_UPDATE_SUCCESSED")) ||
                    action.equals(application.buildActionName("QUOTES_UPDATE_SUCCESSED_PARTIALLY")) ||
                    action.equals(application.buildActionName("QUOTES_UPDATE_CACHE_HIT")))
            {
                // A successful, partial or cache-hit update leads to a check against the quotes
                // now in the cache. Application sends QUOTES_UPDATE_SUCCESSED from
                // sendSuccessBroadcastDelayed and from its configuration-change receiver.
                checkAlarms(context);
            }
        }
    }

    /**
     * Arms one RTC_WAKEUP alarm that broadcasts QUOTES_UPDATE_REQUESTED back to this receiver.
     * With the default ALARM_CHECK_INTERVAL of "5", checkInterval is 5 * 60 * 1000 = 300000 ms, so
     * a non-immediate call targets now + 300000. A later non-zero time from
     * MarketUtils.nextAllowedTime replaces that target.
     */
    public static void scheduleNextCheck(Context context, boolean checkImmediately)
    {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Application application = (Application) context.getApplicationContext();
        // Request code 0 and the same action on every call give an equal PendingIntent.
        // FLAG_UPDATE_CURRENT therefore reuses it, and the cancel below removes any alarm set
        // earlier, so only one wake-up is pending.
        PendingIntent intent = PendingIntent.getBroadcast(application, 0,
                new Intent(application.buildActionName("QUOTES_UPDATE_REQUESTED")), PendingIntent.FLAG_UPDATE_CURRENT);

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        long latestCheckTime = preferences.getLong("latest_alert_quotes_check_time", 0);
        int checkInterval = Integer.parseInt(preferences.getString("ALARM_CHECK_INTERVAL", "5")) * 60 * 1000;
        // A result of 0 is treated as no restriction. A non-zero result can only move the target
        // later, never earlier.
        long nextTime = MarketUtils.nextAllowedTime(context,
                latestCheckTime,
                0);
        long time = checkImmediately ? System.currentTimeMillis() : System.currentTimeMillis() + checkInterval;
        if (nextTime != 0 && nextTime > time)
        {
            time = nextTime;
        }

        long min = (time - System.currentTimeMillis()) / (60 * 1000);
        new StringBuilder().append("Alert Center : SCHECUAL RUN in ").append(min).append(" mins");
        alarmMgr.cancel(intent);
        // set fires once; the chain continues because each QUOTES_UPDATE_REQUESTED delivery calls
        // this method again.
        alarmMgr.set(AlarmManager.RTC_WAKEUP, time, intent);
    }

    /**
     * Compares each alarm with the cached quote for its symbol and notifies for those that fire.
     * It runs at most once per 58 seconds, tracked in the private alertCenter preferences. While
     * ALARM_CHECK_ONLY_FOR_DAY_TIME is on, which is the default, it runs only when some configured
     * TimeRange reports isProperTime.
     */
    private static void checkAlarms(Context context)
    {
        boolean shouldCheckAlerts = true;
        SharedPreferences preferences = context.getSharedPreferences("alertCenter", Context.MODE_PRIVATE);
        long latestAlertCheckTime = preferences.getLong("latestAlertCheckTime", 0);
        // Several update broadcasts can arrive close together. For example, a call 30000 ms after
        // the last check is skipped because 30000 < 58000.
        if (System.currentTimeMillis() - latestAlertCheckTime < 58000)
        {
            shouldCheckAlerts = false;
        }

        if (shouldCheckAlerts)
        {
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("ALARM_CHECK_ONLY_FOR_DAY_TIME", true))
            {
                shouldCheckAlerts = false;
                // The setting holds semicolon-separated ranges parsed by
                // TimeRange.parseStringRangeList. A null result or no matching range leaves
                // checking off for this call.
                String tradeHoursConfig = PreferenceManager.getDefaultSharedPreferences(context).getString("ALARM_CHECK_ONLY_FOR_DAY_TIME_RANGE",
                        "1,1,1,1,1,0,0|9|11|28|30;1,1,1,1,1,0,0|13|15|0|0");
                List<TimeRange> tradeHours = TimeRange.parseStringRangeList(tradeHoursConfig);
                if (tradeHours != null)
                {
                    for (TimeRange tradeHour : tradeHours)
                    {
                        if (tradeHour.isProperTime())
                        {
                            shouldCheckAlerts = true;
                            break;
                        }
                    }
                }

            }
            if (shouldCheckAlerts)
            {
                // The throttle time is written only when a check really runs, so skipped calls do
                // not push the next allowed check further out.
                SharedPreferences.Editor preferEditor = preferences.edit();
                preferEditor.putLong("latestAlertCheckTime", System.currentTimeMillis());
                PrefsEditorUtils.apply(preferEditor);

                HashMap<Alarm, SimpleQuote> stocksAlert = new HashMap<Alarm, SimpleQuote>();
                SimpleQuotes quotes = ((Application) context.getApplicationContext()).watchlist.getQuotes();
                Alarms alarms = ((Application) context.getApplicationContext()).dataStore.getAlarms();
                // Expired alarms are handled before matching. saveAlarms persists the alarm set at
                // the end whether or not any alarm fired.
                alarms.checkExpired();
                LruCache<String, SimpleQuote> quotesCache = quotes.getItems();
                HashSet<Alarm> alarmSet;
                for (String symbol : alarms.keySet())
                {
                    if (symbol != null)
                    {
                        // Only symbols that already have a quote in the cache can fire; a symbol
                        // without one is skipped in this pass.
                        SimpleQuote quote = quotesCache.get(symbol);
                        if (quote != null)
                        {
                            alarmSet = alarms.get(symbol);
                            if (alarmSet != null)
                            {
                                for (Alarm alarm : alarmSet)
                                {
                                    if (alarm != null)
                                    {
                                        // bingo decides whether the quote meets the alarm's
                                        // condition. The alarm is kept with its quote so the
                                        // notification can record the values that triggered it.
                                        if (alarm.bingo(quote))
                                        {
                                            stocksAlert.put(alarm, quote);
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
                if (stocksAlert.size() > 0)
                {
                    postAlarmNotifications(context, stocksAlert);
                }
                ((Application) context.getApplicationContext()).dataStore.saveAlarms();
            }
        }
    }

    /**
     * Posts one notification per fired alarm. Upward types use ALARM_RING and ALARM_SHAKE, and the
     * rest use ALARM_RING_2 and ALARM_SHAKE_2. A ring value of defaultRingtone maps to the system
     * default notification sound; any other value is parsed as a sound Uri.
     */
    private static void postAlarmNotifications(Context context, HashMap<Alarm, SimpleQuote> alarms)
    {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Application application = (Application) context.getApplicationContext();
        // One timestamp for the whole batch, so alarms from the same check show the same time.
        long when = System.currentTimeMillis();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        String ringType = preferences.getString("ALARM_RING", "defaultRingtone");
        Uri ringUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        if (!ringType.equals("defaultRingtone"))
        {
            ringUri = Uri.parse(ringType);
        }
        ringType = preferences.getString("ALARM_RING_2", "defaultRingtone");
        Uri downRingUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        if (!ringType.equals("defaultRingtone"))
        {
            downRingUri = Uri.parse(ringType);
        }
        boolean shake = preferences.getBoolean("ALARM_SHAKE", false);
        boolean shakeDown = preferences.getBoolean("ALARM_SHAKE_2", false);

        Set<Alarm> keys = alarms.keySet();
        for (Alarm alarm : keys)
        {
            SimpleQuote quote = alarms.get(alarm);
            Intent intent = new Intent();
            // The action is built from the package name, so the target activity is found through
            // its intent filter. The bundle carries the alert type, id, symbol and display name.
            intent.setAction(context.getPackageName() + ACTION_SHOW_DETAIL);
            Bundle bundle = new Bundle();
            int type = alarm.getType();
            int alertId = alarm.uniqueId();
            String symbol = alarm.getSymbol();
            String symbolName = application.getSymbolName(symbol);

            bundle.putInt("alertType", type);
            bundle.putInt("alertId", alertId);
            bundle.putString("symbol", symbol);
            bundle.putString("name", symbolName);
            intent.putExtras(bundle);

            TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
            // The back stack follows the layout Application.getPortfolioActivityClass picks.
            // Tablets use the parent chain declared for the two-pane dummy parent, other devices
            // the one for PositionDetailsActivity, so Back from the details screen stays in the
            // app.
            if (Application.getPortfolioActivityClass(context) == PortfolioTwoPanesActivity.class)
            {
                stackBuilder.addParentStack(PositionDetailsActivityDummyParentTwoPanes.class);
            } else
            {
                stackBuilder.addParentStack(PositionDetailsActivity.class);
            }

            stackBuilder.addNextIntent(intent);

            PendingIntent pIntent = stackBuilder.getPendingIntent(requestCodeCounter.incrementAndGet(), Intent.FLAG_ACTIVITY_NEW_TASK, null);
            final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setAutoCancel(true)     // Cancel the notification once an action is taken
                    .setWhen(when)
                    .setSmallIcon(application.getNotificationIcon())
                    .setTicker(symbolName + " " + context.getString(R.string.alarm_notification))
                    .setContentTitle(symbolName + " (" + symbol + ")")
                    .setContentText(buildAlarmMessage(context, alarm, true))
                    .setContentIntent(pIntent)
                    .setAutoCancel(true);

            BitmapFactory.Options option = new BitmapFactory.Options();
            option.outWidth  = 400;
            option.outHeight = 400;
            final Bitmap referenceImage = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallpaper, option);

            // On wearables the icon is hidden and the decoded wallpaper is used as the card
            // background.
            builder.extend(new NotificationCompat.WearableExtender().setHintHideIcon(true).setBackground(referenceImage));
            Notification notification = builder.build();

            // types 1 and 3 are the upward alerts, the others use the second ring and vibration settings
            if ((type == Alarm.TYPE_GT_PRICE || type == Alarm.TYPE_GT_MARGINPCT) ? shake : shakeDown)
            {
                // Vibration pattern: wait 100 ms, vibrate 150 ms, pause 100 ms, vibrate 250 ms.
                notification.vibrate = new long[]{100, 150, 100, 250};
            }
            notification.sound = (type == Alarm.TYPE_GT_PRICE
                    || type == Alarm.TYPE_GT_MARGINPCT) ? ringUri : downRingUri;
            // The LED is opaque blue (0xFF0000FF in ARGB), on for 100 ms and off for 25 ms. These
            // fields apply only with FLAG_SHOW_LIGHTS, which is set next.
            notification.ledOffMS = 25;
            notification.ledOnMS = 100;
            notification.ledARGB = 0xFF0000FF;
            notification.flags |= Notification.FLAG_SHOW_LIGHTS;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;

            // store
            AlarmNotify alarmNotify = new AlarmNotify();
            alarmNotify.setSymbol(symbol);
            alarmNotify.setName(symbolName);
            alarmNotify.setAlertType(type);
            alarmNotify.setAlertValue(alarm.getValue());
            // from quote
            alarmNotify.setPrice(quote.getPrice());
            alarmNotify.setMargin(quote.getMargin());
            alarmNotify.setMarginPct(quote.getMarginPct());
            alarmNotify.setAmount(quote.getAmount());
            alarmNotify.setUpdateTime(quote.getUpdateTime());
            alarmNotify.setPriceTime(quote.getPriceTime());
            alarmNotify.setNotifyTime(System.currentTimeMillis());

            CacheManager watchlist = application.watchlist;
            List<AlarmNotify> notifyStocks = watchlist.getRecentNotifies();
            // The recent-notify list is capped at CacheManager.quotesCapacity. When it is full,
            // the entry at the end is dropped before the new one goes in at index 0, so the list
            // runs newest first and stays at capacity.
            if (notifyStocks.size() == CacheManager.quotesCapacity)
            {
                notifyStocks.remove(CacheManager.quotesCapacity - 1);
            }
            notifyStocks.add(0, alarmNotify);
//        using the same tag through Alarm#uniqueId
            watchlist.saveRecentNotifies();
            // Posting under alertId replaces any earlier notification for the same alarm instead
            // of adding a second one.
            manager.notify(alertId, notification);
        }
    }

    /**
     * Formats alarm_desc with a subject, a comparison word and the alarm value. Price alarms use
     * the price label with gt or lt; a TYPE_GT_PRICE alarm at 10.5 passes price, gt and "10.5".
     * Every other type uses the margin-percent label followed by up or down, always with gt, and
     * gets a trailing "%". With rt true, the click_to_show prompt is appended, as the notification
     * text does.
     */
    public static String buildAlarmMessage(Context context, Alarm alert, boolean rt)
    {
        String message;
        final int type = alert.getType();
        if (type == Alarm.TYPE_GT_PRICE
                || type == Alarm.TYPE_LT_PRICE)
        {
            message = String.format(context.getString(R.string.alarm_desc),
                    context.getString(R.string.price),
                    (type == Alarm.TYPE_GT_PRICE ? context.getString(R.string.gt) : context.getString(R.string.lt)),
                    String.valueOf(alert.getValue()));
        } else
        {
            message = String.format(context.getString(R.string.alarm_desc),
                    new StringBuilder().append(context.getString(R.string.stock_margin_pct))
                            .append((alert.getType() == Alarm.TYPE_GT_MARGINPCT
                                    ? context.getString(R.string.up)
                                    : context.getString(R.string.down))).toString(),
                    context.getString(R.string.gt),
                    String.valueOf(alert.getValue())) + "%";
        }
        return rt ? message + ", " + context.getString(R.string.click_to_show) + "." : message;
    }
}
