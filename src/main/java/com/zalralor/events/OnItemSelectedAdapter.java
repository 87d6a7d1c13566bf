package com.zalralor.events;

import android.view.View;
import android.widget.AdapterView;

/**
 * An OnItemSelectedListener with empty bodies, so subclasses override only what they need.
 */
public abstract class OnItemSelectedAdapter implements AdapterView.OnItemSelectedListener {

	/**
	 * The class is abstract although every method has a body, so it is used only through
	 * subclasses.
	 */
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	}

	public void onNothingSelected(AdapterView<?> parent) {
	}
}
