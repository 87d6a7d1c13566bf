package com.zalralor.coverflow;

import android.view.View;
import android.widget.Adapter;

/**
 * An adapter view that shows the items of an adapter of type T (CoverFlow shows a SpinnerAdapter)
 * and reports clicks and selection through its own listener types, which pass the view itself as
 * the parent.
 */
public interface CoverAdapterView<T extends Adapter> {

	/**
	 * Handlers receive the CoverAdapterView instead of an AdapterView, so they need not depend on
	 * Gallery.
	 */
	public interface OnItemClickListener {
		void onItemClick(CoverAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(CoverAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(CoverAdapterView<?> parent);
	}
}
