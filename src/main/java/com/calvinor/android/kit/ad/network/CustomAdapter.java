/*
 * Shows a house banner built from an AdUnit supplied by the layout's config manager. load
 * schedules FetchConfigRunnable on the layout's executor. It fetches the unit there, then posts
 * ShowBannerRunnable to the layout's handler, which builds the views and hands them to
 * layout.addBanner. A type 2 unit gets a text banner with an icon picked by time and a focus
 * frame; a type 1 unit gets an image banner that loads asynchronously. Both banner kinds open the
 * unit's redirect URL when clicked, and clearListener releases a pending image load.
 */
package com.calvinor.android.kit.ad.network;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvinor.android.kit.ad.AdWhirlLayout;
import com.calvinor.android.kit.ad.ImageLoaderTask;
import com.calvinor.android.kit.ad.R;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;
import com.calvinor.android.kit.ad.model.AdUnit;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.util.concurrent.TimeUnit;

/**
 * Custom Adapter.
 */
public final class CustomAdapter extends AdNetworkAdapter {
  /**
   * Filled in by FetchConfigRunnable and read by ShowBannerRunnable, which is posted only when
   * this is not null.
   */
  AdUnit adInfo;
  /**
   * Set only for image banners that have an image URL.
   */
  ImageLoaderTask imageTask;

  public CustomAdapter(AdWhirlLayout layout, AdNetworkConfig config) {
    super(layout, config);
  }

  /**
   * Runs on the layout's executor. If the unit is missing it falls back to the default ad right
   * there; otherwise it passes view work to the handler.
   */
  private static final class FetchConfigRunnable implements Runnable {
    private CustomAdapter adapter;

    public FetchConfigRunnable(CustomAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void run() {
      AdWhirlLayout layout = adapter.layoutRef.get();
      if (layout == null) {
        return;
      }
      // The config's networkId selects which unit is loaded.
      adapter.adInfo = layout.configManager.loadAd(adapter.adConfig.networkId);
      if (adapter.adInfo == null) {
        layout.loadDefaultAd();
      } else {
        layout.handler.post(new ShowBannerRunnable(adapter));
      }
    }
  }

  private static final class ShowBannerRunnable implements Runnable {
    private CustomAdapter adapter;

    public ShowBannerRunnable(CustomAdapter adapter) {
      this.adapter = adapter;
    }

