/*
 * Fetches the chart bitmap for one range index from the watchlist chart cache, marks that index as
 * loaded and posts a UI-thread update to the ImageView tagged "image_" plus the index. In the dark
 * theme the bitmap is first wrapped in a drawable and styled before it is posted.
 */
package com.calvinor.android.smartstock.activity;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.calvinor.android.smartstock.utils.DrawableUtils;
import com.calvinor.android.smartstock.utils.ChartUtils;

final class PositionDetailsImageLoader implements Runnable {
  final PositionDetailsActivity activity;
  final int index;

  PositionDetailsImageLoader(PositionDetailsActivity activity, int index) {
    this.activity = activity;
    this.index = index;
  }

  @Override
  public final void run() {
    // The cache key is the chart URL built from the symbol and index, and the cache duration also
    // depends on the index.
    final Bitmap bitmap = activity.app.watchlist.getChartCache().getBitmap(ChartUtils.buildChartUrl(activity, activity.symbol, index), ChartUtils.chartCacheDuration(index));
    // A null bitmap leaves loadedImages and the view untouched.
    if (bitmap!=null) {
      activity.loadedImages.put(index, true);
      if (activity.isDarkTheme()) {
        // The styling is done before posting, so only setImageDrawable runs on the UI thread.
        final BitmapDrawable drawable = new BitmapDrawable(bitmap);
        DrawableUtils.applyStyle(drawable, true);
        activity.runOnUiThread(new Runnable(){
          @Override
          public void run() {
            // The container or the tagged view may be gone by the time the runnable runs, so both
            // are checked then.
            if (activity.imageContainer != null) {
              ImageView imageView = (ImageView)activity.imageContainer.findViewWithTag("image_"+index);
              if (imageView != null) imageView.setImageDrawable(drawable);
            }
          }
        });
      } else {
        activity.runOnUiThread(new Runnable(){
          @Override
          public void run() {
            if (activity.imageContainer!=null) {
              ImageView imageView = (ImageView)activity.imageContainer.findViewWithTag("image_"+index);
              if (imageView != null) imageView.setImageBitmap(bitmap);
            }
          }
        });
      }
    }
  }
}
