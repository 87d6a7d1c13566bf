/*
 * Lays out one badge's detail as a list. Four fixed rows come first: title with earned date, large
 * image, description, and a heading with the friend count. One row per friend follows. getCount is
 * zero until setBadge supplies a badge with a friends list. After that, position p ≥ 4 maps to
 * friend p − 4. getView inflates a fresh row on every call and does not use convertView. A tap on
 * a friend row opens UserProfile for that friend's device_id.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapterHashMap;
import com.zalralor.helpers.DateUtil;
import com.zalralor.helpers.ThemeManager;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.viewHolders.SingleTextViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.HashMap;
import java.util.List;

public class BadgesPreviewListAdapter extends AbstractListAdapterHashMap {
	public static final String TAG = BadgesPreviewListAdapter.class.getName();

	/**
	 * Fixed row positions. STATIC_ROW_CNT is the number of them and the offset to the first friend
	 * row.
	 */
	public static final int TITLE_ROW = 0;
	public static final int BADGE_AVATAR = 1;
	public static final int BADGE_DESCRIPTION = 2;
	public static final int FRIENDS_EARNED_DESC = 3;
	public static final int STATIC_ROW_CNT = 4;
	
	private HashMap<String, Object> badge;
	private List<HashMap<String, String>> friends;

	
	
	
	public BadgesPreviewListAdapter(Context context) {
		super(context);
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		switch(position){
			case TITLE_ROW:
				view = getTitleRowView(parent);
				break;
			
			case BADGE_AVATAR:
				view = getBadgeAvatarRowView(parent);
				break;
				
			case BADGE_DESCRIPTION:
				view = getBadgeDescriptionRowView(parent);
				break;
				
			case FRIENDS_EARNED_DESC:
				view = getFriendsDescRowView(parent);
				break;
				
			default:
				// Turns the list position into a friend index. With 3 friends, position 5 shows
				// friends.get(1).
				view = getFriendRowView(parent, position-STATIC_ROW_CNT);
				break;
		}
		return view;
	}
	
	
	@Override
	public int getCount() {
		// Both values come from setBadge; without them the list is empty. With 3 friends this
		// returns 7.
		if(badge!=null && friends!=null)
			return friends.size()+STATIC_ROW_CNT;
		else
			return 0;
	}


	
	
	private View getTitleRowView(ViewGroup parent){
		View rowView = mInflater.inflate(R.layout.badge_preview_title_row, parent, false);
		
		TitleRowViewHolder holder = new TitleRowViewHolder();
		rowView.setTag(holder);
		
		holder.badgeTitle = (TextView)rowView.findViewById(R.id.badge_title);
		holder.earned = (TextView)rowView.findViewById(R.id.earned);
		
		// The "description" map of the badge holds the title, earned date, large_img and
		// description text used by the first three rows.
		HashMap<String, Object> descMap = (HashMap<String, Object>)badge.get("description");
		ViewBuilder.titleTextLarge(holder.badgeTitle, (String)descMap.get("title"));
		
		String val = (String)descMap.get("earned");
		
		// The earned date here is formatted with 2, 2, while the badge list uses 2, 3.
		ViewBuilder.infoText(holder.earned, String.format(context.getString(R.string.earned), DateUtil.getDateTimeFormatted(val, 2, 2)), true);
		
		ViewBuilder.listViewRow(rowView, TITLE_ROW, listHasBackground, null, false);
		return rowView;
	}
	
	
	private View getBadgeAvatarRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.badge_preview_avatar_row, parent, false);

		BadgeAvatarRowViewHolder holder = new BadgeAvatarRowViewHolder();
		holder.imageWrapper = (RelativeLayout)rowView.findViewById(R.id.image_wrapper);
		holder.badgeAvatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);
		holder.badgeAvatar.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The large image is requested at 130 by 130.
		holder.badgeAvatar.init(5, null, 130, 130);
		
		HashMap<String, Object> descMap = (HashMap<String, Object>)badge.get("description");
		HashMap<String, Object> mapDict = (HashMap<String, Object>)descMap.get("large_img");
		// The path is description → large_img → urls, and the "@2x" entry is used. An empty value
		// hides the image and its frame.
		HashMap<String, String> urlDict = (HashMap<String, String>)mapDict.get("urls");
		
		String val = urlDict.get("@2x");
		
		if(!Utils.isEmpty(val)){
    		holder.badgeAvatar.setImageUrl(val);
    		holder.badgeAvatar.setVisibility(View.VISIBLE);
    		holder.imageWrapper.setVisibility(View.VISIBLE);
    		holder.imageWrapper.setBackgroundDrawable(ThemeManager.getMediaBoxBackground());
    	}else{
    		holder.badgeAvatar.setVisibility(View.GONE);
    		holder.imageWrapper.setVisibility(View.GONE);
    	}
		
		ViewBuilder.listViewRow(rowView, BADGE_AVATAR, listHasBackground, null, false);
		return rowView;
	}
	
	
	private View getBadgeDescriptionRowView(ViewGroup parent) {
		View rowView = mInflater.inflate(R.layout.simple_text_row, parent, false);
		
		SingleTextViewHolder holder = new SingleTextViewHolder();
		holder.description = (TextView)rowView.findViewById(R.id.text);
		
		HashMap<String, Object> descriptionMap = (HashMap<String, Object>)badge.get("description");
		
		ViewBuilder.bodyText(holder.description, (String)descriptionMap.get("description"));
		
		ViewBuilder.listViewRow(rowView, BADGE_DESCRIPTION, listHasBackground, null, false);
		return rowView;
	}
	
	
	private View getFriendsDescRowView(ViewGroup parent){
		View rowView = mInflater.inflate(R.layout.simple_text_row, parent, false);
		
		SingleTextViewHolder holder = new SingleTextViewHolder();
		holder.description = (TextView)rowView.findViewById(R.id.text);
		
		// The friends-count heading is filled by formatting the friends_who_earned string with the
		// list size.
		ViewBuilder.titleText(holder.description, String.format(context.getString(R.string.friends_who_earned),friends.size()));
		ViewBuilder.listViewRow(rowView, FRIENDS_EARNED_DESC, listHasBackground, null, false);
		return rowView;
	}
	
	
	/**
	 * position here is already the friend index, not the list position, and that index is also
	 * what is passed to listViewRow.
	 */
	private View getFriendRowView(ViewGroup parent, int position){
		View rowView = mInflater.inflate(R.layout.simple_avatar_row, parent, false);
		
		SimpleAvatarRowViewHolder holder = new SimpleAvatarRowViewHolder();
		rowView.setTag(holder);
		
		holder.title = (TextView)rowView.findViewById(R.id.title);
		holder.avatar = (ThreadedImageView)rowView.findViewById(R.id.avatar);
		holder.avatar.init(null, null, 50, 50);
		holder.avatar.setRoundedCorner(12.0f);
		// Each friend avatar is drawn with rounded corners and the icon_overlay image added as a
		// child image.
		holder.avatar.setChildImage(R.drawable.icon_overlay);
		holder.rightArrow = (ImageView)rowView.findViewById(R.id.right_arrow);
		
		HashMap<String, String> friend = friends.get(position);
		
		holder.avatar.setImageUrl(friend.get("profile_image"));
		ViewBuilder.titleText(holder.title, friend.get("nickname"));
		
		ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);
		return rowView;
	}
	
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Clicks on the four fixed rows are ignored.
		if(position>=STATIC_ROW_CNT){
			HashMap<String, String> friend = friends.get(position-STATIC_ROW_CNT);
			
			Intent intent = new Intent(context, UserProfile.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The friend's device_id is passed as the userId extra for UserProfile.
			intent.putExtra("com.zalralor.application.userId", friend.get("device_id"));
			context.startActivity(intent);
		}
	}
	

	/**
	 * badge must be non-null, and its "friends" entry must be a list of string maps. Once both are
	 * set, getCount turns non-zero and the list redraws.
	 */
	public void setBadge(HashMap<String, Object> badge) {
		this.badge = badge;
		this.friends = (List<HashMap<String, String>>) badge.get("friends");
		notifyDataSetChanged();
	}

	
	
	
	private class TitleRowViewHolder{
		TextView badgeTitle;
		TextView earned;
	}
	
	
	private class BadgeAvatarRowViewHolder{
		RelativeLayout imageWrapper;
		ThreadedImageView badgeAvatar;
	}
	
	
}
