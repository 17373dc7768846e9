/*
 * Edits one portfolio, chosen by the "portfolioIndex" extra as an index into
 * dataManager.getPortfolios(). The portfolio's position list is shown in a TouchListView whose
 * rows can be dragged to reorder them, and the list is sorted once before it is shown. Tapping a
 * row opens PositionDetailsActivity for that stock. A search through the inherited searchStock
 * leads to onStockChosen, which inserts the chosen stock at the top of the list. positionsChanged
 * records any drag or addition, and onPause then calls reorder and saves through dataManager.
 */
package com.calvinor.android.smartstock.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.calvinor.android.common.ui.touchlist.TouchListView;
import com.calvinor.android.smartstock.adapter.PortfolioEditorPositionAdapter;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstock.model.SN;
import com.calvinor.android.smartstockcn.R;

import java.util.ArrayList;
import java.util.List;

public class PortfolioEditorActivity extends BaseActivity {

  PortfolioEditorPositionAdapter positionAdapter;

  TextView headerTitle;

  ImageButton searchButton;

  EditText searchEditText;

  /**
   * Set by drops and additions; onPause saves only when it is true.
   */
  public boolean positionsChanged;

  Handler handler;

  PortfolioV2 portfolio;

  TouchListView listView;

  ArrayList<PortfolioV2> portfolios;

  /**
   * Moves a row by removing it and inserting it at the target index, e.g. dragging from 0 to 2
   * turns [A,B,C,D] into [B,C,A,D].
   */
  private TouchListView.DropListener dropListener = new TouchListView.DropListener() {
    @Override
    public final void onDrop(int from, int to) {
      PositionV2 position = positionAdapter.getItem(from);
      positionAdapter.remove(position);
      positionAdapter.insert(position, to);
      positionsChanged = true;
    }
  };

  @Override
  protected final void onStockChosen() {
    try {
      // searchResults and selectedIndex are inherited. Any exception here, such as an index out of
      // range, is swallowed, and the refocus step below still runs.
      SN security = searchResults.get(selectedIndex);
      if (security != null) {
        String symbol = security.symbol;
        String name = security.name;
        boolean exists = false;
        List<PositionV2> positions = portfolio.getPositions();
        int positionSize = positions.size();
        // A stock counts as already present when its symbol equals that of an existing position.
        for (PositionV2 pos : positions) {
          if (pos.getSymbol().equals(symbol)) {
            exists = true;
            break;
          }
        }

        if (exists) {
          Toast.makeText(this, getString(R.string.position_exist), Toast.LENGTH_SHORT).show();
        } else if (positionSize < 40
            && !app.isPositionLimitReached()) {
          PositionV2 item = new PositionV2(symbol, name);
          final List<PositionV2> portfolioPositions = this.portfolio.getPositions();

          // Existing orders are shifted up by one so the new item can take order 0 at the front,
          // e.g. orders 0, 1, 2 become 1, 2, 3.
          for (PositionV2 position : portfolioPositions) {
            position.setOrder(position.getOrder() + 1);
          }
          item.setOrder(0);
          portfolioPositions.add(0, item);
          positionsChanged = true;
          if (this.positionAdapter != null) {
            this.positionAdapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, getString(R.string.too_many_positions_when_add), Toast.LENGTH_SHORT).show();
        }
      }
    } catch (Exception e) {
      //ignore
    }

    // After one second, and only if the screen is still resumed, the search box gets focus plus a
    // synthetic touch down and up, ready for the next search.
    handler.postDelayed(new Runnable() {
      public void run() {
        if (resumed) {
          searchEditText.requestFocus();
          searchEditText.dispatchTouchEvent(MotionEvent.obtain(
              SystemClock.uptimeMillis(),
              SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 0, 0, 0));
          searchEditText.dispatchTouchEvent(MotionEvent.obtain(
              SystemClock.uptimeMillis(),
              SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 0, 0, 0));
        }
      }
    }, 1000);
  }

  @Override
  public void onPause() {
    super.onPause();
    if (this.positionsChanged && portfolio != null) {
      // reorder runs before save, and only when something changed and a portfolio is loaded.
      portfolio.reorder();
      this.dataManager.savePortfolios();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
    
    // Expects the extras and a valid index; missing extras or an out-of-range index throws during
    // onCreate.
    int portfolioIndex = getIntent().getExtras().getInt("portfolioIndex");
    portfolios = dataManager.getPortfolios();
    portfolio = portfolios.get(portfolioIndex);

    setContentView(R.layout.portfolio_editor);
    setRefreshPending(false);

    listView = (TouchListView) findViewById(R.id.list);
    // The positions are sorted with sort type 0 before the adapter is built, so the list opens in
    // that order.
    portfolio.sort(0, appSettings.getQuotes());
    positionAdapter = new PortfolioEditorPositionAdapter(this, portfolio.getPositions());
    positionAdapter.portfolio = portfolio;
    listView.setAdapter(positionAdapter);
    listView.setDropListener(dropListener);
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        try {
          // The row's position is read back from the adapter. Any failure is swallowed, and then
          // no detail screen opens.
          PositionV2 clickedPosition = (PositionV2) parent.getAdapter().getItem(position);
          Bundle bundle = new Bundle();
          bundle.putString("symbol", clickedPosition.getSymbol());
          bundle.putString("name", clickedPosition.getName());
          bundle.putString("portfolio", portfolio.getName());

          Intent i = new Intent(PortfolioEditorActivity.this, PositionDetailsActivity.class);
          i.putExtras(bundle);
          PortfolioEditorActivity.this.startActivity(i);
        } catch (Exception e) {
        }
      }
    });

    headerTitle = (TextView) findViewById(R.id.headerTitle);
    String portfolioName = portfolio.getName();
    // A portfolio without a name falls back to the unknown-group label in the title.
    if (portfolioName == null) {
      portfolioName = getString(R.string.unknown_group);
    }

    setTitle(String.format(getString(R.string.edit_portfolio), portfolioName));
    headerTitle.setText(R.string.sort_position_prompt);

    searchButton = (ImageButton) findViewById(R.id.searchButton);
    searchEditText = (EditText) findViewById(R.id.searchEditText);

    searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // The search key is consumed even when the trimmed term is empty; a search runs only for a
        // non-empty term.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          final String term = searchEditText.getText().toString().trim();
          if (!TextUtils.isEmpty(term)) {
            searchStock(term, true);
          }
          return true;
        }
        return false;
      }
    });

    searchButton.setOnClickListener(new View.OnClickListener() {
      public final void onClick(View v) {
        final String term = searchEditText.getText().toString().trim();
        if (!TextUtils.isEmpty(term)) {
          searchStock(term, true);
        }
      }
    });
  }
}
