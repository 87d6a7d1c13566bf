/*
 * Shows one checkbox row per friend and keeps the chosen rows in adds, which the activity reads
 * when submitting. Rows are built once per position and cached in the views SparseArray instead of
 * reusing convertView; once more than 10 are cached, recycle empties the cache. A row is checked
 * when selectAllMode is set or the row is in adds; setSelectAllMode fills or empties adds at once,
 * and any checkbox change turns selectAllMode off.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.Utils;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.viewHolders.SimpleAvatarRowViewHolder;
import com.zalralor.views.ThreadedImageView;

import java.util.ArrayList;
import java.util.List;

public class FriendsInviteListAdapter extends AbstractListAdapter
{

	public static final String TAG = FriendsInviteListAdapter.class.getName();

	private boolean selectAllMode = false;

	/**
	 * getAdds returns this very list, so the activity's emptiness check and submit read the live
	 * selection.
	 */
	private List<DataRow> adds;

	/**
	 * Set by makeView for a new row or from the row's tag for a cached one; getView reads it right
	 * after.
	 */
	private ViewHolder holder;

	public FriendsInviteListAdapter( Context context )
	{
		super( context );
		views = new SparseArray<View>();
		adds = new ArrayList<DataRow>();
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{
		// With 11 or more cached rows the whole cache is dropped, so later positions are inflated
		// anew.
		if ( views.size() > 10 ) {
			recycle();
		}

		final DataRow row = items.get( position );
		View rowView = views.get( position );

		if ( rowView == null )
		{
			rowView = makeView( parent );
			views.put( position, rowView );

			// The checked state is set before the listener is attached, so this initial setChecked
			// does not touch adds.
			holder.select.setChecked( selectAllMode || adds.contains(row) );
			holder.select.setVisibility( View.VISIBLE );
			holder.select.setEnabled( true );
			holder.select.setOnCheckedChangeListener( new CheckBox.OnCheckedChangeListener( )
			{
				@Override public void onCheckedChanged( CompoundButton compoundButton, boolean isChecked )
				{
					// Any manual toggle leaves select-all mode; adds already holds every item from
					// setSelectAllMode, so unchecking one row removes just that row.
					selectAllMode = false;


					// The contains checks keep adds free of duplicates.
					if ( isChecked && !adds.contains(row) )
					{
						adds.add( row );
					}
					else if ( !isChecked && adds.contains(row) )
					{
						adds.remove( row );
					}

				}
			} );

			String val = row.getValue( "pic" );
			if ( !Utils.isEmpty( val ) )
				holder.avatar.setImageUrl( val );
			else
				holder.avatar.setVisibility( View.GONE );

			ViewBuilder.titleText(holder.title, row.getValue( "nickname" ) );

			ViewBuilder.listViewRow(rowView, position, listHasBackground, holder.rightArrow);

		} else {
			// The listener is already attached here, so if setChecked changes the state it runs
			// and clears selectAllMode.
			holder = (ViewHolder) rowView.getTag();

			holder.select.setChecked( selectAllMode || adds.contains( row ));
			holder.select.setEnabled( true );
		}

		return rowView;
	}

	private View makeView( ViewGroup parent )
	{
		View rowView = mInflater.inflate( R.layout.friends_list_row, parent, false );

		holder = new ViewHolder();

		holder.select = (CheckBox) rowView.findViewById( R.id.friend_checkbox );
		holder.avatar = (ThreadedImageView) rowView.findViewById( R.id.avatar );
		// Avatars are 50 by 50 with a corner radius of 7.
		holder.avatar.init( null, null, 50, 50 );
		holder.avatar.setRoundedCorner( 7 );
		holder.avatar.setChildImage( R.drawable.icon_overlay );
		holder.title = (TextView) rowView.findViewById( R.id.title );
		holder.rightArrow = (ImageView) rowView.findViewById( R.id.right_arrow );

		rowView.setTag( holder );
		return rowView;
	}

	// frees the avatars of rows scrolled above the screen and drops all cached rows
	private void recycle(){
		ViewHolder vh;
		View view;
		int[] location = new int[2];
		int cnt = views.size();

		for ( int i = 0; i < cnt; i++ )
		{
			view = views.get( views.keyAt( i ) );
			view.getLocationOnScreen( location );

			// A negative y means the row's top edge lies above the screen.
			if ( location[1] < 0 )
			{
				vh = (ViewHolder) view.getTag();
				vh.avatar.recycle();
				vh.avatar = null;
			}
		}

		// Clearing the cache means even visible rows are rebuilt on the next getView.
		views.clear();
		System.gc();
	}

	private class ViewHolder extends SimpleAvatarRowViewHolder
	{
		CheckBox select;

	}

	/**
	 * E.g. with 3 items, true leaves those 3 rows in adds and false leaves adds empty; the caller
	 * must call notifyDataSetChanged to redraw.
	 */
	public void setSelectAllMode( boolean selectAllMode )
	{
		this.selectAllMode = selectAllMode;
		if ( selectAllMode )
		{
			adds.clear();
			adds.addAll( items );
		}
		else
		{
			adds.clear();
		}
	}

	public List<DataRow> getAdds()
	{
		return adds;
	}

	public void setItems( ArrayList<DataRow> items )
	{
		// Cached rows belong to the old data, so they are dropped; adds is left unchanged.
		views.clear();
		this.items.clear();
		this.items.addAll( items );
		notifyDataSetChanged();
	}

}
