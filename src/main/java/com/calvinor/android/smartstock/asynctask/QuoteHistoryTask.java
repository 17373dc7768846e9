/*
 * Downloads a stock's daily price history from one of two Yahoo endpoints in the background,
 * parses it into HistoryData rows and reports progress to the caller's Handler. Messages are sent
 * in order: 0 when the task starts, then either 1 carrying the row list or -1 on failure. Both
 * loaders share a flow: check the app's content cache (keyed by URL) first, download on a miss,
 * and cache the raw text only after it parses into at least one row. The static helpers sort rows,
 * roll daily rows into weekly or monthly bars, and fill in the 5/10/20-bar moving averages.
 */
package com.calvinor.android.smartstock.asynctask;

import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.calvinor.android.common.Activity;
import com.calvinor.android.common.cache.DataCache;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.MarketUtils;
import com.calvinor.android.smartstock.model.HistoryData;
import com.calvinor.android.smartstock.utils.SymbolUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Results travel as a raw List of HistoryData, so callers must cast the onPostExecute value and
 * the message obj.
 */
public final class QuoteHistoryTask extends AsyncTask
{
    public QuoteHistoryTask(Activity activity, Handler handler, String stockCode, int source)
    {
        yearsBack = 4;
        this.stockCode = stockCode;
        this.activity = activity;
        // The Yahoo form of the code is fixed once here, so both URL builders and the index check
        // use the same symbol.
        symbol = SymbolUtils.toYahooSymbol(this.stockCode);
        this.handler = handler;
        this.source = source;
    }

    protected final void onPreExecute()
    {
        super.onPreExecute();
        if(handler != null)
            handler.sendEmptyMessage(0);
    }

    protected final Object doInBackground(Object params[])
    {
        // With no handler there is nobody to notify, so no network work is done and onPostExecute
        // receives null and stays silent.
        if(handler == null)
            return null;
        else
            return source == 0 ? loadChartHistory() : loadCsvHistory();
    }

    protected final void onPostExecute(Object objResult)
    {
        List result = (List)objResult;
        if(handler != null)
            if(result != null)
                handler.sendMessage(handler.obtainMessage(1, result));
            else
                handler.sendEmptyMessage(-1);
    }

    private String buildCsvUrl()
    {
        // The raw symbol is kept if encoding fails, so a URL is always built.
        String encodedSymbol = symbol;
        try
        {
            encodedSymbol = URLEncoder.encode(symbol, "utf-8");
        }
        catch(UnsupportedEncodingException ignored) { }
        // Date.getYear counts from 1900, so the 1900 is added back to get the calendar year.
        int year = (new Date()).getYear() + 1900;
        String url = "http://ichart.finance.yahoo.com/table.csv?s=XXX&a=00&b=01&c=YYY&d=11&e=31&f=ZZZ&g=d&ignore=.csv";
        // The range runs from year-yearsBack to year-2; with yearsBack 4 and current year Y that
        // is Y-4 through Y-2. Because the year is part of the URL, and the URL is the cache key, a
        // new year starts a new cache entry.
        return url.replace("YYY", String.valueOf(year - yearsBack)).replace("XXX", encodedSymbol).replace("ZZZ", String.valueOf(year - 2));
    }

    private String buildChartUrl()
    {
        String encodedSymbol = symbol;
        try
        {
            encodedSymbol = URLEncoder.encode(symbol, "utf-8");
        }
        catch(UnsupportedEncodingException ignored) { }
        int year = (new Date()).getYear() + 1900;
        // Only the previous year is filled in here; the symbol goes into the path segment.
        return "http://chartapi.finance.yahoo.com/instrument/1.0/XXX/chartdata;type=quote;ys=YYY;yz=2/csv".replace("YYY", String.valueOf(year - 1)).replace("XXX", encodedSymbol);
    }

    private List loadCsvHistory()
    {
        String url;
        Application app;
        DataCache cache;
        // Cancellation is checked before the cache read, before the download and after it, so a
        // cancelled task stops without parsing or caching.
        if(isCancelled())
            return null;
        url = buildCsvUrl();
        app = (Application)activity.getApplication();
        cache = app.watchlist.getContentCache();
        // cached copy is used for up to one hour
        String cachedData = cache.getString(url, DateUtils.HOUR_IN_MILLIS);
        if(cachedData != null)
        {
            // A cached copy that no longer parses to any rows is dropped, and the code falls
            // through to a fresh download.
            List result = parseHistory(null, cachedData);
            if(result != null && result.size() != 0)
                return result;
            else
                cache.remove(url);
        }
        if(isCancelled())
            return null;
            
        HttpClient httpClient = HttpClient.getInstance(app);
        String csvData = httpClient.get(url, this);
        if(isCancelled())
            return null;
        if(TextUtils.isEmpty(csvData))
            return null;
        // The text is cached only when it yields rows, so an error page or empty reply is never
        // served from the cache later.
        List result = parseHistory(null, csvData);
        if(result == null || result.size() <= 0)
            return null;
        try
        {
            // Encoding or cache write failures are ignored; the parsed rows are returned either
            // way.
            cache.put(url, csvData.getBytes("UTF-8"));
        }
        catch(Exception exception) { }
        return result;
    }

