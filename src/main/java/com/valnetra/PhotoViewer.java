package com.valnetra;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the image passed as JPEG bytes in the "byteArray" extra, with the "title" extra above it
 * when there is one.
 */
public class PhotoViewer extends AppCompatActivity {

    ImageView imgPhoto;
    TextView txtPhotoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);

        imgPhoto = (ImageView) findViewById(R.id.imgPhotoViewer);
        txtPhotoTitle = (TextView) findViewById(R.id.txtPhotoTitle);

        Bundle extras = getIntent().getExtras();
        byte[] byteArray = extras.getByteArray("byteArray");
        Bitmap bitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        imgPhoto.setImageBitmap(bitmap);

        String Title = extras.getString("title");
        if (Title != null) {
            txtPhotoTitle.setText(Title);
        } else {
            txtPhotoTitle.setVisibility(View.GONE);
        }
    }
}
