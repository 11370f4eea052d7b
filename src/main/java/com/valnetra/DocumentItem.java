/*
 * Holds one downloadable file's server id, display name and path, plus the progress bar and tick
 * of the list row that DocumentItemAdapter last bound it to.
 */
package com.valnetra;

import android.widget.ImageView;
import android.widget.ProgressBar;

public class DocumentItem
{
    public String FileID;
    public String FileName;
    public String FilePath;
    public ProgressBar progressBar;
    public ImageView imageTick;

    public String getFileID() {
        return FileID;
    }

    public void setFileID(String fileid) {
        this.FileID = fileid;
    }

    public String getFileName() {
        return FileName;
    }

    public void setFileName(String firstname) {
        this.FileName = firstname;
    }

    public String getFilePath() {
        return FilePath;
    }

    public void setFilePath(String filepath) {
        this.FilePath = filepath;
    }

}
