// Stand-in for the kankan wheel widget (not served here): base of a wheel's item adapter; rows are
// inflated from an item layout and labelled with the item's text.
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

    private final Context itemContext;
    private final int itemResource;
    private int itemTextResource;

    protected AbstractWheelTextAdapter(Context context, int itemResource) {
        this.itemContext = context;
        this.itemResource = itemResource;
    }

    /** Sets the id of the TextView in the item layout that gets the item's text. */
    public void setItemTextResource(int textViewResource) {
        this.itemTextResource = textViewResource;
    }

    /** The count of items. */
    public abstract int getItemsCount();

    /** The text of an item. */
    protected abstract CharSequence getItemText(int index);

    /** The row view of an item, reusing cachedView when given. */
    public View getItem(int index, View cachedView, ViewGroup parent) {
        View view = cachedView;
        if (view == null) {
            view = LayoutInflater.from(itemContext).inflate(itemResource, parent, false);
        }
        View text = itemTextResource != 0 ? view.findViewById(itemTextResource) : view;
        if (text instanceof TextView) {
            ((TextView) text).setText(getItemText(index));
        }
        return view;
    }
}
