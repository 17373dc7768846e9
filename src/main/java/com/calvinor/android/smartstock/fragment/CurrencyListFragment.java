/*
 * Shows, for one base currency, what 100 units are worth against every other currency in
 * CurrencyUtils.CURRENCY_CODES, using cached rates. Arguments supply the list type, the base index
 * and the base code. Type 0 rows read "100 X = r base", and other types read "100 base = r X". The
 * fragment is subscribed to EventBus only between onResume and onPause, and a LabeledCount event
 * switches the base, reloads the cache and redraws. Tapping a row opens CurrencyChartActivity with
 * the pair in the order shown.
 */
package com.calvinor.android.smartstock.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvinor.android.common.BaseFragment;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.CurrencyChartActivity;
import com.calvinor.android.smartstock.model.Currency;
import com.calvinor.android.smartstock.utils.CurrencyUtils;
import com.calvinor.android.smartstockcn.R;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.util.List;

public class CurrencyListFragment extends BaseFragment {

	BaseActivity activity;
	ListView listView;
	CurrencyAdapter adapter;
	
	/**
	 * Formats rate × 100 with two decimals, e.g. a rate of 0.1456 shows as "14.56".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("0.00");
	String baseCurrency;
	/**
	 * Position of the base in CURRENCY_CODES; getView skips it when mapping rows to codes.
	 */
	int baseCurrencyIndex;
	/**
	 * 0 puts each listed currency first and the base second; any other value reverses the pair.
	 */
	int listType;
	List<Currency> currencies;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = (BaseActivity) getActivity();
		listView = (ListView) inflater.inflate(R.layout.portfolio_list, container,false);
		currencies = CurrencyUtils.loadCachedCurrencies(activity);
		adapter = new CurrencyAdapter(activity);
		listView.setAdapter(adapter);
		
		Bundle bundle = getArguments();
		// Bundle.getInt yields 0 for a missing key, so a missing "type" gives list type 0.
		listType = bundle.getInt("type");
		baseCurrencyIndex = bundle.getInt("baseCurrencyIndex");
		baseCurrency = bundle.getString("baseCurrency");
		
		return listView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Paired with the register in onResume so events are only delivered while the fragment is
		// in the foreground.
		EventBus.getDefault().unregister(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBus.getDefault().register(this);
	}

	/**
	 * index is the new base's index in CurrencyUtils.CURRENCY_CODES and label is its code. The cached rates
	 * are reloaded before the rows are redrawn.
	 */
	public void onEventMainThread(LabeledCount lc) {
		baseCurrencyIndex = lc.index;
		baseCurrency = lc.label;
		if (activity != null) {
			currencies = CurrencyUtils.loadCachedCurrencies(activity);
		}
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Cached on each row view through setTag so recycled rows skip the findViewById lookups.
	 */
	static final class ViewHolder {
		TextView equationText;
		TextView    amountText;
		ImageView   flagImage;
	}
	
	final class CurrencyAdapter extends ArrayAdapter<String> {

		LayoutInflater inflater;

		public CurrencyAdapter(Context context) {
			// Resource 0 and no items are added: getCount and getView produce the rows from
			// CURRENCY_CODES themselves.
			super(context, 0);
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// The base currency itself is left out of the list
			return CurrencyUtils.CURRENCY_CODES.length - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.currency_list_item, null);
				holder = new ViewHolder();
				holder.amountText = (TextView) convertView.findViewById(R.id.textView1);
				holder.equationText = (TextView) convertView.findViewById(R.id.textView2);
				holder.flagImage = (ImageView) convertView.findViewById(R.id.imageView1);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Maps a list position to a code index that skips the base. With base index 2,
			// positions 0 and 1 map to codes 0 and 1, and position 2 maps to code 3. Because the
			// count is length − 1, the last position reaches the last code.
			if (position >= baseCurrencyIndex) {
				position = position + 1;
			}

			int resId = CurrencyUtils.getFlagResource(position);
			final String code = CurrencyUtils.CURRENCY_CODES[position];
			// Clears any listener left on a recycled view, so a row whose code is null is not
			// clickable.
			convertView.setOnClickListener(null);
			if (code != null) {
				Currency currency = null;
				if (listType == 0) {
					// The currency pair is swapped by listType so the rate looked up matches the
					// order shown in the row.
					currency = CurrencyUtils.findCurrency(currencies, code, baseCurrency);
				} else {
					currency = CurrencyUtils.findCurrency(currencies, baseCurrency, code);
				}
				// Falls back to "100" when the code equals the base, and to "  ?  " when no cached
				// rate is found.
				String customRate = currency != null ? decimalFormat.format(currency.getRate() * 100.0) : (code.equals(baseCurrency) ? "100" : "  ?  ");
				holder.amountText.setText("100  " + (listType == 0 ? code : baseCurrency));
				holder.equationText.setText("   =   " + customRate + "  " + (listType == 0 ? baseCurrency : code));
				holder.flagImage.setImageDrawable(getResources().getDrawable(resId));

                // Same order as the row text; it is passed on as "c1" and "c2".
                final String first = listType == 0 ? code : baseCurrency;
                final String second = listType == 0 ? baseCurrency : code;

				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (CurrencyListFragment.this.activity != null) {
							Intent intent = new Intent(activity, CurrencyChartActivity.class);
							intent.putExtra("c1", first);
							intent.putExtra("c2", second);
							startActivity(intent);
						}
					}
				});
			}

			return convertView;
		}
	}
}
