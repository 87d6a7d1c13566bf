/*
 * Shows who is going to a show and lets the user join it. onCreate reads the show id and type,
 * shows the count it was given, and asks Cache for the users feed with this activity as listener.
 * The feed answer reaches onDataReady or onDataError, which post usersReady or error to handler;
 * users is the list passed between them. The button's post runs on a worker thread and posts
 * goingPosted or goingFailed back the same way, and a success reloads the feed bypassing the
 * cache.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalralor.cache.Cache;
import com.zalralor.factory.ThreadFactory;
import com.zalralor.framework.AbstractListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.HttpClient;
import com.zalralor.helpers.StringHelper;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.TourDataModel;
import com.zalralor.models.TourGoingUsersDataModel;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.MoroToast;
import com.zalralor.views.ThreadedImageView;

import org.apache.http.NameValuePair;

import java.util.ArrayList;

/**
 * Going tab of a show in TourPreview: how many go (or went, for a past show), who they are, and
 * for an upcoming show an "I'm going" button that tells the server and reloads the list.
 */
public class TourGoing extends AbstractListActivity {

	/**
	 * Also names the worker thread that postGoing starts.
	 */
	public static final String TAG = TourGoing.class.getName();

	/**
	 * The show's id, used in both the users feed URL and the post URL.
	 */
	private String id;
	/**
	 * Defaults to TOUR_TYPE_UPCOMING when the extra is absent; it picks the header wording and
	 * whether the button is shown.
	 */
	private int type;

	/**
	 * Replaced as a whole by onDataReady before usersReady is posted, so usersReady always reads
	 * the latest feed.
	 */
	private ArrayList<DataRow> users = new ArrayList<DataRow>();

