package com.zalvaTec.bhaktamarstotra;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows the shloka grid, sets the default card language and voice, and opens the single-shloka or
 * full-stotra player.
 */
public class MainActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private String[] shlokaArray;
    private String[] shlokaUseArray;
    private GridView grdView;
    private SharedPreferences preferences;
    /**
     * These keys and values are stored in the default shared preferences; any screen that reads
     * them must use the same strings.
     */
    private static final String CARD_LANGUAGE = "cardLanguage";
    private static final String CARD_HINDI = "hindi";
    private static final String CARD_ENGLISH = "english";
    private static final String VOICE_CHOICE = "voice";
    private static final String VOICE_AGS = "agarkar";
    private static final String VOICE_ANP = "paudwal";
    private Button btnFullStotra;

    //Called when activity starts
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //call super's onCreate() method and associate activity with main xml
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //retrieve and store the shlokas and shlokadetails in string array
        shlokaArray = getResources().getStringArray(R.array.shlokaArray);
        shlokaUseArray = getResources().getStringArray(R.array.shlokaUseArray);

        //get reference to the GridView
        grdView = findViewById(R.id.grdView);

        //Create an object of the adapter class and set it to gridview
        GridViewAdapter gridViewAdapObj = new GridViewAdapter(this, shlokaArray, shlokaUseArray);

        //set the GridView to the adapter
        grdView.setAdapter(gridViewAdapObj);

        //implement onItemClickListener on the GridView
        grdView.setOnItemClickListener(this);

        //code to handle setting the default card language to hindi and voice to paudwal
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        //If card language pref is not set then default to hindi
        if(preferences.getString(CARD_LANGUAGE,"").isEmpty()) {
            editor.putString(CARD_LANGUAGE,CARD_HINDI);
        }

        if(preferences.getString(VOICE_CHOICE,"").isEmpty()) {
            editor.putString(VOICE_CHOICE,VOICE_ANP);
        }

        editor.apply();

        btnFullStotra = findViewById(R.id.btnFullStotra);
        btnFullStotra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this,FullStotraPlayActivity.class);
                startActivity(intent);
            }
        });

    }

    //Called when a grid view item is clicked
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //create an intent of ShlokaPlayActivity class since that is where actual playing takes place
        Intent intent = new Intent(this, ShlokaPlayActivity.class);

        //Add the shlokadetail position and call startActivity() method
        intent.putExtra("shlokaNum", position + 1);
        startActivity(intent);
    }


    //Creates the menu when the menu button is pressed
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.bhaktamar_menu, menu);
        return true;
    }

    //Called when a menu item is clicked
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for every item, including unmatched ones, so the menu event is always
        // consumed.
        switch(item.getItemId()) {
            case R.id.hindiItem:
                setLanguagePreference(true);
                break;
            case R.id.englishItem:
                setLanguagePreference(false);
                break;
            case R.id.aboutItem:
               Intent intent = new Intent(this,AboutActivity.class);
               startActivity(intent);
               break;
            case R.id.shareItem:
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                // The share text is the store link built from this app's package name.
                String appURL = "https://play.google.com/store/apps/details?id="+getPackageName();
                shareIntent.putExtra(Intent.EXTRA_SUBJECT,"Check this Bhaktamar App!");
                shareIntent.putExtra(Intent.EXTRA_TEXT,appURL);
                startActivity(Intent.createChooser(shareIntent,"Share App Link Via: "));
                break;

           // ANP stores "paudwal" and AGS stores "agarkar".
           case R.id.ANPItem:
               setVoicePreference(true);
               break;
           case R.id.AGSItem:
               setVoicePreference(false);
               break;
            case R.id.rateItem:
                // Opens the store listing for this package through the market scheme.
                Uri uri = Uri.parse("market://details?id="+getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW,uri);
                try {
                    startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    // No app on this device handles the market scheme; the grid stays open.
                }
                break;
        }
        return true;
    }

    /**
     * helper method to set preference flag depending on the option user selects
     * @param isHindi true for hindi, false for english
     */
    private void setLanguagePreference(boolean isHindi) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        if(!isHindi) {
            editor.putString(CARD_LANGUAGE,CARD_ENGLISH);
        } else  {
            editor.putString(CARD_LANGUAGE,CARD_HINDI);
        }

        editor.apply();
    }

    /**
     * true stores the "paudwal" voice and false stores "agarkar".
     */
    private void setVoicePreference(boolean isPaudwal) {
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();

        if(!isPaudwal) {
            editor.putString(VOICE_CHOICE,VOICE_AGS);
        } else {
            editor.putString(VOICE_CHOICE,VOICE_ANP);
        }
        editor.apply();
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("BHAKTAMAR_MAIN","Pausing.......");

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d("BHAKTAMAR_MAIN","Stopping......");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("BHAKTAMAR_MAIN","Destroying......");
    }
}
