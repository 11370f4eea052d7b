/*
 * Holds the data for one feed post: author, time, message, destination, the ids and names of
 * attached files, and image or video URIs. Most setters ignore null, and setVideoType ignores -1,
 * so a later null never clears an earlier value. File ids and names build up one entry per setter
 * call instead of being replaced. hashCode and compare both work from PostID.
 */
package com.valnetra;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class PostGridItem implements Comparator<PostGridItem> {
    public String UserImageID;
    public String FirstName;
    public String UserName;
    public String PostedTime;
    public String PostMessage;
    /**
     * Only setFileID appends here; entry i lines up with entry i of FileNamesList only when the
     * two setters are called in pairs.
     */
    public List<String> FileIDsList = new ArrayList<>();
    public List<String> FileNamesList = new ArrayList<>();
    public String FileType;
    public String DocumentName;
    public String PostID;
    public String Destination;
    public Uri PostImageURI, PostVideoURI;
    public int VideoType;
    public String VideoID;

    public String getUserImageID() {
        return UserImageID;
    }

    public void setUserImageID(String userimageid) {
        // A null argument leaves the earlier value, or null if the field was never set.
        if (userimageid != null)
            UserImageID = userimageid;
    }

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstname) {
        if (firstname != null)
            FirstName = firstname;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String username) {
        if (username != null)
            UserName = username;
    }

    public String getPostedTime() {
        return PostedTime;
    }

    public void setPostedTime(String postedtime) {
        // Unlike the author setters, this setter also stores null.
        PostedTime = postedtime;
    }

    public String getPostMessage() {
        return PostMessage;
    }

    public void setPostMessage(String postmessage) {
        PostMessage = postmessage;
    }

    public Uri getImgPostURI() {
        return PostImageURI;
    }

    public void setImgPostURI(Uri imagepostUri) {
        if (imagepostUri != null)
            PostImageURI = imagepostUri;
    }

    public String getPostID() {
        return PostID;
    }

    public void setPostID(String postid) {
        PostID = postid;
    }

    public void setDestination(String destination) {
        Destination = destination;
    }

    public String getDestination() {
        return Destination;
    }

    public void setFileID(String fileid) {
        // Appends one id per call; getFileIDs returns this same list, so callers see and can
        // change its contents.
        FileIDsList.add(fileid);
    }

    public List<String> getFileIDs() {
        return FileIDsList;
    }

    public void setFileName(String fileid) {
        FileNamesList.add(fileid);
    }

    public List<String> getFileNames() {
        return FileNamesList;
    }

    public void setFileType(String filetype) {
        FileType = filetype;
    }

    public String getFileType() {
        return FileType;
    }

    public void setDocumentName(String documentname) {
        DocumentName = documentname;
    }

    public String getDocumentName() {
        return DocumentName;
    }

    public Uri getPostVideoURI() {
        return PostVideoURI;
    }

    public void setPostVideoURI(Uri postvideoUri) {
        if (postvideoUri != null)
            PostVideoURI = postvideoUri;
    }

    public int getVideoType()
    {
        return VideoType;
    }
    public void setVideoType(int videotype){
        // -1 leaves the earlier value; the field starts at 0.
        if (videotype != -1)
            VideoType = videotype;
    }

    public String getVideoID()
    {
        return VideoID;
    }
    public void setVideoID(String videoid){
        if (videoid != null)
            VideoID = videoid;
    }
    @Override
    public int hashCode() {

            // Throws NullPointerException if PostID was never set.
            return this.getPostID().hashCode();
    }

    @Override
    public int compare(PostGridItem lhs, PostGridItem rhs) {

         // Returns 1 when both PostIDs are equal and 0 otherwise; the left item's PostID must be
         // set, or equals throws.
         if(lhs.getPostID().equals(rhs.getPostID()))
             return 1;
        else
            return 0;
    }
}
