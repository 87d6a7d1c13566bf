/*
 * Offers a fixed two-row choice of Facebook and Twitter for inviting friends, with each row's icon
 * showing whether that account is signed in. onResume rereads both sign-in flags from preferences
 * and refreshes the list, so the icons update after returning from SocialAccounts. Tapping a
 * signed-in account opens FriendsInviteList for it; otherwise SocialAccounts opens to sign in
 * first. The inner adapter draws its rows from the activity's flags and icons, and onItemClick
 * switches on its row constants.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalralor.framework.AbstractListActivity;
import com.zalralor.framework.AbstractListAdapter;
import com.zalralor.helpers.PreferenceManager;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.viewHolders.ActionRowViewHolder;
import com.zalralor.views.UtilityBar;

public class FriendsInvite extends AbstractListActivity {

    public static final String TAG = FriendsInvite.class.getName();

    private UtilityBar headerBar;
    private PreferenceManager prefMan;
    private FriendsInviteAdapter listAdapter;
    /**
     * Set in onResume and read both by the inner adapter, to pick icons, and by onItemClick, to
     * choose between inviting and signing in.
     */
    private boolean isLoggedInFacebook, isLoggedInTwitter;

    private Drawable twitterIcon, twitterIconDisabled, facebookIcon, facebookIconDisabled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.list_utility_bar);

        // Must exist before onResume, which reads the sign-in flags through it.
        prefMan = new PreferenceManager(context);

        // The icons are loaded before the adapter is created, since getView picks among them.
        initDrawables();

        ViewBuilder.windowBackground(findViewById(R.id.window_container));
        super.initBackground();

        findViewById(R.id.progress_component_large).setVisibility(View.GONE);

        // The lower utility bar is hidden, leaving only the header bar.
        findViewById(R.id.utility_bar).setVisibility(View.GONE);

        headerBar = (UtilityBar) findViewById(R.id.header_bar);
        headerBar.setIsHeaderBar(true);
        headerBar.setHeaderTitle(getString(R.string.invite_friends));
        headerBar.configure( null, null, null );
        headerBar.setProgressVisibility(View.GONE);

        listAdapter = new FriendsInviteAdapter(context);
        listAdapter.setListHasBackground(hasCustomBgImage());
        ViewBuilder.listView(getListView(), listAdapter, this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Check if we're logged in to any social accounts
        isLoggedInFacebook = prefMan.getBooleanPreference("isLoggedInFacebook");
        isLoggedInTwitter = prefMan.getBooleanPreference("isLoggedInTwitter");

        // Rebinds both rows so their icons match the flags just read.
        listAdapter.notifyDataSetChanged();
    }

    /**
     * The header title, set to the invite_friends string in onCreate, becomes the next screen's
     * title.
     */
    private void launchInvite(String account) {
        Intent intent = new Intent(context, FriendsInviteList.class);
        intent.putExtra("com.zalralor.application.accountType", account);
        intent.putExtra("com.zalralor.application.title", headerBar.getHeaderTitle());

        startActivity(intent);
    }

    private void launchAccountLogin(String account) {
        Intent intent = new Intent(context, SocialAccounts.class);
        intent.putExtra("com.zalralor.application.accountType", account);

        startActivity(intent);
    }

    /**
     * Background image URL from the config
     */
    @Override
    protected String getBackgroundImageUrl() {
        return confMan.getTopuserBackgroundUrl();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions match the adapter's row constants: 0 is Facebook and 1 is Twitter. Any other
        // position does nothing.
        switch (position) {
        case FriendsInviteAdapter.FACEBOOK_ROW:
            if (isLoggedInFacebook)
                launchInvite("facebook");
            else
                launchAccountLogin("facebook");
            break;
        case FriendsInviteAdapter.TWITTER_ROW:
            if (isLoggedInTwitter)
                launchInvite("twitter");
            else
                launchAccountLogin("twitter");
            break;
        }
    }

    private void initDrawables() {
        twitterIcon = context.getResources().getDrawable(R.drawable.twittericon);
        twitterIconDisabled = context.getResources().getDrawable(R.drawable.twittericon_disabled);

        facebookIcon = context.getResources().getDrawable(R.drawable.facebookicon);
        facebookIconDisabled = context.getResources().getDrawable(R.drawable.facebookicon_disabled);
    }

    /**
     * A non-static inner class, so it reads the enclosing activity's login flags and icons
     * directly rather than holding copies.
     */
    private class FriendsInviteAdapter extends AbstractListAdapter {

        public static final int FACEBOOK_ROW = 0;
        public static final int TWITTER_ROW = 1;

        /**
         * getCount returns this fixed count, so positions are only 0 or 1.
         */
        public static final int SOCIAL_ACCOUNT_COUNT = 2;

        public FriendsInviteAdapter(Context context) {
            super(context);
        }

        @Override
        public int getCount() {
            return SOCIAL_ACCOUNT_COUNT;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;
            ActionRowViewHolder holder;

            if (convertView == null) {
                rowView = mInflater.inflate(R.layout.action_row, parent, false);
                holder = new ActionRowViewHolder();
                holder.actionIcon = (ImageView) rowView.findViewById(R.id.action_icon);
                holder.actionText = (TextView) rowView.findViewById(R.id.action_text);
                holder.rightArrow = (ImageView) rowView.findViewById(R.id.right_arrow);

                rowView.setTag(holder);
            } else {
                holder = (ActionRowViewHolder) rowView.getTag();
            }

            switch (position) {
            case FACEBOOK_ROW:
                ViewBuilder.titleText(holder.actionText, context.getString(R.string.facebook));
                // setTextSize with a single float uses scaled pixels, so this is 12sp.
                holder.actionText.setTextSize(12);

                if (isLoggedInFacebook)
                    holder.actionIcon.setImageDrawable(facebookIcon);
                else
                    holder.actionIcon.setImageDrawable(facebookIconDisabled);

                break;
            case TWITTER_ROW:
                ViewBuilder.titleText(holder.actionText, context.getString(R.string.twitter));
                holder.actionText.setTextSize(12);

                if (isLoggedInTwitter)
                    holder.actionIcon.setImageDrawable(twitterIcon);
                else
                    holder.actionIcon.setImageDrawable(twitterIconDisabled);

                break;
            }

            // Padding is in raw pixels (left 10, top 6, right 12, bottom 6) and is applied again
            // on every bind, recycled rows included.
            rowView.setPadding(10, 6, 12, 6);

            // Set zebra strip style
            ViewBuilder.listViewRow(rowView, position, FriendsInvite.this.hasCustomBgImage(), holder.rightArrow);

            return rowView;
        }
    }

}
