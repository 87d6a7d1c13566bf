package com.zalralor.helpers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.zalralor.cache.ImageCache;
import com.zalralor.viewHolders.ActionRowViewHolder;

import java.util.List;

/**
 * Applies the configured theme (ThemeManager's drawables and ConfigurationManager's colours) to
 * the views it is given, and wires their listeners. Text methods may set size and typeface;
 * callers override those afterwards where they need to.
 */
public class ViewBuilder {

	public static final String TAG = ViewBuilder.class.getName();

	/**
	 * Created once and shared by every italic info and time-ago text.
	 */
	public static final Typeface DROID_SERIF_ITALIC = Typeface.create(Typeface.SERIF, Typeface.ITALIC);

	/**
	 * setTextSize(float) takes scaled pixels, so these sizes follow the user's font-size setting.
	 */
	private static final float TEXT_SIZE_TITLE_LARGE = 20;
	private static final float TEXT_SIZE_HEADER_TITLE = 18;
	private static final float TEXT_SIZE_TITLE = 16;
	private static final float TEXT_SIZE_BODY = 14;
	private static final float TEXT_SIZE_INFO = 12;
	private static final float TEXT_SIZE_TIME_AGO = 11;

	/** Text of the comment bubble when there are no comments yet. */
	private static final String ADD_COMMENT = "+";

	// ---------------------------------------------------------------------------------------
	// Window
	// ---------------------------------------------------------------------------------------

	/**
	 * Sets window flags shared by every screen. Window features are left to the callers, which
	 * request them after this and before setContentView.
	 */
	public static void setWindowFlags(Activity activity) {
		// The window is RGBA_8888 and the theme is drawn with gradients, so dither them.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DITHER);
	}

	/**
	 * Gives the view the theme's window background colour.
	 */
	public static void windowBackground(View view) {
		view.setBackgroundDrawable(ThemeManager.getWindowBackground());
	}

	/**
	 * Loads the image at url into the view in the background. An empty url, or an image that
	 * cannot be loaded, leaves the view as it is.
	 */
	public static void getBackgroundImage(final String url, final ImageView imageView) {
		if (imageView == null || Utils.isEmpty(url)) {
			return;
		}
		// The cache is given the application context, not the view's own context.
		final Context context = imageView.getContext().getApplicationContext();
		final ImageCache cache = ImageCache.getInstance();
		cache.put(url, context, true, new Runnable() {
			public void run() {
				// The callback also runs when loading fails. This check leaves the view's current
				// image in place then.
				if (cache.exists(url, context)) {
					// CENTER_CROP fills the whole view, cropping the image's edges rather than
					// leaving bars.
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					imageView.setImageBitmap(cache.getImage(url, context));
				}
			}
		});
	}

	// ---------------------------------------------------------------------------------------
	// Text
	// ---------------------------------------------------------------------------------------

	public static void titleText(TextView tv, String text) {
		tv.setText(text);
		titleText(tv);
	}