    @Override
    public final void run() {
      // Set before tryShow, so the timeout task stays quiet even if the layout declines this
      // adapter.
      adapter.loaded = true;
      AdWhirlLayout layout = adapter.layoutRef.get();
      if (layout == null) {
        return;
      }
      // try to show this adapter
      if (!layout.tryShow(adapter, true)) {
        // Declined: no view is built and no impression is reported, though loaded stays true.
        return;
      }
      Activity activity = layout.activityRef.get();
      if (activity == null) {
        return;
      }
      // The impression is reported before the type is checked, so it is also reported when an
      // unknown type falls back to the default ad below.
      layout.reportShown(adapter.adConfig.type);
      if (adapter.adInfo.type == 2) {
        AdUnit adInfo = adapter.adInfo;
        final Activity targetActivity = layout.activityRef.get();
        if (targetActivity != null) {
          // Sizes are scaled from a 320 by 50 banner by screen density; width is used only for the
          // focus frame's intrinsic width.
          double density = AdUtils.getDensity(targetActivity);
          double width = AdUtils.scale(320, density);
          double height = AdUtils.scale(50, density);
          double iconWidth = AdUtils.scale(40, density);
          double iconPadLeft = AdUtils.scale(4, density);
          double iconPadRight = AdUtils.scale(6, density);
          RelativeLayout adsLayout = new RelativeLayout(targetActivity);
          adsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
              (int) height));
          // The background and text colors come from the layout's palette.
          adsLayout.setBackgroundColor(Color.rgb(layout.palette.bgRed, layout.palette.bgGreen,
              layout.palette.bgBlue));
          ImageView bgView = new ImageView(targetActivity);
          adsLayout.addView(bgView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
              (int) height));
          bgView.setImageResource(R.drawable.ad_blend);
          bgView.setScaleType(ImageView.ScaleType.FIT_XY);
          // Eight radii are the x and y radius of each of the four corners, all 2, giving an
          // orange 2-pixel rounded outline.
          float[] outerR = new float[] { 2, 2, 2, 2, 2, 2, 2, 2 };
          RoundRectShape rr = new RoundRectShape(outerR, null, outerR);
          ShapeDrawable drawable = new ShapeDrawable(rr);
          drawable.setIntrinsicWidth((int) width);
          drawable.setIntrinsicHeight((int) height);
          drawable.getPaint().setStyle(Paint.Style.STROKE);
          drawable.getPaint().setColor(Color.rgb(255, 165, 0));
          drawable.getPaint().setStrokeWidth(2.0f);
          ImageView focusView = new ImageView(targetActivity);
          RelativeLayout.LayoutParams focusParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.FILL_PARENT, (int) height);
          focusView.setImageDrawable(drawable);
          focusView.setScaleType(ImageView.ScaleType.FIT_XY);
          // The tag "focus" is how the focus listener finds this frame, which starts hidden.
          focusView.setTag("focus");
          adsLayout.addView(focusView, focusParams);
          focusView.setVisibility(View.GONE);
          ImageView icon = new ImageView(targetActivity);
          double tmp = System.currentTimeMillis();
          // pick one of the default icons by current time
          int resId = R.drawable.ad_default_5;
          final int ARRAY_SIZE = 6;
          // The remainder of the time in ms divided by 6 picks one of six icons: 1000003 % 6 = 1
          // selects ad_default_2.
          tmp = Math.floor(tmp % ARRAY_SIZE);
          if (((int) tmp) == 0) {
            resId = R.drawable.ad_default_1;
          } else if (((int) tmp) == 1) {
            resId = R.drawable.ad_default_2;
          } else if (((int) tmp) == 2) {
            resId = R.drawable.ad_default_3;
          } else if (((int) tmp) == 3) {
            resId = R.drawable.ad_default_4;
          } else if (((int) tmp) == 4) {
            resId = R.drawable.ad_default_5;
          } else if (((int) tmp) == 5) {
            resId = R.drawable.ad_default_6;
          }
          icon.setImageResource(resId);
          // A fixed id lets the text view be placed RIGHT_OF the icon.
          icon.setId(10);
          icon.setPadding((int) iconPadLeft, 0, (int) iconPadRight, 0);
          icon.setScaleType(ImageView.ScaleType.FIT_XY);
          // The width argument is the scaled banner height and the height argument the scaled 40,
          // so the icon box is height wide by iconWidth tall.
          RelativeLayout.LayoutParams icoParams = new RelativeLayout.LayoutParams((int) height,
              (int) iconWidth);
          icoParams.addRule(RelativeLayout.CENTER_VERTICAL);
          adsLayout.addView(icon, icoParams);
          TextView textView = new TextView(targetActivity);
          textView.setLineSpacing(3, 1);
          String text = adInfo.text;
          textView.setText(text);
          textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
          textView.setTextColor(Color.rgb(layout.palette.textRed,
              layout.palette.textGreen, layout.palette.textBlue));
          textView.setTextSize(14.0f);
          RelativeLayout.LayoutParams txtParams = new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.WRAP_CONTENT, (int) height);
          txtParams.addRule(RelativeLayout.RIGHT_OF, icon.getId());
          textView.setPadding(0, 0, (int) iconPadLeft, 0);
          txtParams.addRule(RelativeLayout.CENTER_VERTICAL);
          textView.setGravity(Gravity.CENTER_VERTICAL);
          adsLayout.addView(textView, txtParams);
          // The redirect URL is stored as the tag and read back as the URL to open on click.
          adsLayout.setTag(adInfo.redirectUrl);
          // The frame is shown only while the banner has focus, which setFocusable below makes
          // possible.
          adsLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public final void onFocusChange(View v, boolean hasFocus) {
              if (v != null) {
                // show the focus frame only while focused
                View vb = v.findViewWithTag("focus");
                if (vb != null) {
                  if (hasFocus) {
                    vb.setVisibility(View.VISIBLE);
                  } else {
                    vb.setVisibility(View.GONE);
                  }
                }
              }
            }
          });

          adsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
              try {
                // Reads back the tag set above; a null or empty URL does nothing. Otherwise the
                // URL opens as ACTION_VIEW in a new task, and any failure, such as no app to
                // handle it, is swallowed.
                String url = (String) v.getTag();
                if (!TextUtils.isEmpty(url)) {
                  url.toLowerCase().startsWith("http");
                  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                  intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                  targetActivity.startActivity(intent);
                }
              } catch (final Exception e) {
                // nothing to do here
              }
            }
          });
          adsLayout.setFocusable(true);
          adsLayout.setClickable(true);
          // The finished banner goes to the layout, which owns it from here.
          layout.addBanner(adsLayout);
        }
      } else if (adapter.adInfo.type == 1) {
        // The returned task is kept so that clearListener can release it.
        adapter.imageTask = buildImageBanner(layout, adapter.adInfo);
      } else {
        // Unknown unit type: a disabled config falls back to the default ad, while an enabled one
        // shows nothing.
        if (!adapter.adConfig.enabled) {
          // display default ad
          layout.loadDefaultAd();
          return;
        }
      }
      // For text and image banners, the placeholder is dismissed only when the config is disabled.
      if (!adapter.adConfig.enabled) {
        layout.dismissPlaceholder();
      }
    }
  }

  /**
   * Builds an image banner whose picture loads asynchronously; returns the task so clearListener
   * can cancel it, or null when there is no image URL or activity.
   */
  private static ImageLoaderTask buildImageBanner(final AdWhirlLayout layout, final AdUnit adInfo) {
    final Activity activity = layout.activityRef.get();
    if (activity == null) {
      return null;
    }
    ImageLoaderTask imageTask = null;
    double density = AdUtils.getDensity(activity);
    AdUtils.scale(320, density);
    double height = AdUtils.scale(50, density);
    RelativeLayout adsLayout = new RelativeLayout(activity);
    adsLayout.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        (int) height));
    ImageView adImageView = new ImageView(activity);
    adImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    // Without an image URL the banner is still added, with an empty image, and null is returned.
    if (!TextUtils.isEmpty(adInfo.imageUrl)) {
      imageTask = new ImageLoaderTask(activity, adImageView, adInfo.imageUrl);
      // The image loads asynchronously into adImageView.
      imageTask.execute(Integer.valueOf(1));
    }
    adsLayout.setTag(adInfo.redirectUrl);
    adsLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public final void onClick(View v) {
        try {
          String url = (String) v.getTag();
          if (!TextUtils.isEmpty(url)) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
          }
        } catch (final Exception e) {
          // nothing to do here
        }
      }
    });
    adsLayout.setFocusable(true);
    adsLayout.setClickable(true);
    // The image fills the width at banner height, centered in the banner.
    RelativeLayout.LayoutParams adsParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
        (int) height);
    adsParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    adsLayout.addView(adImageView, adsParams);
    layout.addBanner(adsLayout);
    return imageTask;
  }
  @Override
  public final void load() {
    AdWhirlLayout layout = layoutRef.get();
    if (layout == null) {
      return;
    }
    new StringBuilder().append(getLogPrefix()).append("@Custom...");
    // A zero delay runs the fetch as soon as the executor can, off the calling thread.
    layout.executor.schedule(new FetchConfigRunnable(this), 0, TimeUnit.SECONDS);
  }

  @Override
  public final void clearListener() {
    // Nulled after release, so repeated calls do nothing.
    if (imageTask != null) {
      imageTask.release();
      imageTask = null;
    }
  }
}
