/*
 * Holds the display values of one referral row: name, email, phone, code and status as strings,
 * plus a status icon bitmap. The fields are public and also have getters and setters.
 * ReferalListViewer stores text that already has its caption, for example "Phone : " followed by
 * the number, so these values are meant for display.
 */
package com.valnetra;

import android.graphics.Bitmap;

public class ReferralItem {

    public String RefName;
    public String RefEmail;
    public String RefPhone;
    public String RefStatusText;
    public String RefCode;
    /**
     * ReferalListViewer sets this to a bitmap it decodes from a drawable for each item.
     */
    public Bitmap RefStatusIcon;

    public String getRefName() {
        return RefName;
    }

    public void setRefName(String refname) {
        this.RefName = refname;
    }

    public String getRefEmail() {
        return RefEmail;
    }

    public void setRefEmail(String refemail) {
        RefEmail = refemail;
    }

    public String getRefPhone() {
        return RefPhone;
    }

    public void setRefPhone(String phone) {
        RefPhone = phone;
    }

    public String getRefStatusText() {
        return RefStatusText;
    }

    public void setRefStatusText(String refstatustext) {
        RefStatusText = refstatustext;
    }

    public String getRefCode() {
        return RefCode;
    }

    public void setRefCode(String refcode) {
        RefCode = refcode;
    }

    public Bitmap getRefStatusIcon() {
        return RefStatusIcon;
    }

    public void setRefStatusIcon(Bitmap refstatusicon) {
        RefStatusIcon = refstatusicon;
    }
}
