package com.zalralor.widget;

import android.appwidget.AppWidgetProvider;

/**
 * Home screen player widget. MediaStreamer3 leaves out its now-playing notification while
 * instances of this widget exist.
 */
public class MoroWidgetProvider extends AppWidgetProvider {

	/**
	 * Holds the fully qualified class name, com.zalralor.widget.MoroWidgetProvider.
	 */
	public static final String TAG = MoroWidgetProvider.class.getName();
}
