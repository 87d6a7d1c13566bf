/*
 * Lists the account types supplied by FriendsDataModel, each row showing a name and an icon, and
 * opens FriendsInvite for the tapped type. Each DataRow stores its name and icon as resource ids
 * in text form, which getView parses to look up the string and image. showAccountDetail forwards
 * the title and deviceId extras from the constructor's intent and adds the row's account_name as
 * the account type.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.models.FriendsDataModel;

public class FriendsAccountTypesListAdapter extends AbstractListAdapter
{
    public static final String TAG = FriendsAccountTypesListAdapter.class.getName();

    /**
     * Intent of the hosting activity. Its extras must be non-null when a row is tapped, because
     * showAccountDetail reads them without a check.
     */
    private Intent listIntent;

    public FriendsAccountTypesListAdapter(Context context, Intent intent)
    {
        super(context);
        listIntent = intent;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        ViewHolder holder;

        if (rowView == null)
        {
            // Inflate a new row view
             rowView = mInflater.inflate(R.layout.friends_account_type_row,
                    parent, false);

            // Create a ViewHolder to store references to the child views
            holder = new ViewHolder();
            holder.icon = (ImageView) rowView.findViewById(R.id.account_type_icon);
            holder.name = (TextView) rowView.findViewById(R.id.account_type_name);

            // Store the holder with the view
            rowView.setTag(holder);
        }
        else
            // Reuse the ViewHolder
            holder = (ViewHolder) rowView.getTag();

        DataRow row = items.get(position);

        // account_name holds a string resource id written as decimal text. Integer.valueOf parses
        // it, and a non-numeric value throws NumberFormatException; account_icon on the next line
        // follows the same rule.
        String val = context.getString( Integer.valueOf( row.getValue("account_name") ) );

        ViewBuilder.titleText(holder.name, val);
        holder.icon.setImageResource(Integer.valueOf( row.getValue("account_icon") ));

        ViewBuilder.listViewRow(rowView, position, false, null);

        return rowView;
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        showAccountDetail(position);
    }

    /**
     * Sets the items to be displayed in the list
     */
    public void setItems()
    {
        // Replaces the list reference with the model's rows rather than copying them, then
        // rebinds.
        items = FriendsDataModel.getAccountTypes();
        notifyDataSetChanged();
    }

    public void showAccountDetail(int position) {
        Intent intent = new Intent(context, FriendsInvite.class);
        DataRow row = items.get(position);

        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK. Setting it lets any context given to the constructor launch the
        // screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Pass the title along
        intent.putExtra("com.zalralor.application.title", listIntent.getExtras().getString("com.zalralor.application.title"));
        // The account type passed on is the raw account_name value, the resource id text, not the
        // displayed name.
        intent.putExtra("com.zalralor.application.accountType", row.getValue("account_name"));
        intent.putExtra("com.zalralor.application.deviceId", listIntent.getExtras().getString("com.zalralor.application.deviceId"));

        context.startActivity(intent);
    }

    /**
     * The ViewHolder takes care of the caching of the view subcomponents.
     */
    private class ViewHolder
    {
        ImageView icon;
        TextView name;
    }

}
