/*
 * Holds a post's message text and image URL as plain strings, set and read through its accessors
 * with no checks.
 */
package com.valnetra;

public class PostItem {


    private String postmessage;
    private String imageurl;


    public String getPostMessage() {
        return postmessage;
    }

    public void setPostMessage(String message) {
        this.postmessage = message;
    }

    public String getImageURL() {
        return imageurl;
    }

    public void setImageURL(String url) {
        this.imageurl = url;
    }


}
