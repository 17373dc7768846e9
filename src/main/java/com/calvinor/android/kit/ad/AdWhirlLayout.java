package com.calvinor.android.kit.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvinor.android.common.AbsApplication;
import com.calvinor.android.kit.ad.model.AdNetworkConfig;
import com.calvinor.android.kit.ad.model.AdStyle;
import com.calvinor.android.kit.ad.network.AdNetworkAdapter;
import com.calvinor.android.kit.ad.util.AdUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Banner slot. Loads the slot's rations through RationLoader, picks a network by weight and lets
 * its adapter load; a failed network rolls over to the next untried one in priority order, and
 * when all have failed the default ad is shown. A shown ad is rotated after the cycle time.
 */
public final class AdWhirlLayout extends RelativeLayout {

    public final WeakReference<Activity> activityRef;
    /** The view group the adapters add their views to: this layout. */
    public final WeakReference<RelativeLayout> containerRef;
    public final Handler handler = new Handler();
    public final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    public final RationLoader configManager;
    public final Palette palette = new Palette();
    /** Adapters started and not yet dropped; the activity pauses and resumes them. */
    public final List<AdNetworkAdapter> adapters = new CopyOnWriteArrayList<AdNetworkAdapter>();
    /** True while the hosting activity is visible; rotation waits otherwise. */
    public boolean active = true;

    private AdNetworkAdapter current;
    private final List<AdNetworkConfig> tried = new ArrayList<AdNetworkConfig>();
    private View placeholder;
    private boolean destroyed;
    private final Random random = new Random();

    /**
     * Colours of the custom banners. RationLoader parses "background_color_rgb" into
     * bgRed/bgGreen/bgBlue and "text_color_rgb" into textRed/textGreen/textBlue of AdStyle.
     */
    public static final class Palette {
        public int bgRed, bgGreen, bgBlue;
        public int textRed = 255, textGreen = 255, textBlue = 255;
    }