    private List loadChartHistory()
    {
        String url;
        DataCache cache;
        Application app;
        if(isCancelled())
            return null;
        url = buildChartUrl();
        app = (Application)activity.getApplication();
        cache = app.watchlist.getContentCache();
        // cached copy is used for up to one hour
        String histStr = cache.getString(url, DateUtils.HOUR_IN_MILLIS);
        if(histStr != null)
        {
            // Chart text goes in the first argument, which selects the chart-format parser.
            List result = parseHistory(histStr, null);
            if(result != null && result.size() != 0)
                return result;
            else
                cache.remove(url);
        }
        
        if(isCancelled())
            return null;
            
        HttpClient httpClient = HttpClient.getInstance(app);
        histStr = httpClient.get(url, this);
        if(isCancelled())
            return null;
        if(TextUtils.isEmpty(histStr))
            return null;
        List result = parseHistory(histStr, null);
        if(result == null || result.size() <= 0)
            return null;
        try
        {
            cache.put(url, histStr.getBytes("UTF-8"));
        }
        catch(Exception exception) { }
        return result;
    }

    /**
     * Rows are expected in date order, each with a yyyy-MM-dd date; rows whose date does not parse
     * are skipped. Each bar takes open, high and low from the first row of the week, close and
     * date from the row before the next week begins, and volume summed over the week; a bar is
     * emitted when a new week starts.
     */
    public static List toWeekly(List hist)
    {
        List result = new ArrayList();
        HistoryData cur = null;
        float volume = 0.0F;
        int i = 0;
        int lastWeek = -1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for(; i < hist.size(); i++)
        {
            HistoryData item = (HistoryData)hist.get(i);
            String dateStr = item.date;
            Date date = null;
            try
            {
                date = format.parse(dateStr);
            }
            catch(ParseException ignored) { }
            if(date == null)
                continue;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(date);
            // Only a change of week is tested, so the same week number in the next year is merged
            // into the running bar.
            int week = calendar.get(java.util.Calendar.WEEK_OF_YEAR);
            if(week != lastWeek)
            {
                if(i > 0)
                {
                    // The closing values come from the previous input row, the last day of the bar
                    // just ended.
                    HistoryData last = (HistoryData)hist.get(i - 1);
                    if(cur != null)
                    {
                        cur.close = last.close;
                        cur.volume = volume;
                        cur.date = last.date;
                    }
                    result.add(cur);
                }
                cur = new HistoryData();
                cur.open = item.open;
                cur.high = item.high;
                cur.low = item.low;
                volume = item.volume;
            } else
            {
                cur.high = Math.max(cur.high, item.high);
                cur.low = Math.min(cur.low, item.low);
                volume += item.volume;
            }
            lastWeek = week;
        }

        computeMovingAverages(result);
        return result;
    }

    /**
     * Works like toWeekly but groups on Calendar.MONTH, which runs 0-11 and ignores the year. The
     * same month in consecutive years still differs from the month between them, so only a
     * one-month series with a year gap would merge.
     */
    public static List toMonthly(List hist)
    {
        List result = new ArrayList();
        HistoryData cur = null;
        float volume = 0.0F;
        int i = 0;
        int lastMonth = -1;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        for(; i < hist.size(); i++)
        {
            HistoryData item = (HistoryData)hist.get(i);
            String dateStr = item.date;
            Date date = null;
            try
            {
                date = format.parse(dateStr);
            }
            catch(ParseException ignored) { }
            if(date == null)
                continue;
            java.util.Calendar calendar = java.util.Calendar.getInstance();
            calendar.setTime(date);
            int month = calendar.get(java.util.Calendar.MONTH);
            if(month != lastMonth)
            {
                if(i > 0)
                {
                    HistoryData last = (HistoryData)hist.get(i - 1);
                    if(cur != null)
                    {
                        cur.close = last.close;
                        cur.volume = volume;
                        cur.date = last.date;
                    }
                    result.add(cur);
                }
                cur = new HistoryData();
                cur.open = item.open;
                cur.high = item.high;
                cur.low = item.low;
                volume = item.volume;
            } else
            {
                cur.high = Math.max(cur.high, item.high);
                cur.low = Math.min(cur.low, item.low);
                volume += item.volume;
            }
            lastMonth = month;
        }

        computeMovingAverages(result);
        return result;
    }

