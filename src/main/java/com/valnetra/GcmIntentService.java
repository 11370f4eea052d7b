/*
 * Turns incoming push intents into local notifications. onHandleIntent dispatches on the "type"
 * extra. Chat messages are saved to the local message table, which also refreshes the MyApp
 * message cache, and then either raise a notification or only play a sound. Every other type goes
 * through CheckExistingUser, which loads the stored user into existingUser or, when no user is
 * stored, posts a login prompt. PopupPostNotification then picks a target screen from the type,
 * the foreground check and that user's role. The wakeful intent is released in a finally block
 * after each message.
 */
package com.valnetra;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;

public class GcmIntentService extends IntentService {

    /**
     * Replaced with a fresh instance in SaveMessage so each saved message gets the current time.
     */
    Calendar calender = Calendar.getInstance();
    AppDBHelper dbhelper = AppDBHelper.getInstance(this);
    /**
     * Set by CheckExistingUser and read by the non-post branch of PopupPostNotification; it stays
     * null while the user table is empty.
     */
    appUser existingUser;
    userRole appUserRole;
    private NotificationManager mNotificationManager;

    /**
     * Never reassigned in this class, so every chat notification is posted under id 0 and replaces
     * the previous one, while post and poll notifications share id 1.
     */
    int Notification_ID = 0;

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        try
        {

            Bundle extras = intent.getExtras();
            GoogleCloudMessaging.getInstance(this);

            // Recreated for each intent; it supplies only the role name strings used in the
            // comparison in PopupPostNotification.
            appUserRole = new userRole();

            // A null bundle throws here and is logged by the catch; an empty bundle is ignored.
            if (!extras.isEmpty()) {

                String pushType = extras.getString("type");

                // A missing "type" makes pushType null, so this comparison throws and the message
                // is dropped after logging.
                if (pushType.equals("chat"))
                {
                    Log.e("Received ",extras.toString());
                    ProcessChatNotification(intent, extras);
                }
                else
                {
                    ProcessPostNotification(intent, pushType, extras);
                }

            }
        }
        catch (Exception e)
        {
            Log.e("Exception onHandleIntent",e.toString());
        }
        finally
        {
            // In finally, so the wakeful intent is completed whether handling succeeds or throws.
            GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    private void ProcessPostNotification(Intent intent, String pushType, Bundle extras) {
        try
        {
            // Post and poll payloads use keys prefixed with "gcm.notification.", unlike the plain
            // keys read for chat.
            String FromUser_Email = extras.getString("gcm.notification.fromuser");
            String Message = extras.getString("gcm.notification.body");

            boolean isUserLoggedIn = false;

            ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            // isUserLoggedIn means only that this app's package owns the top activity of the first
            // running task, which is the app being in the foreground.
            ComponentName cn = am.getRunningTasks(Integer.MAX_VALUE).get(0).topActivity;

            if (cn.getPackageName().equalsIgnoreCase(this.getApplicationContext().getPackageName())) {
                // MyApp (or package name) is on top
                isUserLoggedIn = true;
            }

            // CheckExistingUser must run first because it fills existingUser. When the sender
            // matches the stored username, it returns true and no notification is shown.
            if (!CheckExistingUser(FromUser_Email, intent, pushType)) {
                PopupPostNotification(intent, Message, pushType, isUserLoggedIn);
            }

        }catch (Exception e)
        {
            Log.e("Exception In ProcessPostNotification",e.toString());
        }

    }

    private void ProcessChatNotification(Intent intent, Bundle extras) {

        try {

            // For example, a "title" of "New message" and a "fromuserrole" of "teacher" give the
            // heading "New message, teacher".
            String Title = extras.getString("title") + ", " + extras.getString("fromuserrole");
            String FromUser_FirstName = extras.getString("fromuserfirstname");
            String FromUser_Email = extras.getString("fromuseremail");
            String ToUser_Email = extras.getString("touseremail");
            String Message = extras.getString("body");

            // Saved before the notification decision, so the message is stored even when no
            // notification appears.
            SaveMessage(Message, FromUser_Email, ToUser_Email);

            ActivityManager am = (ActivityManager) this.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
            am.getRunningTasks(Integer.MAX_VALUE);

            // When MyApp.MessageViewUserEmail equals the sender, no notification is posted and
            // only the default sound plays. A null value there throws and is logged.
            if (!MyApp.MessageViewUserEmail.equals(FromUser_Email)) {
                PopupChatNotification(intent, Title, FromUser_FirstName, FromUser_Email, Message);
            } else {

                PlayDefaultNotificationSound();

                Log.e("ProcessChat Opened", FromUser_Email);
            }



        }catch (Exception e)
        {
            Log.e("Exception In ProcessChatNotification",e.toString());
        }
    }


    /**
     * "post" opens SplashActivity when the app is in the foreground and LoginActivity otherwise.
     * Any other type in the foreground notifies only users whose role is parent and opens
     * Poll_Listviewer. In the background it opens LoginActivity whatever the role.
     */
    private void PopupPostNotification(Intent intent,String message,String pushType,Boolean isUserLoggedIn) {
        try
        {
            mNotificationManager = (NotificationManager)     this.getSystemService(Context.NOTIFICATION_SERVICE);

            if(pushType.equals("post")) {
                PendingIntent contentIntent;

                if(isUserLoggedIn)
                {
                    contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, SplashActivity.class), 0);
                }
                else
                {
                    contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, LoginActivity.class), 0);
                }


                Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_48px)
                        .setContentTitle("Brainy Parents App")
                        .setContentText(message)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setOnlyAlertOnce(true)
                        .setColor(getResources().getColor(R.color.lightgreen))
                        .setContentIntent(contentIntent);


                // Fixed id 1, so a newer post or poll notification replaces the one already shown.
                mNotificationManager.notify(1, notificationBuilder.build());
            }
            else {
                if(isUserLoggedIn) {

                    // Users with roles other than parent get no notification at all in this
                    // branch.
                    if(existingUser.rolename.equals(appUserRole.Parent)){

                        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, Poll_Listviewer.class), 0);


                        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                                .setSmallIcon(R.drawable.ic_notification_48px)
                                .setContentTitle("Brainy Parents App")
                                .setContentText(message)
                                .setAutoCancel(true)
                                .setSound(defaultSoundUri)
                                .setColor(getResources().getColor(R.color.lightgreen))
                                .setContentIntent(contentIntent);


                        mNotificationManager.notify(1, notificationBuilder.build());
                    }



                } else {
                    // When the app is not in the foreground, the poll tap target is always the
                    // login screen, so the role is not checked.
                    PendingIntent contentIntent = PendingIntent.getActivity(this, 0,new Intent(this, LoginActivity.class), 0);

                    Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_notification_48px)
                            .setContentTitle("Brainy Parents App")
                            .setContentText(message)
                            .setAutoCancel(true)
                            .setSound(defaultSoundUri)
                            .setColor(getResources().getColor(R.color.lightgreen))
                            .setContentIntent(contentIntent);


                    mNotificationManager.notify(1, notificationBuilder.build());
                }




            }
        }catch (Exception e)
        {
            Log.e("Exception In PopupPostNotification",e.toString());
        }

    }

    private void PopupChatNotification(Intent intent,String Title,String FromUserName,String FromUserEmail,String message) {
        try
        {
            mNotificationManager = (NotificationManager)     this.getSystemService(Context.NOTIFICATION_SERVICE);

            Intent MessagingViewActivity = new Intent(getApplicationContext(), MessagingView.class);
            MessagingViewActivity.putExtra("profilename",FromUserName);
            MessagingViewActivity.putExtra("fcmtoken","");
            MessagingViewActivity.putExtra("email",FromUserEmail);

            Log.e("email",FromUserEmail);

            // FLAG_UPDATE_CURRENT matters because request code 0 and the same target would
            // otherwise reuse an older PendingIntent with the previous sender's extras.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0,MessagingViewActivity, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_48px)
                    .setContentTitle(Title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setOnlyAlertOnce(true)
                    .setColor(getResources().getColor(R.color.lightgreen))
                    .setContentIntent(contentIntent);


            // Because the id never changes, only the latest chat notification stays visible.
            mNotificationManager.notify(Notification_ID, notificationBuilder.build());
        }catch (Exception e)
        {
            Log.e("Exception In PopupChatNotification",e.toString());
        }

    }

    //region User Functions
    private boolean CheckExistingUser(String UserName,Intent intent,String PushType) {

        // Returns true only when a stored user exists and its trimmed username equals the sender
        // exactly, with case counted. Every error path returns false.
        try {
            Dao<appUser, Integer> appUserDao = dbhelper.getAppUserDao();

            // With no stored user, a generic prompt is posted instead. "post" gets the post text,
            // any other non-chat type is shown as a poll, and chat gets nothing. The method still
            // returns false, so the caller notifies once more.
            if (appUserDao.countOf() > 0) {

                // Reads only the first row; LoginActivity deletes that row and inserts a new one
                // on each login.
                existingUser = appUserDao.queryForAll().get(0);

                // Only the stored name is trimmed, so a sender value with surrounding spaces never
                // matches.
                return UserName.equals(existingUser.username.trim());

            } else {

                if(PushType.equals("post")) {
                    PopupPostNotification(intent,"A new post available. Plz login to check..!","post",false);
                }
                else
                {
                    if(!PushType.equals("chat"))
                    {
                        // The embedded "\r\n" breaks the poll prompt onto two lines of text.
                        PopupPostNotification(intent,"A new poll available.\r\n Exclusively for parents. Plz login to check..!","poll",false);
                    }
                }

                return false;
            }

        } catch(SQLException e){
            Log.e("SQL Exception In SaveMessageInServer",e.toString());
            return  false;
        }
        catch (Exception e)
        {
            Log.e("Exception In SaveMessageInServer",e.toString());
            return  false;
        }

    }
    //endregion

    //region Save Message
    private void SaveMessage(String message,String FromEmail,String ToEmail) {

        try {

            Log.e("Save Message",message + " - " + FromEmail +  " - " + ToEmail);

            Dao<appMessage, Integer> MessageDao = dbhelper.getMessageDao();

            // The cache is loaded before the insert and loaded again after it; only the second
            // load includes the new message.
            MyApp.setMessages((ArrayList<appMessage>) MessageDao.queryForAll());

            Log.e("Messages Count", String.valueOf(MyApp.getMessages().size()));

            // Create a new appMessage object
            appMessage newMessage = new appMessage();
            // userid holds the recipient's email and remoteid the sender's.
            newMessage.userid = ToEmail;
            newMessage.remoteid = FromEmail;
            newMessage.messagetype = 1;
            newMessage.content = message;
            // The timestamp is the device time when the message is saved, not when it was sent.
            calender = Calendar.getInstance();
            newMessage.datetime = calender.getTime();
            MessageDao.create(newMessage);

            MyApp.setMessages((ArrayList<appMessage>) MessageDao.queryForAll());

            Log.e("Message Saved ",FromEmail +  " - " + ToEmail + " -  -- " + message);

        }
        catch (SQLException e){
            Log.e("SQL Exception SaveMsg ",e.toString());

        } catch (Exception e) {
            Log.e("Exception in SaveMsg ",e.toString());
        }
    }
    //endregion

    //region User Role Object Creation
    public class userRole
    {
        /**
         * Role names are compared with appUser.rolename; only Parent is checked in this class.
         */
        String Superadmin = "superadmin";
        String CampusManager = "campusmanager";
        String Teacher = "teacher";
        String Parent = "parent";
    }
    //endregion

    //region Notifications Sound Control Functions
    private void PlayDefaultNotificationSound() {
        try {
            // Plays the sound without posting a notification; it is used when the sender's
            // conversation is already open.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        }catch (Exception e)
        {
            Log.e("Exception In PlayDefaultNotificationSound",e.toString());
        }
    }

    //endregion

}
