package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * Grid of videos. Each cell preloads its video and shows the first frame as a preview. Tapping a
 * cell opens VideoViewer with the item's first file ID.
 */
public class VideoGridAdapter extends ArrayAdapter<VideoGridItem> {
        private Context mContext;
        private int layoutResourceId;
        private ArrayList<VideoGridItem> mGridData = new ArrayList<VideoGridItem>();

        //Constructer with parameter for gridview adapter
        public VideoGridAdapter(Context mContext, int layoutResourceId, ArrayList<VideoGridItem> mGridData) {
            super(mContext, layoutResourceId, mGridData);
            this.layoutResourceId = layoutResourceId;
            this.mContext = mContext;
            this.mGridData = mGridData;
        }

        /**
         * Updates grid data and refresh grid items.
         *
         * @param mGridData
         */
        public void setGridData(ArrayList<VideoGridItem> mGridData) {
            this.mGridData = mGridData;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mGridData.size();
        }

        @Override
        public VideoGridItem getItem(int position) {
            return mGridData.get(position);
        }

        // Function which will be called when view is loading video grid view items.

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            View row = convertView;
            if (row == null) {
                // mContext must be an Activity, or this cast throws.
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();

                holder.videoView = (VideoView) row.findViewById(R.id.videoPlayer);
                holder.ImagePlay = (ImageView) row.findViewById(R.id.imgPlayVideo);
                holder.PhotoItemImage = (ImageView) row.findViewById(R.id.photoitemimage);
                holder.videoLoadingProgressbar = (ProgressBar) row.findViewById(R.id.VideoLoadingProgressbar);

                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            VideoGridItem VideoItem = mGridData.get(position);

            // Rows are recycled, so the spinner, the views an error changed and the video source
            // are reset on every bind.
            holder.videoLoadingProgressbar.setVisibility(View.VISIBLE);
            holder.videoView.setVisibility(View.VISIBLE);
            holder.ImagePlay.setVisibility(View.GONE);
            holder.PhotoItemImage.setVisibility(View.VISIBLE);
            holder.PhotoItemImage.setImageDrawable(null);
            holder.videoView.setVideoURI(VideoItem.getVideoItemURI());

            // The position is kept in the tags so the click handlers look up the item currently
            // bound to this row.
            holder.videoView.setTag(position);
            holder.ImagePlay.setTag(position);

            //When the video view is prepared, the loading progress bar will be hidden.
            //Video will be played and immediately paused.
            holder.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    holder.videoLoadingProgressbar.setVisibility(View.GONE); //make progress bar disappear

                    holder.PhotoItemImage.setVisibility(View.GONE);  //make the video image disappear when video starts to play

                        // Starting and pausing at once renders the first frame as a still preview.
                        holder.videoView.start();
                        holder.videoView.pause();

                        Log.e("Action  ", "Video Started and paused");
                }
            });

            //In case if video is not successfully played or it is corrupted,
            //default image and error message will be shown.
            holder.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    Log.d("video file error", "setOnErrorListener");
                    holder.ImagePlay.setVisibility(View.VISIBLE);
                    holder.videoLoadingProgressbar.setVisibility(View.GONE);
                    holder.videoView.setVisibility(View.GONE);
                    holder.PhotoItemImage.setVisibility(View.VISIBLE);
                    holder.PhotoItemImage.setImageResource(R.drawable.videofile);
                    // Returning true marks the error as handled, so VideoView shows no error
                    // dialog of its own.
                    return true;
                }
            });

            //Viewing full video when play button is clicked
            holder.ImagePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int ItemPosition = Integer.parseInt(holder.ImagePlay.getTag().toString());
                    VideoGridItem VideoItem = mGridData.get(ItemPosition);
                    StartVideoViewer(VideoItem);
                }
            });

            //Viewing full video when the video is clicked.
            //Which is same as above.
            holder.videoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int ItemPosition = Integer.parseInt(holder.videoView.getTag().toString());
                    VideoGridItem VideoItem = mGridData.get(ItemPosition);
                    StartVideoViewer(VideoItem);
                }
            });
            return row;
        }

        static class ViewHolder {
            VideoView videoView;
            ProgressBar videoLoadingProgressbar;
            ImageView ImagePlay;
            ImageView PhotoItemImage;
        }

        //When we see the full video, VideoViewer activity will be started
        //and the first file ID of the item will be passed to the activity as intent extra.
        private void StartVideoViewer(VideoGridItem VideoItem) {
            Intent intent = new Intent(mContext, VideoViewer.class);
            // Assumes the item has at least one file ID; an empty list throws here.
            intent.putExtra("fileid", VideoItem.getFileIDs().get(0));
            mContext.startActivity(intent);
        }
}
