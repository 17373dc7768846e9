package com.calvinor.android.smartstock.model;

import android.content.Context;
import android.text.format.DateFormat;

import com.calvinor.android.smartstockcn.R;

import java.io.Serializable;
import java.text.NumberFormat;
import java.util.Date;

/**
 * One row of the transaction store: type 0 buy, 1 sell (shares at avgPrice), 2 dividends (cash in
 * money); the fee applies to all three. The id is the row id, 0 before it is stored.
 */
public class TransactionV2 implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private int type;
	private float shares;
	private float avgPrice;
	private float fee;
	private float money;
	private long date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public float getShares() {
		return shares;
	}

	public void setShares(float shares) {
		this.shares = shares;
	}

	public float getAvgPrice() {
		return avgPrice;
	}

	public void setAvgPrice(float avgPrice) {
		this.avgPrice = avgPrice;
	}

	public float getFee() {
		return fee;
	}

	public void setFee(float fee) {
		this.fee = fee;
	}

	public float getMoney() {
		return money;
	}

	public void setMoney(float money) {
		this.money = money;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	/**
	 * One line for the list: date, then shares at price for trades or the cash for dividends,
	 * then the fee.
	 */
	public String getDisplayString(Context context) {
		NumberFormat format = NumberFormat.getNumberInstance();
		format.setMaximumFractionDigits(4);
		String day = DateFormat.getDateFormat(context).format(new Date(date));
		if (type == 2) {
			return context.getString(R.string.transaction_dividend_detail, day,
					format.format(money), format.format(fee));
		}
		return context.getString(R.string.transaction_trade_detail, day,
				format.format(shares), format.format(avgPrice), format.format(fee));
	}
}
