/*
 * Handles a pick in a portfolio chooser dialog, where which indexes the list given at
 * construction. It adds the activity's symbol as the new first position of the chosen portfolio
 * unless the symbol is already there or a limit is hit. After adding, it saves, shows a
 * confirmation and rebuilds the options menu.
 */
package com.calvinor.android.smartstock.activity;

import android.content.DialogInterface;
import android.widget.Toast;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.model.PortfolioV2;
import com.calvinor.android.smartstock.model.PositionV2;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

final class PositionDetailsPortfolioPicker implements DialogInterface.OnClickListener{
  final PositionDetailsActivity activity;
  final List<PortfolioV2> portfolios;
  PositionDetailsPortfolioPicker(PositionDetailsActivity activity,List<PortfolioV2> portfolios) {
    this.activity = activity;
    this.portfolios = portfolios;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    final PortfolioV2 portfolio = portfolios.get(which);
    List<PositionV2> positions = portfolio.getPositions();
    // The count is taken before any add and is used for the limit check below.
    final int count = positions.size();
    boolean found = false;
    for (PositionV2 position: positions) {
      // The symbol comparison is exact and case-sensitive.
      if (position.getSymbol().equals(activity.symbol)) {
        found = true;
        break;
      }
    }
    if (found) {
      Toast.makeText(activity, activity.getString(R.string.position_exist), Toast.LENGTH_SHORT).show();
    } else {
      Application app = activity.app;
      // Refuses when the portfolio already has 40 or more positions, or when app.isPositionLimitReached()
      // returns true.
      if (count >=40 || app.isPositionLimitReached()) {
        Toast.makeText(activity, activity.getString(R.string.too_many_positions_when_add), Toast.LENGTH_SHORT).show();
      } else {
        PositionV2 position = new PositionV2(activity.symbol, activity.name);
        positions = portfolio.getPositions();
        // Shifts every existing order up by one so the new position at order 0 sorts first. For
        // example, orders 0,1,2 become 1,2,3.
        for (PositionV2 pos:positions) {
          pos.setOrder(pos.getOrder() + 1);
        }
        position.setOrder(0);
        positions.add(0, position);
        activity.dataManager.savePortfolios();
        String portfolioAdded = String.format(activity.getString(R.string.add_to_portfolio_ok), portfolio.getName());
        Toast.makeText(activity, portfolioAdded, Toast.LENGTH_SHORT).show();
        // Rebuilds the options menu so it reflects the new position.
        activity.supportInvalidateOptionsMenu();
      }
    }
  }
}
