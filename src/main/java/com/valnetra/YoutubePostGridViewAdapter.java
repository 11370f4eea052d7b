/*
 * Fills the rows of a list of posts that link to YouTube. Each row shows the author image (loaded
 * with Picasso from the file server URL, or a default drawable), name, time, message, destination
 * and a video thumbnail. Rows are recycled through a ViewHolder kept as the row tag. Tapping the
 * thumbnail or play icon turns the post message into a video ID and opens the watch page through
 * an ACTION_VIEW intent. YoutubePosts swaps or refreshes the data through setGridData as its fetch
 * task appends items.
 */
package com.valnetra;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class YoutubePostGridViewAdapter extends ArrayAdapter<PostGridItem> {

    private Context mContext;
    private int layoutResourceId;
    private ArrayList<PostGridItem> mGridData = new ArrayList<PostGridItem>();
    Dialog downloadProgressDialog, deleteProgressDialog,deleteConfirmDialog,downloadConfirmDialog;
    File SharedFile;
    YoutubePosts YoutubePostsActivity;
    MediaController media_Controller;
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    /**
     * The context must be a YoutubePosts activity, or the cast below throws ClassCastException.
     * getView also casts it to Activity to get a layout inflater.
     */
    public YoutubePostGridViewAdapter(Context mContext, int layoutResourceId, ArrayList<PostGridItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        // The caller's list is kept by reference, so items the caller appends show up after
        // notifyDataSetChanged.
        this.mGridData = mGridData;
        this.YoutubePostsActivity = (YoutubePosts)mContext;
    }

    /**
     * Updates grid data and refresh grid items.
     */
    public void setGridData(ArrayList<PostGridItem> mGridData) {
        // YoutubePosts passes the same list it appends to, so in practice this call only triggers
        // the refresh.
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    // Count and items follow mGridData, the list last given, not the list given to the constructor.
    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public PostGridItem getItem(int position) {
        // Positions outside 0 to size-1 throw IndexOutOfBoundsException.
        return mGridData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses convertView when one is given. If anything in binding throws, the exception is
        // logged and null is returned instead of a row.
        View row = null;
        try {
            row = convertView;
            final ViewHolder holder;
            // A row is inflated, and its views looked up, only when there is nothing to recycle.
            // The holder stored as the tag lets later calls skip findViewById.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.ImgUserImage = (ImageView) row.findViewById(R.id.imageUser);
                holder.txtFirstName = (TextView) row.findViewById(R.id.txtUsername);
                holder.txtPostedTime = (TextView) row.findViewById(R.id.txtTime);
                holder.txtPostMessage = (TextView) row.findViewById(R.id.txtPostMessage);
                holder.txtDestination = (TextView) row.findViewById(R.id.txtDestination);
                holder.imgPostImage = (ImageView) row.findViewById(R.id.imgPostImage);
                holder.ImgPlay = (ImageView) row.findViewById(R.id.ImagePlay);
                row.setTag(holder);
            } else
                holder = (ViewHolder) row.getTag();
            final PostGridItem item = mGridData.get(position);
            if (item.getUserImageID() != null) {
                // The URL is FileURL plus the image ID, with the app code and the current session
                // token as query parameters. It needs appUser.user to be set.
                String ServerPath = MyApp.FileURL + item.getUserImageID() + "?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + appUser.user.getToken();
                Uri imageURI = Uri.parse(ServerPath);
                Picasso.with(mContext).load(imageURI).into(holder.ImgUserImage);
            } else
                holder.ImgUserImage.setImageResource(R.drawable.ic_user_72x72);
            holder.txtFirstName.setText(Html.fromHtml(item.getFirstName()));
            if (item.getPostedTime() != null)
            {
                holder.txtPostedTime.setText(Html.fromHtml(item.getPostedTime()));
                // Made visible again because a recycled row may have been hidden by the GONE
                // branch.
                holder.txtPostedTime.setVisibility(View.VISIBLE);
            }
            else holder.txtPostedTime.setVisibility(View.GONE);
            if (item.getPostMessage() != null)
            {  holder.txtPostMessage.setText(Html.fromHtml(item.getPostMessage()));
                // The whole raw message must be a URL. When it is, the HTML-rendered text is
                // replaced by the plain message with a blue underline.
                if(URLUtil.isValidUrl(item.getPostMessage()))
                {
                    holder.txtPostMessage.setTextColor(Color.BLUE);
                    SpannableString content = new SpannableString(item.getPostMessage());
                    // The span runs from 0 to the message length, so the whole message is
                    // underlined.
                    content.setSpan(new UnderlineSpan(), 0, item.getPostMessage().length(), 0);
                    holder.txtPostMessage.setText(content);
                }
                else
                {
                    // Resets the colour, which a recycled row may still have set to blue.
                    holder.txtPostMessage.setTextColor(Color.BLACK);
                }
            }
            else holder.txtPostMessage.setText("");
            if (item.getDestination() != null)
                holder.txtDestination.setText(Html.fromHtml(item.getDestination()));
            else holder.txtDestination.setText("");
            // Load the video thumbnail using the video ID (see getVideoID)
            if(item.getPostMessage() != null && (item.getPostMessage().contains("youtube.com/") || item.getPostMessage().contains("youtu.be/") ))
            {
                String VideoID  = getVideoID(item.getPostMessage());
                Log.e("Video ID",VideoID);
                Picasso.with(mContext).load("http://img.youtube.com/vi/"+ VideoID+"/hqdefault.jpg").into(holder.imgPostImage);
            }
            else
            {
                // A recycled row may still show, or still be loading, another post's thumbnail.
                Picasso.with(mContext).cancelRequest(holder.imgPostImage);
                holder.imgPostImage.setImageDrawable(null);
            }
            // The click handlers read the position from these tags. Each bind overwrites them, so
            // a recycled view opens the post it now shows.
            holder.imgPostImage.setTag(position);
            holder.ImgPlay.setTag(position);
            holder.imgPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        // A null message makes getVideoID throw, and so does a message shorter
                        // than 11 characters without a match. Both are caught below and only
                        // logged.
                        int ItemPosition = Integer.parseInt(holder.imgPostImage.getTag().toString());
                        PostGridItem PostItem = mGridData.get(ItemPosition);
                        String VideoID  = getVideoID(PostItem.getPostMessage());
                        Log.e("Post appMessage", PostItem.getPostMessage());
                        startBrowserActivity("https://www.youtube.com/watch?v=" + VideoID);

                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                }
            });
            // Behaves the same as the thumbnail click.
            holder.ImgPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int ItemPosition = Integer.parseInt(holder.ImgPlay.getTag().toString());
                        PostGridItem PostItem = mGridData.get(ItemPosition);
                        String VideoID  = getVideoID(PostItem.getPostMessage());
                        Log.e("Post appMessage", PostItem.getPostMessage());
                        startBrowserActivity("https://www.youtube.com/watch?v=" + VideoID);

                    } catch (Exception e) {
                        Log.e("Exception", e.toString());
                    }
                }
            });

        } catch (Exception ex) {
            Log.e("Exception : getView ", ex.toString());
            row = null;
        }
        return row;
    }

    /**
     * The 11-character video ID after "v=", "youtu.be/", "/embed/" or "/shorts/", so parameters
     * such as a time offset are left out; otherwise the last 11 characters of the link.
     */
    static String getVideoID(String link) {
        Matcher matcher = Pattern.compile("(?:[?&]v=|youtu\\.be/|/embed/|/shorts/)([A-Za-z0-9_-]{11})").matcher(link);
        return matcher.find() ? matcher.group(1) : link.substring(link.length() - 11);
    }

    /**
     * The system picks the app that handles the link. If no app can, startActivity throws
     * ActivityNotFoundException, which the callers' try blocks catch.
     */
    public void startBrowserActivity(String linkText)
    {

        Uri uri = Uri.parse(linkText);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }
    /**
     * Holds a row's views so getView can rebind them without looking them up again.
     */
    static class ViewHolder {
        ImageView ImgUserImage;
        TextView txtFirstName,txtPostedTime, txtPostMessage, txtDestination;
        ImageView imgPostImage;
        ImageView ImgPlay;
    }
}
