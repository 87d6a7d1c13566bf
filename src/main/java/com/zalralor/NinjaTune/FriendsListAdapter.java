/*
 * Backs the friends list by building one row view per position and caching it in views until a
 * recycle clears the cache. getView ignores convertView and returns a cached row unchanged, so
 * callers that change the edit or select-all state call recycle(true) before notifyDataSetChanged
 * to force rows to rebuild. In edit mode, each row's checkbox adds or removes its DataRow in
 * deletes, which the activity reads to build the delete request. A click opens UserProfile for
 * rows that have a device_id.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsDataModel;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsListAdapter extends AbstractListAdapter
{
	public static final String TAG = FriendsListAdapter.class.getName();
	
	/**
	 * Holder of the row built by the most recent makeView call; getView fills that row through it
	 * right after creating it.
	 */
	private ViewHolder holder;
	private boolean editMode = false;
	private boolean selectAllMode = false;
	/**
	 * Rows selected for deletion, shared with FriendsList through getDeletes and kept in step by
	 * the checkbox listener and setSelectAllMode.
	 */
	private List<DataRow> deletes = new ArrayList<DataRow>();
	

	public FriendsListAdapter(Context context)
	{
		super(context);
		views = new SparseArray<View>();
	}




	
	@Override
	public View getView(final int pos, View convertView, ViewGroup parent)
	{
		// More than 10 cached rows triggers a recycle. Avatars of rows above the screen are
		// released and the whole cache is cleared, so visible rows are built again on demand.
		if( views.size() > 10 )
		{
			recycle(false);
		}
		
		View rowView = views.get(pos);
		
		if(rowView == null)
		{
			rowView = makeView(parent);	
			views.put(pos, rowView);
			
			final DataRow row = items.get(pos);				
			
			if(editMode)
			{
				// Checked state is restored from the deletes list so rebuilt rows keep the
				// selection; select-all has already put every row in it.
				holder.select.setChecked(deletes.contains(row));
				holder.select.setVisibility(View.VISIBLE);
				holder.select.setEnabled(true);
				holder.select.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						
						// These checks keep each row in deletes at most once and remove it only if
						// present.
						if(isChecked && ! deletes.contains(row))
						{
							deletes.add(row);
						}
						else if( ! isChecked && deletes.contains(row))
						{
							deletes.remove(row);
						}
					}
				});
			}
			else
			{
				holder.select.setVisibility(View.GONE);
			}
			
			final String val = row.getValue("profile_image");
			
			if( ! Utils.isEmpty(val))
			{
				holder.avatar.setImageUrl(val);
			}
			else
			{
				// With no image URL, the avatar is hidden entirely.
				holder.avatar.setVisibility(View.GONE);
			}	
			
			
			ViewBuilder.titleText(holder.title, row.getValue("nickname"));


			// The arrow appears only for rows with a device_id, which are the same rows
			// showPreview can open.
			if( ! Utils.isEmpty(row.getValue("device_id")))
			{
				holder.rightArrow.setVisibility(View.VISIBLE);
			}
			else
			{
				holder.rightArrow.setVisibility(View.GONE);
			}
			
				
			ViewBuilder.listViewRow(rowView, pos, listHasBackground, holder.rightArrow);
		}
		
	
		return rowView;
	}
	
	
	
	private View makeView(ViewGroup parent)
	{
		View rowView = mInflater.inflate(R.layout.friends_list_row, parent, false);
		
		holder = new ViewHolder();
		holder.select = (CheckBox) rowView.findViewById(R.id.friend_checkbox);		
		holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.avatar);	
		holder.avatar.init(null, null, 50, 50);	
		holder.avatar.setRoundedCorner(7.0F);
		holder.avatar.setChildImage(R.drawable.icon_overlay);
		holder.title = (TextView) rowView.findViewById(R.id.title);
		holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);
		
		rowView.setTag(holder);
		
		return rowView;
	}
	
	
	/**
	 * Releases avatar images of cached rows: all of them when forced, or otherwise only those
	 * whose top edge is above the screen (y < 0). The cache is cleared in both cases, so every row
	 * is inflated again the next time it is shown.
	 */
	public void recycle(boolean forceAll)
	{
		ViewHolder vh;
		
		int[] location = new int[2];
		
		int cnt = views.size();
		
		for(int i=0; i<cnt; i++)
		{
		
			final View view = views.get( views.keyAt(i) );
			view.getLocationOnScreen(location);
			
			// Rows scrolled above the screen are released, or all of them when forced
			if( forceAll || location[1] < 0 )
			{	
		 
				vh = (ViewHolder) view.getTag();		
				
				if(forceAll)
				{
					vh.avatar.recycle(true);
				}
				else
				{
					vh.avatar.recycle();
				}
				
				vh.avatar = null;
			}
		}
		
		views.clear();
		System.gc();
	}
	
	
	
	private class ViewHolder extends SimpleAvatarRowViewHolder
	{
		CheckBox select;
	}
	
	


	public boolean isEditMode()
	{
		return editMode;
	}




	public void setEditMode(boolean editMode)
	{
		this.editMode = editMode;
	}




	public boolean isSelectAllMode()
	{
		return selectAllMode;
	}




	/**
	 * Turning select-all on replaces deletes with every current item. Turning it off empties
	 * deletes, which drops manual picks as well.
	 */
	public void setSelectAllMode(boolean selectAllMode)
	{
		this.selectAllMode = selectAllMode;
		
		if(selectAllMode)
		{
			deletes.clear();
			deletes.addAll(items);
		}
		else
		{
			deletes.clear();
		}
		
	}

	
	
	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position, long itemId)
	{
		showPreview(position);
	}
	
	
	
	public void setItems(FriendsDataModel data)
	{
		// Rows and selections of the old items are dropped; select-all covers the new ones.
		views.clear();
		items.clear();
		items.addAll(data.getFriends());
		setSelectAllMode(selectAllMode);
		notifyDataSetChanged();
	}




	public List<DataRow> getDeletes()
	{
		return deletes;
	}
	
	
	
	private void showPreview(int position)
	{
		DataRow row = items.get(position); 
		String val = row.getValue("device_id");
		
		if( ! Utils.isEmpty(val))
		{
			Intent intent = new Intent(context, UserProfile.class);
  			
  			ArrayList<String> keys = row.getArrayListKeys();
  			ArrayList<String> vals = row.getArrayListValues();
  			
  			// The new-task flag lets startActivity work when the adapter's context is not an
  			// Activity. All of the row's keys and values are sent as two parallel lists, plus the
  			// device_id as the user id.
  			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
  			intent.putExtra("com.zalralor.application.keys", keys);
  			intent.putExtra("com.zalralor.application.vals", vals);
  			intent.putExtra("com.zalralor.application.userId", val);
  			
  			context.startActivity(intent);
		}
	}
	
}
