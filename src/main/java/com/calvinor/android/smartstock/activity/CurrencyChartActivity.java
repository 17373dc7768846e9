package com.calvinor.android.smartstock.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.smartstock.asynctask.BitmapLoadTask;
import com.calvinor.android.smartstock.model.URLLoad;
import com.calvinor.android.smartstock.utils.ChartUtils;
import com.calvinor.android.smartstock.utils.DrawableUtils;
import com.calvinor.android.smartstockcn.R;

/**
 * Chart image of the currency pair given by the extras "c1" and "c2" (one unit of c1 in c2), for
 * the ranges of ChartUtils, fetched into the chart cache by BitmapLoadTask like the other chart images.
 */
public class CurrencyChartActivity extends BaseActivity {
    String symbol;
    ImageView chartImage;
    ViewGroup chartRanges;
    int chartIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String c1 = getIntent().getStringExtra("c1");
        final String c2 = getIntent().getStringExtra("c2");
        symbol = "CURRENCY:" + c1 + c2;

        setContentView(R.layout.currency_chart);
        setTitle(c1 + "/" + c2);
        chartImage = (ImageView) findViewById(R.id.chartImage);
        chartRanges = (ViewGroup) findViewById(R.id.chartRanges);
        for (int i = 0; i < chartRanges.getChildCount(); i++) {
            final int index = i;
            chartRanges.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showChart(index);
                }
            });
        }
        showChart(0);
    }

    /**
     * Selects range index and has its image fetched into the chart cache (BitmapLoadTask); the
     * handler shows it when it arrives, unless another range was chosen meanwhile.
     */
    final void showChart(final int index) {
        chartIndex = index;
        for (int i = 0; i < chartRanges.getChildCount(); i++) {
            chartRanges.getChildAt(i).setSelected(i == index);
        }
        chartImage.setImageDrawable(null);
        executeTask(new BitmapLoadTask(this, handler, index, ChartUtils.buildChartUrl(this, symbol, index),
                ChartUtils.chartCacheDuration(index)));
    }

    final ActivityHandler handler = new ActivityHandler(this) {
        @Override
        public void handleMessage(Message msg, Object owner) {
            int index = (Integer) msg.obj;
            if (msg.what != URLLoad.UPDATE_OK || index != chartIndex) {
                return;
            }
            Bitmap bitmap = app.watchlist.getImageCache().getBitmap(ChartUtils.buildChartUrl(CurrencyChartActivity.this,
                    symbol, index), ChartUtils.chartCacheDuration(index));
            if (bitmap != null) {
                BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
                DrawableUtils.applyStyle(drawable, isDarkTheme());
                chartImage.setImageDrawable(drawable);
            }
        }
    };
}
