package com.prilario.obj3dmodelviewer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.prilario.common.dialogs.UpgradeDialogFragment;
import com.prilario.common.helpers.ObjDataHolder;

/**
 * This class is responsible for the main activity of the app. The user is presented with the main
 * buttons: Load OBJ, Load STL & Examples, plus the upgrade, info and review buttons.
 */
public class MainActivity extends AppCompatActivity {

    Button mLoadObjButton, mLoadStlButton, mExampleButton;
    ProgressBar mObjLoadingProgressBar;
    ImageButton mInfoButton, mUpgradeButton, mReviewButton;
    LinearLayout mMainButtonsLayout;
    private Context mContext;
    /**
     * mIsExample is read only when launchModelViewerActivity runs, which can be long after a press
     * if an ad is shown first, so every path must set it before showing the ad.
     */
    private boolean mIsExample = false, mFinishedProcessingObj = false;
    private ObjDataHolder mObjDataHolder;
    private InterstitialAd mModelViewerInterstitialAd;
    /**
     * These codes are the only way onActivityResult tells the folder picker from the file picker,
     * so they must stay distinct.
     */
    private static final int PICK_OBJ_FOLDER = 2;
    private static final int PICK_STL_FILE = 3;

    /**
     * onCreate: This method is called when the activity is first created. Here I initiate most of
     * the code required as well as set the onClick listeners for all of the buttons present.
     * @param savedInstanceState This is a manifest object that allows for data to be passed on when the activity is recreated. Not used here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Kept so the loader thread and launchModelViewerActivity can reach this activity as a
        // Context from inside lambdas and ad callbacks.
        mContext = this;

        //Colour the status bar
        Window window = getWindow();
        // setStatusBarColor only takes effect when the translucent flag is cleared and
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is set, so all three calls are needed together.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorAccent));

        //Instantiate the Load Model Button and set the onClick listener.
        mLoadObjButton = findViewById(R.id.load_obj_button);
        mLoadObjButton.setOnClickListener(view -> loadObjButtonClicked(view)); //The lambda allows me to do the same as View.OnClickListener() without the need to override the callback.
        mLoadStlButton = findViewById(R.id.load_stl_button);
        mLoadStlButton.setOnClickListener(view -> loadStlButtonClicked(view));
        //Instantiate the Example Button and set the onClick listener.
        mExampleButton = findViewById(R.id.example_button);
        mExampleButton.setOnClickListener(view -> exampleButtonClicked(view));
        //Instantiate the ImageButtons.
        mUpgradeButton = findViewById(R.id.mainUpgradeButton);
        mUpgradeButton.setOnClickListener(view -> upgradeButtonClicked(view));
        mInfoButton = findViewById(R.id.mainInfoButton);
        mInfoButton.setOnClickListener(view -> infoButtonClicked(view));
        mReviewButton = findViewById(R.id.mainReviewButton);
        mReviewButton.setOnClickListener(view -> reviewButtonClicked(view));
        //Instantiate the LinearLayout that is used to hide the buttons while the loading bar below is visible.
        mMainButtonsLayout = findViewById(R.id.main_buttons_layout);
        //Instantiate the loading progress bar widget ready to be set visible when processing is invoked.
        mObjLoadingProgressBar = findViewById(R.id.objLoadingProgressBar);

        //Call the helper method to access the ObjDataHolder object.
        mObjDataHolder = ObjDataHolder.getInstance();

        //Load up the interstitial ad on the assumption that the user will view a model in the app.
        setUpInterstitialAd();
    }

    /**
     * loadObjButtonClicked: Method is called when the Load Model button is clicked. Method will
     * lead onto the viewObjButtonClicked.
     * @param view This passes the view that experienced a call for its onClick callback.
     */
    private void loadObjButtonClicked(View view) {
        //Only display dialog if the dialog has not been seen before.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_SEEN_LOAD_OBJ_DIALOG", false)) {
            //Set flag to prevent the dialog from appearing again.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("HAS_SEEN_LOAD_OBJ_DIALOG", true).apply();
            //Create and display the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The seen flag is saved before the dialog opens, so closing it without pressing the
            // confirm button still counts as seen, and the picker does not open that time.
            builder.setTitle(R.string.load_model_text).setMessage(R.string.load_obj_model_message).
                    setPositiveButton(R.string.loading_confirmation, (dialog, which) -> {
                        viewObjButtonClicked();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            viewObjButtonClicked();
        }
    }

    /**
     * loadStlButtonClicked: Method is called when the Load Model button is clicked. Method will
     * lead onto the viewStlButtonClicked.
     * @param view This passes the view that experienced a call for its onClick callback.
     */
    private void loadStlButtonClicked(View view) {
        //Only display dialog if the dialog has not been seen before.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_SEEN_LOAD_STL_DIALOG", false)) {
            //Set flag to prevent the dialog from appearing again.
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("HAS_SEEN_LOAD_STL_DIALOG", true).apply();
            //Create and display the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.load_model_text).setMessage(R.string.load_stl_model_message).
                    setPositiveButton(R.string.loading_confirmation, (dialog, which) -> {
                        viewStlButtonClicked();
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            viewStlButtonClicked();
        }
    }

    /**
     * exampleButtonClicked: Method is called when the Example button is pressed. The method will
     * look for and show an ad else it will lead onto the launchModelViewerActivity.
     * @param view This passes the view that experienced a call for its onClick callback.
     */
    private void exampleButtonClicked(View view) {
        //Set example flag to true.
        mIsExample = true;

        // The example path neither increments the counter nor checks the demo limit, so examples
        // stay viewable after the limit is reached. When an ad is shown, the viewer is launched
        // from the ad callback instead of here, so it starts only once.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false)) {
            //Checks if an ad exists.
            if(mModelViewerInterstitialAd != null) {
                //Show ad then call launchModelViewerActivity.
                mModelViewerInterstitialAd.show(MainActivity.this);
            } else {
                //Call method launchModelViewerActivity with the expectation that the ad failed to load.
                launchModelViewerActivity();
            }
        } else {
            launchModelViewerActivity();
        }
    }

    /**
     * viewObjButtonClicked: This method is called when the user wants to select a folder with the
     * intention of accessing an obj. The method will start an intent for PICK_OBJ_FOLDER and
     * increments the counter for the ad.
     */
    public void viewObjButtonClicked() {
        //Increments the ad counter if criteria met and looks at demo expiry if applicable.
        incrementAdCounter();

        //Checks if the demo version has expired.
        if(!checkIfDemoLicenceExpired()) {
            // A whole folder is requested because generateObjs receives every file in it, not just
            // the .obj file. The counter is incremented before the limit check: presses 1 to 5
            // give counts 1 to 5 and open the picker; press 6 gives 6 and is blocked. A cancelled
            // picker still uses up one of the five.
            Intent selectObjFolder = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            startActivityForResult(selectObjFolder, PICK_OBJ_FOLDER);
        }
    }

    /**
     * viewStlButtonClicked: This method is called when the user wants to select a file with the
     * intention of accessing an stl. The method will start an intent for PICK_STL_FILE and
     * increments the counter for the ad.
     */
    public void viewStlButtonClicked() {
        //Increments the ad counter if criteria met and looks at demo expiry if applicable.
        incrementAdCounter();

        //Checks if the demo version has expired.
        if(!checkIfDemoLicenceExpired()) {
            Intent selectStlFile = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            // No MIME filter is applied, so any file can be picked; only doesContainStl decides
            // afterwards whether the path looks like an STL.
            selectStlFile.setType("*/*");
            startActivityForResult(selectStlFile, PICK_STL_FILE);
        }
    }

    /**
     * incrementAdCounter: Increments the ad counter assuming that user hasn't got the upgrade.
     */
    public void incrementAdCounter() {
        //Only count views if the user hasn't got the upgrade.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false)) {
            // apply() writes to disk in the background but updates the in-memory value at once, so
            // the read in checkIfDemoLicenceExpired that follows sees the new count.
            int adCounter = PreferenceManager.getDefaultSharedPreferences(this).getInt("AD_COUNTER", 0);
            adCounter++;
            PreferenceManager.getDefaultSharedPreferences(this).edit().putInt("AD_COUNTER", adCounter).apply();
        }
    }

