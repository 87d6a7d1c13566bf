package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.HeaderTextView;
import com.zalralor.views.MoroToast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Info tab of a show in TourPreview: the show's text under an info header, then a map row for its
 * position and a row for its link, each opened in the browser or maps, as LocationsInfo does for a
 * location.
 */
public class TourInfo extends AbstractListActivity {

	public static final String TAG = TourInfo.class.getName();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list_simple);

		String body = extras.getString("com.zalralor.application.body");
		String link = extras.getString("com.zalralor.application.link");
		String lat = extras.getString("com.zalralor.application.lat");
		String lon = extras.getString("com.zalralor.application.lon");
		// "city, state+venue\n", as TourPreview builds it for the map query.
		String caption = extras.getString("com.zalralor.application.caption");

		// Row maps with the keys text, iconId and uri (what a tap opens).
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

		// The map row is added only when both coordinates are present.
		if (!Utils.isEmpty(lat) && !Utils.isEmpty(lon)) {
			String query = caption == null ? "" : caption.trim().replace(" ", "+").replace("\n", "+");
			HashMap<String, Object> row = new HashMap<String, Object>();
			row.put("text", getString(R.string.map));
			row.put("iconId", R.drawable.checkin_icon2x);
			row.put("uri", StringHelper.buildString("http://maps.google.com/maps?q=", query, "@", lat, ",", lon));
			items.add(row);
		}

		if (!Utils.isEmpty(link)) {
			HashMap<String, Object> row = new HashMap<String, Object>();
			// The link row shows the link itself as its text.
			row.put("text", link);
			row.put("iconId", R.drawable.url_icon2x);
			row.put("uri", link);
			items.add(row);
		}

		// The header is always shown and becomes list position 0; the body text is added only when
		// it is not empty.
		LinearLayout header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.addView(new HeaderTextView(context, getString(R.string.info)));
		if (!Utils.isEmpty(body)) {
			TextView bodyText = new TextView(context);
			bodyText.setTextColor(ThemeManager.getListTextColorTitle());
			bodyText.setText(body);
			bodyText.setPadding(10, 10, 10, 10);
			bodyText.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			ViewBuilder.viewListColorBackground(bodyText, 1, hasCustomBgImage());
			header.addView(bodyText);
		}

		TourInfoListAdapter listAdapter = new TourInfoListAdapter(context, items);
		listAdapter.setListHasBackground(hasCustomBgImage());
		ListView lv = ViewBuilder.listViewWithHeader(getListView(), listAdapter, header, false);
		lv.setDividerHeight(0);
	}

	@Override
	public boolean hasCustomBgImage() {
		TourPreview parent = (TourPreview) getParent();
		return parent.hasCustomBgImage();
	}

	/**
	 * The map and link rows; a tap opens the row's uri, or says the link is dead when nothing can.
	 */
	private class TourInfoListAdapter extends AbstractListAdapterHashMap {

		public TourInfoListAdapter(Context context, ArrayList<HashMap<String, Object>> items) {
			super(context);
			// The rows are copied, so the list passed in can change afterwards without affecting
			// the adapter.
			this.items.addAll(items);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView = mInflater.inflate(R.layout.action_row, parent, false);

			ActionRowViewHolder holder = new ActionRowViewHolder();
			holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
			holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
			holder.parentHasBackground = listHasBackground;
			rowView.setTag(holder);

			HashMap<String, Object> row = items.get(position);
			// Every row must carry a String text and an Integer iconId, or these casts fail.
			ViewBuilder.actionRow(rowView, (String) row.get("text"), (Integer) row.get("iconId"), position);
			return rowView;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position 0 is the header.
			if (position < 1) {
				return;
			}
			// Item indices are one less than list positions because of the header.
			Uri uri = Uri.parse((String) items.get(position - 1).get("uri"));
			// Checked first, so a uri nothing can open shows a toast instead of throwing from
			// startActivity.
			if (Utils.isIntentAvailable(context, Intent.ACTION_VIEW, uri)) {
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				// NEW_TASK is needed since context is the application's.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(intent);
			} else {
				MoroToast.makeText(context, R.string.link_dead, Toast.LENGTH_SHORT, Gravity.CENTER_VERTICAL);
			}
		}
	}
}