    /**
     * Exactly one argument is expected to be non-null and selects the format. Any parse error,
     * such as a non-numeric price, makes the whole result null rather than partial, and an empty
     * result is also reported as null.
     */
    private List parseHistory(String chartHist, String csvHist)
    {
        try
        {
            List result = new ArrayList(); 
            if(csvHist != null)
            {
                // first line is the header: date,open,high,low,close,volume
                String lines[] = csvHist.split("\\n");
                int lineCount = lines.length;
                for(int index = 1; index < lineCount; index++)
                {
                    String line = lines[index];
                    String cols[] = line.split(",");
                    // Rows with fewer than six columns, such as a trailing blank line, are
                    // skipped.
                    if(cols.length <= 5)
                        continue;
                    HistoryData item = new HistoryData();
                    item.date = cols[0].trim();
                    // Only ten-character dates (yyyy-MM-dd) are kept, so that date strings sort
                    // correctly in sortByDate.
                    if(item.date.length() != 10)
                        continue;
                    item.open = Float.parseFloat(cols[1]);
                    item.high = Float.parseFloat(cols[2]);
                    item.low = Float.parseFloat(cols[3]);
                    item.close = Float.parseFloat(cols[4]);
                    item.volume = Float.parseFloat(cols[5]);
                    // A row that fails isValid is still kept when its volume is zero and the
                    // symbol is an index, since indices may report no volume.
                    if(!item.isValid() && (item.volume != 0.0F || !isIndexSymbol(stockCode)))
                        continue;
                    result.add(item);
                }
                
            }
            if(chartHist != null)
            {
                // meta lines contain ':'; data lines: yyyyMMdd,close,high,low,open,volume
                String lines[] = chartHist.split("\\n");
                int lineCount = lines.length;
                for(int index = 0; index < lineCount; index++)
                {
                    String line = lines[index];
                    // Chart data puts the columns in close, high, low, open order, the reverse of
                    // the CSV table, and the assignments below follow that order.
                    if(line.contains(":"))
                        continue;
                    String cols[] = line.split(",");
                    if(cols.length <= 5)
                        continue;
                    HistoryData item = new HistoryData();
                    String date = cols[0].trim();
                    if(date.length() != 8)
                        continue;
                    // An eight-digit yyyyMMdd date is rewritten as yyyy-MM-dd so both sources
                    // produce the same date format.
                    item.date = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
                    item.close = Float.parseFloat(cols[1]);
                    item.high = Float.parseFloat(cols[2]);
                    item.low = Float.parseFloat(cols[3]);
                    item.open = Float.parseFloat(cols[4]);
                    item.volume = Float.parseFloat(cols[5]);
                    if(!item.isValid() && (item.volume != 0.0F || !isIndexSymbol(stockCode)))
                        continue;
                    result.add(item);
                }

            }
            return result.size() != 0 ? result : null;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    private boolean isIndexSymbol(String stockCode)
    {
        // A caret in either the Yahoo symbol or the raw code marks an index; otherwise MarketUtils
        // decides from the raw code.
        return symbol.contains("^") || stockCode.contains("^") ? true : MarketUtils.isIndexSymbol(stockCode);
    }

    /**
     * Plain string comparison orders yyyy-MM-dd dates chronologically because every field has a
     * fixed width and the most significant part comes first.
     */
    public static synchronized void sortByDate(List hist)
    {
        Collections.sort(hist, new Comparator() {

            public final int compare(Object o1, Object o2)
            {
                HistoryData item0 = (HistoryData)o1;
                HistoryData item1 = (HistoryData)o2;
                return item0.date.compareTo(item1.date);
            }

        });
    }

    /**
     * Averages are computed over close prices in list order. While fewer rows exist than the
     * window size, the value is the mean of all rows so far, so closes 10, 11, 12 give ma5 = 11 at
     * index 2.
     */
    public static void computeMovingAverages(List list)
    {
        for(int i = 0; i < list.size(); i++)
        {
            HistoryData item = (HistoryData)list.get(i);
            if(i > 4)
                item.ma5 = (((HistoryData)list.get(i - 1)).ma5 * 5F - ((HistoryData)list.get(i - 5)).close + item.close) / 5F;
            else
            if(i <= 4)
            {
                float sum = 0.0F;
                for(int j = 0; j <= i; j++)
                    sum += ((HistoryData)list.get(j)).close;

                item.ma5 = sum / (i + 1);
            }
            if(i > 9)
                item.ma10 = (((HistoryData)list.get(i - 1)).ma10 * 10F - ((HistoryData)list.get(i - 10)).close + item.close) / 10F;
            else
            if(i <= 9)
            {
                float sum = 0.0F;
                for(int j = 0; j <= i; j++)
                    sum += ((HistoryData)list.get(j)).close;

                item.ma10 = sum / (i + 1);
            }
            if(i > 19)
                item.ma20 = (((HistoryData)list.get(i - 1)).ma20 * 20F - ((HistoryData)list.get(i - 20)).close + item.close) / 20F;
            else
            if(i <= 19)
            {
                float sum = 0.0F;
                for(int j = 0; j <= i; j++)
                    sum += ((HistoryData)list.get(j)).close;

                item.ma20 = sum / (i + 1);
            }
        }

    }

    String symbol;
    String stockCode;
    Handler handler;
    Activity activity;
    /**
     * Used only by the CSV URL, as the number of years back to the start of the range.
     */
    int yearsBack;
    int source;
}
