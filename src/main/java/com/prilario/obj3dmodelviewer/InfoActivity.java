package com.prilario.obj3dmodelviewer;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * This class is called when the user presses the info button on the MainActivity and provides
 * information on the majority of the features provided by the app.
 */
public class InfoActivity extends AppCompatActivity {

    /**
     * onCreate: This method is called when the activity is first created.
     * @param savedInstanceState This is a manifest object that allows for data to be passed on when the activity is recreated. Not used here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflates the info layout after super.onCreate; this activity keeps no state of its own,
        // so the saved bundle is never read.
        setContentView(R.layout.activity_info);

    }
}
