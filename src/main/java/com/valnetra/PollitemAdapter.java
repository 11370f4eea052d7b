/*
 * Binds PollItem values into the rows of the poll list and opens a poll's link when the row's open
 * area is tapped. getView reuses recycled rows through a ViewHolder kept in the row's tag, writes
 * the item's three strings, and stores the position on the open layout so the click handler can
 * find the item. A link that URLUtil rejects shows a toast instead of opening a browser.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

/**
 * Shows the list last given to the constructor or to setGridData; Poll_Listviewer passes the list
 * it adds to, so items added there appear after setGridData.
 */
public class PollitemAdapter extends ArrayAdapter<PollItem> {



    private Context mContext;
    private int layoutResourceId;
    private ArrayList<PollItem> mGridData = new ArrayList<>();
    public PollitemAdapter(Context context, int layoutResourceId, ArrayList<PollItem> mGridData) {
        super(context, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        // ArrayAdapter also keeps the list passed to its constructor, but getCount and getItem
        // below read this field instead.
        this.mGridData = mGridData;
    }



    /**
     * Updates grid data and refresh grid items.
     */
    public void setGridData(ArrayList<PollItem> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    // Count and items follow mGridData, the list last given, not the list given to the constructor.
    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public PollItem getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        try {

            View row = convertView;
            final ViewHolder holder ;
            if (row == null) {
                // The context must be an Activity, as Poll_Listviewer passes; any other Context
                // makes this cast throw, and getView then returns null through the catch.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.txtFirstName = (TextView) row.findViewById(R.id.txtFirstname);
                holder.txtPollTitle = (TextView) row.findViewById(R.id.txtPollTitle);
                holder.txtPollLink = (TextView) row.findViewById(R.id.txtPollLink);
                holder.StartPollLayout = (LinearLayout) row.findViewById(R.id.LayoutOpenPoll);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }


            PollItem item = mGridData.get(position);
            holder.txtFirstName.setText(item.getFirstName());
            holder.txtPollTitle.setText(item.getPollTitle());
            holder.txtPollLink.setText(item.getPollLink());
            // The position is stored on the view because recycled rows share a holder; the
            // listener reads the tag when clicked to find the item currently bound to the row.
            holder.StartPollLayout.setTag(position);

            // Each bind sets a new listener, which replaces the one left by the row's previous
            // use.
            holder.StartPollLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ItemPosition = Integer.parseInt(holder.StartPollLayout.getTag().toString());
                    PollItem Item = mGridData.get(ItemPosition);
                    if (URLUtil.isValidUrl(Item.getPollLink())) {
                        startBrowserActivity(Item.getPollLink());
                    } else {
                        Toast.makeText(mContext, "Not a Valid URL !", Toast.LENGTH_SHORT).show();
                    }
                }
            });



            return row;
        } catch (Exception e) {
            Log.e("Exception  ", e.toString());
        }
        return null;
    }

    static class ViewHolder {
        TextView txtFirstName, txtPollTitle, txtPollLink;
        LinearLayout StartPollLayout;

    }


    public void startBrowserActivity(String linkText) {
        Uri u = Uri.parse(linkText);
        Intent i = new Intent(Intent.ACTION_VIEW, u);
        // Uses the hosting activity as the context, so no new-task flag is needed.
        mContext.startActivity(i);
    }

}
