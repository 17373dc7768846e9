/*
 * Shows the terms of use on first run, then a guide page, and then stores display defaults and
 * opens Launcher. The TERMS_OF_USE preference value 2 means accepted, and any other value,
 * including the default 0 when the key is missing, shows the terms. Accepting writes 2 and swaps
 * the container to a WebView with the bundled faq.html. It also hides Accept and turns Reject into
 * an OK button that proceeds. Rejecting finishes the screen. When the terms are already accepted,
 * onCreate goes straight to saveDefaultsAndStartLauncher.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calvinor.android.common.PrefsEditorUtils;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.utils.LocaleUtils;
import com.calvinor.android.smartstockcn.R;

public class PreLauncherActivity extends BaseActivity {

  TextView titleView;
  LinearLayout container;
  Button acceptButton;
  Button rejectButton;

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final boolean handled;
    switch (item.getItemId()) {
      // The home item is consumed without any action, so it does not leave this screen.
      case android.R.id.home:
        handled = true;
        break;
      default:
        handled = super.onOptionsItemSelected(item);
        break;
    }
    return handled;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.pre_launcher);
    titleView = (TextView)findViewById(R.id.headerTitle);
      container = (LinearLayout)findViewById(R.id.container);

      // The fade-in plays for the container's children as they are laid out.
      Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
      LayoutAnimationController controller = new LayoutAnimationController(animation);
      container.setLayoutAnimation(controller);

    acceptButton = (Button)findViewById(R.id.button1);
    rejectButton = (Button)findViewById(R.id.button2);

    boolean wait = false;

    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    int status = settings.getInt("TERMS_OF_USE",0);

    if (status !=2) {
      wait = true;
      TextView textView = new TextView(this);
      textView.setTextAppearance(this, R.style.TextAppearance_AppCompat_Medium);
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
      textView.setLineSpacing(0.2f, 1.1f);
      // 10dp is converted to pixels so the padding scales with screen density.
      int padding = DisplayUtils.dipToPx(this, 10);
      textView.setPadding(padding, padding, padding, padding);
      titleView.setText(R.string.termsofuse);
      // The terms text is a format string that takes the app's display name.
      textView.setText(String.format(getString(R.string.terms), app.getDisplayName()));
      // Clears whatever the layout placed in the container before adding the terms text.
      container.removeAllViews();
      container.addView(textView);
        acceptButton.setText(com.calvinor.android.kit.ad.R.string.accept);
        rejectButton.setText(R.string.reject);

        acceptButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {

          // The value 2 matches the check above and SplashActivity.isTermsPending, so later
          // launches skip the terms.
          int status = 2;
            SharedPreferences.Editor settingsEditor = settings.edit();
            settingsEditor.putInt("TERMS_OF_USE",status);

          // The status is committed before the guide is shown, so it persists even if the user
          // leaves from the guide page.
          PrefsEditorUtils.commit(settingsEditor);

          titleView.setText(R.string.guide);
          container.removeAllViews();
          WebView webView = new WebView(PreLauncherActivity.this);
            webView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
          container.addView(webView);
            webView.loadUrl("file:///android_asset/faq.html");
          // INVISIBLE keeps the button's space in the layout, unlike GONE.
          acceptButton.setVisibility(View.INVISIBLE);
          rejectButton.setText(R.string.ok);
          // Replaces the finish listener set below, so the same button now moves on to Launcher.
          rejectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
              saveDefaultsAndStartLauncher();
            }
          });

        }
      });
        rejectButton.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {
          // Leaves without writing the status, so the terms appear again on the next launch.
          finish();
        }
      });
    }
    // wait stays false only when the status is already 2.
    if (!wait) {
      saveDefaultsAndStartLauncher();
    }
  }

  /**
   * Writes FONT, BACKGROUND and COLOR only when each is absent, which keeps existing user choices.
   * FONT becomes "1" on large screens and "0" otherwise. COLOR becomes "1" for a simplified
   * Chinese locale and "0" otherwise. These are the keys SplashActivity checks, so once they are
   * written the next launch skips this screen.
   */
  void saveDefaultsAndStartLauncher() {
    final boolean large = DisplayUtils.isLargeScreen(this);
    final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    final SharedPreferences.Editor editor = settings.edit();
    if (!settings.contains("FONT")) {
      editor.putString("FONT", (large ? "1" : "0") );
    }
    if (!settings.contains("BACKGROUND")) {
      editor.putString("BACKGROUND", "0");
    }
    if (!settings.contains("COLOR")) {
      if (LocaleUtils.isSimplifiedChinese(this)) {
        editor.putString("COLOR", "1");
      } else {
        editor.putString("COLOR", "0");
      }
    }
    PrefsEditorUtils.commit(editor);
    startActivity(new Intent(this, Launcher.class));
    // Finishing removes this screen from the back stack, so Back from Launcher does not return
    // here.
    finish();
  }
}
