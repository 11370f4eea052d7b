/*
 * Holds the signed-in user in static fields: the BaasBox user, an appUser instance, campus and
 * class ID lists, and children. It also builds that user's profile image URL. As an ORMLite table
 * it persists only the annotated instance fields.
 */
package com.valnetra;

import com.baasbox.android.BaasUser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

@DatabaseTable
public class appUser {


    private static appUser AppUser ;
    public static appUser getAppUser()
    {
        return  AppUser;
    }
    public static void setAppUser(appUser mAppUser)
    {
         AppUser = mAppUser;
    }
    public static BaasUser user = null;

    /**
     * Needs user to be non-null. If the registered scope's "image" field is missing, null or
     * empty, a fixed default file ID is used. Either way the URL carries the app code and session
     * token.
     */
    public static String getUserImageURL()
    {
        String ImageURL = "";
        if(!user.getScope(BaasUser.Scope.REGISTERED).isNull("image")) {
            String ImageID = user.getScope(BaasUser.Scope.REGISTERED).getString("image");
            if (ImageID != null && !(ImageID.equals(""))) {
                ImageURL = MyApp.FileURL + ImageID + "?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + user.getToken();
            }
            else
                ImageURL= MyApp.FileURL + "93af8775-58fb-438a-80fe-a6c55d2aa5f1?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + user.getToken();
        }
        else
            ImageURL = MyApp.FileURL + "93af8775-58fb-438a-80fe-a6c55d2aa5f1?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + user.getToken();

        return  ImageURL;
    }
    @DatabaseField(generatedId = true)
    public int id;
    @DatabaseField
    public String username;
    @DatabaseField
    public String password;
    @DatabaseField
    public String firstname;
    @DatabaseField
    public String email;
    @DatabaseField
    public String rolename;

    public static List<String> CampusIDs;
    public static List<String> ClassIDs;

    /**
     * Shared by the whole process and empty until filled.
     */
    public static List<Child> children = new ArrayList<Child>();

}
