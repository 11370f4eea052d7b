/*
 * Renders ChatUser rows for the ChatUserListing screen and opens a conversation when a row is
 * tapped. getView reuses recycled rows through a ViewHolder kept in the row tag, fills the photo,
 * name and a details line, and tags the views with their position so the click listener can find
 * the item. getCount and getItem read the mGridData field, which setGridData replaces before
 * notifying the list.
 */
package com.valnetra;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChatUserItemAdapter extends ArrayAdapter<ChatUser> {
    ChatUserListing chatUserListing;
    private Context mContext;
    private int layoutResourceId;
    private ArrayList<ChatUser> mGridData = new ArrayList<ChatUser>();

    public ChatUserItemAdapter(Context context, int layoutResourceId, ArrayList<ChatUser> mGridData) {
        super(context, layoutResourceId, mGridData);
        this.layoutResourceId = layoutResourceId;
        this.mContext = context;
        this.mGridData = mGridData;
        // The context is cast to ChatUserListing, so constructing this adapter with any other
        // context throws ClassCastException.
        chatUserListing = (ChatUserListing) context;
    }

    /**
     * Stores the given list reference itself, so the adapter then reads that same list.
     */
    public void setGridData(ArrayList<ChatUser> mGridData) {
        this.mGridData = mGridData;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mGridData.size();
    }

    @Override
    public ChatUser getItem(int position) {
        return mGridData.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = null;
        try {
            row = convertView;
            ViewHolder holder = null;

            // A row is inflated and its views cached in a new ViewHolder only when no recycled
            // view is supplied; otherwise the holder comes from the row tag.
            if (row == null) {
                LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                holder.UserImage = (ImageView) row.findViewById(R.id.imageUser);
                holder.FirstName = (TextView) row.findViewById(R.id.Username);
                holder.Details = (TextView) row.findViewById(R.id.Description);
                holder.UserItem = (LinearLayout) row.findViewById(R.id.LinearLayout_UserItem);
                row.setTag(holder);
            } else {
                holder = (ViewHolder) row.getTag();
            }

            ChatUser item = mGridData.get(position);
            if (item.getUserImageID() != null) {
                // Same URL form as the profile photo in ChangePassword: file id, then app code and
                // session token as query parameters.
                String ServerPath = MyApp.FileURL + item.getUserImageID() + "?X-BAASBOX-APPCODE=" + MyApp.AppCode + "&X-BB-SESSION=" + appUser.user.getToken();
                Uri imageURI = Uri.parse(ServerPath);

                Picasso.with(mContext).load(imageURI).into(holder.UserImage);
            } else {
                holder.UserImage.setImageResource(R.drawable.ic_user_72x72);
            }

            if (item.getFirstName() != null) {
                holder.FirstName.setText(Html.fromHtml(item.getFirstName()));
            } else {
                holder.FirstName.setText("");
            }

            // Details joins role, class and campus with commas, skipping missing parts, e.g. role
            // 'Teacher', class 'Grade 5' and a null campus give 'Teacher, Grade 5'; the line is
            // blank when the role is null.
            if (item.getRole() != null) {
                String Details = "";
                if (item.getRole() != null && item.getRole() != "")
                    Details = item.getRole();

                if (item.getClassName() != null && item.getClassName() != "")
                    Details += ", " + item.getClassName();

                if (item.getCampusName() != null && item.getCampusName() != "")
                    Details += ", " + item.getCampusName();


                holder.Details.setText(Html.fromHtml(Details));
            } else {
                holder.Details.setText("");
            }
            // Recycled rows are rebound to new positions, so the listener reads the position from
            // the tag at click time instead of the position this call received.
            final ViewHolder holder1 = holder;
            holder.UserImage.setTag(position);
            holder.FirstName.setTag(position);
            holder.Details.setTag(position);
            holder.UserItem.setTag(position);
            holder.UserItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int ItemPosition = Integer.parseInt(holder1.UserItem.getTag().toString());
                    ChatUser Item = mGridData.get(ItemPosition);

                    // The conversation screen receives the contact's name, FCM token and email as
                    // extras.
                    Intent MessagingViewActivity = new Intent(mContext, MessagingView.class);
                    MessagingViewActivity.putExtra("profilename", Item.getFirstName());
                    MessagingViewActivity.putExtra("fcmtoken", Item.getFCMToken());
                    MessagingViewActivity.putExtra("email", Item.getEmail());
                    mContext.startActivity(MessagingViewActivity);
                }
            });


        } catch (Exception e) {
            // On any failure the error is logged and the row is returned as null.
            Log.e("Exception : getView ", e.toString());
            row = null;
        }

        return row;
    }

    static class ViewHolder {
        ImageView UserImage;
        TextView FirstName;
        TextView Details;
        LinearLayout UserItem;
    }


}
