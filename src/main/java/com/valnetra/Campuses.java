/*
 * Pairs a campus identifier with its name; toString returns only the name, so widgets that render
 * items by toString display the name.
 */
package com.valnetra;

public class Campuses {
    public String CampusID, CampusName;

    public String getCampusID() {
        return CampusID;
    }

    public void setCampusID(String campusid) {
        CampusID = campusid;
    }

    public String getCampusName() {
        return CampusName;
    }

    public void setCampusName(String campusname) {
        CampusName = campusname;
    }

    @Override
    public String toString() {
        return CampusName;
    }
}
