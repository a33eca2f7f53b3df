/*
 * A Button whose click opens an AlertDialog listing the adapter's entries under the title. Picking
 * an entry dismisses the dialog, sets the button text to String.valueOf of that adapter item, and
 * then passes the same dialog and index on to the choice listener. Set the title and the adapter
 * before the click; without an adapter the click does nothing.
 */
package com.vellazo.sdk.commons.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.ListAdapter;

/**
 * A button that opens a titled single-choice list; the chosen entry becomes its text and goes to
 * the choice listener.
 */
public class TitleSpinner extends Button implements View.OnClickListener {
	private String title;
	private ListAdapter adapter;
	private DialogInterface.OnClickListener choiceListener;

	public TitleSpinner(Context context) {
		super(context);
		setOnClickListener(this);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setAdapter(ListAdapter adapter) {
		this.adapter = adapter;
	}

	public void setChoiceListener(DialogInterface.OnClickListener listener) {
		choiceListener = listener;
	}

	public void onClick(View view) {
		if (adapter == null) {
			return;
		}
		new AlertDialog.Builder(getContext()).setTitle(title)
				.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The label comes from the item's toString, so adapter items should print
						// as their display text.
						setText(String.valueOf(adapter.getItem(which)));
						if (choiceListener != null) {
							choiceListener.onClick(dialog, which);
						}
					}
				}).show();
	}
}
