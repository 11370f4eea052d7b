/*
 * Holds one row of the poll list: the author label, the poll title and its link, filled in by
 * Poll_Listviewer and read by PollitemAdapter.
 */
package com.valnetra;

public class PollItem {

    public String FirstName;
    public String PollTitle;
    public String PollLink;

    public String getFirstName() {
        return FirstName;
    }

    public void setFirstName(String firstname) {
        FirstName = firstname;
    }

    public String getPollTitle() {
        return PollTitle;
    }

    public void setPollTitle(String polltitle) {
        PollTitle = polltitle;
    }

    public String getPollLink() {
        return PollLink;
    }

    public void setPollLink(String polllink) {
        PollLink = polllink;
    }

}
