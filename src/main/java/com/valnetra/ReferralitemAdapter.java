/*
 * An ArrayAdapter that binds ReferralItem objects to rows inflated from the given layout, filling
 * in name, email, phone, status text, code and a status icon. Rows are recycled: the first time a
 * row is inflated, a ViewHolder holding its six child views is stored as the row's tag, and later
 * reuses read it back instead of searching again. The adapter reads from mGridData, which
 * setGridData can replace and then redraw.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ReferralitemAdapter  extends ArrayAdapter<ReferralItem> {

    private int layoutResourceId;
    private Context mContext;

    //Grid data in arraylist
    private ArrayList<ReferralItem> mGridData = new ArrayList<ReferralItem>();

    /**
     * The list is given both to the superclass and to mGridData, so until setGridData is called
     * both refer to the same list.
     */
    public ReferralitemAdapter(Context mContext, int layoutResourceId, ArrayList<ReferralItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    //Set GridView item data to show on GridView
    public void setGridData(ArrayList<ReferralItem> mGridData) {
        this.mGridData = mGridData;
        // Tells the attached view that the data changed, so it calls getCount and getView again
        // against the new list.
        notifyDataSetChanged();
    }

    // Count and items follow mGridData, the list last given, not the list given to the constructor.
    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public ReferralItem getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        try{
           if (row == null) {
                // The cast requires the context given to the constructor to be an Activity; any
                // other context throws here, the catch below takes it, and the row comes back
                // null.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
               holder.txtRefName = (TextView) row.findViewById(R.id.txtRefName);
               holder.txtRefEmail = (TextView) row.findViewById(R.id.txtRefEmail);
               holder.txtRefPhone = (TextView) row.findViewById(R.id.txtRefPhone);
               holder.txtRefStatusText = (TextView) row.findViewById(R.id.txtRefStatusText);
               holder.txtRefCode = (TextView) row.findViewById(R.id.txtRefCode);
               holder.imgRefStatus = (ImageView) row.findViewById(R.id.imgRefStatus);

                // The tag is what lets the else branch below recover the holder when the list view
                // hands this row back as convertView.
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

           // The position indexes mGridData, the list getCount counts.
           ReferralItem item = mGridData.get(position);
            holder.txtRefName.setText(item.getRefName());

           holder.txtRefEmail.setText(item.getRefEmail());

            holder.txtRefPhone.setText(item.getRefPhone());

           holder.txtRefStatusText.setText(item.getRefStatusText());

           holder.txtRefCode.setText(item.getRefCode());

            holder.imgRefStatus.setImageBitmap(item.getRefStatusIcon());

        }
        catch(Exception ex)
        {
            // Any failure while inflating or binding is only logged, and the method returns null
            // instead of a row.
            Log.e("Exception  ", ex.toString());

            row = null;
        }
        return row;
    }

    /**
     * Holds the child views found once per inflated row, so binding a reused row needs no
     * findViewById calls.
     */
    static class ViewHolder {
        TextView txtRefName;
        TextView txtRefEmail;
        TextView txtRefPhone;
        TextView txtRefStatusText;
        TextView txtRefCode;
        ImageView imgRefStatus;

    }
}
