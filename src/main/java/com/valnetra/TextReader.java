package com.valnetra;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

/**
 * Shows the whole text of the "message" extra, for posts too long for their row.
 */
public class TextReader extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text_reader);

        TextView txtMessage = (TextView) findViewById(R.id.txtReaderMessage);
        txtMessage.setText(getIntent().getStringExtra("message"));
    }
}
