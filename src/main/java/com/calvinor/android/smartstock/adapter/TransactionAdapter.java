/*
 * Shows an account's transactions, one row per TransactionV2, with a colored type label, a detail
 * string and an overflow menu button. The menu offers removal behind a confirm dialog. Removal
 * deletes through the application's transaction store using portfolioId and accountId, which
 * callers set on the public fields. After a successful delete, the item leaves the backing list,
 * the list redraws, the optional fragment reloads and the hosting TransactionsActivity is marked
 * dirty. Any other menu item opens that activity's transaction dialog for the row's transaction.
 */
package com.calvinor.android.smartstock.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvinor.android.smartstock.Application;
import com.calvinor.android.smartstock.activity.BaseActivity;
import com.calvinor.android.smartstock.activity.TransactionsActivity;
import com.calvinor.android.smartstock.fragment.TransactionsFragment;
import com.calvinor.android.smartstock.model.TransactionV2;
import com.calvinor.android.smartstockcn.R;

import java.util.List;

public final class TransactionAdapter extends ArrayAdapter<TransactionV2> {

    Context context;
    List<TransactionV2> items;

    /**
     * Optional. When null, a delete updates only this adapter's own list.
     */
    public TransactionsFragment fragment;
    /**
     * Passed with the transaction id to deleteTransaction, so both IDs must be assigned before a
     * delete is confirmed.
     */
    public String portfolioId;
    public String accountId;

    public TransactionAdapter(Context context, List<TransactionV2> items) {
        super(context, 0, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater vi =
                (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TransactionViewHolder viewHolder;
        if(convertView == null){
            convertView = vi.inflate(
                    R.layout.transaction_item,
                    null);
            viewHolder = new TransactionViewHolder();

            viewHolder.typeText = (TextView)convertView.findViewById(R.id.textView1);
            viewHolder.detailText = (TextView)convertView.findViewById(R.id.textView2);
            viewHolder.menuButton = (ImageView)convertView.findViewById(R.id.imageView1);
            // mutate() gives this row its own drawable state, so the color filter does not tint
            // the shared icon wherever else it is used.
            Drawable menuIcon =
                    context.getResources().
                            getDrawable(R.drawable.abc_ic_menu_moreoverflow_mtrl_alpha).mutate();
            // The tint follows the theme: dark theme uses the dark secondary-text color, light
            // theme uses the light one. This cast requires the context to be a BaseActivity.
            menuIcon.setColorFilter(
                    ((BaseActivity)context).isDarkTheme()?
                            context.getResources().getColor(R.color.secondary_text_default_material_dark):
                            context.getResources().getColor(R.color.secondary_text_default_material_light),
                    PorterDuff.Mode.MULTIPLY);
            viewHolder.menuButton.setImageDrawable(menuIcon);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (TransactionViewHolder)convertView.getTag();
        }

        final TransactionV2 transaction = items.get(position);
        if(transaction != null){
            int type = transaction.getType();
            // The background is set on the label's parent, so the row area behind the label takes
            // the type color.
            View parentView = (View)viewHolder.typeText.getParent();
            // 0 = buy, 1 = sell, 2 = dividends
            if(type == 0){
                viewHolder.typeText.setText(R.string.type_buy);
                viewHolder.typeText.setTextColor(context.getResources().getColor(R.color.black));
                parentView.setBackgroundColor(context.getResources().getColor(R.color.lightsteelblue));
            } else if(type == 1){
                viewHolder.typeText.setText(R.string.type_sell);
                viewHolder.typeText.setTextColor(context.getResources().getColor(R.color.black));
                parentView.setBackgroundColor(context.getResources().getColor(R.color.chocolate));

            } else if(type == 2){
                viewHolder.typeText.setText(R.string.type_dividends);
                viewHolder.typeText.setTextColor(context.getResources().getColor(R.color.black));
                parentView.setBackgroundColor(context.getResources().getColor(R.color.myGreen));
            }
            viewHolder.detailText.setText(transaction.getDisplayString(context));
            // The listener is replaced on every bind, so a recycled button acts on the row's
            // current transaction rather than on an earlier one.
            final TransactionViewHolder finalViewHolder = viewHolder;
            viewHolder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // The menu is anchored to the row's button, so it opens next to the row that
                    // was tapped.
                    PopupMenu popup = new PopupMenu(context, finalViewHolder.menuButton);
                    popup.inflate(R.menu.transaction_item);
                    popup.show();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public final boolean onMenuItemClick(MenuItem item) {
                            final Application app = (Application)context.getApplicationContext();
                            if(item.getItemId() ==R.id.menu_remove_item) {
                                try {
                                    new AlertDialog.Builder(context)
                                            .setMessage(context.getString(R.string.yousure_delete_single))
                                            .setPositiveButton(
                                                    R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public final void onClick(DialogInterface dialog, int which) {
                                                            // A false result leaves the list, fragment and dirty
                                                            // flag unchanged.
                                                            if (app.dataStore.transactionStore.deleteTransaction(
                                                                    portfolioId, accountId, transaction.getId())) {
                                                                // items is the list handed to the superclass, so
                                                                // removing from it and then notifying redraws the
                                                                // adapter without the row.
                                                                items.remove(transaction);
                                                                notifyDataSetChanged();
                                                                if (fragment != null) {
                                                                    fragment.reloadTransactions();
                                                                }
                                                                ((TransactionsActivity)context).dirty = true;
                                                            }
                                                        }
                                                    })
                                            .setNegativeButton(R.string.cancel, null)
                                            .show();
                                } catch (Exception ex) {
                                    // ignore
                                }
                            } else {
                                // Every menu item other than remove opens the edit dialog, but
                                // only when the context is a TransactionsActivity.
                                if(context instanceof TransactionsActivity) {
                                    ((TransactionsActivity) context).showTransactionDialog(transaction);
                                }
                            }
                            // Returning true marks the menu click as handled.
                            return true;
                        }
                    });
                }
            });
        }
        return convertView;
    }

    static final class TransactionViewHolder {
        TextView typeText;
        TextView detailText;
        ImageView menuButton;
    }
}
