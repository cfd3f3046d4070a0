/*
 * Adapts a fixed array of names to a spinner; all behavior comes from ArrayAdapter, which puts
 * each string into the layout's TextView.
 */
package com.britetix.androidnative.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Spinner adapter over an array of names; the given layout (a TextView) shows both the selected
 * item and the drop-down rows.
 */
public class MySpinnerAdapter extends ArrayAdapter<String> {

	public MySpinnerAdapter(Context context, int resource, String[] items) {
		super(context, resource, items);
	}
}
