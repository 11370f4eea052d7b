/*
 * Binds chat messages to list rows. getView inflates the row layout only when no recycled view is
 * given, caches the four child views in a ViewHolder stored as the row's tag, then fills in the
 * trimmed text and an "h:mm a" time. messagetype 0 rows are pushed right with a 150 left margin
 * and the right-hand background; messagetype 1 rows are pushed left with a 150 right margin and
 * the left-hand background. setGridData swaps the backing list, and getCount, getItem and getView
 * all read that same field.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class MessageItemAdapter extends ArrayAdapter<appMessage> {

    private Context mContext;
    private int layoutResourceId;
    /**
     * ArrayAdapter's own list stays the one given to the constructor; counts and lookups go
     * through this field instead, so after setGridData the list view sees only this one.
     */
    private ArrayList<appMessage> mGridData = new ArrayList<appMessage>();
    DateFormat df=new DateFormat();

    public MessageItemAdapter(Context mContext, int layoutResourceId, ArrayList<appMessage> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    /**
     * Updates grid data and refresh grid items.
     */
    public void setGridData(ArrayList<appMessage> mGridData) {
        // Replaces the reference without copying, then asks the list view to re-query getCount and
        // getView.
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public appMessage getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row;
        try {
            row = convertView;
            ViewHolder holder;

            if (row == null) {
                // The context must be an Activity; any other context throws here and falls through
                // to the catch below, which returns a null row.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.LinearLayout_Child = (LinearLayout) row.findViewById(R.id.Linearlayout_MessageContainer);
                holder.LinearLayout_Parent = (LinearLayout) row.findViewById(R.id.Linearlayout_MessageContainer_Item);
                holder.TextView_Message = (TextView) row.findViewById(R.id.TextView_MessageContent);
                holder.TextView_Time = (TextView) row.findViewById(R.id.TextView_Time);
                // The tag is the link between a recycled row and its cached views, so rows
                // inflated elsewhere without it cannot take the else branch.
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }
            // A null content or a position past the list end throws here, which also ends in a
            // null row.
            appMessage item = mGridData.get(position);
            holder.TextView_Message.setText(item.content.trim());
            String FormatedTime = df.format("h:mm a",item.datetime).toString();
            holder.TextView_Time.setText(FormatedTime);

            // Fresh params are built on each bind, so a recycled row never keeps the margins of
            // the bubble it showed before.
            LinearLayout.LayoutParams params_LinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

            // Values other than 0 and 1 skip both branches, so the row keeps whatever layout and
            // background it had last.
            if (item.messagetype == 0) {
                //set on the right side of window for sent messages
                params_LinearLayout.topMargin = 8;
                params_LinearLayout.leftMargin = 150;
                holder.LinearLayout_Child.setLayoutParams(params_LinearLayout);
                holder.LinearLayout_Child.setGravity(Gravity.RIGHT);

                // Sent bubbles inset both the text and the time 20 from the right edge; received
                // bubbles below pad only the message text on the left.
                holder.TextView_Message.setPadding(0, 0, 20, 0);
                holder.TextView_Time.setPadding(0, 0, 20, 0);
                holder.LinearLayout_Parent.setBackgroundResource(R.drawable.chat_layout_right);

            } else if (item.messagetype == 1) {
                //set on the left side of window for received messages
                params_LinearLayout.topMargin = 8;
                params_LinearLayout.rightMargin  = 150;
                holder.LinearLayout_Child.setLayoutParams(params_LinearLayout);
                holder.LinearLayout_Child.setGravity(Gravity.LEFT);

                holder.TextView_Message.setPadding(20, 0, 0, 0);
                holder.LinearLayout_Parent.setBackgroundResource(R.drawable.chat_layout_left);
            }
            // Both views carry the current list position so listeners on them can tell which
            // message they belong to.
            holder.TextView_Message.setTag(position);
            holder.LinearLayout_Child.setTag(position);
        } catch (Exception e) {
            row = null;
            Log.e("Exception : getView ", e.toString());
        }
        return row;
    }


    /**
     * Holds the looked-up children of one inflated row so findViewById runs once per row, not once
     * per bind.
     */
    static class ViewHolder {
        LinearLayout LinearLayout_Child;
        LinearLayout LinearLayout_Parent;
        TextView TextView_Message;
        TextView TextView_Time;
    }
}