	public static void titleText(TextView tv) {
		tv.setTextColor(ThemeManager.getListTextColorTitle());
		tv.setTextSize(TEXT_SIZE_TITLE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public static void titleTextLarge(TextView tv, String text) {
		titleText(tv, text);
		// Set after titleText, which would otherwise reset the size to TEXT_SIZE_TITLE.
		tv.setTextSize(TEXT_SIZE_TITLE_LARGE);
	}

	public static TextView bodyText(TextView tv, String text) {
		tv.setText(text);
		tv.setTextColor(ThemeManager.getListTextColorBody());
		tv.setTextSize(TEXT_SIZE_BODY);
		// The typeface is set explicitly, so a reused view that was bold shows plain text again.
		tv.setTypeface(Typeface.DEFAULT);
		return tv;
	}

	public static void infoText(TextView tv, String text, boolean italic) {
		tv.setText(text);
		infoText(tv, italic);
	}

	public static void infoText(TextView tv, String text) {
		infoText(tv, text, false);
	}

	public static void infoText(TextView tv) {
		infoText(tv, false);
	}

	/**
	 * Styles secondary text in the theme's info colour; italic uses {@link #DROID_SERIF_ITALIC}.
	 */
	public static void infoText(TextView tv, boolean italic) {
		tv.setTextColor(ThemeManager.getListTextColorInfo());
		tv.setTextSize(TEXT_SIZE_INFO);
		// Set in both cases, so a reused view does not keep an earlier italic style.
		tv.setTypeface(italic ? DROID_SERIF_ITALIC : Typeface.DEFAULT);
	}

	public static void headerTitleText(TextView tv, String text) {
		tv.setText(text);
		tv.setTextColor(ThemeManager.getListTextColorTitle());
		tv.setTextSize(TEXT_SIZE_HEADER_TITLE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
	}

	public static void headerSubTitleText(TextView tv, String text) {
		tv.setText(text);
		tv.setTextColor(ThemeManager.getListTextColorInfo());
		tv.setTextSize(TEXT_SIZE_BODY);
		tv.setTypeface(Typeface.DEFAULT);
	}

	/**
	 * Styles the caption under a cover flow; its text is set by the caller as items are selected.
	 */
	public static void coverFlowTitleText(TextView tv) {
		tv.setTextColor(ThemeManager.getListTextColorTitle());
		tv.setTextSize(TEXT_SIZE_TITLE);
		tv.setTypeface(Typeface.DEFAULT_BOLD);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
	}

	public static TextView timeAgoText(TextView tv, String text) {
		tv.setText(text);
		tv.setTextColor(ThemeManager.getListTextColorInfo());
		tv.setTextSize(TEXT_SIZE_TIME_AGO);
		tv.setTypeface(DROID_SERIF_ITALIC);
		return tv;
	}

	// ---------------------------------------------------------------------------------------
	// Controls
	// ---------------------------------------------------------------------------------------

	/**
	 * Sets the caption and the themed button look; onClick (may be null, then no listener is set)
	 * runs when the button is pressed.
	 *
	 * @return the same button
	 */
	public static <T extends TextView> T button(T button, String caption, final Runnable onClick) {
		button.setText(caption);
		button.setBackgroundDrawable(ThemeManager.Button.background());
		button.setTextColor(ThemeManager.Button.textColor());
		button.setTypeface(Typeface.DEFAULT_BOLD);
		button.setGravity(Gravity.CENTER);
		if (onClick != null) {
			// A null onClick leaves any listener already on the button in place.
			button.setOnClickListener(runOnClick(onClick));
		}
		return button;
	}

	/**
	 * Makes the container a comment bubble showing the count ("+" when there are none); a tap runs
	 * onClick. The first TextView child shows the count, or one is added.
	 */
	public static void commentBubble(RelativeLayout container, String count, Runnable onClick) {
		container.setBackgroundDrawable(ThemeManager.getCommentBubbleDrawable());

		TextView countText = null;
		// The loop stops at the first TextView child, so later TextViews are left untouched.
		for (int i = 0; i < container.getChildCount() && countText == null; i++) {
			if (container.getChildAt(i) instanceof TextView) {
				countText = (TextView) container.getChildAt(i);
			}
		}
		// A view is added only on the first call. Later calls on the same container reuse it, so
		// counts never stack.
		if (countText == null) {
			countText = new TextView(container.getContext());
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			container.addView(countText, params);
		}
		// Only null, "" and exactly "0" show "+". Strings such as "00" or " 0" are shown as given.
		boolean noComments = Utils.isEmpty(count) || "0".equals(count);
		countText.setText(noComments ? ADD_COMMENT : count);
		countText.setTextColor(ThemeManager.Button.textColor());
		countText.setTextSize(TEXT_SIZE_INFO);
		countText.setTypeface(Typeface.DEFAULT_BOLD);
		// The count takes the container's pressed state, so its state colours change as the bubble
		// is tapped.
		countText.setDuplicateParentStateEnabled(true);

		if (onClick != null) {
			container.setOnClickListener(runOnClick(onClick));
		}
	}

	/**
	 * Fills an action row whose tag is an ActionRowViewHolder: the text, the icon (iconResId -1 or
	 * 0 hides it), the right arrow and the striped background for the position.
	 */
	public static void actionRow(View row, String text, int iconResId, int position) {
		// The row's tag must be an ActionRowViewHolder. Any other tag throws ClassCastException.
		ActionRowViewHolder holder = (ActionRowViewHolder) row.getTag();

		if (holder.actionText != null) {
			titleText(holder.actionText, text);
			holder.actionText.setDuplicateParentStateEnabled(true);
		}
		if (holder.actionIcon != null) {
			// Only positive resource ids show an icon, so both -1 and 0 hide it.
			if (iconResId > 0) {
				holder.actionIcon.setBackgroundDrawable(ThemeManager.getColoredBitmap(iconResId, false));
				holder.actionIcon.setVisibility(View.VISIBLE);
			} else {
				holder.actionIcon.setVisibility(View.GONE);
			}
		}
		listViewRow(row, position, holder.parentHasBackground, holder.rightArrow);
	}

	/**
	 * Makes an EditText show defaultText as its placeholder; listener is normally
	 * {@link #onFocusChangeListener(String)} for the same text.
	 */
	public static void editText(EditText editText, String defaultText, View.OnFocusChangeListener listener) {
		// The placeholder is real text, so getText returns defaultText until the user edits it.
		// Callers compare against defaultText.
		editText.setText(defaultText);
		editText.setOnFocusChangeListener(listener);
	}

	/**
	 * @return a listener that clears the field on focus while it shows defaultText, and puts
	 *         defaultText back when the field is left empty.
	 */
	public static View.OnFocusChangeListener onFocusChangeListener(final String defaultText) {
		return new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				EditText editText = (EditText) v;
				String text = editText.getText().toString();
				if (hasFocus) {
					// Only the exact placeholder is cleared, so text the user typed survives
					// refocusing.
					if (text.equals(defaultText)) {
						editText.setText("");
					}
				} else if (text.trim().length() == 0) {
					editText.setText(defaultText);
				}
			}
		};
	}

	/**
	 * @return a touch listener that shows the view pressed while touched and runs the runnable
	 *         when the touch is released.
	 */
	public static View.OnTouchListener onTouchListener(final Runnable runnable) {
		return new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					v.setPressed(true);
					break;
				case MotionEvent.ACTION_UP:
					v.setPressed(false);
					runnable.run();
					break;
				// A cancelled gesture, for example when a scrolling parent takes it, clears the
				// press without running the runnable.
				case MotionEvent.ACTION_CANCEL:
					v.setPressed(false);
					break;
				default:
					break;
				}
				// Returning true consumes every event, so click listeners on the view never fire.
				// The runnable runs on any ACTION_UP, even when released outside the view.
				return true;
			}
		};
	}

	/**
	 * Gives the toggle the themed button look and sets its listener.
	 */
	public static void toggleButton(ToggleButton toggleButton, CompoundButton.OnCheckedChangeListener listener) {
		toggleButton.setBackgroundDrawable(ThemeManager.Button.background());
		toggleButton.setTextColor(ThemeManager.Button.textColor());
		toggleButton.setOnCheckedChangeListener(listener);
	}

	// ---------------------------------------------------------------------------------------
	// Lists
	// ---------------------------------------------------------------------------------------

	/**
	 * Themes the list (transparent cache colour so a background image shows, theme divider) and
	 * sets its adapter, which also takes the taps when it listens for them.
	 *
	 * @return the same list
	 */
	public static ListView listView(ListView listView, ListAdapter adapter) {
		// A transparent cache hint stops the list painting a solid colour over a background image
		// while it scrolls.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(ThemeManager.getDivider());
		listView.setAdapter(adapter);
		// The adapter receives taps only if it implements the listener. Otherwise no listener is
		// set here.
		if (adapter instanceof AdapterView.OnItemClickListener) {
			listView.setOnItemClickListener((AdapterView.OnItemClickListener) adapter);
		}
		return listView;
	}

	public static ListView listView(ListView listView, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
		listView(listView, adapter);
		// Set after listView(), so this listener replaces one the adapter may have been given.
		listView.setOnItemClickListener(listener);
		return listView;
	}

	/**
	 * Adds the header before the adapter, so adapter rows sit at list position minus one.
	 */
	public static ListView listViewWithHeader(ListView listView, ListAdapter adapter, View header, boolean isSelectable) {
		// Must come before listView() sets the adapter, because older platforms reject
		// addHeaderView once an adapter is set.
		listView.addHeaderView(header, null, isSelectable);
		return listView(listView, adapter);
	}

	public static void expandableListView(ExpandableListView listView, ExpandableListAdapter adapter,
			ExpandableListView.OnChildClickListener listener) {
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(ThemeManager.getDivider());
		listView.setChildDivider(ThemeManager.getDivider());
		listView.setAdapter(adapter);
		listView.setOnChildClickListener(listener);
	}

	/**
	 * Striped background for a tappable list row (pressed state highlighted), translucent when the
	 * list lies over a background image; the right arrow (may be null) gets the theme arrow.
	 */
	public static void listViewRow(View row, int position, boolean listHasBackground, ImageView rightArrow) {
		listViewRow(row, position, listHasBackground, rightArrow, true);
	}

	/**
	 * @param highlight
	 *            show the pressed state (the row is tappable)
	 */
	public static void listViewRow(View row, int position, boolean listHasBackground, ImageView rightArrow,
			boolean highlight) {
		row.setBackgroundDrawable(listColorStates(position, listHasBackground, highlight));
		if (rightArrow != null) {
			rightArrow.setBackgroundDrawable(ThemeManager.getArrowRight());
			// The arrow follows the row's pressed state, so its state drawable changes with the
			// row.
			rightArrow.setDuplicateParentStateEnabled(true);
		}
	}

	/**
	 * Striped background, without a pressed state, for a view laid out like a list row.
	 *
	 * @return the same view
	 */
	public static View viewListColorBackground(View view, int position, boolean hasBgImage) {
		view.setBackgroundDrawable(listColorStates(position, hasBgImage, false));
		return view;
	}

	/**
	 * Striped background with a pressed state.
	 */
	public static void viewListColorHighlight(View view, int position, boolean hasBgImage) {
		view.setBackgroundDrawable(listColorStates(position, hasBgImage, true));
	}

	/**
	 * Striped background with a pressed state; a tap runs onClick. The arrow (may be null) and the
	 * highlight views follow the row's pressed state, so their state colours change with it.
	 */
	public static void viewListColorHighlight(View view, int position, boolean hasBgImage, Runnable onClick,
			ImageView arrow, List<View> highlightViews) {
		viewListColorHighlight(view, position, hasBgImage);
		if (arrow != null) {
			arrow.setBackgroundDrawable(ThemeManager.getArrowRight());
			arrow.setDuplicateParentStateEnabled(true);
		}
		if (highlightViews != null) {
			for (View v : highlightViews) {
				v.setDuplicateParentStateEnabled(true);
			}
		}
		if (onClick != null) {
			view.setOnClickListener(runOnClick(onClick));
		}
	}

	// ---------------------------------------------------------------------------------------

	/**
	 * The list stripe for the position, with ThemeManager's translucency over a background image.
	 */
	private static StateListDrawable listColorStates(int position, boolean hasBgImage, boolean highlight) {
		// Over a background image, the stripe is drawn with LIST_BG_ALPHA so the image shows
		// through.
		if (hasBgImage) {
			return ThemeManager.getListColorStates(position, ThemeManager.LIST_BG_ALPHA, highlight);
		}
		return ThemeManager.getListColorStates(position, highlight);
	}

	private static View.OnClickListener runOnClick(final Runnable runnable) {
		return new View.OnClickListener() {
			public void onClick(View v) {
				runnable.run();
			}
		};
	}
}
