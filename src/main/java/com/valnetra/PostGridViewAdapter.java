/*
 * Binds a list of feed posts to grid rows and handles every tap inside a row: opening links,
 * photos, videos and documents, sharing, editing and deleting. getView fills a cached ViewHolder
 * from the PostGridItem at a position, stores that position in the tags of the clickable views,
 * and attaches listeners that read it back to find the post. Downloads and deletions go through a
 * confirmation dialog, then a progress dialog, then an AsyncTask whose onPostExecute closes the
 * progress dialog held in a shared field. The adapter's count, items and removals come from
 * mGridData, which setGridData can replace.
 */
package com.valnetra;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.URLUtil;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.baasbox.android.BaasDocument;
import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasHandler;
import com.baasbox.android.BaasResult;
import com.baasbox.android.BaasUser;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;

public class PostGridViewAdapter extends ArrayAdapter<PostGridItem> {
    private Context mContext;
    /**
     * Assigned only when a download notification is posted, so it stays null until the first
     * download succeeds.
     */
    private NotificationManager mNotificationManager;
    /**
     * Every download notification is posted under this one ID, so a new download replaces the
     * previous notification instead of adding a second one.
     */
    public static final int NOTIFICATION_ID = 1;
    private int layoutResourceId;
    /**
     * The list that getCount, getItem, remove and every click listener index into; the positions
     * saved in view tags are positions in this list.
     */
    private ArrayList<PostGridItem> mGridData = new ArrayList<PostGridItem>();
    /**
     * Each field holds only the most recent dialog of its kind; the tasks and button listeners
     * dismiss whatever the field holds when they run, so a new dialog replaces the reference to an
     * older one.
     */
    Dialog downloadConfirmDialog,downloadProgressDialog,deleteConfirmDialog,deleteProgressDialog;
    MediaController media_Controller;
    /**
     * Used to stop the activity's running threads before editing, to read the user's campus name,
     * and to reach the activity's own grid adapter after a delete.
     */
    MainActivity mainActivity;