    /**
     * checkIfDemoLicenceExpired: This method checks if the limit of free models has been exceeded
     * and doesn't allow the user to view the model if so.
     * @return true - Demo expired | false - Demo active
     */
    public boolean checkIfDemoLicenceExpired() {
        //Check if the conditions are met then prevent the user from viewing models.
        int adCounter = PreferenceManager.getDefaultSharedPreferences(this).getInt("AD_COUNTER", 0);
        boolean hasUpgrade = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false);
        // The counter keeps growing while blocked. A true result must stop the caller from opening
        // a picker; the only way on is the upgrade dialog.
        if(adCounter >= 6 && !hasUpgrade) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.demo_expired_dialog_title).setMessage(R.string.demo_expired_dialog_message)
                    .setPositiveButton(R.string.demo_expired_dialog_upgrade, (dialog, which) -> {
                        //Present user with the upgrade dialog.
                        UpgradeDialogFragment dialogFragment = UpgradeDialogFragment.newInstance(MainActivity.this);
                        dialogFragment.show(getSupportFragmentManager(), "Upgrade dialog");
                    })
                    .setNegativeButton(R.string.upgrade_dialog_cancel, (dialog, which) -> {
                        //Allows the user to cancel from the alert dialog.
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * onActivityResult: Detects the response of the selected folder or file from the Load Model
     * buttons and passes such information on to the ModelViewerActivity.
     * @param requestCode The code that matches the calling of startActivityForResult - prevents incorrectly processing data.
     * @param resultCode The code that defines the resolution of the action performed during the activity process.
     * @param data Represents a message with data being sent between the startActivityForResult and this response method.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each request code is checked in its own branch; a cancelled picker returns a non-OK
        // result and changes nothing here.
        super.onActivityResult(requestCode, resultCode, data);

        //If the user selected a folder with folder view.
        if(requestCode == PICK_OBJ_FOLDER && resultCode == RESULT_OK && data != null) {
            //Get the folder via the URI and list the files contained within it.
            DocumentFile selectedFolder = DocumentFile.fromTreeUri(this, data.getData());
            // listFiles returns only the folder's direct children, so a model inside a subfolder
            // is not found.
            DocumentFile[] subFiles = selectedFolder.listFiles();

            //Check if this contains an obj.
            boolean containsObj = doesContainObj(subFiles);

            //If an object is present then send the user to the ModelViewerActivity.
            if(containsObj) {
                //Hide the main buttons and show the loading progress bar.
                mMainButtonsLayout.setVisibility(View.INVISIBLE);
                // The buttons are hidden before the thread starts so no second load can begin
                // while this one runs.
                mObjLoadingProgressBar.setVisibility(View.VISIBLE);

                //Start a new thread where the code within can run in the background without freezing the UI.
                new Thread(() -> {
                    try {
                        // Parsing runs off the UI thread; any exception restores the buttons
                        // through runOnUiThread, because views may only be touched on the UI
                        // thread.
                        mObjDataHolder.generateObjs(mContext, subFiles);
                    } catch(Exception e) {
                        //If loading was unsuccessful then present a toast and return.
                        runOnUiThread(() -> {
                            mMainButtonsLayout.setVisibility(View.VISIBLE);
                            mObjLoadingProgressBar.setVisibility(View.INVISIBLE);
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(MainActivity.this, R.string.loading_issue_failed_to_import_model, duration);
                            toast.show();
                        });
                        e.printStackTrace();
                        // Returning here skips both the finished flag and the launch, so onResume
                        // leaves the layout as the failure handler set it.
                        return;
                    }
                    //Set flag so that onResume restores the main buttons once the user returns.
                    mFinishedProcessingObj = true;

                    //Jump back to the UI thread and complete the final bit of the code which switches the activity.
                    runOnUiThread(() -> {
                        // An earlier Example press may have left this true, so it is cleared
                        // before any ad is shown, as the viewer reads it only when it launches.
                        mIsExample = false;
                        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false)) {
                            // With a ready ad, the viewer starts from the ad's dismissed or
                            // failed-to-show callback; without one, it starts right away.
                            if(mModelViewerInterstitialAd != null) {
                                //Show ad then call launchModelViewerActivity.
                                mModelViewerInterstitialAd.show(MainActivity.this);
                            } else {
                                //Call method launchModelViewerActivity with the expectation that the ad failed to load.
                                launchModelViewerActivity();
                            }
                        } else {
                            launchModelViewerActivity();
                        }
                    });
                }).start();
            } else {
                //Present a toast as there was no obj present and the user can try again.
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(MainActivity.this, R.string.loading_does_not_contain_obj_message, duration);
                toast.show();
            }
        }

        //If the user selected a file with document view.
        if(requestCode == PICK_STL_FILE && resultCode == RESULT_OK && data != null) {
            //Get the file via the URI.
            DocumentFile selectedFile = DocumentFile.fromSingleUri(this, data.getData());

            //Check if this contains an stl.
            boolean containsStl = doesContainStl(selectedFile);

            //If an object is present then send the user to the ModelViewerActivity.
            if(containsStl) {
                //Hide the main buttons and show the loading progress bar.
                mMainButtonsLayout.setVisibility(View.INVISIBLE);
                // Same flow as the OBJ branch, except generateStl receives the single picked file.
                mObjLoadingProgressBar.setVisibility(View.VISIBLE);

                //Start a new thread where the code within can run in the background without freezing the UI.
                new Thread(() -> {
                    try {
                        mObjDataHolder.generateStl(mContext, selectedFile);
                    } catch(Exception e) {
                        //If loading was unsuccessful then present a toast and return.
                        runOnUiThread(() -> {
                            mMainButtonsLayout.setVisibility(View.VISIBLE);
                            mObjLoadingProgressBar.setVisibility(View.INVISIBLE);
                            int duration = Toast.LENGTH_LONG;
                            Toast toast = Toast.makeText(MainActivity.this, R.string.loading_issue_failed_to_import_model, duration);
                            toast.show();
                        });
                        e.printStackTrace();
                        return;
                    }
                    //Set flag so that onResume restores the main buttons once the user returns.
                    mFinishedProcessingObj = true;

                    //Jump back to the UI thread and complete the final bit of the code which switches the activity.
                    runOnUiThread(() -> {
                        // Cleared for the same reason as in the OBJ branch: the launch may be
                        // deferred until the ad closes.
                        mIsExample = false;
                        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false)) {
                            if(mModelViewerInterstitialAd != null) {
                                //Show ad then call launchModelViewerActivity.
                                mModelViewerInterstitialAd.show(MainActivity.this);
                            } else {
                                //Call method launchModelViewerActivity with the expectation that the ad failed to load.
                                launchModelViewerActivity();
                            }
                        } else {
                            launchModelViewerActivity();
                        }
                    });
                }).start();
            } else {
                //Present a toast as there was no stl present and the user can try again.
                int duration = Toast.LENGTH_LONG;
                Toast toast = Toast.makeText(MainActivity.this, R.string.loading_does_not_contain_stl_message, duration);
                toast.show();
            }
        }
    }

    /**
     * onBackPressed: Triggered when the back button is pressed and is intended to prevent the user from
     * returning to the splash screen, and as a result they exit the app.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // With true, moveTaskToBack sends the whole task to the background even when this activity
        // is not the task's root.
        moveTaskToBack(true); //Sends the application to the background if the back button is pressed.
    }

    /**
     * doesContainObj: This method checks through the selected folder provided by the user and
     * checks if the filepath contains an obj file. If so, then the program treats it as a model
     * folder and will return back true, false otherwise.
     * @param subFiles Represents the files contained within the selected folder.
     * @return true if any file path contains ".obj", false otherwise.
     */
    private boolean doesContainObj(DocumentFile[] subFiles) {
        for(DocumentFile file : subFiles) {
            Uri path = file.getUri();
            // contains matches ".obj" anywhere in the path, so "a.obj.txt" counts and ".OBJ" does
            // not; the first match ends the scan.
            if(path.getPath().contains(".obj")) { //This idea of checking by .obj may be flawed in the future as each URI is different.
                return true;
            }
        }
        // Also reached for an empty folder, which shows the no-obj toast.
        return false;
    }

    /**
     * doesContainStl: This method checks if the path of the file selected by the user contains
     * an stl extension. If so, then the program treats it as a model and will return back true,
     * false otherwise.
     * @param selectedFile Represents the file selected by the user.
     * @return true if the file path contains ".stl", false otherwise.
     */
    private boolean doesContainStl(DocumentFile selectedFile) {
        Uri path = selectedFile.getUri();

        // The same substring rule as doesContainObj, applied to the single picked file: ".stl"
        // anywhere in the path counts, and ".STL" does not.
        if(path.getPath().contains(".stl")) { //This idea of checking by .stl may be flawed in the future as each URI is different.
            return true;
        }
        return false;
    }

    /**
     * upgradeButtonClicked: This method is called when the user has pressed the upgrade button and
     * presents the upgrade dialog, or tells the user that no upgrade is available if already upgraded.
     * @param view This passes the view that experienced a call for its onClick callback.
     */
    private void upgradeButtonClicked(View view) {
        // Upgraded users get a dialog with a title only, and its confirm button just closes it.
        if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false)) {
            //Present user with the no upgrade available.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.no_upgrade_available_dialog_title)
                    .setPositiveButton(R.string.no_upgrade_available_dialog_confirm, (dialog, which) -> {

                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            //Present user with the upgrade dialog.
            UpgradeDialogFragment dialogFragment = UpgradeDialogFragment.newInstance(MainActivity.this);
            dialogFragment.show(getSupportFragmentManager(), "Upgrade dialog");

        }
    }

    /**
     * infoButtonClicked: This method is called when the user has pressed the info button and
     * allows the user to be redirected to the info activity.
     * @param view This passes the view that experienced a call for its onClick callback.
     */
    private void infoButtonClicked(View view) {
        Intent togo = new Intent(this, InfoActivity.class);
        startActivity(togo);
    }

    /**
     * reviewButtonClicked: This method is called when the user has pressed the review button and
     * redirects the user to the app's Google Play store page to leave a review.
     * @param view This passes the view that experienced a call for its onClick callback.
     */
    private void reviewButtonClicked(View view) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.prilario.obj3dmodelviewer"));
        // The listing opens in whichever app handles the view intent.
        startActivity(browserIntent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set only after a successful load, so the buttons come back when the user returns from
        // the viewer; it is cleared so this happens once per load.
        if(mFinishedProcessingObj) {
            //Show the main buttons and hide the loading progress bar.
            mMainButtonsLayout.setVisibility(View.VISIBLE);
            mObjLoadingProgressBar.setVisibility(View.INVISIBLE);
            mFinishedProcessingObj = false;
        }
        //Load a new interstitial ad if none is ready.
        if(mModelViewerInterstitialAd == null) {
            // An ad can be shown only once and is cleared when shown or when it fails to load, so
            // a new one is requested each time this activity resumes without one.
            setUpInterstitialAd();
        }
    }

    /**
     * setUpInterstitialAd: Sets up an interstitial ad.
     * The free version of the app will present an ad after the user presses a button which causes
     * the transition from the MainActivity to the ModelViewerActivity.
     */
    public void setUpInterstitialAd() {
        //If the user hasn't got the upgrade then set up an ad.
        if(!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("HAS_UPGRADE", false)) {
            AdRequest adRequest = new AdRequest.Builder().build();

            // Loading is asynchronous: the field stays null until onAdLoaded, and presses made
            // before then launch the viewer with no ad.
            InterstitialAd.load(MainActivity.this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest, new InterstitialAdLoadCallback() {
                //Tells the app what an ad ready event is.
                @Override
                public void onAdLoaded(InterstitialAd interstitialAd) {
                    mModelViewerInterstitialAd = interstitialAd;
                    // Both the dismissed and the failed-to-show callbacks launch the viewer, so
                    // the user reaches it whichever way the ad ends.
                    mModelViewerInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            launchModelViewerActivity();
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            //Still move on to the model viewer if the ad could not be shown.
                            launchModelViewerActivity();
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            //Called when the ad is shown, at this point the interstitial must be cleared as it can only be shown once.
                            mModelViewerInterstitialAd = null;
                        }
                    });
                }

                //Called on an ad failed event.
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    //In this case clear interstitial ad and do not wait to switch to the new activity.
                    mModelViewerInterstitialAd = null;
                }
            });
        }
    }

    /**
     * launchModelViewerActivity: This method is launched either post ad presentation or if failed
     * ad. The method will start the ModelViewerActivity.
     */
    public void launchModelViewerActivity() {
        // mIsExample is read here at launch time, not at press time, which is why each path sets
        // it before showing an ad.
        Intent goToModelViewer = new Intent(mContext, ModelViewerActivity.class);

        Bundle bundle = new Bundle();
        bundle.putBoolean("isExample", mIsExample);
        goToModelViewer.putExtras(bundle);
        startActivity(goToModelViewer);
    }
}
