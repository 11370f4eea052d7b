/*
 * Activity that only shows the details layout.
 */
package com.valnetra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class details_view extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details_view);



    }
}
