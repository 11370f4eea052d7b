/*
 * Shows media items in a grid and ties each item to the views of the row showing it. getView
 * inflates or reuses a row and caches its views in a ViewHolder stored as the row tag. It loads
 * the item's image with Picasso, then applies the item's bitmap when one exists. The row's
 * progress bar, tick and file-type views are handed to the item so code holding the item can
 * update them, and a recycled row first takes those views back from the item it showed before.
 * getCount, getItem and remove work on mGridData, which setGridData can swap for another list.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class CreatePostMediaGridViewAdapter extends ArrayAdapter<CreatePostMediaGridItem> {

    private Context mContext;
    private int layoutResourceId;
    /**
     * The constructor stores the caller's list itself, so items the caller adds show up at the
     * next notifyDataSetChanged.
     */
    private ArrayList<CreatePostMediaGridItem> mGridData = new ArrayList<CreatePostMediaGridItem>();

    public CreatePostMediaGridViewAdapter(Context mContext, int layoutResourceId, ArrayList<CreatePostMediaGridItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    /**
     * Updates grid data and refresh grid items.
     * @param mGridData
     */
    public void setGridData(ArrayList<CreatePostMediaGridItem> mGridData) {
        // Swaps in the new list; notifyDataSetChanged makes the grid ask getCount and getView
        // again.
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Reads mGridData rather than the base class's list, so the count follows setGridData and
        // remove.
        return mGridData.size();
    }

    @Override
    public CreatePostMediaGridItem getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public void remove(CreatePostMediaGridItem object) {
        mGridData.remove(object);
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        if (row == null) {
            // The context passed to the constructor must be an Activity, or this cast throws.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ViewHolder();
            holder.imageView = (ImageView) row.findViewById(R.id.grid_item_image);
            holder.ImageRemoveItem = (ImageView) row.findViewById(R.id.imgRemoveGridItem);
            holder.progressbar = (ProgressBar) row.findViewById(R.id.UploadImageProgressBar);
            holder.imageTick = (ImageView) row.findViewById(R.id.imgTick);
            holder.imageFileType = (ImageView) row.findViewById(R.id.imgFileType);
            row.setTag(holder);

        } else {
            // The holder's remove icon is kept from the first inflation and is not looked up
            // again.
            holder = (ViewHolder) row.getTag();
            holder.imageView = (ImageView)row.findViewById(R.id.grid_item_image);
            holder.progressbar = (ProgressBar)row.findViewById(R.id.UploadImageProgressBar);
            holder.imageTick = (ImageView)row.findViewById(R.id.imgTick);
            holder.imageFileType = (ImageView)row.findViewById(R.id.imgFileType);
        }

        CreatePostMediaGridItem item = mGridData.get(position);
        Picasso.with(mContext).load(item.getImage()).into(holder.imageView);
        // Only createpost's picked images have a bitmap; the edited post's images come by URI.
        if (item.getImageBitmap() != null) holder.imageView.setImageBitmap(item.getImageBitmap());

        holder.imageView.setTag(position);
        // The item keeps views from whichever row last showed it. When that row is recycled for
        // another position, the earlier item lets go of the row's views.
        if (holder.item != null && holder.item != item && holder.item.progressBar == holder.progressbar) {
            holder.item.progressBar = null;
            holder.item.imageTick = null;
            holder.item.imageFileType = null;
        }
        // Recording the item lets the next reuse know which item to take the views back from.
        // Example: a row shows item A at position 0 and is then recycled for item B at position 5.
        // A still holds this row's progress bar, so A's three view fields are cleared before B
        // takes them. The progress-bar check leaves A alone if A has since been bound to another
        // row.
        holder.item = item;
        item.progressBar = holder.progressbar;
        item.imageTick = holder.imageTick;
        item.imageFileType = holder.imageFileType;
        // Each view carries its position as tag, so anything reading the tag can map the view back
        // to its index in mGridData.
        holder.ImageRemoveItem.setTag(position);
        holder.progressbar.setTag(position);
        holder.imageTick.setTag(position) ;
        holder.imageFileType.setTag(position);
        return row;
    }

    static class ViewHolder {
        ImageView imageView;
        ProgressBar progressbar;
        ImageView ImageRemoveItem;
        ImageView imageTick;
        ImageView imageFileType;
        CreatePostMediaGridItem item;
    }
}
