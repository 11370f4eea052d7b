/*
 * Robolectric tests for UserProfile, which shows the logged-in appUser.user's registered-scope
 * fields and lets the user edit name, phone and photo. open logs in and starts the screen with the
 * usercampusname extra. Edits need enableTextboxes first. A new photo comes from a camera result
 * or from a pick result followed by a crop result. UpdateProfileClick uploads the photo, saves the
 * user and finishes the screen. Checks read the saved user and files through BaasUser and
 * BaasFile. In the failure case they also read BaasStore's private maps by reflection.
 */
package com.valnetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.baasbox.android.BaasFile;
import com.baasbox.android.BaasStore;
import com.baasbox.android.BaasUser;
import com.baasbox.android.json.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {

    @Before
    public void setUp() throws Exception {
        Fixtures.reset();
    }

    /** Opens the profile with the extra MainActivity's drawer passes. */
    private UserProfile open(String user, String password, String campus) throws Exception {
        Fixtures.login(user, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserProfile.class).putExtra("usercampusname", campus);
        return Robolectric.buildActivity(UserProfile.class, intent).setup().get();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsProfileAndUpdateSavesNamePhoneAndCroppedPhoto() throws Exception {
        final UserProfile profile = open("teacher", "teacher123", "North Campus");
        // Name, phone, email and role come from the teacher's stored profile, and the campus comes
        // from the intent extra.
        assertEquals("Tara|0100000003|teacher@school.example|Teacher|North Campus", text(profile, R.id.txtName) + "|" + text(profile, R.id.txtPhone)
                + "|" + text(profile, R.id.txtEmail) + "|" + text(profile, R.id.txtRole) + "|" + text(profile, R.id.txtCampusName));
        // A non-parent gets no view-children link.
        assertEquals(View.GONE, profile.findViewById(R.id.Profile_ViewChildren).getVisibility());
        ImageView photo = (ImageView) profile.findViewById(R.id.profile_imageView);

        profile.enableTextboxes(null);
        ((TextView) profile.findViewById(R.id.txtName)).setText("Tina");
        ((TextView) profile.findViewById(R.id.txtPhone)).setText("0199999999");
        profile.ChooseImage(null);
        // Item 1 of the photo-source dialog starts ACTION_PICK for a result.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult pick = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        // Returning the picked Uri makes the screen start the CROP action on that same Uri.
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        ShadowActivity.IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP " + picked, crop.intent.getAction() + " " + crop.intent.getData());
        Bitmap cropped = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        // The crop result's "data" bitmap is shown as is; assertSame confirms it is not copied or
        // rescaled.
        shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
        assertSame(cropped, ((BitmapDrawable) photo.getDrawable()).getBitmap());

        profile.UpdateProfileClick(null);
        // Update finishes the activity when done, so the test waits on isFinishing.
        Fixtures.until(profile::isFinishing);
        JsonObject stored = BaasUser.fetchSync("teacher").value().getScope(BaasUser.Scope.REGISTERED);
        assertEquals("Tina 0199999999", stored.getString("firstname") + " " + stored.getString("phone"));
        // The user's image id must point to a newly uploaded file, and the old avatar file must be
        // gone.
        assertTrue(BaasFile.fetchSync(stored.getString("image")).isSuccess());
        assertFalse(BaasFile.fetchSync("f-teacher-avatar").isSuccess());
    }

    @Test
    public void cameraThumbnailIsUsedAndUnloadedPhotoDoesNotStopUpdate() throws Exception {
        UserProfile profile = open("teacher", "teacher123", "North Campus");
        profile.enableTextboxes(null);
        Bitmap thumbnail = Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888);
        // A camera result's "data" thumbnail is shown directly, with no crop step.
        profile.onActivityResult(UserProfile.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));
        assertSame(thumbnail, ((BitmapDrawable) ((ImageView) profile.findViewById(R.id.profile_imageView)).getDrawable()).getBitmap());

        // Pointing the current user's image at a file id that does not exist leaves the photo
        // unloaded, and update must still finish.
        appUser.user.getScope(BaasUser.Scope.REGISTERED).put("image", "f-missing");
        // Reusing the first screen's intent opens a second profile for the same user.
        final UserProfile unloaded = Robolectric.buildActivity(UserProfile.class, profile.getIntent()).setup().get();
        unloaded.enableTextboxes(null);
        unloaded.UpdateProfileClick(null);
        Fixtures.until(unloaded::isFinishing);
    }

    @Test
    public void failedSaveDeletesTheNewUploadAndKeepsTheOldPhoto() throws Exception {
        UserProfile profile = open("teacher", "teacher123", "North Campus");
        profile.enableTextboxes(null);
        profile.onActivityResult(UserProfile.REQUEST_IMAGE_CAPTURE, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(96, 72, Bitmap.Config.ARGB_8888)));
        // users and fileBytes are private static maps in BaasStore; reflection lets the test count
        // stored files and drop the user.
        Field users = BaasStore.class.getDeclaredField("users"), files = BaasStore.class.getDeclaredField("fileBytes");
        users.setAccessible(true);
        files.setAccessible(true);
        // File count before the update; the same count afterwards shows the new upload was deleted
        // again.
        int stored = ((Map<?, ?>) files.get(null)).size();
        ((Map<?, ?>) users.get(null)).remove("teacher"); // the server no longer saves this user
        profile.UpdateProfileClick(null);
        Fixtures.until(() -> ShadowToast.getLatestToast() != null);
        // Removing the user makes the save fail, and that failure shows this toast.
        assertEquals("Service Unavailable. Please try later", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, ((Map<?, ?>) files.get(null)).size());
        // The user keeps the old image id, and its file survives.
        assertEquals("f-teacher-avatar", appUser.user.getScope(BaasUser.Scope.REGISTERED).getString("image"));
        assertTrue(BaasFile.fetchSync("f-teacher-avatar").isSuccess());
    }

    @Test
    public void emptyFirstNameStillShowsTheRestOfTheProfile() throws Exception {
        BaasUser parent = BaasUser.fetchSync("parent").value();
        // The empty firstname is saved on the server before the profile opens.
        parent.getScope(BaasUser.Scope.REGISTERED).put("firstname", "");
        parent.saveSync();
        UserProfile profile = open("parent", "parent123", "Nill");
        // The name shows empty while the role still fills, so an empty name does not stop the
        // other fields.
        assertEquals("|Parent", text(profile, R.id.txtName) + "|" + text(profile, R.id.txtRole));
    }

    @Test
    public void parentGetsViewChildrenInsteadOfCampus() throws Exception {
        UserProfile profile = open("parent", "parent123", "Nill");
        assertEquals("Paul|Parent", text(profile, R.id.txtName) + "|" + text(profile, R.id.txtRole));
        // For a parent the campus row is hidden and the Profile_ViewChildren link shows instead.
        assertEquals(View.GONE, profile.findViewById(R.id.LinearLayout_Campus).getVisibility());
        View children = profile.findViewById(R.id.Profile_ViewChildren);
        assertEquals(View.VISIBLE, children.getVisibility());
        children.performClick();
        // Clicking the link opens the viewchildren screen.
        assertEquals(viewchildren.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    }
}
