package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter that binds each Child to one row of layoutResourceId: the child's name, IC, class and
 * campus.
 */
public class ChildAdapter extends ArrayAdapter<Child> {

    private int layoutResourceId;
    private Context mContext;

    //Grid data in arraylist
    private ArrayList<Child> mGridData = new ArrayList<Child>();

    public ChildAdapter(Context mContext, int layoutResourceId, ArrayList<Child> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    //Set list item data to show on ListView
    public void setGridData(ArrayList<Child> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    // Count and items follow mGridData, the list last given, not the list given to the constructor.
    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public Child getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        try {
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.txtChildName = (TextView) row.findViewById(R.id.txtChildName);
                holder.txtChildIC = (TextView) row.findViewById(R.id.txtChildIC);
                holder.txtChildClass = (TextView) row.findViewById(R.id.txtChildClass);
                holder.txtChildCampus = (TextView) row.findViewById(R.id.txtChildCampus);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            Child item = mGridData.get(position);
            holder.txtChildName.setText(item.getStudentfullname());

            holder.txtChildIC.setText("IC : " + item.getStudentic());

            holder.txtChildClass.setText("Class : " + item.getClassname());

            holder.txtChildCampus.setText("Campus : " + item.getCampusname());

        }
        catch(Exception ex)
        {
            Log.e("Exception  ", ex.toString());

            row = null;
        }
        return row;
    }

    static class ViewHolder {
        TextView txtChildName;
        TextView txtChildIC;
        TextView txtChildClass;
        TextView txtChildCampus;
    }
}
