/*
 * Adapts a MenuItem array to list rows built in code as TextViews: the name and description on two
 * lines, with the pay type's icon on the left. Null slots are dropped once in the constructor, so
 * positions count only real items, and the list never changes afterwards.
 */
package com.vellazo.sdk.commons.ui;

import java.util.ArrayList;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.vellazo.sdk.model.MenuItem;
import com.vellazo.sdk.paytype.PayType;

/**
 * The rows of a purchase or top-up list: each item's icon, name and description. Empty slots are
 * left out.
 */
public class ItemAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<MenuItem> items = new ArrayList<MenuItem>();

	/**
	 * A null array throws NullPointerException in the for-each loop.
	 */
	public ItemAdapter(Context context, MenuItem[] items) {
		this.context = context;
		for (MenuItem item : items) {
			if (item != null) {
				this.items.add(item);
			}
		}
	}

	public int getCount() {
		return items.size();
	}

	public MenuItem getItem(int position) {
		return items.get(position);
	}

	/**
	 * The position serves as the id; this holds because the list is fixed after construction.
	 */
	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses a recycled TextView when one is given, and every style below is applied again, so
		// a reused row keeps none of its old look.
		TextView row = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
		MenuItem item = items.get(position);
		row.setText(item.getName() + "\n" + item.getDescription());
		row.setTextColor(0xFF323232);
		row.setTextSize(16);
		row.setPadding(20, 16, 20, 16);
		row.setCompoundDrawablePadding(10);
		PayType payType = PayType.fromType(item.getType());
		// Types that PayType.fromType does not know get no icon, and the null also clears an icon
		// left on a reused row.
		row.setCompoundDrawablesWithIntrinsicBounds(payType == null ? null : payType.getIcon(), null, null, null);
		return row;
	}
}
