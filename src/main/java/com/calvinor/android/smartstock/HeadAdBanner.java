/*
 * Inserts an AdWhirl banner into a tab's content view, inside the view with id headlistwrapper,
 * after setting global ad targeting keywords. It returns the banner, or null when the view has no
 * such wrapper.
 */
package com.calvinor.android.smartstock;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.AdWhirlTargeting;
import com.calvinor.android.smartstockcn.R;

public final class HeadAdBanner {

	public static AdWhirlLayout attachAdBanner(Activity activity, View tabContentView) {
		AdWhirlLayout adWhirlLayout = null;
		View ad = tabContentView.findViewById(R.id.headlistwrapper);
		if (ad != null) {
			AdWhirlTargeting
					.setKeywords("stock,stocks,fund,open,finance,market,funds,warrent,invest,\u7a9d\u8f6e,\u9999\u6e2f,\u81fa\u5317,\u767d\u9280,\u6046\u751f,\u8d22\u7ecf,\u6052\u751f,\u57fa\u91d1,\u80a1\u7968,hangseng,hong kong,\u4e2d\u56fd,china,money,cash");

			// The wrapper must be a LinearLayout; any other view type throws ClassCastException
			// here.
			LinearLayout layout = (LinearLayout) ad;
			adWhirlLayout = new AdWhirlLayout(activity, "YOUR_ADWHIRL_SDK_KEY");
			LinearLayout.LayoutParams paramsFill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			adWhirlLayout.setTag("adwhirl");
			layout.addView(adWhirlLayout, paramsFill);
		}
		return adWhirlLayout;
	}
}