	//UI references
	private TourGoingListAdapter listAdapter;
	private RelativeLayout progress;
	private TextView headerText;
	private Button goingButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_tab_detail);
		id = extras.getString("com.zalralor.application.id");
		type = extras.getInt("com.zalralor.application.type", TourDataModel.TOUR_TYPE_UPCOMING);

		progress = (RelativeLayout) findViewById(R.id.progress_component_large);
		LinearLayout header = (LinearLayout) findViewById(R.id.header);
		ViewBuilder.viewListColorBackground(header, 0, hasCustomBgImage());

		// The show's own count is shown until the list of users arrives.
		headerText = (TextView) findViewById(R.id.tour_text);
		// A missing or empty count shows as "0" rather than leaving the header blank.
		showCount(extras.getString("com.zalralor.application.going"));

		// Only an upcoming show can still be gone to.
		goingButton = (Button) findViewById(R.id.tour_button);
		if (type == TourDataModel.TOUR_TYPE_UPCOMING) {
			ViewBuilder.button(goingButton, getString(R.string.im_going), postGoing);
		} else {
			goingButton.setVisibility(View.GONE);
		}

		// The background flag is set before the adapter is attached, so the first rows are already
		// styled.
		listAdapter = new TourGoingListAdapter(context);
		listAdapter.setListHasBackground(hasCustomBgImage());
		ViewBuilder.listView(getListView(), listAdapter);

		// The first load may come from the disk cache.
		getItems(false);
	}

	/**
	 * @param isFreshCopy true after posting, so the list comes from the server rather than the
	 *            disk cache.
	 */
	private void getItems(boolean isFreshCopy) {
		// Hidden again by usersReady or error, whichever the callback posts.
		progress.setVisibility(View.VISIBLE);

		String url = confMan.getToursGoingUsersUrl(id);
		// The answer comes back through onDataReady or onDataError below, not as a return value.
		Cache.getInstance().getFeed(url, context, isFreshCopy, "TourGoingUsers", this);
	}

	private void showCount(String count) {
		// For example, a past show with count "12" formats went_count with "12"; any other type
		// formats going_count.
		int format = type == TourDataModel.TOUR_TYPE_PAST ? R.string.went_count : R.string.going_count;
		ViewBuilder.titleText(headerText, String.format(getString(format), Utils.isEmpty(count) ? "0" : count));
	}

	private Runnable postGoing = new Runnable() {
		public void run() {
			// Disabled so a second tap cannot start another post while one is running; only
			// goingFailed enables it again.
			goingButton.setEnabled(false);
			ThreadFactory.newThread(new Runnable() {
				public void run() {
					String response = HttpClient.getInstance(context).postRequest(confMan.getPostGoingUrl(id),
							new ArrayList<NameValuePair>());
					// A null or empty response counts as a failure; either result is handled on
					// handler, where the views may be touched.
					handler.post(Utils.isEmpty(response) ? goingFailed : goingPosted);
				}
			}, StringHelper.buildString(TAG, "->", "postGoing()")).start();
		}
	};

	private Runnable goingPosted = new Runnable() {
		public void run() {
			// The button stays hidden so the user cannot post twice, and the reload skips the
			// cache so the new list includes them.
			goingButton.setVisibility(View.GONE);
			getItems(true);
		}
	};

	private Runnable goingFailed = new Runnable() {
		public void run() {
			goingButton.setEnabled(true);
			MoroToast.makeText(context, R.string.error_posting_going, Toast.LENGTH_SHORT);
		}
	};

	private Runnable usersReady = new Runnable() {
		public void run() {
			listAdapter.setItems(users);
			// The header now follows the list rather than the extra; for example, 5 rows show as
			// "5".
			showCount(String.valueOf(users.size()));
			progress.setVisibility(View.GONE);
		}
	};

	private Runnable error = new Runnable() {
		public void run() {
			progress.setVisibility(View.GONE);
		}
	};

	@Override
	public void onDataReady(Object data) {
		// The cast relies on the feed being loaded as a TourGoingUsersDataModel.
		users = ((TourGoingUsersDataModel) data).getItems();
		handler.post(usersReady);
	}

	@Override
	public void onDataError(Exception e) {
		// The list and count stay as they were; only the spinner goes.
		handler.post(error);
	}

	@Override
	public boolean hasCustomBgImage() {
		// The cast requires this tab to be hosted by TourPreview, and it throws otherwise.
		TourPreview parent = (TourPreview) getParent();
		return parent.hasCustomBgImage();
	}

	/**
	 * A row per user: the first image of profile, Twitter and Facebook that is set, and the
	 * nickname.
	 */
	private class TourGoingListAdapter extends AbstractListAdapter {

		public TourGoingListAdapter(Context context) {
			super(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so every call inflates a fresh row.
			View rowView = mInflater.inflate(R.layout.simple_avatar_row, parent, false);

			SimpleAvatarRowViewHolder holder = new SimpleAvatarRowViewHolder();
			holder.title = (TextView) rowView.findViewById(R.id.title);
			holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);
			holder.avatar.init(null, null, 32, 32);
			holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
			holder.rightArrow.setVisibility(View.GONE);
			rowView.setTag(holder);

			DataRow row = items.get(position);
			// The order of this array is the preference. A row with only a Facebook image uses it,
			// and a row with none leaves the avatar without a URL.
			for (String key : new String[] { TourGoingUsersDataModel.GU_PROFILE_IMAGE,
					TourGoingUsersDataModel.GU_TW_IMAGE, TourGoingUsersDataModel.GU_FB_IMAGE }) {
				if (!Utils.isEmpty(row.getValue(key))) {
					holder.avatar.setImageUrl(row.getValue(key));
					break;
				}
			}
			ViewBuilder.titleText(holder.title, row.getValue(TourGoingUsersDataModel.GU_NICKNAME));
			ViewBuilder.listViewRow(rowView, position, listHasBackground, null, false);
			return rowView;
		}

		public void setItems(ArrayList<DataRow> items) {
			// The adapter keeps its own copy, so a later replacement of users does not change the
			// rows until setItems is called again.
			this.items.clear();
			this.items.addAll(items);
			notifyDataSetChanged();
		}
	}
}