    /**
     * The context must be a MainActivity, because the cast below throws ClassCastException for any
     * other context. It is also cast to Activity in getView to get the layout inflater.
     */
    public PostGridViewAdapter(Context mContext, int layoutResourceId, ArrayList<PostGridItem> mGridData) {
        super(mContext, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.mGridData = mGridData;
        mainActivity = (MainActivity)mContext;
    }

    /**
     * Updates grid data and refresh grid items. The count, items and removals below all use this
     * list, not the one given to the constructor.
     * @param mGridData
     */
    public void setGridData(ArrayList<PostGridItem> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    /**
     * Counts mGridData rather than the superclass list, so a list given to setGridData is what the
     * grid shows.
     */
    @Override
    public int getCount() {
        return mGridData.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside mGridData; the click listeners rely
     * on the saved positions still being valid.
     */
    @Override
    public PostGridItem getItem(int position) {
        return mGridData.get(position);
    }

    /**
     * List.remove drops the first element equal to the item, or does nothing if none is equal; the
     * grid is refreshed either way.
     */
    @Override
    public void remove(PostGridItem item) {
        mGridData.remove(item);
        notifyDataSetChanged();
    }

    /**
     * Rows are recycled, so every branch below sets each view's visibility, text and listeners for
     * this post, overwriting what the row showed before. Any exception is logged and null is
     * returned in place of a row.
     */
    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        try {
            final ViewHolder holder;
            // A new row is inflated once and its child views are looked up once into a ViewHolder
            // kept as the row's tag; a recycled row reuses that holder.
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
                holder.txtDocumentLink = (TextView) row.findViewById(R.id.txtDocumentLink);
                holder.ImageDocumentType = (ImageView)row.findViewById(R.id.imgDocumentType);
                holder.imgOptionsImage = (ImageView) row.findViewById(R.id.imageOptions);
                holder.ShareLayout = (LinearLayout) row.findViewById(R.id.LayoutShare);
                holder.videoView = (VideoView) row.findViewById(R.id.videoPlayer);
                holder.ImagePlay = (ImageView)row.findViewById(R.id.ImagePlay);
                holder.videoLoadingProgressbar = (ProgressBar)row.findViewById(R.id.VideoLoadingProgressbar);
                holder.txtSeeMore = (TextView)row.findViewById(R.id.textview_SeeMore);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            PostGridItem item = mGridData.get(position);
            if(item.getUserImageID()!=null)
            {
                // The image URL is the file base URL plus the file ID, with the app code and the
                // current user's session token added as query parameters; with no image ID the
                // default user icon is shown.
                String ServerPath =  MyApp.FileURL+ item.getUserImageID()+"?X-BAASBOX-APPCODE="+MyApp.AppCode+"&X-BB-SESSION="+appUser.user.getToken();
                Uri imageURI = Uri.parse(ServerPath);
                Picasso.with(mContext).load(imageURI).into(holder.ImgUserImage);
            }
            else{
                holder.ImgUserImage.setImageResource(R.drawable.ic_user_72x72);
            }

            // The name, time, message and destination are rendered as HTML, so markup in them is
            // shown as formatting rather than as literal text.
            holder.txtFirstName.setText(Html.fromHtml(item.getFirstName()));
            if(item.getPostedTime()!=null){
                holder.txtPostedTime.setVisibility(View.VISIBLE);
                holder.txtPostedTime.setText(Html.fromHtml(item.getPostedTime()));
            }
            else {
                holder.txtPostedTime.setVisibility(View.GONE);
            }

            if (item.getPostMessage() != null) {
                holder.txtPostMessage.setVisibility(View.VISIBLE);
                holder.txtPostMessage.setText(Html.fromHtml(item.getPostMessage()));
                // Only a message that is itself one valid URL becomes a link: the whole text is
                // blue and underlined, and a tap opens it with an ACTION_VIEW intent.
                if (URLUtil.isValidUrl(item.getPostMessage())) {
                    holder.txtPostMessage.setTextColor(Color.BLUE);
                    SpannableString content = new SpannableString(item.getPostMessage());
                    content.setSpan(new UnderlineSpan(), 0, item.getPostMessage().length(), 0);
                    holder.txtPostMessage.setText(content);
                    final String URLLink = item.getPostMessage();

                    holder.txtPostMessage.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            try {
                                startBrowserActivity(URLLink);
                            } catch (Exception e) {
                                Log.e("Exception", e.toString());
                            }
                        }
                    });

                } else {
                    holder.txtPostMessage.setTextColor(Color.BLACK);
                    // A recycled row may still hold the link listener of the post it showed before.
                    holder.txtPostMessage.setOnClickListener(null);
                }
            } else {
                holder.txtPostMessage.setVisibility(View.GONE);
            }

            // Set to empty rather than hidden, so the view keeps its place in the layout.
            if (item.getDestination() != null) {
                holder.txtDestination.setText(Html.fromHtml(item.getDestination()));
            } else {
                holder.txtDestination.setText("");
            }
            // getFileType must not be null, because equals is called on it here and in the later
            // checks.
            if (item.getFileType().equals("image")) {
                holder.imgPostImage.setVisibility(View.VISIBLE);
                Picasso.with(mContext).load(item.getImgPostURI()).into(holder.imgPostImage);
                // One preview image is shown and the count of the rest is shown as a hint; for
                // example, three file IDs show "2 More...".
                if(item.getFileIDs().size()>1){
                    holder.txtSeeMore.setVisibility(View.VISIBLE);
                    holder.txtSeeMore.setText(String.valueOf(item.getFileIDs().size()-1)+" More...");
                }
                else
                    holder.txtSeeMore.setVisibility(View.GONE);
            } else {
                holder.txtSeeMore.setVisibility(View.GONE);
                holder.imgPostImage.setVisibility(View.GONE);
            }

            // Type 0 streams the post's video URI in the VideoView; type 1 shows a thumbnail
            // loaded by video ID with a play icon over it.
            if (item.getFileType().equals("video")) {
                if (item.getVideoType() == 0) {
                    if (item.getPostVideoURI() != null) {
                        holder.imgPostImage.setVisibility(View.GONE);
                        holder.videoView.setVisibility(View.VISIBLE);
                        // The loading spinner stays visible until onPrepared or onError hides it.
                        holder.videoLoadingProgressbar.setVisibility(View.VISIBLE);
                        holder.videoView.setVideoURI(item.getPostVideoURI());
                    } else {
                        holder.imgPostImage.setVisibility(View.GONE);
                        holder.videoView.setVisibility(View.VISIBLE);
                        holder.videoView.setVideoURI(item.getPostVideoURI());
                    }

                } else if (item.getVideoType() == 1) {
                    if (item.getVideoID()!=null) {
                        // Only an ID of exactly 11 characters gets a thumbnail; any other length
                        // leaves the image, video and play views as they were.
                        if (item.getVideoID().length() == 11) {
                            holder.videoView.setVisibility(View.GONE);
                            holder.imgPostImage.setVisibility(View.VISIBLE);
                            holder.ImagePlay.setVisibility(View.VISIBLE);
                            Picasso.with(mContext).load("http://img.youtube.com/vi/"+item.getVideoID()+"/hqdefault.jpg").into(holder.imgPostImage);
                            Log.e("Video ID Set ----------", item.getVideoID());
                        }
                    }
                    else{
                        holder.imgPostImage.setVisibility(View.GONE);
                        holder.ImagePlay.setVisibility(View.GONE);
                    }

                }
            } else {
                // Repeats the image check because this branch also runs for image posts and must
                // not hide the preview shown above.
                if(item.getFileType().equals("image"))
                    holder.imgPostImage.setVisibility(View.VISIBLE);
                else
                    holder.imgPostImage.setVisibility(View.GONE);

                // Clears video state a recycled row may carry from a video post.
                holder.videoView.setVisibility(View.GONE);
                holder.ImagePlay.setVisibility(View.GONE);
                holder.videoLoadingProgressbar.setVisibility(View.GONE);
            }


            // The document name shown in the link view is also the name the icon is chosen from.
            if(item.getFileType().equals("document")) {
                holder.txtDocumentLink.setText(item.getDocumentName());
                String FileName = holder.txtDocumentLink.getText().toString();
                holder.txtDocumentLink.setVisibility(View.VISIBLE);
                holder.ImageDocumentType.setVisibility(View.VISIBLE);
                // Checks run in order and the first match wins; for example, "notes.pdf" gets the
                // PDF icon, and a name matching none of the checks gets the generic document icon.
                if(FileName.contains(".pdf")){
                    holder.ImageDocumentType.setImageResource(R.drawable.pdf_icon);
                }
                else if(FileName.contains(".xlsx") | FileName.contains("xls"))
                    holder.ImageDocumentType.setImageResource(R.drawable.excel_icon);

                else if(FileName.contains(".docx") | FileName.contains("doc"))
                    holder.ImageDocumentType.setImageResource(R.drawable.word_icon);

                else if(FileName.contains(".pptx") | FileName.contains("ppt"))
                    holder.ImageDocumentType.setImageResource(R.drawable.powerpoint_icon);

                else
                    holder.ImageDocumentType.setImageResource(R.drawable.ic_description_black_24dp);
            }
            else {
                holder.txtDocumentLink.setVisibility(View.GONE);
                holder.ImageDocumentType.setVisibility(View.GONE);
            }


            //Set the see more textview once the message is laid out: a newly inflated row has no
            //line count before. A short message keeps the "N More..." hint set above.
            holder.txtPostMessage.post(new Runnable() {
                @Override
                public void run() {
                    if(holder.txtPostMessage.getLineCount()>5){
                        holder.txtSeeMore.setText("SeeMore...");
                        holder.txtSeeMore.setVisibility(View.VISIBLE);
                    }
                }
            });

            // All clickable views get the same position, stored as an Integer, and the listeners
            // read it back with parseInt on toString.
            holder.imgPostImage.setTag(position);
            holder.imgOptionsImage.setTag(position);
            holder.ShareLayout.setTag(position);
            holder.txtDocumentLink.setTag(position);
            holder.videoView.setTag(position);
            holder.ImagePlay.setTag(position);

            // Once the stream is ready the spinner is hidden and the play icon shown; the video is
            // set to loop with no sound, then started and paused at once, so it is loaded but not
            // playing.
            holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    holder.ImagePlay.setVisibility(View.VISIBLE);
                    holder.videoLoadingProgressbar.setVisibility(View.GONE);
                    mp.setLooping(true);
                    mp.setVolume(0f, 0f);
                    holder.videoView.requestFocus();
                    holder.videoView.start();
                    holder.videoView.pause();
                    Log.e("Action  ", "Video Started and paused");
                }
            });

            // Returning true marks the error as handled, so VideoView shows no error dialog of its
            // own; the row falls back to the play icon over a generic video-file image.
            holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("video file error", "setOnErrorListener");
                    holder.ImagePlay.setVisibility(View.VISIBLE);
                    holder.videoLoadingProgressbar.setVisibility(View.GONE);
                    holder.videoView.stopPlayback();
                    holder.videoView.setVisibility(View.GONE);
                    holder.imgPostImage.setVisibility(View.VISIBLE);
                    holder.imgPostImage.setImageResource(R.drawable.videofile);
                    return true;
                }


            });
            // The number of file IDs picks the player: one ID opens the in-app video viewer and
            // two IDs open the watch URL for the video ID in a browser; any other count does
            // nothing.
            holder.ImagePlay.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    int ItemPosition = Integer.parseInt(holder.ImagePlay.getTag().toString());
                    PostGridItem PostItem = mGridData.get(ItemPosition);
                    if (PostItem.getFileType().equals("video")) {
                        if (PostItem.getFileIDs().size() == 1) {
                            StartVideoViewer(PostItem);
                        } else if (PostItem.getFileIDs().size() == 2) {
                            startBrowserActivity("https://www.youtube.com/watch?v=" + PostItem.getVideoID());
                        }
                    }
                }
            });
            holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer vmp) {

                }
            });


            // The action depends on the file type and how many files the post has; any exception,
            // such as a preview with no bitmap, is caught and logged.
            holder.imgPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        int ItemPosition = Integer.parseInt(holder.imgPostImage.getTag().toString());
                        PostGridItem PostItem = mGridData.get(ItemPosition);
                        if (PostItem.getFileType().equals("image")) {
                            // One image opens the photo viewer with the bitmap already shown; more
                            // than one opens the multi-item viewer with the post's text and all
                            // image IDs.
                            if (PostItem.getFileIDs().size() == 1) {
                                StartPhotoViewer(PostItem,holder.imgPostImage);
                            } else if (PostItem.getFileIDs().size() > 1) {
                                Intent PostItemsViewer = new Intent(mContext, postitems_viewer.class);
                                PostItemsViewer.putExtra("name",PostItem.getFirstName());
                                PostItemsViewer.putExtra("datetime",PostItem.getPostedTime());
                                PostItemsViewer.putExtra("destination",PostItem.getDestination());
                                PostItemsViewer.putExtra("message",PostItem.getPostMessage());

                                //Combine the Ids with '/' seperator
                                String ImageIds="";
                                for (String id : PostItem.getFileIDs()) {
                                    ImageIds = ImageIds + id +"/";
                                }
                                // Drops the trailing separator; for example, IDs a, b and c give
                                // "a/b/c/" and then "a/b/c". The list has more than one ID here,
                                // so the string is never empty.
                                ImageIds = ImageIds.substring(0,ImageIds.length()-1);
                                PostItemsViewer.putExtra("ImageIdstring",ImageIds);
                                mContext.startActivity(PostItemsViewer);
                            }
                        }
                        else if(PostItem.getFileType().equals("video") && PostItem.getVideoType() == 0) {
                            // Video type 0 is an uploaded file, shown here when it failed to stream.
                            StartVideoViewer(PostItem);
                        }
                        else if(PostItem.getFileType().equals("video")) {

                            Log.e("Youtube Video Activity", "Starting");
                            startBrowserActivity("https://www.youtube.com/watch?v=" + PostItem.getVideoID());

                        }
                    } catch (Exception e) {
                        Log.e("Exception", "Image is null");
                    }
                }
            });

            // The share uses the bitmap currently shown in this row's preview view, not a fresh
            // download.
            holder.ShareLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ItemPosition = Integer.parseInt(holder.ShareLayout.getTag().toString());
                    PostGridItem PostItem = mGridData.get(ItemPosition);
                    SharePost(PostItem,holder.imgPostImage);
                }
            });
            holder.txtSeeMore.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // Reads ShareLayout's tag because all tagged views of the row carry the same
                    // position. Below six lines the view shows "N More...", which opens the images.
                    int ItemPosition = Integer.parseInt(holder.ShareLayout.getTag().toString());
                    PostGridItem PostItem = mGridData.get(ItemPosition);
                    if(holder.txtPostMessage.getLineCount()>5){
                        Intent TextReaderIntent = new Intent(mContext, TextReader.class);
                        TextReaderIntent.putExtra("message",PostItem.getPostMessage());
                        mContext.startActivity(TextReaderIntent);
                    }
                    else
                        holder.imgPostImage.performClick();
                }});

            // Only the first file name and first file ID are downloaded, so a document post must
            // have at least one of each.
            holder.txtDocumentLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ItemPosition = Integer.parseInt(holder.txtDocumentLink.getTag().toString());
                    PostGridItem PostItem = mGridData.get(ItemPosition);
                    DownloadFile(PostItem.getFileNames().get(0),PostItem.getFileIDs().get(0));

                }
            });


            // Passing the preview view lets sharing from the menu attach the image shown in this
            // row.
            holder.imgOptionsImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ItemPosition = Integer.parseInt(holder.imgOptionsImage.getTag().toString());
                    PostGridItem PostItem = mGridData.get(ItemPosition);
                    //Display the alertdialog , based on user of the post
                    ChooseOptions(PostItem,ItemPosition,holder.imgPostImage);
                }
            });

        }
        catch (Exception ex) {
            Log.e("Exception : getView ", ex.toString());
            row = null;
        }
        return row;
    }

    /**
     * The message is shared with a fixed trailer after it; posts with an image URI share the shown
     * bitmap as an image stream, others share plain text.
     */
    private void SharePost(PostGridItem PostItem,ImageView ImagePost) {
        Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
        // A post without a message shares only the link text, which is appended to every share.
        String TextToShare = (PostItem.getPostMessage() == null ? "" : PostItem.getPostMessage()) +
                "\n\nShared from Family Feed.\nWould you like to know about who we are?" +
                "\nPlease Click  " +
                "http://www.schoolsite.example";

        if (PostItem.getImgPostURI() != null) {
            // Returns null if the preview holds no bitmap or saving fails, and that null is put
            // into the stream extra as it is.
            Uri bmpUri = getLocalBitmapUri(ImagePost);
            sharingIntent.setType("image/*");
            String shareBody = TextToShare;
            sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
            sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
            sharingIntent.putExtra(Intent.EXTRA_STREAM,bmpUri);
        }
        else{
            sharingIntent.setType("text/plain");
            String shareBody = TextToShare;
            sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
        }
        mContext.startActivity(Intent.createChooser(sharingIntent, "Share Via"));
    }

    /**
     * The receiving activity gets the preview's screen position and size together with the image
     * as JPEG bytes.
     */
    private void StartPhotoViewer(PostGridItem PostItem,ImageView imagePost) {
        Intent intent = new Intent(mContext, PhotoViewer.class);
        int[] screenLocation = new int[2];
        imagePost.getLocationOnScreen(screenLocation);

        //will be needing this local byte stream to pass a bitmap through intent
        ByteArrayOutputStream bs = new ByteArrayOutputStream();

        // Throws ClassCastException if the view holds a drawable that is not a bitmap, and a
        // NullPointerException if it holds none; the caller's catch logs either one.
        BitmapDrawable drawable = (BitmapDrawable) imagePost.getDrawable();
        // Quality 50 keeps the byte array small, because it travels inside the intent's extras.
        drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 50, bs);
        //pass all the location and image data to the new activity
        intent.putExtra("left", screenLocation[0])
                .putExtra("top", screenLocation[1])
                .putExtra("width", imagePost.getWidth())
                .putExtra("height", imagePost.getHeight())
                .putExtra("title", PostItem.getPostMessage())
                .putExtra("byteArray", bs.toByteArray());
        mContext.startActivity(intent);
    }

    /**
     * Only the first file ID is passed; the parent-activity extra names the screen the viewer was
     * opened from.
     */
    private void StartVideoViewer(PostGridItem PostItem) {
        Intent intent = new Intent(mContext,VideoViewer.class);
        intent.putExtra("fileid", PostItem.getFileIDs().get(0))
                .putExtra("parentactivity","MainActivity");
        mContext.startActivity(intent);
    }

    /**
     * Only shows the confirmation dialog; the download starts when its Download button is pressed,
     * and Cancel just closes the dialog.
     */
    private void DownloadFile(String FileName,String FileID) {
        downloadConfirmDialog = new Dialog(mContext);
        downloadConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        downloadConfirmDialog.setContentView(R.layout.layout_confirmdownload);
        downloadConfirmDialog.setCancelable(false);
        downloadConfirmDialog.show();
        Button btnCancel = (Button)downloadConfirmDialog.getWindow().findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadConfirmDialog.dismiss();
            }
        });
        Button btnDownload = (Button)downloadConfirmDialog.getWindow().findViewById(R.id.btnDownload);
        btnDownload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The confirmation dialog is closed and the progress dialog stored in its field
                // before the task starts, because the task's onPostExecute dismisses that field.
                downloadConfirmDialog.dismiss();
                downloadProgressDialog = new Dialog(mContext);
                downloadProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                downloadProgressDialog.setContentView(R.layout.layout_download_progress);
                downloadProgressDialog.setCancelable(false);
                downloadProgressDialog.show();
                DownloadFileTask downloadfileTask = new DownloadFileTask(FileID,FileName);
                downloadfileTask.execute();
            }
        });
    }

    /**
     * The menu offered depends on who is asking: the owner of the post or a superadmin gets edit,
     * delete and share, anyone else only share.
     */
    public void ChooseOptions(PostGridItem PostItem,int ListItemPosition,ImageView ImagePost) {
        // The post's user name is compared with the current user's name, and the role is read from
        // the user's registered scope; either test passing gives the full menu.
        if(!PostItem.getUserName().equals(appUser.user.getName()) && !appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("role").equals("superadmin")) {
            final CharSequence[] options = {"Share Post", "Cancel"};
            final ImageView SharePostImage = ImagePost;
            final PostGridItem postItem = PostItem;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(options, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int item) {
                    // Choices are matched by their displayed text, so a label changed in the
                    // options array must also be changed in these comparisons.
                    if (options[item].equals("Share Post")) {
                        SharePost(postItem,SharePostImage);
                    } else if (options[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
        else {
            final CharSequence[] options = {"Edit Post", "Delete Post", "Share Post", "Cancel"};
            final ImageView SharePostImage = ImagePost;
            final int ListPosition = ListItemPosition;
            final PostGridItem postItem = PostItem;
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setItems(options, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int item) {
                    if (options[item].equals("Edit Post")) {
                        //Stop the running threads before editing the post
                        mainActivity.StopRunningThreads();
                        // The campus name sent to the editor is the first entry of the activity's
                        // list, which must not be empty.
                        Intent intent = new Intent(mContext, UpdatePostActivity.class);
                        intent.putExtra("PostID", postItem.getPostID())
                                .putExtra("Postmessage", postItem.getPostMessage())
                                .putExtra("UserCampusName", mainActivity.UserCampusName.get(0).toString());
                        if (postItem.getFileIDs().size() > 0) {
                            // The cast requires getFileIDs to return an ArrayList at runtime;
                            // posts with no files send no file ID extra at all.
                            intent.putStringArrayListExtra("FileIds", (ArrayList<String>) postItem.getFileIDs());
                        }
                        mContext.startActivity(intent);

                    } else if (options[item].equals("Delete Post")) {
                        // Deleting is confirmed in a custom dialog; Cancel closes it and leaves
                        // the post untouched.
                        deleteConfirmDialog = new Dialog(mContext);
                        deleteConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        deleteConfirmDialog.setContentView(R.layout.layout_confirmdelete);
                        deleteConfirmDialog.setCancelable(false);
                        deleteConfirmDialog.show();
                        Button btnCancel = (Button) deleteConfirmDialog.getWindow().findViewById(R.id.btnCancel);
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteConfirmDialog.dismiss();
                            }
                        });
                        Button btnDelete = (Button) deleteConfirmDialog.getWindow().findViewById(R.id.btnDelete);
                        btnDelete.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                deleteConfirmDialog.dismiss();
                                deleteProgressDialog = new Dialog(mContext);
                                deleteProgressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                deleteProgressDialog.setContentView(R.layout.layout_delete_progress);
                                deleteProgressDialog.setCancelable(false);
                                deleteProgressDialog.show();
                                // The list position is captured when the menu was opened, and the
                                // task removes that position after the server delete succeeds.
                                DeletePostTask deletePostTask = new DeletePostTask(postItem, ListPosition);
                                deletePostTask.execute();
                            }
                        });
                    } else if (options[item].equals("Share Post")) {
                        SharePost(postItem,SharePostImage);
                    } else if (options[item].equals("Cancel")) {
                        dialog.dismiss();
                    }
                }
            });
            builder.show();
        }
    }


    /**
     * The notification shows the file name, plays the default notification sound, and closes
     * itself when tapped.
     */
    private void popupNotification(String fileName,String filePath) {
        // Prepare intent which is triggered if the notification is selected

        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

        final Intent intentToStart = new Intent(Intent.ACTION_VIEW);
        // Sets the file URI, a MIME type taken from the path's extension, and the new-task flag on
        // the intent.
        getApplicationType(intentToStart, filePath);
        // Request code 0 with no flags, so the PendingIntent is matched and reused as the system
        // normally does.
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intentToStart, 0);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext)
                .setSmallIcon(R.drawable.ic_file_download_black_24dp)
                .setContentTitle(fileName)
                .setContentText("File Downloaded")
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(contentIntent)
                .setColor(mContext.getResources().getColor(R.color.lightgreen));
        mNotificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
    }

    private void getApplicationType(Intent intent, String FilePath) {
        File file = new File(FilePath);
        Uri uri = Uri.fromFile(file);
        if (FilePath.contains(".doc") || FilePath.toString().contains(".docx")) {
            // Word document
            intent.setDataAndType(uri, "application/msword");
        } else if (FilePath.toString().contains(".pdf")) {
            // PDF file
            intent.setDataAndType(uri, "application/pdf");
        } else if (FilePath.toString().contains(".ppt")	|| FilePath.toString().contains(".pptx")) {
            // Powerpoint file
            intent.setDataAndType(uri, "application/vnd.ms-powerpoint");
        } else if (FilePath.toString().contains(".xls")	|| FilePath.toString().contains(".xlsx")) {
            // Excel file
            intent.setDataAndType(uri, "application/vnd.ms-excel");
        } else {
            intent.setDataAndType(uri, "*/*");
        }
        // The intent is started from a notification rather than from an activity, so it needs the
        // new-task flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    /**
     * Saves the bitmap shown in the view as a JPEG file on external storage and returns a file URI
     * to it for sharing.
     */
    public Uri getLocalBitmapUri(ImageView imageView) {
        // Extract Bitmap from ImageView drawable
        Drawable drawable = imageView.getDrawable();
        Bitmap bmp = null;
        // Any other kind of drawable, or no drawable at all, gives a null URI without touching
        // storage.
        if (drawable instanceof BitmapDrawable){
            bmp = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
        } else {
            return null;
        }
        // Store image to default external storage directory
        Uri bmpUri = null;
        try {

            //Code to Save the Image to SD
            File appSharedFilesDirectory = new File(Environment.getExternalStorageDirectory()+File.separator+"Family Feed/Shared Files/Images");
            if(!appSharedFilesDirectory.exists()){
                appSharedFilesDirectory.mkdirs();
            }
            // The millisecond timestamp gives each share its own file name, so earlier shared
            // images are not overwritten.
            File SharedFile = new File(appSharedFilesDirectory, "shareimage"+System.currentTimeMillis()+".jpg");
            SharedFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(SharedFile);
            // Quality 80; on an IOException the stack trace is printed and the method returns
            // null.
            bmp.compress(Bitmap.CompressFormat.JPEG, 80, out);
            out.close();
            bmpUri = Uri.fromFile(SharedFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bmpUri;
    }
    /**
     * Runs a file download off the main thread; doInBackground returns 1 when the file was saved
     * and 0 otherwise, with ErrorStatus set to the message to show.
     */
    public class DownloadFileTask extends AsyncTask<String, Void, Integer> {
        /**
         * Set only on a failure path and read in onPostExecute when the result is 0.
         */
        String ErrorStatus;
        String FileIDToDownloadFile,FileNameToDownload;
        public DownloadFileTask(String FileID,String FileName)
        {
            FileIDToDownloadFile = FileID;
            FileNameToDownload = FileName;
        }
        @Override
        protected Integer doInBackground(String... strings) {
            try {
                // Fetches the file's record first; if the fetch failed, value() throws and the
                // catch below sets the error.
                BaasResult<BaasFile> BFile = BaasFile.fetchSync(FileIDToDownloadFile);
                File fileToSave = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // The saved name is the original name with "D_" in front, in the public Downloads
                // directory; for example, "report.pdf" becomes Downloads/D_report.pdf.
                File targetFile = new File(fileToSave.getPath()+"/D_"+FileNameToDownload);
                // Resolves the target path and refuses any name whose canonical form is not inside
                // Downloads, such as one with "../" that leads out of it.
                if (!targetFile.getCanonicalPath().startsWith(fileToSave.getCanonicalPath() + File.separator)) {
                    ErrorStatus = "Error in downloading file";
                    return 0;
                }
                // The handler comes on the main thread; 1 is returned only once it reports that
                // the file was saved.
                final CountDownLatch done = new CountDownLatch(1);
                final boolean[] saved = new boolean[1];
                BFile.value().download(fileToSave.getPath()+"/D_"+FileNameToDownload,
                        new BaasHandler<Pair<BaasFile, String>>() {
                            @Override
                            public void handle(BaasResult<Pair<BaasFile, String>> res) {
                                saved[0] = res.isSuccess();
                                done.countDown();
                            }
                        });
                // Waiting here works only because doInBackground runs on a worker thread; if this
                // ran on the main thread the handler could never run to release the latch.
                done.await();
                if (saved[0]) return 1;
                ErrorStatus = "Error in downloading file";
            }
            catch (Exception ex){
                ErrorStatus = "Error in downloading file";
            }
            return 0;
        }
        @Override
        protected void onPostExecute(final Integer result) {
            // Dismisses the progress dialog stored when this download started, before either
            // outcome is reported.
            downloadProgressDialog.dismiss();
            if (result == 1) {
                File downloadsDirectory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                // Rebuilds the same Downloads/D_ path used for saving, so the notification opens
                // the file that was written.
                popupNotification(FileNameToDownload,downloadsDirectory.getPath()+"/D_"+FileNameToDownload);
                Toast.makeText(mContext, "File saved to downloads", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(mContext, ErrorStatus, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Deletes a post on the server off the main thread and, if that works, removes it from the
     * grid; the result is 1 on success and 0 with ErrorStatus set on failure.
     */
    public class DeletePostTask extends AsyncTask<String, Void, Integer> {
        String ErrorStatus;
        PostGridItem PostItemToDelete;
        /**
         * The grid position captured when the delete was chosen, used to find the item to remove
         * afterwards.
         */
        int listItemNoToDelete;

        public DeletePostTask(PostGridItem PostItem,int listItemNo) {
            PostItemToDelete = PostItem;
            listItemNoToDelete  = listItemNo;
        }

        @Override
        protected Integer doInBackground(String... strings) {
            try {
                //Fetch the post document, then delete its files and the document itself
                BaasResult<BaasDocument> BResult  = BaasDocument.fetchSync("Posts",PostItemToDelete.getPostID());

                // The post ID is logged before the fetch result is checked.
                Log.e("Post Document ",PostItemToDelete.getPostID());

                // A failed fetch deletes nothing and reports the post as not deleted.
                if (BResult.isSuccess()) {
                    //Success so now delete the document's uploaded files
                    BaasDocument PostDocumentToDelete = BResult.value().asDocument();
                    // Each entry of the "files" array is a file ID. The files go first and the
                    // document last, so if a file deletion fails or throws, the document is kept
                    // and the error message is shown. A file or document the server does not
                    // delete is reported as not deleted.
                    int fileCount = PostDocumentToDelete.getArray("files").size();
                    for(int i=0;i<fileCount;i++){
                        //Delete the File
                        if (!BaasFile.deleteSync(PostDocumentToDelete.getArray("files").getString(i)).isSuccess()) {
                            ErrorStatus = "Post Not Deleted";
                            return 0;
                        }
                        Log.e("File "+i,"Deleted");
                    }
                    //Now delete the document
                    if (PostDocumentToDelete.deleteSync().isSuccess()) return 1;
                    ErrorStatus = "Post Not Deleted";
                    return 0;
                }
                else {
                    ErrorStatus = "Post Not Deleted";
                    return 0;
                }
            }
            catch (Exception ex){
                ErrorStatus = "Error in deleting post";
                return  0;
            }
        }

        /**
         * Runs on the main thread, so the grid can be changed here; the progress dialog is closed
         * on both outcomes.
         */
        @Override
        protected void onPostExecute(final Integer result) {
            if (result == 1) {
                //Remove the deleted post item
                mainActivity.mGridAdapter.remove(mainActivity.mGridAdapter.getItem(listItemNoToDelete));
                // The adapter's own remove has already refreshed the grid, so this refresh repeats
                // it.
                mainActivity.mGridAdapter.notifyDataSetChanged();
                deleteProgressDialog.dismiss();
                Toast.makeText(mContext, "Post Deleted", Toast.LENGTH_SHORT).show();
            } else {
                deleteProgressDialog.dismiss();
                Toast.makeText(mContext, ErrorStatus, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Holds the child views of one row, looked up once when the row is inflated and reached later
     * through the row's tag.
     */
    static class ViewHolder {
        ImageView imgOptionsImage,imgPostImage,ImgUserImage,ImagePlay;
        TextView txtDestination,txtFirstName,txtPostedTime,txtPostMessage,txtDocumentLink,txtSeeMore;
        LinearLayout ShareLayout;
        VideoView videoView;
        ProgressBar videoLoadingProgressbar;
        ImageView ImageDocumentType;
    }
    /**
     * Opens the link with whatever app handles ACTION_VIEW for it; startActivity throws
     * ActivityNotFoundException when none does, which the message link listener catches and logs.
     */
    public void startBrowserActivity(String linkText)
    {
        Uri uri = Uri.parse(linkText);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        mContext.startActivity(intent);
    }
}
