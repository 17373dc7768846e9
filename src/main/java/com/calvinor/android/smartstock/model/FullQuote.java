/*
 * FullQuote is a serializable holder for one quote snapshot: identity, last price and deal
 * figures, day range, five levels of buy and sell prices and quantities, and a few extra figures.
 * Each market value is kept as the text it was set with. Nothing here parses, validates or
 * converts that text, so readers must handle null, empty or non-numeric strings themselves. Apart
 * from plain accessors, the only logic is stopped(), which reads the tag field.
 */
package com.calvinor.android.smartstock.model;

import java.io.Serializable;
import java.util.Date;

public class FullQuote implements FullQuoteInterface, Serializable {

    /**
     * Fixed at 1; changing it makes instances serialized earlier unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Held as given; with no equals or hashCode override, two quotes with the same id are still
     * distinct objects.
     */
    private String id;
    private String name;

    /**
     * These are raw text, not numbers: a caller must parse a price such as "12.50" and decide how
     * to treat null or empty.
     */
    private String price;
    private String dealAmount;
    private String dealNumber;

    private String changeRate;
    private String pe;

    private String yClose;
    private String open;
    private String low;
    private String high;

    // 买1价格
    private String buy1Price;
    // 买2价格
    private String buy2Price;
    // 买3价格
    private String buy3Price;
    // 买4价格
    private String buy4Price;
    // 买5价格
    private String buy5Price;

    // 买1数量
    private String buy1Number;
    // 买2数量
    private String buy2Number;
    // 买3数量
    private String buy3Number;
    // 买4数量
    private String buy4Number;
    // 买5数量
    private String buy5Number;

    // 卖1价格
    private String sell1Price;
    // 卖2价格
    private String sell2Price;
    // 卖3价格
    private String sell3Price;
    // 卖4价格
    private String sell4Price;
    // 卖5价格
    private String sell5Price;

    // 卖1数量
    private String sell1Number;
    // 卖2数量
    private String sell2Number;
    // 卖3数量
    private String sell3Number;
    // 卖4数量
    private String sell4Number;
    // 卖5数量
    private String sell5Number;

    /**
     * Kept separate from price; no code here relates the two.
     */
    private String dealPrice;

    /**
     * high52 and low52 are stored as text and never compared with each other or with high and low.
     */
    private String high52;
    private String low52;
    /**
     * The tag drives stopped(): the value "s", in either case, marks the quote as stopped.
     */
    private String tag;

    /**
     * Free-form text; no logic here reads it.
     */
    private String provider;

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public String getTag() {
        return tag;
    }

    /**
     * Changing the tag changes what stopped() returns.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getHigh52() {
        return high52;
    }

    public void setHigh52(String high52) {
        this.high52 = high52;
    }

    public String getLow52() {
        return low52;
    }

    public void setLow52(String low52) {
        this.low52 = low52;
    }

    public String getDealPrice() {
        return dealPrice;
    }

    public void setDealPrice(String dealPrice) {
        this.dealPrice = dealPrice;
    }

    /**
     * The sell and buy levels 1 to 5 each have price and number accessors that pass the raw string
     * through unchanged.
     */
    public String getSell1Price() {
        return sell1Price;
    }

    public void setSell1Price(String sell1Price) {
        this.sell1Price = sell1Price;
    }

    public String getSell2Price() {
        return sell2Price;
    }

    public void setSell2Price(String sell2Price) {
        this.sell2Price = sell2Price;
    }

    public String getSell3Price() {
        return sell3Price;
    }

    public void setSell3Price(String sell3Price) {
        this.sell3Price = sell3Price;
    }

    public String getSell4Price() {
        return sell4Price;
    }

    public void setSell4Price(String sell4Price) {
        this.sell4Price = sell4Price;
    }

    public String getSell5Price() {
        return sell5Price;
    }

    public void setSell5Price(String sell5Price) {
        this.sell5Price = sell5Price;
    }

    public String getSell1Number() {
        return sell1Number;
    }

