/*
 * GoogleFullQuote holds a quote as public string fields, including a second set of price, time and
 * change fields (ePrice, ePriceTime, eMargin, eMarginPct). hasEPrice() tells whether that set is
 * complete, and isAfterHour() reads the ePriceTime text to decide whether the hour is past noon.
 */
package com.calvinor.android.smartstock.model;

import android.text.TextUtils;

import java.io.Serializable;

public class GoogleFullQuote implements FullQuoteInterface, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * 代码
     */
    public String id;

    /**
     * 名称
     */
    public String name;

    /**
     * 类型
     */
    public String type;

    public String open;

    public String high;

    public String low;

    public String vol;

    /**
     * 平均成交量
     */
    public String avgVol;

    public String mktCap;

    public String lcur;

    public String div;

    public String yld;

    public String eps;

    public String pe;

    /**
     * 预计市盈率(下一年)
     */
    public String fwpe;

    public String delay;

    public String eo;

    /**
     * 价格
     */
    public String price;

    /**
     * 价格更新时间
     */
    public String priceTime;

    /**
     * 预期价格
     */
    public String ePrice;

    /**
     * 预期价格更新时间
     */
    public String ePriceTime;

    /**
     * 预期涨跌差额
     */
    public String eMargin;

    /**
     * 预期涨跌百分比
     */
    public String eMarginPct;

    /**
     * 涨跌差额
     */
    public String margin;

    /**
     * 涨跌百分比
     */
    public String marginPct;

    public String high52;

    public String low52;

    /**
     * beta=1时，股票市场正常；beta越大，说明股票的波动风险越大
     */
    public String beta;


    /**
     * All four fields must be non-empty; a single null or empty one gives false.
     */
    public boolean hasEPrice() {
        boolean has = false;

        if (!TextUtils.isEmpty(ePrice) && !TextUtils.isEmpty(ePriceTime) && !TextUtils.isEmpty(eMargin)
                && !TextUtils.isEmpty(eMarginPct)) {
            has = true;
        }

        return has;
    }

    /**
     * Needs a non-null ePriceTime, which hasEPrice() ensures. An AM marker gives false even when
     * PM also appears, because AM is checked first.
     */
    public boolean isAfterHour() {
        boolean is = false;

        if (ePriceTime.contains("AM")) {
            is = false;
        } else if (ePriceTime.contains("PM")) {
            is = true;
        } else {
            // No AM/PM marker: use the hour of the first parsable "hh:mm" part
            String[] words = ePriceTime.split(" ");
            for (int i = 0; i < words.length; i++) {
                String each = words[i];

                if (each.contains(":")) {
                    String[] hourAndMinute = each.split(":");

                    // Only parts with exactly one colon are tried: "16:05" gives hour 16 and true,
                    // "9:30" and "12:30" give false, and "9:30:15" is skipped.
                    if (hourAndMinute.length == 2) {
                        String hour = hourAndMinute[0];
                        try {
                            int h = Integer.parseInt(hour);
                            if (h > 12) {
                                is = true;
                            }
                            // Returns at the first part whose hour parses; a part that fails to
                            // parse is passed over.
                            return is;
                        } catch (Exception e) {
                        }
                    }
                }
            }

            is = true;
        }

        // Reached for AM, for PM, or when no part parsed; when no hour can be read, the result
        // defaults to true.
        return is;
    }

}
