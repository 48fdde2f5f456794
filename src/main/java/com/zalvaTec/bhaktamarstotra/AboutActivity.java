/*
 * Shows the about text from resources with its web addresses turned into links, and closes itself
 * from a Back button or the Back key. openWebsite takes the clicked view as a TextView and opens
 * the last URL span it holds with an ACTION_VIEW intent.
 */
package com.zalvaTec.bhaktamarstotra;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class AboutActivity extends AppCompatActivity {
    private TextView txtAbout;
    private Button backBtn;

    //Called when activity starts
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //call super's onCreate() method and associate activity with about xml
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        txtAbout = findViewById(R.id.txtAbout);
        txtAbout.setText(R.string.about);
        // Linkify has to run after setText because it scans the text already in the view; WEB_URLS
        // turns only web addresses into URLSpans.
        Linkify.addLinks(txtAbout,Linkify.WEB_URLS);

        backBtn = findViewById(R.id.btnBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity here, and the key event is still passed on to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode,event);
    }

    public void openWebsite(View caller) {
        String url = "";
        // The caller must be a TextView or this cast throws.
        TextView txtLink = (TextView) caller;
        URLSpan[] urls = txtLink.getUrls();
        // Each pass overwrites url, so only the last span's URL is opened.
        for(URLSpan urlSpan:urls) {
            url = urlSpan.getURL();
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }
}
