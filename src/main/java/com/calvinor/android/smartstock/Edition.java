/*
 * Derives the build edition from the package name and picks the matching index source;
 * MarketUtils.loadStocks uses that source for its default symbols.
 */
package com.calvinor.android.smartstock;

import android.content.Context;

import com.calvinor.android.smartstock.index.ChinaIndexSource;
import com.calvinor.android.smartstock.index.GlobalIndexSource;
import com.calvinor.android.smartstock.index.HongKongIndexSource;
import com.calvinor.android.smartstock.index.IndexSource;

public final class Edition {
	
	public static boolean isMainEdition(Context context) {
		// FULL_EDITION and COMPLETE_EDITION are both 1, so this holds for any package that matches
		// neither edition substring.
		return getEditionType(context) == COMPLETE_EDITION;
	}

	public static boolean isInterEdition(Context context) {
		return getEditionType(context) == INTER_EDITION;
	}

	public static final int FULL_EDITION = 1;
	public static final int COMPLETE_EDITION = 1;
	public static final int CN_EDITION = 0;
	public static final int INTER_EDITION = 2;
	
	public static int getEditionType(Context context) {
		String pName = context.getPackageName();
		int i;
		// The tests run in order, so a package name containing both substrings counts as
		// CN_EDITION.
		if (pName.contains("stockcn")) {
			i = CN_EDITION;
		} else if (pName.contains("stockinter")) {
			i = INTER_EDITION;
		} else {
			i = FULL_EDITION;
		}
		return i;
	}
	
	public static IndexSource createEditionProvider(Context context) {
		IndexSource source = null;
		switch (Edition.getEditionType(context)) {
		case Edition.FULL_EDITION:  // 总版
			source = new HongKongIndexSource(context);
			break;
		case Edition.CN_EDITION:
			source = new ChinaIndexSource(context);
			break;
		case Edition.INTER_EDITION:
			source = new GlobalIndexSource(context);
			break;
		default:
			source = new ChinaIndexSource(context);
		}
		return source;
	}
	
}
