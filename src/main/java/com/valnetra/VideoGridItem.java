package com.valnetra;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * One grid video, holding its playable URI and the file IDs behind it in insertion order.
 */
public class VideoGridItem {
    /**
     * List to store fileIDs for each gridview video item.
     */
    public List<String> FileIDsList = new ArrayList<>();
    /**
     * Variable to store URI of gridview video item.
     */
    public Uri videoURI;

    public Uri getVideoItemURI() {
        return videoURI;
    }

    public void setVideoItemURI(Uri videoUri) {
        this.videoURI = videoUri;
    }

    /**
     * To add fileID to the List for post with images and videos
     *
     * @param fileid fileID of video URI in string format
     */
    public void setFileID(String fileid) {
        // Appends the ID; duplicates are kept.
        this.FileIDsList.add(fileid);
    }

    /**
     * To get List of file IDs per gridview video item from all the gridview video items.
     *
     * @return FileIDsList for each gridview video item.
     */
    public List<String> getFileIDs() {
        // Returns the live list, so changes made by callers affect this item.
        return this.FileIDsList;
    }
}
