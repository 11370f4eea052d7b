/*
 * Feeds a list view with posts: each row shows a post image that Picasso loads from its URL, plus
 * a share area. getView reuses rows through a ViewHolder and stores the row's position in the tags
 * of both views, so each click listener looks up the PostItem when it is clicked, not when the row
 * is bound. Tapping the image compresses the bitmap it currently shows and starts PhotoViewer with
 * the image's screen position and size. Tapping share writes that same shown bitmap to external
 * storage through getLocalBitmapUri and opens a share chooser. The viewer and the image share both
 * use what is already in the ImageView, not a new download.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PostItemAdapter extends ArrayAdapter<PostItem> {

    private Context mContext;
    private int layoutResourceId;
    /**
     * Starts as an empty list but the constructor replaces it with its argument, the same list
     * object that is handed to the ArrayAdapter superclass.
     */
    private ArrayList<PostItem> mGridData = new ArrayList<PostItem>();

    public PostItemAdapter(Context mContext, int layoutResourceId, ArrayList<PostItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
    }

    /**
     * Updates grid data and refresh grid items.
     */
    public void setGridData(ArrayList<PostItem> mGridData) {
        // getCount and getItem read this field too, so the adapter shows the list it was last given.
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The size comes from mGridData, so a null list given to the constructor or to setGridData
        // throws here.
        return mGridData.size();
    }

    @Override
    public PostItem getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        try {
            View row = convertView;
            ViewHolder holder = null;


            // A null convertView means there is no row to recycle. One is inflated without being
            // attached to parent, its two child views are looked up once, and they are kept in a
            // ViewHolder tag. The cast requires mContext to be an Activity; if it is not, the
            // ClassCastException is caught below.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);

                holder = new ViewHolder();
                holder.PostImage = (ImageView) row.findViewById(R.id.imgPostImage_PostItem);
                holder.ShareLayout = (LinearLayout) row.findViewById(R.id.LayoutShare_PostItem);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            PostItem item = mGridData.get(position);
            // Picasso loads the URL asynchronously into this row's ImageView.
            Picasso.with(mContext).load(item.getImageURL()).into(holder.PostImage);

            // The positions are stored as Integer tags and read back on click, because a recycled
            // row gets new tags on each bind. The listeners below are also replaced on each bind.
            holder.PostImage.setTag(position);
            holder.ShareLayout.setTag(position);

            final ViewHolder holder1 = holder;
            holder.PostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        // The tag is parsed back from its string form. A missing drawable, or one
                        // that is not a BitmapDrawable, makes StartPhotoViewer throw; that is only
                        // logged here, and no viewer opens.
                        int ItemPosition = Integer.parseInt(holder1.PostImage.getTag().toString());
                        PostItem Item = mGridData.get(ItemPosition);

                        StartPhotoViewer(Item,holder1.PostImage);
                    }
                    catch(Exception e){
                        Log.e("Exception", "Image is null");
                    }
                }
            });

            holder.ShareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Shares the post whose position is in the share area's tag, using the bitmap
                    // currently shown in the same row's image.
                    int ItemPosition = Integer.parseInt(holder1.ShareLayout.getTag().toString());
                    PostItem Item = mGridData.get(ItemPosition);

                    SharePost(Item,holder1.PostImage);

                }
            });

            return row;

        } catch (Exception e) {
            // Any failure while building the row is logged, and null is returned in place of a
            // view.
            Log.e("Exception  ", e.toString());
            return null;
        }

    }


    /**
     * Opens PhotoViewer with the image's on-screen left and top, its width and height in pixels,
     * the post message as title, and the shown bitmap as JPEG bytes at quality 50. It throws if
     * the image holds no drawable or holds one that is not a BitmapDrawable.
     */
    private void StartPhotoViewer(PostItem Item,ImageView imagePost) {

        Intent intent = new Intent(mContext, PhotoViewer.class);
        int[] screenLocation = new int[2];
        // getLocationOnScreen fills index 0 with x and index 1 with y.
        imagePost.getLocationOnScreen(screenLocation);

        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        BitmapDrawable drawable = (BitmapDrawable) imagePost.getDrawable();
        drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 50, bs);
        intent.putExtra("left", screenLocation[0]).
                putExtra("top", screenLocation[1]).
                putExtra("width", imagePost.getWidth()).
                putExtra("height", imagePost.getHeight()).
                putExtra("title", Item.getPostMessage()).
                putExtra("byteArray", bs.toByteArray());
        mContext.startActivity(intent);
    }

    private void SharePost(PostItem Item,ImageView ImagePost) {

        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        Uri bmpUri = null;
        String TextToShare = Item.getPostMessage().toString() +
                "\n\nShared from Acme Family.\nWould you like to know about who we are?\nPlease Click  http://www.acmeacademy.example";

        if (Item.getImageURL() != null) {

            // bmpUri stays null when the ImageView does not hold a BitmapDrawable or the file
            // write fails, and it is still put as EXTRA_STREAM.
            bmpUri = getLocalBitmapUri(ImagePost);

            sharingIntent.setType("image/*");
            String shareBody = TextToShare;
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            sharingIntent.putExtra(android.content.Intent.EXTRA_STREAM, bmpUri);
        } else {
            sharingIntent.setType("text/plain");
            String shareBody = TextToShare;
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
        }

        mContext.startActivity(Intent.createChooser(sharingIntent, "Share Via"));
    }

    /**
     * Saves the ImageView's bitmap as a JPEG at quality 80 in an Images folder under external
     * storage and returns a file URI for it. Returns null when the drawable is not a
     * BitmapDrawable or an IOException occurs.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        Uri bmpUri = null;
        if (imageView.getDrawable() instanceof BitmapDrawable) {
            BitmapDrawable bmpDrawable = (BitmapDrawable) imageView.getDrawable();
            Bitmap bmp = bmpDrawable.getBitmap();
            try {

                File appSharedFilesDirectory = new File(Environment.getExternalStorageDirectory() +
                        File.separator + "Acme Family/Shared Files/Images");

                if (!appSharedFilesDirectory.exists()) {
                    appSharedFilesDirectory.mkdirs();
                }

                // The name is shareimage followed by the current millisecond count, so shares made
                // in different milliseconds never overwrite each other.
                File SharedFile =
                        new File(appSharedFilesDirectory, "shareimage" + System.currentTimeMillis() + ".jpg");
                SharedFile.getParentFile().mkdirs();
                // An IOException from opening or closing the file is printed, and null is
                // returned.
                FileOutputStream out = new FileOutputStream(SharedFile);
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
                out.close();
                bmpUri = Uri.fromFile(SharedFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return bmpUri;
    }


    /**
     * Caches a row's image and share views in the row's tag, so recycled rows skip findViewById.
     */
    static class ViewHolder {

        ImageView PostImage;
        LinearLayout ShareLayout;
    }
}
