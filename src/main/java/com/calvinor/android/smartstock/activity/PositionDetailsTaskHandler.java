/*
 * Fills one of three sections of PositionDetailsActivity from a task's result message, choosing
 * the section by kind. It drops the message unless it is UPDATE_OK with a non-null object and the
 * activity is not finishing. INFO turns a JSON string into one line per key. RELATED and NEWS
 * replace the rows under each section's title with tappable TextViews that open another screen.
 * Each section is hidden when its list turns out empty.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvinor.android.common.ActivityHandler;
import com.calvinor.android.common.utils.DisplayUtils;
import com.calvinor.android.smartstock.model.News;
import com.calvinor.android.smartstock.model.NewsGroup;
import com.calvinor.android.smartstock.model.NewsItem;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.URLLoad;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Receives the 11000 result of one of the tasks PositionDetailsActivity starts (kind INFO:
 * SymbolInfoTask, RELATED: RelatedStocksTask, NEWS: NewsTask) and shows it in its section.
 */
final class PositionDetailsTaskHandler extends ActivityHandler {
  /**
   * Any kind other than INFO or RELATED reaches the news branch, since that branch is the final
   * else.
   */
  static final int INFO = 0;
  static final int RELATED = 1;
  static final int NEWS = 2;
  final int kind;

  PositionDetailsTaskHandler(PositionDetailsActivity activity, int kind) {
    super(activity);
    this.kind = kind;
  }

  @Override
  public final void handleMessage(Message msg, Object owner) {
    final PositionDetailsActivity activity = (PositionDetailsActivity) owner;
    // Dropping results once the activity is finishing keeps a late task from touching views of a
    // screen that is closing.
    if (msg.what != URLLoad.UPDATE_OK || msg.obj == null || activity.isFinishing()) {
      return;
    }
    if (kind == INFO) {
      // The info is a JSON object whose fields are shown one per line.
      try {
        // If the string is not a JSON object, the exception is swallowed and the info view keeps
        // its earlier text and visibility.
        final JSONObject info = new JSONObject((String) msg.obj);
        final StringBuilder text = new StringBuilder();
        for (Iterator<String> keys = info.keys(); keys.hasNext(); ) {
          final String key = keys.next();
          // A newline goes only before entries after the first, so keys a and b give "a: 1\nb: 2"
          // with no trailing newline.
          text.append(text.length() == 0 ? "" : "\n").append(key).append(": ").append(info.optString(key));
        }
        activity.infoView.setText(text);
        activity.infoView.setVisibility(View.VISIBLE);
      } catch (Exception e) {
      }
    } else if (kind == RELATED) {
      // The cast holds only if a RELATED task posts a List of PositionV2. Rows are cleared first
      // so a repeated result replaces the rows rather than adding to them.
      final List<PositionV2> related = (List<PositionV2>) msg.obj;
      clearRows(activity.relatedView);
      for (final PositionV2 position : related) {
        addRow(activity, activity.relatedView, position.getName() + " (" + position.getSymbol() + ")").setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // A related stock opens another PositionDetailsActivity, keyed by the same symbol and
            // name extras.
            final Intent intent = new Intent(activity, PositionDetailsActivity.class);
            intent.putExtra("symbol", position.getSymbol());
            intent.putExtra("name", position.getName());
            activity.startActivity(intent);
          }
        });
      }
      activity.relatedView.setVisibility(related.isEmpty() ? View.GONE : View.VISIBLE);
    } else {
      // Like the market news list, a News result shows its first group.
      final List<NewsItem> items = new ArrayList<NewsItem>();
      // Either a single NewsGroup or the first group of a non-empty News is shown. Any other
      // object, or an empty News, leaves the list empty and hides the section.
      if (msg.obj instanceof NewsGroup) {
        items.addAll(((NewsGroup) msg.obj).getItems());
      } else if (msg.obj instanceof News && ((News) msg.obj).size() > 0) {
        items.addAll(((News) msg.obj).get(0).getItems());
      }
      clearRows(activity.newsView);
      for (int i = 0; i < items.size(); i++) {
        // The index is copied to a final local so each listener keeps its own row's position.
        final int position = i;
        addRow(activity, activity.newsView, items.get(i).getTitle() + "  " + items.get(i).getDate()).setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            final Bundle bundle = new Bundle();
            // The whole list goes with the tapped index so the browser can start at that item.
            bundle.putSerializable("news", (Serializable) items);
            bundle.putInt("position", position);
            final Intent intent = new Intent(activity, NewsBrowserActivity.class);
            intent.putExtras(bundle);
            activity.startActivity(intent);
          }
        });
      }
      activity.newsView.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
    }
  }

  /**
   * Removes the rows of a section, keeping its title, the first child.
   */
  private static void clearRows(ViewGroup section) {
    // Index 0 is the title. With a title and 3 rows this calls removeViews(1, 3); with only the
    // title it removes nothing.
    if (section.getChildCount() > 1) {
      section.removeViews(1, section.getChildCount() - 1);
    }
  }

  private static TextView addRow(PositionDetailsActivity activity, ViewGroup section, String text) {
    final TextView row = new TextView(activity);
    // 6 dp is converted to pixels so the padding scales with screen density.
    final int padding = DisplayUtils.dipToPx(activity, 6);
    row.setPadding(padding, padding, padding, padding);
    row.setText(text);
    section.addView(row);
    return row;
  }
}
