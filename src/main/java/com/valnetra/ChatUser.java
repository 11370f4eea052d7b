/*
 * Holds one chat contact's profile fields; each setter ignores null input so a field keeps its
 * earlier value, and the name, role, class and campus setters also capitalize the first letter,
 * e.g. 'science' becomes 'Science'.
 */
package com.valnetra;

public class ChatUser {
    public String ID, FirstName, RoleName, ClassName, CampusName, Email, UserImageID, FCMToken;

    public String getId() {
        return ID;
    }

    public void setId(String id) {
        if (id != null) {
            ID = id;
        }
    }

    public String getFirstName() {
        return FirstName;
    }

    /**
     * Empty strings are ignored too, which also keeps substring(0, 1) from failing on a
     * zero-length name.
     */
    public void setFirstName(String firstname) {
        if (firstname != null && !firstname.isEmpty()) {
            FirstName = firstname.substring(0, 1).toUpperCase() + firstname.substring(1);
        }
    }

    public String getRole() {
        return RoleName;
    }

    public void setRole(String rolename) {
        if (rolename != null && !rolename.isEmpty()) {
            RoleName = rolename.substring(0, 1).toUpperCase() + rolename.substring(1);
        }
    }

    public String getCampusName() {
        return CampusName;
    }

    /**
     * Unlike the other setters, null resets the campus to an empty string, while an empty string
     * leaves the current value unchanged.
     */
    public void setCampusName(String campusname) {
        if (campusname == null) {
            CampusName = "";
        }
        if (campusname != null && !campusname.isEmpty()) {
            CampusName = campusname.substring(0, 1).toUpperCase() + campusname.substring(1);
        }
    }

    public String getClassName() {
        return ClassName;
    }

    public void setClassName(String classname) {
        if (classname != null && !classname.isEmpty()) {
            ClassName = classname.substring(0, 1).toUpperCase() + classname.substring(1);
        }
    }

    public String getEmail() {
        return Email;
    }

    public void setEmail(String email) {
        if (email != null && email != "") {
            Email = email;
        }
    }

    public String getUserImageID() {
        return UserImageID;
    }

    public void setUserImageID(String imageid) {
        if (imageid != null) {
            UserImageID = imageid;
        }
    }

    public String getFCMToken() {
        return FCMToken;
    }

    public void setFCMToken(String token) {
        if (token != null) {
            FCMToken = token;
        }
    }

}
