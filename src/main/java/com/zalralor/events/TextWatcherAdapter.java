package com.zalralor.events;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * A TextWatcher with empty bodies, so subclasses override only what they need.
 */
public class TextWatcherAdapter implements TextWatcher {

	/**
	 * Unlike OnItemSelectedAdapter this class is not abstract, so a plain instance is a
	 * TextWatcher that does nothing.
	 */
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
	}
}
