/*
 * Builds the rows of the Ustream list, each a thumbnail with a play icon, a title and a comment
 * bubble. getChildView ignores convertView and keeps its own cache of built rows keyed by the
 * row's hashCode; once more than 10 are cached, recycle frees the images of rows above the screen
 * and empties the cache. makeView puts the new row's widgets in the shared holder field, which
 * getChildView fills straight after, so the two must run in that order. Tapping a bubble runs
 * CommentBubbleRunnable, which opens the comments screen for that video.
 */
package com.zalralor.NinjaTune;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalralor.framework.AbstractExpandableListAdapter;
import com.zalralor.helpers.ViewBuilder;
import com.zalralor.models.DataRow;
import com.zalralor.views.ThreadedImageView;

public class UstreamListAdapter extends AbstractExpandableListAdapter{

    public static final String TAG = UstreamListAdapter.class.getName();
    /**
     * Refers only to the holder of the row most recently made; it is valid just between makeView
     * and the end of that getChildView call.
     */
    private ViewHolder holder;
    private Drawable avatarFrameDrawable;

    public UstreamListAdapter(Context context) {
        super(context);

        views = new SparseArray<View>();
        initDrawables();
    }

    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        DataRow row = items.get(groups.get(groupPosition)).get(childPosition);

        // Once 11 or more rows are cached, the next request flushes them all before looking up, so
        // that row and every later one is rebuilt.
        if (views.size() > 10 ) recycle();

        // Rows are cached by the row's hashCode rather than by position; a miss builds and fills a
        // new view.
        View rowView = views.get(row.hashCode());

         if (rowView == null) {

            rowView = makeView(parent);
            views.put(row.hashCode(), rowView);

            String val = row.getValue("thumbnail");
            holder.avatar.setImageUrl(val);

            val = row.getValue("total_comments");
            // The bubble gets a Runnable bound to this row's group and child positions, not to the
            // row object.
            ViewBuilder.commentBubble(holder.commentControl, val, new CommentBubbleRunnable(groupPosition, childPosition));

            ViewBuilder.titleText(holder.title, row.getValue("title"));

            // No arrow view is passed, since this row layout has none in its holder.
            ViewBuilder.listViewRow(rowView, childPosition, listHasBackground, null);
        }

        return rowView;
    }

    private void recycle() {
        int cnt = views.size();
        for(int i = 0; i < cnt; i++ ){
            View view = views.get(views.keyAt(i));
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            // A negative y means the row's top lies above the screen; only those rows release
            // their bitmaps.
            if(location[1] < 0){
                ViewHolder vh = (ViewHolder) view.getTag();
                vh.avatar.recycle();
                vh.avatar = null;
            }
        }

        // Visible rows are dropped as well, so they are rebuilt in full on their next
        // getChildView.
        views.clear();
        System.gc();
    }

    private View makeView(ViewGroup parent) {
        View rowView = mInflater.inflate(R.layout.ustream_item_row, parent, false);

        holder = new ViewHolder();
        holder.title = (TextView) rowView.findViewById(R.id.title);
        holder.avatar = (ThreadedImageView) rowView.findViewById(R.id.comment_avatar);
        holder.avatar.setScaleType(ImageView.ScaleType.FIT_XY);

        holder.avatar.setChildImageSize(35, 35);
        holder.avatar.init(null, null, 95, 62);

        holder.avatar.setChildImage(R.drawable.play_circle_icon);

        holder.avatarFrame = (ImageView) rowView.findViewById(R.id.avatar_frame);
        holder.avatarFrame.setBackgroundDrawable(avatarFrameDrawable);

        holder.commentControl = (RelativeLayout) rowView.findViewById(R.id.comment_bubble_control);

        rowView.setTag(holder);

        return rowView;
    }

    private void initDrawables(){
        // Loaded once and set on the frame of every row that makeView builds.
        avatarFrameDrawable = context.getResources().getDrawable(R.drawable.frame_overlay_with_gloss2x) ;
    }

    private class ViewHolder {
        TextView title;
        ThreadedImageView avatar;
        ImageView avatarFrame;
        RelativeLayout commentControl;
    }

    private class CommentBubbleRunnable implements Runnable {

        private int groupPosition;
        private int childPosition;

        public CommentBubbleRunnable(int groupPosition, int childPosition) {
            this.groupPosition = groupPosition;
            this.childPosition = childPosition;
        }

        public void run() {
            openPreview();
        }

        public void openPreview() {

            // Positions are resolved when the bubble is tapped, so this reads whatever row sits at
            // them in items at that moment.
            DataRow row = items.get(groups.get(groupPosition)).get(childPosition);

            Intent i = new Intent(context, Comments.class);
            // Needed because context may not be an Activity, and starting an activity from a
            // non-Activity context without NEW_TASK throws.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            i.putExtra("com.zalralor.application.commentType", "ustream");
            i.putExtra("com.zalralor.application.guid", row.getValue("guid"));
            i.putExtra("com.zalralor.application.id", "0");
            i.putExtra("com.zalralor.application.displayHeader", true);
            context.startActivity(i);
        }
    }
}
