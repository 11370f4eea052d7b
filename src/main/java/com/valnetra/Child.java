package com.valnetra;

/**
 * One child of a parent, with the campus and class it belongs to. The number is the child's
 * 1-based position in the parent's childArray.
 */
public class Child {

    public String studentfullname;
    public String studentic;
    public String campusid;
    public String campusname;
    public String classid;
    public String classname;
    public int number;

    public String getStudentfullname() {
        return studentfullname;
    }

    public void setStudentfullname(String studentfullname) {
        this.studentfullname = studentfullname;
    }

    public String getStudentic() {
        return studentic;
    }

    public void setStudentic(String studentic) {
        this.studentic = studentic;
    }

    public String getCampusid() {
        return campusid;
    }

    public void setCampusid(String campusid) {
        this.campusid = campusid;
    }

    public String getCampusname() {
        return campusname;
    }

    public void setCampusname(String campusname) {
        this.campusname = campusname;
    }

    public String getClassid() {
        return classid;
    }

    public void setClassid(String classid) {
        this.classid = classid;
    }

    public String getClassname() {
        return classname;
    }

    public void setClassname(String classname) {
        this.classname = classname;
    }

    public void setNumber(int number) {
        this.number = number;
    }
}