    public void setSell1Number(String sell1Number) {
        this.sell1Number = sell1Number;
    }

    public String getSell2Number() {
        return sell2Number;
    }

    public void setSell2Number(String sell2Number) {
        this.sell2Number = sell2Number;
    }

    public String getSell3Number() {
        return sell3Number;
    }

    public void setSell3Number(String sell3Number) {
        this.sell3Number = sell3Number;
    }

    public String getSell4Number() {
        return sell4Number;
    }

    public void setSell4Number(String sell4Number) {
        this.sell4Number = sell4Number;
    }

    public String getSell5Number() {
        return sell5Number;
    }

    public void setSell5Number(String sell5Number) {
        this.sell5Number = sell5Number;
    }

    public String getBuy1Price() {
        return buy1Price;
    }

    public void setBuy1Price(String buy1Price) {
        this.buy1Price = buy1Price;
    }

    public String getBuy2Price() {
        return buy2Price;
    }

    public void setBuy2Price(String buy2Price) {
        this.buy2Price = buy2Price;
    }

    public String getBuy3Price() {
        return buy3Price;
    }

    public void setBuy3Price(String buy3Price) {
        this.buy3Price = buy3Price;
    }

    public String getBuy4Price() {
        return buy4Price;
    }

    public void setBuy4Price(String buy4Price) {
        this.buy4Price = buy4Price;
    }

    public String getBuy5Price() {
        return buy5Price;
    }

    public void setBuy5Price(String buy5Price) {
        this.buy5Price = buy5Price;
    }

    public String getBuy1Number() {
        return buy1Number;
    }

    public void setBuy1Number(String buy1Number) {
        this.buy1Number = buy1Number;
    }

    public String getBuy2Number() {
        return buy2Number;
    }

    public void setBuy2Number(String buy2Number) {
        this.buy2Number = buy2Number;
    }

    public String getBuy3Number() {
        return buy3Number;
    }

    public void setBuy3Number(String buy3Number) {
        this.buy3Number = buy3Number;
    }

    public String getBuy4Number() {
        return buy4Number;
    }

    public void setBuy4Number(String buy4Number) {
        this.buy4Number = buy4Number;
    }

    public String getBuy5Number() {
        return buy5Number;
    }

    public void setBuy5Number(String buy5Number) {
        this.buy5Number = buy5Number;
    }

    /**
     * The only field in the class that is not a string.
     */
    private Date date;

    public Date getDate() {
        return date;
    }

    /**
     * Stores the reference it is given, so later changes to that Date object show through this
     * quote.
     */
    public void setDate(Date date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Returns the raw price text; code that compares prices must parse it first.
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getDealAmount() {
        return dealAmount;
    }

    public void setDealAmount(String dealAmount) {
        this.dealAmount = dealAmount;
    }

    public String getDealNumber() {
        return dealNumber;
    }

    public void setDealNumber(String dealNumber) {
        this.dealNumber = dealNumber;
    }

    /**
     * These accessors keep the field's spelling, which gives getyClose and setyClose.
     */
    public String getyClose() {
        return yClose;
    }

    public void setyClose(String yClose) {
        this.yClose = yClose;
    }

    public String getOpen() {
        return open;
    }

    public void setOpen(String open) {
        this.open = open;
    }

    public String getLow() {
        return low;
    }

    public void setLow(String low) {
        this.low = low;
    }

    public String getHigh() {
        return high;
    }

    public void setHigh(String high) {
        this.high = high;
    }

    /**
     * Returned as stored, with no sign or percent handling.
     */
    public String getChangeRate() {
        return changeRate;
    }

    public void setChangeRate(String changeRate) {
        this.changeRate = changeRate;
    }

    public String getPe() {
        return pe;
    }

    public void setPe(String pe) {
        this.pe = pe;
    }

    /**
     * True only when tag is non-null and equals "s" ignoring case; a null tag, an empty tag or any
     * other value gives false.
     */
    public boolean stopped() {
        return (tag != null && tag.equalsIgnoreCase("s"));
    }
}
