/*
 * Holds one media item's data: an ID, an image string, a decoded Bitmap and a video file path,
 * each with a getter and setter, plus public references to a progress bar and two image views.
 */
package com.valnetra;

import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.ProgressBar;

public class CreatePostMediaGridItem {

    private String ItemID;

    /**
     * These view references are public fields without accessors, so any code holding the item can
     * change that progress bar and those icons directly.
     */
    public ProgressBar progressBar;
    public ImageView imageTick;
    public ImageView imageFileType;

    public String getItemID() {
        return ItemID;
    }

    public void setItemID(String itemid) {
        this.ItemID = itemid;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    private String image;

    public Bitmap getImageBitmap() {
        return imageBitmap;
    }

    public void setImageBitmap(Bitmap imagebitmap) {
        this.imageBitmap = imagebitmap;
    }

    /**
     * Kept separately from the image string; nothing in this class keeps the two consistent.
     */
    private Bitmap imageBitmap;

    public String getVideoFilePath() {
        return videoFilePath;
    }

    public void setVideoFilePath(String videoFilePath) {
        this.videoFilePath = videoFilePath;
    }

    public String videoFilePath;

}
