/*
 * Shows the post layout screen and makes its link text view clickable. The listener calls
 * OpenWebBrowser, which, like openURL, only shows a short toast.
 */
package com.valnetra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class PostLayout extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post_layout);

        TextView hashTagTextView=(TextView) findViewById(R.id.txtURLLink);

        hashTagTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                OpenWebBrowser();
            }
        });
    }

    public void  OpenWebBrowser(){
        Toast.makeText(this, "Listner Touch Event", Toast.LENGTH_SHORT).show();
    }

    /**
     * Takes a View, the signature Android uses for onClick handlers named in layout XML.
     */
    public void openURL(View v)
    {
        Toast.makeText(this, "onClick Touch Event", Toast.LENGTH_SHORT).show();
    }

}
