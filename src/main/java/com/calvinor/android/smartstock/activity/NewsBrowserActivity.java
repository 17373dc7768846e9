/*
 * Steps through a list of news articles in a WebView, starting at the position passed by the
 * launching intent. Previous and next buttons move the position, and each move reloads the page
 * and the button states through showCurrentNews. A zoom control and a font menu item change the
 * WebView's default font size, and a changed size is saved when the screen pauses. The share item
 * sends the current page's title and link, using the original article address when the page is a
 * formatter page.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ZoomControls;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.http.HttpClient;
import com.calvinor.android.common.utils.UrlRouter;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.NameValuePair;
import com.calvinor.android.smartstock.Edition;
import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstockcn.R;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class NewsBrowserActivity extends BaseActivity {

    WebView webView;

    ProgressBar loadingBar;

    Handler handler = new Handler();

    /**
     * Index into newsList of the article shown; the buttons keep it between 0 and newsCount - 1.
     */
    int position;

    List<NewsItem> newsList;

    NewsItem currentNews;
    int newsCount;
    View prevButton;
    View nextButton;
    TextView titleView;
    String currentUrl;
    /**
     * Set by any zoom click, so onPause writes the preference only after a change.
     */
    boolean fontSizeChanged;
    ZoomControls zoomControls;
    /**
     * Current default font size in points, kept between 12 and 30 by the zoom buttons.
     */
    int webFontSize;

    /**
     * Fades the zoom control from opaque to transparent over 500 ms, then leaves it INVISIBLE so
     * the layout keeps its space.
     */
    Runnable hideZoomRunnable = new Runnable() {
        @Override
        public void run() {

            if (zoomControls != null && zoomControls.getVisibility() == View.VISIBLE) {
                updateZoomButtons();
                Animation fadeOutAnimation = new AlphaAnimation(1, 0);
                fadeOutAnimation.setDuration(500);
                zoomControls.startAnimation(fadeOutAnimation);
                zoomControls.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * The matching fade-in, which only runs when the control is not already visible.
     */
    Runnable showZoomRunnable = new Runnable() {
        @Override
        public void run() {

            if (zoomControls != null && zoomControls.getVisibility() != View.VISIBLE) {
                updateZoomButtons();
                Animation myFadeInAnimation = new AlphaAnimation(0, 1);
                myFadeInAnimation.setDuration(500);
                zoomControls.startAnimation(myFadeInAnimation);
                zoomControls.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops and frees the WebView; any error during teardown is ignored.
        try {
            webView.stopLoading();
            webView.destroy();
        } catch (Throwable t) {
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        boolean hasWebHistory = webView.canGoBack();
        // Back moves through the WebView's own history first; only when there is none does the key
        // reach the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && hasWebHistory) {
            webView.stopLoading();
            webView.goBack();
            handled = true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    final void showCurrentNews() {

        // If the position is out of range, the get throws and currentNews keeps its previous
        // value; with an empty list it stays null and nothing loads.
        try {
            currentNews = newsList.get(position);
        } catch (Exception ex) {
        }

        if (currentNews != null) {
            titleView.setText(currentNews.getTitle());

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
            // The article address is wrapped in a fixed converter URL only in the inter edition,
            // and only when the NEWS_USE_MOBILE preference is on. The article URL is RFC 3986
            // encoded as its u parameter.
            boolean useMobile = Edition.isInterEdition(this)
                    && preferences.getBoolean("NEWS_USE_MOBILE", false);
            if (useMobile) {
                currentUrl = "http://www.google.com/gwt/n?u="
                        + HttpClient.encodeRfc3986(currentNews.getUrl());
            } else {
                currentUrl = currentNews.getUrl();
            }

            // Stopping and clearing first keeps the previous article from staying on screen while
            // the next one loads.
            webView.stopLoading();

            webView.clearView();

            webView.loadUrl(currentUrl);
        }

        // For example, with 5 articles, position 0 disables previous and position 4 disables next.
        // With no articles, both are disabled.
        prevButton.setEnabled(position > 0);
        nextButton.setEnabled(position < newsCount - 1);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();
        // A missing or unreadable news extra falls back to an empty list.
        try {
            newsList = (List<NewsItem>) bundle.getSerializable("news");
        } catch (Exception e) {
            newsList = new ArrayList<NewsItem>();
        }

        try {
            position = bundle.getInt("position");
        } catch (Exception e) {
            position = 0;
        }
        newsCount = newsList.size();

        setContentView(R.layout.news_browser);

        zoomControls = (ZoomControls) findViewById(R.id.zoomControls);
        if (zoomControls != null) {
            zoomControls.setVisibility(View.INVISIBLE);
            zoomControls.setZoomSpeed(100);
            // Each click changes the size by one point and applies it. It then restarts a
            // one-second timer that hides the control once clicks stop.
            zoomControls.setOnZoomInClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webFontSize++;
                    applyFontSize();
                    updateZoomButtons();
                    handler.removeCallbacks(hideZoomRunnable);
                    handler.removeCallbacks(showZoomRunnable);
                    handler.postDelayed(hideZoomRunnable, 1000);
                }
            });
            zoomControls.setOnZoomOutClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    webFontSize--;
                    applyFontSize();
                    updateZoomButtons();
                    handler.removeCallbacks(hideZoomRunnable);
                    handler.removeCallbacks(showZoomRunnable);
                    handler.postDelayed(hideZoomRunnable, 1000);
                }
            });

        }

        prevButton = findViewById(R.id.button_previous);
        nextButton = findViewById(R.id.button_next);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                app.getAnalytics().trackEvent(NewsBrowserActivity.this, "action_news_go_prev");
                // The bound check keeps position in range even if the button is pressed while
                // disabled.
                if (position > 0){
                    position--;
                }

                showCurrentNews();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                app.getAnalytics().trackEvent(NewsBrowserActivity.this, "action_news_go_next");
                if (position < newsCount - 1) {
                    position++;
                }

                showCurrentNews();
            }
        });
        titleView = (TextView) findViewById(R.id.headerTitle);

        webView = (WebView) findViewById(R.id.webview);
        loadingBar = (ProgressBar) findViewById(com.calvinor.android.kit.ad.R.id.loading);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                loadingBar.setProgress(progress);
            }
        });
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return UrlRouter.handleUrl(NewsBrowserActivity.this, url);
            }
        });

        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);

        WebSettings settings = webView.getSettings();

        // JavaScript runs, but pages cannot open windows on their own, and form data and passwords
        // are not saved.
        settings.setJavaScriptEnabled(true);

        settings.setJavaScriptCanOpenWindowsAutomatically(false);

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        settings.setSupportMultipleWindows(false);

        settings.setSaveFormData(false);

        settings.setSavePassword(false);

        // A stored 0 means no size was saved, so the WebView's default size is used and nothing is
        // set.
        webFontSize = PreferenceManager.getDefaultSharedPreferences(this).getInt("news_font_size", 0);
        if (webFontSize == 0) {
            webFontSize = webView.getSettings().getDefaultFontSize();
        } else {
            webView.getSettings().setDefaultFontSize(webFontSize);
        }

        updateZoomButtons();

        setTitle(R.string.news);
    }

    protected final void updateZoomButtons() {
        if (zoomControls != null) {
            // For example, at 30 zoom-in is disabled and at 12 zoom-out is disabled.
            zoomControls.setIsZoomInEnabled(webFontSize < 30);
            zoomControls.setIsZoomOutEnabled(webFontSize > 12);
        }
    }

    private void applyFontSize() {
        fontSizeChanged = true;
        webView.getSettings().setDefaultFontSize(webFontSize);
    }

    boolean loaded = false;

    @Override
    public void onResume() {
        super.onResume();

        // Only the first resume loads an article, so returning to the screen keeps the current
        // page and history.
        if (!loaded) {
            showCurrentNews();
            loaded = true;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the size through PrefsEditorUtils.apply, and only if it changed while the screen
        // was shown.
        if (fontSizeChanged) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this)
                    .edit();
            editor.putInt("news_font_size", webFontSize);
            PrefsEditorUtils.apply(editor);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case com.calvinor.android.kit.ad.R.id.menu_refresh:
                // Reloads currentUrl, the address chosen for the article, not wherever the page
                // has since navigated.
                webView.stopLoading();

                webView.clearView();

                webView.loadUrl(currentUrl);
                break;

            case R.id.menu_share:
                // Shares the page now shown. A null title becomes empty, and with no URL loaded
                // nothing is shared.
                String link = webView.getUrl();
                String title = webView.getTitle();
                if (link != null) {

                    if (title == null) {
                        title = "";
                    }

                    // Share the original article rather than the formatter page
                    if (link.indexOf("news_formatter?url=") > 0) {
                        // Takes the value of the url query parameter; if it appears more than
                        // once, the last one wins.
                        List<NameValuePair> params = URLEncodedUtils.parse(URI.create(link), "utf-8");
                        if (params != null) {
                            for (NameValuePair nameValuePair : params) {
                                if (nameValuePair.getName().equals("url")) {
                                    link = nameValuePair.getValue();
                                }
                            }
                        }
                    }

                    if (link != null) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));
                        // The subject is the share string, and the text is share_news_text filled
                        // with the title and the link, in that order.
                        intent.putExtra(Intent.EXTRA_TEXT, String.format(getString(R.string.share_news_text), title,
                                link));
                        startActivity(Intent.createChooser(intent, getString(R.string.share)));

                        app.getAnalytics().trackEvent(this, "action_share_news");
                    }
                }

                break;

            case R.id.menu_font:
                // Shows the zoom control at once and hides it after one second unless a zoom click
                // restarts the timer.
                handler.removeCallbacks(hideZoomRunnable);
                handler.removeCallbacks(showZoomRunnable);
                handler.post(showZoomRunnable);
                handler.postDelayed(hideZoomRunnable, 1000);
                break;

            default:
                break;
        }

        // Every item also goes to the base class, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

}
