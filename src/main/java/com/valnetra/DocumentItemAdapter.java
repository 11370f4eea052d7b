/*
 * Lists document files, one row per DocumentItem, showing the file name and an icon chosen from
 * how the name ends. getView reuses a recycled row only when that row already shows the same item;
 * otherwise it inflates a fresh row, so each item's progress bar and tick stay its own. Any
 * exception while building a row is logged and null is returned for that row. setGridData,
 * getCount and getItem all go through mGridData.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

public class DocumentItemAdapter extends ArrayAdapter<DocumentItem> {

    private Context mContext;
    private int layoutResourceId;

    /**
     * The same list object the caller passes in, so appending to it and then calling
     * notifyDataSetChanged or setGridData updates the list.
     */
    private ArrayList<DocumentItem> mGridData = new ArrayList<DocumentItem>();

    public DocumentItemAdapter(Context mContext, int layoutResourceId, ArrayList<DocumentItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    /**
     * Updates grid data and refresh grid items.
     * @param mGridData
     */
    public void setGridData(ArrayList<DocumentItem> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public DocumentItem getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = null;
        ViewHolder holder = null;
        try {
            row = convertView;


            // A row is reused only for the item it already shows: the item keeps this row's
            // progress views, so a row from another item gets replaced by a new one.
            if (row == null || ((ViewHolder) row.getTag()).item != mGridData.get(position)) {
                // Needs the constructor's context to be an Activity; otherwise the cast throws and
                // the catch below returns null.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.ImgFileType = (ImageView) row.findViewById(R.id.imageFileType);
                holder.FileName = (TextView) row.findViewById(R.id.txtFileName);
                holder.progressbar = (ProgressBar) row.findViewById(R.id.UploadImageProgressBar);
                holder.imageTick = (ImageView) row.findViewById(R.id.imgTick);

                row.setTag(holder);

            } else {
                // A reused row keeps the holder from its first inflation, so no view lookups
                // happen here.
                holder = (ViewHolder) row.getTag();
            }

            DocumentItem item = mGridData.get(position);
            holder.FileName.setText(item.getFileName());


            // endsWith is case-sensitive: "notes.pdf" gets the PDF icon but "NOTES.PDF" falls
            // through to the generic one. A null file name throws here and ends in the catch.
            if (item.getFileName().endsWith(".pdf")) {
                holder.ImgFileType.setImageResource(R.drawable.pdf_icon);
            } else if (item.getFileName().endsWith(".xls") || item.getFileName().endsWith(".xlsx") || item.getFileName().endsWith(".xlsm")) {
                holder.ImgFileType.setImageResource(R.drawable.excel_icon);
            } else if (item.getFileName().endsWith(".doc") || item.getFileName().endsWith(".docx")) {
                holder.ImgFileType.setImageResource(R.drawable.word_icon);
            } else if (item.getFileName().endsWith(".ppt") || item.getFileName().endsWith(".pptx")) {
                holder.ImgFileType.setImageResource(R.drawable.powerpoint_icon);
            } else {
                holder.ImgFileType.setImageResource(R.drawable.ic_description_black_24dp);
            }

            // The item keeps this row's progress bar and tick, which no other item shares.
            holder.item = item;
            item.progressBar = holder.progressbar;
            item.imageTick = holder.imageTick;
            // Tagging the progress bar with its position lets code holding the view find the
            // matching item.
            holder.progressbar.setTag(position);

        }
        catch(Exception e)
        {
            Log.e("Exception  " , e.toString());
            row = null;
        }
        return row;
    }

    /**
     * Stored as the row tag; item records which DocumentItem the row shows and is the key for the
     * reuse check in getView.
     */
    static class ViewHolder {
        ImageView ImgFileType;
        TextView FileName;
        ProgressBar progressbar;
        ImageView imageTick;
        DocumentItem item;

    }
}
