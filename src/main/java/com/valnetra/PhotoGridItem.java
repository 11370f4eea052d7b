package com.valnetra;

import java.util.ArrayList;
import java.util.List;

/**
 * One grid photo, holding its image URI string and the file IDs behind it in insertion order.
 */
public class PhotoGridItem {
    /**
     * List to store fileIDs for each gridview photo item.
     */
    public List<String> FileIDsList = new ArrayList<>();
    /**
     * Variable to store URI of gridview photo item.
     */
    public String image;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    /**
     * To add fileID to the List of the photo item.
     *
     * @param fileid fileID of image URI in string format
     */
    public void setFileID(String fileid) {
        this.FileIDsList.add(fileid);
    }

    public List<String> getFileIDs() {
        return this.FileIDsList;
    }
}
