/*
 * Plain holder for a class's ID and name. toString returns only the name, so text built from the
 * object shows the class name, or null while it is unset.
 */
package com.valnetra;

public class Classes {

    public String ClassID;
    public String ClassName;

    public String getClassID() {
        return ClassID;
    }

    public void setClassID(String classid) {
        this.ClassID = classid;
    }

    public String getClassName() {
        return ClassName;
    }

    public void setClassName(String classname) {
        this.ClassName = classname;
    }

    @Override
    public String toString() {
        return ClassName;
    }
}