    public AdWhirlLayout(Activity activity, String key) {
        super(activity);
        this.activityRef = new WeakReference<Activity>(activity);
        this.containerRef = new WeakReference<RelativeLayout>(this);
        this.configManager = new RationLoader(new WeakReference<Context>(activity.getApplicationContext()), key);
        // the config may come from the network, so it loads off the UI thread
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                configManager.loadConfig();
                handler.post(rotateTask);
            }
        }, 0, TimeUnit.SECONDS);
    }

    private final Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            AdStyle style = configManager.getConfig();
            // null: no banner ration with weight, nothing to show
            if (destroyed || style == null) {
                return;
            }
            if (!active || (current != null && current.isOverlayShown())) {
                scheduleRotation();
                return;
            }
            palette.bgRed = style.bgRed;
            palette.bgGreen = style.bgGreen;
            palette.bgBlue = style.bgBlue;
            palette.textRed = style.textRed;
            palette.textGreen = style.textGreen;
            palette.textBlue = style.textBlue;
            tried.clear();
            start(pickByWeight());
        }
    };

    private AdNetworkConfig pickByWeight() {
        List<AdNetworkConfig> rations = configManager.rations;
        double r = random.nextDouble() * configManager.weightTotal;
        double sum = 0;
        for (AdNetworkConfig ration : rations) {
            sum += ration.ratio;
            if (r < sum) {
                return ration;
            }
        }
        return rations.get(rations.size() - 1);
    }

    private void start(AdNetworkConfig ration) {
        tried.add(ration);
        AdNetworkAdapter adapter = AdNetworkAdapter.create(this, ration);
        if (adapter == null) {
            loadNextAd();
            return;
        }
        current = adapter;
        adapters.add(adapter);
        try {
            adapter.load();
            adapter.scheduleTimeout();
        } catch (Throwable e) {
            loadNextAd();
        }
    }

    public AdNetworkAdapter currentAdapter() {
        return current;
    }

    /**
     * The current network failed: tries the next untried ration by priority, else the default ad.
     */
    public void loadNextAd() {
        final AdNetworkAdapter failed = current;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // a late second report about the same network is dropped
                if (destroyed || failed != current) {
                    return;
                }
                List<AdNetworkConfig> rations = configManager.rations;
                if (rations != null) {
                    for (AdNetworkConfig ration : rations) {
                        if (!tried.contains(ration)) {
                            start(ration);
                            return;
                        }
                    }
                }
                loadDefaultAd();
            }
        });
    }

    /**
     * No network ad: shows the default ad if nothing is shown yet, and tries again after the cycle.
     */
    public void loadDefaultAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (destroyed) {
                    return;
                }
                Activity activity = activityRef.get();
                if (placeholder == null && getChildCount() == 0 && activity != null) {
                    ImageView view = new ImageView(activity);
                    view.setImageResource(R.drawable.ad_blend);
                    view.setScaleType(ImageView.ScaleType.FIT_XY);
                    placeholder = view;
                    addView(view, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            AdUtils.scale(50, AdUtils.getDensity(activity))));
                }
                scheduleRotation();
            }
        });
    }

    public void dismissPlaceholder() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (placeholder != null) {
                    removeView(placeholder);
                    placeholder = null;
                }
            }
        });
    }

    /**
     * Whether the adapter may show its ad: only the current one. Its first success starts the
     * cycle towards the next rotation.
     */
    public boolean tryShow(AdNetworkAdapter adapter, boolean firstAttempt) {
        if (destroyed || adapter != current) {
            return false;
        }
        if (firstAttempt) {
            scheduleRotation();
        }
        return true;
    }

    /**
     * Shows the view as the banner in place of the former ones.
     */
    public void addBanner(View view) {
        removeAllViews();
        placeholder = null;
        if (view.getLayoutParams() == null) {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            addView(view, params);
        } else {
            addView(view);
        }
        dropFormerAdapters();
    }

    private void dropFormerAdapters() {
        for (AdNetworkAdapter adapter : adapters) {
            if (adapter != current) {
                adapters.remove(adapter);
                adapter.destroy();
            }
        }
    }

    public void reportShown(int type) {
        Activity activity = activityRef.get();
        if (activity == null) {
            return;
        }
        Map<String, String> map = new HashMap<String, String>();
        map.put("type", "" + type);
        map.put("typeName", AdUtils.networkName(type));
        ((AbsApplication) activity.getApplication()).getAnalytics().trackEvent(activity, "ad_banner_shown", map);
    }

    /**
     * An overlay of the current ad (opened or closed) holds or restarts the rotation.
     */
    public void refreshLayout() {
        if (current != null && current.isOverlayShown()) {
            handler.removeCallbacks(rotateTask);
        } else {
            scheduleRotation();
        }
    }

    private void scheduleRotation() {
        handler.removeCallbacks(rotateTask);
        AdStyle style = configManager.getConfig();
        if (!destroyed && active && style != null) {
            handler.postDelayed(rotateTask, style.refreshSeconds * 1000L);
        }
    }

    /**
     * The hosting activity became visible (View.VISIBLE) or hidden: rotation runs only while
     * visible.
     */
    public void setActivityVisibility(int visibility) {
        active = visibility == View.VISIBLE;
        if (active) {
            scheduleRotation();
        } else {
            handler.removeCallbacks(rotateTask);
        }
    }

    public void destroy() {
        destroyed = true;
        handler.removeCallbacksAndMessages(null);
        executor.shutdownNow();
        for (AdNetworkAdapter adapter : adapters) {
            adapter.destroy();
        }
        adapters.clear();
        current = null;
        removeAllViews();
    }

    /**
     * Adds an adapter's ready view as the banner.
     */
    public static final class AddViewRunnable implements Runnable {
        private final AdWhirlLayout layout;
        private final View view;

        public AddViewRunnable(AdWhirlLayout layout, View view) {
            this.layout = layout;
            this.view = view;
        }

        @Override
        public void run() {
            layout.addBanner(view);
        }
    }

    /**
     * Reveals the view an adapter loaded off-screen at index 0 of the layout, as the banner.
     */
    public static final class ShowViewRunnable implements Runnable {
        private final AdWhirlLayout layout;

        public ShowViewRunnable(AdWhirlLayout layout) {
            this.layout = layout;
        }

        @Override
        public void run() {
            View view = layout.getChildAt(0);
            if (view == null) {
                return;
            }
            for (int i = layout.getChildCount() - 1; i > 0; i--) {
                layout.removeViewAt(i);
            }
            layout.placeholder = null;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            view.setLayoutParams(params);
            layout.dropFormerAdapters();
        }
    }
}
