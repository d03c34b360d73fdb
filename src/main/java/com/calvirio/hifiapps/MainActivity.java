/*
 * Hosts the app's start screen, a two-page ViewPager2 with a welcome page and an expert page of
 * launch buttons; which buttons show and where they lead depend on the product returned by
 * SetupPreferenceActivity.getBuildConfig. The page index is kept in default SharedPreferences by
 * savePage and restored on every resume. On creation the activity asks for whichever of audio and
 * storage permission is missing, and a refusal shows a warning whose confirm button asks again.
 * The expert buttons start other activities or open a folder picker, and the picked folder
 * receives a copy of the app's data directory. On resume, a build whose timeout has run out gets a
 * dialog that sends the user to the home screen and ends the task.
 */
package com.calvirio.hifiapps;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration;
import com.calvirio.hifiapps.guihelper.OrientationHelper;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;

import androidx.documentfile.provider.DocumentFile;

public class MainActivity extends AppCompatActivity implements HtmlDialog.HtmlDialogListener {
    private static final String TAG = MainActivity.class.getSimpleName();
    /**
     * Intent extra key; its value is one of the MODE_ strings below and is read by the started
     * measurement activity.
     */
    public static String EXTRA_MEASUREMENT_MODE = "MEASUREMENT_MODE";
    public static String MODE_SPEAKER_WITH_INTRO = "MM_SPEAKER_WITH_INTRO";
    public static String MODE_SPEAKER_NO_INTRO = "MM_SPEAKER_NO_INTRO";
    public static String MODE_SUBWOOFER = "MM_SUBWOOFER";
    public static String MODE_PHASE_NO_INTRO = "MM_PHASE_NO_INTRO";
    public static String MODE_PHASE_WITH_INTRO = "MM_PHASE_WITH_INTRO";

    public static String MODE_RA_METER = "MM_RA_METER";
    /**
     * Speed of sound in air in metres per second, the usual figure for about 20 °C.
     */
    public static double SPEED_OF_SOUND = 343.0;
    /**
     * Static, so the counts outlive a single activity instance and last as long as the process.
     * storageWarningCount limits the storage warning to one showing, and audioWarningCount decides
     * in PermissionCallback when confirming a warning closes the activity.
     */
    private static int storageWarningCount = 0;
    private static int audioWarningCount = 0;
    /**
     * Preference key for the current page; the index is stored as a decimal string, not an int.
     */
    private String prefKeyMainFrame = "SHOW_MAIN_FRAME";
    private ViewPager2 viewPager;
    private MainPagerAdapter pagerAdapter;
    private FirebaseAnalytics firebaseAnalytics;

    /**
     * Only permissions not yet granted are requested, all in a single call. Despite its name,
     * recordGranted is true when audio is NOT granted yet. Storage is asked for only when
     * isFeatureAvailable(activity, 200) is true. Codes 1233 (storage), 1234 (audio) and 1235
     * (both) must match the cases in onRequestPermissionsResult.
     */
    private static void requestAppPermissions(Activity activity) {
        boolean requestExternalStorage = SetupPreferenceActivity.isFeatureAvailable( activity, 200 );
        boolean writeExternalStorage = ( requestExternalStorage && ContextCompat.checkSelfPermission( activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED );
        boolean recordGranted = (ContextCompat.checkSelfPermission( activity, android.Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED );

        // Example: the storage check passes and neither permission is held, so one system dialog
        // asks for both with code 1235. If nothing is missing, no request is made.
        if (writeExternalStorage && recordGranted)
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO }, 1235);
        else if (writeExternalStorage) {
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 1233);
        }
        else if (recordGranted){
            ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.RECORD_AUDIO }, 1234);
        }
    }

    /**
     * Handles the result of the ACTION_OPEN_DOCUMENT_TREE picker started with code 442. It builds
     * the document URI of the picked tree's root, makes sure an AppExport_ROOT folder exists
     * there, and copies from WavWriter.getAppDir(this). Files directly in the app directory go to
     * the export root, and files in the PlotSettings.configDir subfolder go to a folder of the
     * same name. The measurements folder is split into m_root for its own files and m_logsweeps
     * for the files of its logsweeps subfolder. Other subfolders are not copied. Any exception,
     * for example from a null intent, is logged and not rethrown.
     */
    private void exportToDocumentTree(@Nullable Intent data) {
        try {
            String treeId = DocumentsContract.getTreeDocumentId(data.getData());
            Uri treeUri = DocumentsContract.buildDocumentUriUsingTree(data.getData(), treeId);
            DocumentFile pickedRoot = DocumentFile.fromTreeUri(this, treeUri);
            ContentResolver resolver = this.getContentResolver();
            String rootDirName = "AppExport_ROOT";
            // findFile looks for an existing folder, and createDirectory is attempted in any case.
            // The newly created folder is used when there is one, and the existing folder is the
            // fallback only when creation returns null.
            DocumentFile rootDirU = pickedRoot.findFile(rootDirName);
            DocumentFile rootDir = pickedRoot.createDirectory(rootDirName);
            rootDir = (rootDir != null) ? rootDir : rootDirU;
            // The error alert appears only when the folder neither existed nor could be made. Its
            // text is picked by language, and nothing is copied.
            if (rootDirU == null && rootDir == null) {
                AppUtils.showAlert(this, "Error", rootDirName+AppUtils.pickStringByLanguage(" could not be created. No action taken"," - Verzeichnis konnt nicht angelegt werden. Es wurde nichts exportiert."));
            }
            else {
                // copy all files in applicationDir // properties and measurement
                File applicationDir = WavWriter.getAppDir(this);
                if (applicationDir.exists() && applicationDir.isDirectory()) {
                    // Each entry is handled on its own: matching subfolders are copied one level
                    // deep, and plain files go straight into the export root.
                    for (File aDir : applicationDir.listFiles()) {
                        if (aDir.isDirectory() && aDir.getName().equals(PlotSettings.configDir)) {
                            // copy configurations
                            DocumentFile targetFiles = rootDir.createDirectory(aDir.getName());
                            if (targetFiles != null) {
                                for (File aFile : aDir.listFiles()) {
                                    if (aFile.isFile())
                                        Logger.copyFile(resolver, aFile, targetFiles.getUri(), this);
                                }
                            }
                        } else if (aDir.isDirectory() && aDir.getName().equals("measurements")) {
                            // copy measurements
                            DocumentFile targetLogs = rootDir.createDirectory("m_logsweeps");
                            // Log sweeps are exported only when the logsweeps subfolder exists and
                            // m_logsweeps could be created; otherwise this step is skipped and the
                            // measurements root is still copied.
                            File logSweepsDir = new File(aDir, "logsweeps");
                            if (logSweepsDir.exists() && (targetLogs!=null) ) {
                                for (File aFile : logSweepsDir.listFiles()) {
                                    if (aFile.isFile())
                                        Logger.copyFile(resolver, aFile, targetLogs.getUri(), this);
                                }
                            }
                            DocumentFile targetFiles = rootDir.createDirectory("m_root");
                            // Only plain files are taken here, so the logsweeps folder is not
                            // copied a second time into m_root.
                            for (File aFile : aDir.listFiles()) {
                                if (aFile.isFile())
                                    Logger.copyFile(resolver, aFile, targetFiles.getUri(), this);
                            }
                        } else if (aDir.isFile()) {
                            Logger.copyFile(resolver, aDir, rootDir.getUri(), this);
                        }
                    } // for
                }
            }
        }
        catch (Exception e) {
            // Failures during export reach only the log. The user gets no alert, and files copied
            // before the failure stay in the target.
            Logger.logError(this, TAG, "42365 ", e);
        }
    }

    /**
     * Returns the index written by savePage. The empty default is passed to
     * AppUtils.parseIntOrDefault with 0, the welcome page, as its fallback.
     */
    private int getSavedPage() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String nextPageS = prefs.getString(prefKeyMainFrame, "");
        return AppUtils.parseIntOrDefault(nextPageS, 0);
    }

    /**
     * Called by TabLayoutMediator for each page; the tab text comes from the adapter's title list
     * at the same position.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(this.pagerAdapter.getTitle(position));
    }

    /**
     * Public so the fragments can call it. apply writes to disk in the background, but the
     * in-memory preferences change at once, so a following getSavedPage already sees the new
     * index.
     */
    public void savePage(int position) {
        final SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(this).edit();
        prefs.putString(prefKeyMainFrame, "" + position);
        prefs.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only code 442, the folder picker, is handled. The result code is not checked, so the
        // intent is passed on as it arrived.
        if( requestCode == 442 ) {
            exportToDocumentTree(data);
        }
    }

    /**
     * Shared click handler for the expert page's buttons. The view id selects a target activity,
     * and several targets are looked up by name through Class.forName, so a class that cannot be
     * found ends in the catch block and is logged. When the product check for a button fails,
     * intent stays null and nothing is started.
     */
    public void onButtonExpertXXXClick(View view) {
        try {
            BuildConfiguration.Product product = SetupPreferenceActivity.getBuildConfig(this).product;
            boolean debug = SetupPreferenceActivity.getBuildConfig(this).mode == BuildConfiguration.BuildType.debug;
            Intent intent = null;
            if (view.getId() == R.id.buttonExpertSetup)
                intent = new Intent(this, Class.forName("com.calvirio.hifiapps.SetupPreferenceActivity"));
            else if (view.getId() == R.id.buttonExpertRoomSetup)
                intent = new Intent(this, Class.forName("com.calvirio.hifiapps.RoomListActivity"));
            else if (view.getId() == R.id.buttonExpertConsole)
                intent = new Intent(this, Class.forName("com.calvirio.hifiapps.ConsoleActivity"));
            else if (view.getId() == R.id.buttonExpertGuidedM) {
                intent = new Intent(this, Class.forName("com.calvirio.hifiapps.GuidedMeasurementActivity"));
                // The mode follows the product: lt_delay gives MODE_PHASE_WITH_INTRO, ra_meter
                // gives MODE_RA_METER, and any other product gives MODE_SPEAKER_NO_INTRO.
                // NO_HISTORY removes the measurement activity once the user leaves it, and
                // EXCLUDE_FROM_RECENTS keeps it out of the recent-apps list.
                intent.putExtra(EXTRA_MEASUREMENT_MODE, (product== BuildConfiguration.Product.lt_delay) ? MODE_PHASE_WITH_INTRO : (product== BuildConfiguration.Product.ra_meter) ? MODE_RA_METER :  MODE_SPEAKER_NO_INTRO );
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            }
            else if (view.getId() == R.id.buttonExpertProgrTG) {
                // lt_delay opens DelayLTActivity. sw_listeningtest, lt_trainer, ch_tester and
                // all_test open FunctionGeneratorActivity, and other products start nothing.
                if (product == BuildConfiguration.Product.lt_delay) {
                    intent = new Intent(this, DelayLTActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                }
                else if (EnumSet.of(BuildConfiguration.Product.sw_listeningtest, BuildConfiguration.Product.lt_trainer, BuildConfiguration.Product.ch_tester, BuildConfiguration.Product.all_test ).contains( product ))
                    intent = new Intent(this, Class.forName("com.calvirio.hifiapps.FunctionGeneratorActivity"));
            }
            else if (view.getId() == R.id.buttonExpertAnalyzerOsci) {
                if (EnumSet.of(BuildConfiguration.Product.fg_o_scope, BuildConfiguration.Product.all_test).contains(product))
                    intent = new Intent(this, Class.forName("com.calvirio.hifiapps.OscilloscopeActivity"));
            }
            else if (view.getId() == R.id.buttonExpertResult) {
                if (EnumSet.of(BuildConfiguration.Product.sp_setup, BuildConfiguration.Product.sw_setup, BuildConfiguration.Product.ra_meter, BuildConfiguration.Product.all_test ).contains( product ))
                    intent = new Intent(this, Class.forName("com.calvirio.hifiapps.ResponseActivity"));
            }
            else if (view.getId() == R.id.buttonExpertNoteBook) {
                if (EnumSet.of(BuildConfiguration.Product.all_test).contains(product))
                    intent = new Intent(this, Class.forName("TODO"));
            }
            else if (view.getId() == R.id.buttonExpertShop)
                intent = new Intent(this, Class.forName("com.calvirio.hifiapps.BillingActivity"));
            else if (view.getId() == R.id.buttonExpertLogExport) {
                // Same rule that ExpertFragment uses to show this button: debug builds or the
                // all_test product.
                if (debug || product == BuildConfiguration.Product.all_test) {
                    // let the user pick a folder to export the app's data into
                    intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    startActivityForResult(intent, 442);
                    // The picker has already been started for result with code 442, so intent is
                    // cleared to keep the startActivity call below from launching it a second
                    // time.
                    intent = null;
                }
            }

            // The expert page is saved on every click, even when nothing starts, so onResume
            // returns to it when the user comes back.
            savePage(1);
            if( intent != null ) {
                startActivity(intent);
            }
        } catch (Exception e) {
            Logger.logError(this, TAG, "34636 ", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is set before the layout is inflated.
        OrientationHelper.setOrientationToRotation( this );
        setContentView(R.layout.activity_main_viewpager);

        // Analytics is created only when the static featureEnabled flag is set, and then one
        // SELECT_CONTENT event is logged on each creation of this activity.
        if(SetupPreferenceActivity.featureEnabled) {
            // Obtain the FirebaseAnalytics instance.
            firebaseAnalytics = FirebaseAnalytics.getInstance(this);
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "com.calvirio.sp_setup");
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "1.48");
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "image");
            firebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }

        // The adapter is bound to this activity's fragment manager and lifecycle, so the page
        // fragments are kept and restored with the activity.
        this.pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), getLifecycle());

        viewPager = findViewById(R.id.viewpager2_amain);
        viewPager.setAdapter(this.pagerAdapter);

        // update ViewPager2's sensitive area
        final TabLayout tabLayout = findViewById(R.id.tabsResp_mainvp);
        try {
            // ViewPager2 keeps its RecyclerView in a private field, and the touch slop is a
            // private RecyclerView field, so both are reached by reflection. Tripling the slop
            // means a drag must travel three times as far before the pager takes it: a slop of 16
            // px becomes 48 px, which leaves sideways drags to the buttons on the pages. If either
            // field cannot be found, the catch keeps the default slop.
            Field recyclerViewField = ViewPager2.class.getDeclaredField("mRecyclerView");
            recyclerViewField.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) recyclerViewField.get(viewPager);

            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, touchSlop * 3);
        } catch (Exception e) {
            // keep the default touch slop if the field is not accessible
        }

        // TabLayoutMediator needs the pager's adapter to be set before attach, which is why the
        // adapter is assigned above.
        TabLayoutMediator tabLayoutMediator = new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> configureTab(tab,position));
        tabLayoutMediator.attach();

        // Runs on every creation, including after rotation, but only missing permissions are
        // requested.
        requestAppPermissions(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String extStoragePermissionDesc = AppUtils.pickStringByLanguage("Permission for the external storage is needed, if you want to have access to the stored data of the app. Otherwise the app will use the internal memory." , "Wenn KEIN Zugriff auf den externen Speicher erlaubt wurde, verwendet die App den internen Speicher. Die Daten müssen dann exportiert werden, damit sie bei der Deinstallation nicht gelöscht werden.");
        String audioPermissionDesc = AppUtils.pickStringByLanguage("Permission to record audio is needed to use the microphone. Otherwise no audio measurement can be performed." , "Die App benötigt den Zugriff auf das Mikrofon. Andernfalls kann keine Messung durchgeführt werden." );
        // The codes match those set in requestAppPermissions. An empty result array, as on a
        // cancelled request, counts as a refusal.
        switch (requestCode) {
            case 1233:
                // The first storage refusal shows a warning whose confirm button asks again. Later
                // refusals, counted across instances, skip the warning and call
                // SetupPreferenceActivity.getDataDirectory.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    if (storageWarningCount == 0) {
                        storageWarningCount++;
                        AppUtils.showAlertWithListener(this, "Warning", extStoragePermissionDesc, new PermissionCallback());
                    } else {
                        SetupPreferenceActivity.getDataDirectory(this);
                    }
                }
                break;
            case 1234:
                // Every audio refusal is counted and warned about. After the second, confirming
                // the warning finishes the activity.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) { // If request is cancelled, the result arrays are empty.
                    audioWarningCount++;
                    AppUtils.showAlertWithListener(this, "Warning", audioPermissionDesc, new PermissionCallback());
                }
                break;
            case 1235: {
                // Results arrive in request order, storage first and audio second. Any other
                // length shows the combined warning without changing either counter.
                if (grantResults.length != 2) {
                    AppUtils.showAlertWithListener(this, "Warning", extStoragePermissionDesc+" "+ audioPermissionDesc, new PermissionCallback());
                    break;
                }
                boolean extAllowed = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                boolean audioAllowed = (grantResults[1] == PackageManager.PERMISSION_GRANTED);
                // Three refusal cases: with audio allowed, only storage follows the one-time
                // warning rule; with storage allowed, the audio warning is shown and counted; with
                // both refused, the audio count rises and the combined text is shown. When both
                // are allowed, nothing happens.
                if (!extAllowed || !audioAllowed) {
                    if (audioAllowed) {
                        if (storageWarningCount == 0) {
                            storageWarningCount++;
                            AppUtils.showAlertWithListener(this, "Warning", extStoragePermissionDesc+" "+ audioPermissionDesc, new PermissionCallback());
                        } else {
                            SetupPreferenceActivity.getDataDirectory(this);
                        }
                    } else if (extAllowed) {
                        audioWarningCount++;
                        AppUtils.showAlertWithListener(this,"Warning", audioPermissionDesc, new PermissionCallback());
                    } else {
                        audioWarningCount++;
                        AppUtils.showAlertWithListener(this, "Warning", extStoragePermissionDesc+" "+ audioPermissionDesc, new PermissionCallback());
                    }
                }
            }
            // return and break end the method the same way here, since nothing follows the switch.
            return;
        }
    }

    /**
     * Inner class, so it can reach MainActivity.this for finish and the new request.
     */
    class PermissionCallback implements AppUtils.DialogResultListener {
        @Override
        public void onConfirm(Hashtable<String, String> results) {
            // With two or more audio refusals, the activity is finished. requestAppPermissions is
            // still called afterwards and asks for whatever is missing.
            if (audioWarningCount >= 2) {
                MainActivity.this.finish();
            }
            requestAppPermissions(MainActivity.this);
        }

        /**
         * Dismissing the warning this way asks nothing again, and the permission state stays as it
         * was.
         */
        @Override
        public void onCancel() {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Without animation, so the saved page appears directly instead of scrolling in from the
        // welcome page.
        viewPager.setCurrentItem(getSavedPage(), false);

        // check, if app is Expired and notify user that we will close the app
        SetupPreferenceActivity.getBuildConfig(this);
        // A timeout of zero or less counts as expired. The dialog cannot be cancelled, so only OK
        // closes it, and it appears again on each resume while the build stays expired.
        if( BuildConfiguration.getTimeoutMs() <= 0 ) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("");
            builder.setMessage("App is expired. Please install a current update. The app will be closed, for the installation please use the Playstore.");
            builder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Starting the home screen and then finishAndRemoveTask closes the app and
                    // removes its task from the recent-apps list.
                    Intent intent = new Intent(Intent.ACTION_MAIN);
                    intent.addCategory(Intent.CATEGORY_HOME);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finishAndRemoveTask();
                }
            });

            builder.show();
        }
    }

    @Override
    public void onRecognized(String password) {
        Intent intent = new Intent(this, GuidedMeasurementActivity.class);
        intent.putExtra(EXTRA_MEASUREMENT_MODE, MODE_SPEAKER_WITH_INTRO);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        this.startActivity(intent);
    }


    /**
     * Welcome page. Its done button starts the first measurement step that fits the product.
     */
    public static class WelcomeFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_welcome, container, false);
        }

        @Override
        public void onResume() {
            // The click listener and labels are set again on each resume, replacing any earlier
            // listener on the same view.
            super.onResume();
            MainActivity activity = (MainActivity) this.getActivity();
            View view = this.getView();

            Button doneButton = view.findViewById(R.id.buttonDone_mainwc);
            doneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BuildConfiguration config = SetupPreferenceActivity.getBuildConfig(activity);
                    // all_test is in the first set, so it always takes the HtmlDialog path, and
                    // the last branch is reached only by lt_delay. Other products leave the button
                    // without effect.
                    if( EnumSet.of( BuildConfiguration.Product.sp_setup, BuildConfiguration.Product.all_test ).contains( config.product ) ) {
                        // Saving page 0 makes the activity come back to the welcome page after the
                        // measurement.
                        activity.savePage(0);

                        FragmentManager fm = WelcomeFragment.this.getActivity().getSupportFragmentManager();
                        HtmlDialog landmarksDialog = HtmlDialog.newInstance(MODE_SPEAKER_WITH_INTRO, 0, activity );

                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                        // The dialog fragment is added over the whole content view, above the
                        // pager. Because it is on the back stack, Back removes it.
                        fragmentTransaction.add(android.R.id.content, landmarksDialog).addToBackStack(null).commit();
                    }
                    else if( EnumSet.of( BuildConfiguration.Product.ra_meter ).contains( config.product ) ) {
                        Intent intent = new Intent(activity, GuidedMeasurementActivity.class);
                        intent.putExtra(EXTRA_MEASUREMENT_MODE, MODE_RA_METER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.savePage(0);
                        WelcomeFragment.this.startActivity(intent);
                    }
                    else if( EnumSet.of( BuildConfiguration.Product.lt_delay, BuildConfiguration.Product.all_test ).contains( config.product ) ) {
                        Intent intent = new Intent(activity, ImgTxtBtnActivity.class);
                        intent.putExtra(EXTRA_MEASUREMENT_MODE, MODE_SPEAKER_WITH_INTRO);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        activity.savePage(0);
                        WelcomeFragment.this.startActivity(intent);
                    }
                }
            });

            // The beta label shows only for an unlocked build. The placeholder XXX in the resource
            // string is replaced by the remaining timeout in milliseconds.
            BuildConfiguration config = SetupPreferenceActivity.getBuildConfig( this.getActivity() );
            TextView unlockTextLabel = view.findViewById(R.id.textView_mainwcBeta);
            if( config.isUnlocked() ) {
                unlockTextLabel.setVisibility( View.VISIBLE );
                String betaText = getString(R.string.beta_version);
                betaText = betaText.replace( "XXX", ""+BuildConfiguration.getTimeoutMs() );
                unlockTextLabel.setText( betaText );
            }
            else {
                unlockTextLabel.setVisibility( View.GONE );
            }

            ImageView imageViewTop = view.findViewById(R.id.ImageView_mainwTop);
            TextView textViewBottom = view.findViewById(R.id.textView_mainwcBtm);

            // Only lt_delay changes the artwork, text and button label; other products keep the
            // layout's defaults.
            if( config.product == BuildConfiguration.Product.lt_delay ) {
                imageViewTop.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_delay, activity.getApplicationContext().getTheme()));
                textViewBottom.setText( R.string.phase_delay_welcome );
                doneButton.setText( R.string.measurement_lt );
            }
        }
    }

    /**
     * Expert page. Its buttons call onButtonExpertXXXClick, and their visibility is worked out
     * again on each resume.
     */
    public static class ExpertFragment extends Fragment {

        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_main_knowing, container, false);
        }

        @Override
        public void onResume() {
            super.onResume();
            this.updateButtons();
        }

        /**
         * Each label copies its button's visibility, so a hidden button never leaves an orphan
         * caption. The product sets used here match the checks in onButtonExpertXXXClick.
         */
        private synchronized void updateButtons() {
            BuildConfiguration config = SetupPreferenceActivity.getBuildConfig((MainActivity) this.getActivity());
            View view = this.getView();

            // show setup always
            view.findViewById(R.id.buttonExpertSetup).setVisibility(View.VISIBLE);
            view.findViewById(R.id.textViewExpertSetup).setVisibility(View.VISIBLE);

            // show Room Setup only for all_test
            view.findViewById(R.id.buttonExpertRoomSetup).setVisibility( EnumSet.of( BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            view.findViewById(R.id.textViewExpertRoomSetup).setVisibility( EnumSet.of( BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );

            // set guided measurement button
            Button guidedMeasurementB = view.findViewById(R.id.buttonExpertGuidedM);
            TextView guidedMeasurementLbl = view.findViewById(R.id.textViewExpertGuidedM);
            guidedMeasurementB.setVisibility( EnumSet.of( BuildConfiguration.Product.sp_setup, BuildConfiguration.Product.sw_setup, BuildConfiguration.Product.rr_finder, BuildConfiguration.Product.ra_meter, BuildConfiguration.Product.lt_delay, BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            guidedMeasurementLbl.setVisibility( guidedMeasurementB.getVisibility() );

            BuildConfiguration.Product product = config.product;
            // delay_measurement is the default label, so rr_finder and all_test show it as well as
            // lt_delay.
            int labelId = R.string.delay_measurement;
            if( product == BuildConfiguration.Product.sp_setup || product == BuildConfiguration.Product.sw_setup )
                labelId = R.string.start_measurements_lt;
            else if( product == BuildConfiguration.Product.lt_delay )
                labelId = R.string.delay_measurement;
            else if( product == BuildConfiguration.Product.ra_meter )
                labelId = R.string.ra_meter_measurement;

            guidedMeasurementLbl.setText( labelId );

            product = config.product;
            // Setup products get the speaker icon, and all others the hearing icon.
            int resDrawableId = R.drawable.ic_hearing_black_24dp;
            if ( product == BuildConfiguration.Product.sp_setup || product == BuildConfiguration.Product.sw_setup )
                resDrawableId = R.drawable.ic_speaker_group_black_24dp;

            guidedMeasurementB.setCompoundDrawablesRelativeWithIntrinsicBounds( resDrawableId, 0, 0, 0 );

            Button listeningTGBtn = view.findViewById(R.id.buttonExpertProgrTG);
            TextView listTGtlbl = view.findViewById(R.id.textViewExpertProgrTG);
            listeningTGBtn.setVisibility( EnumSet.of( BuildConfiguration.Product.sw_listeningtest, BuildConfiguration.Product.lt_delay, BuildConfiguration.Product.lt_trainer, BuildConfiguration.Product.ch_tester, BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            listTGtlbl.setVisibility( listeningTGBtn.getVisibility() );

            // The variable named for drawables holds a string id here: the listening-test button
            // text is the same for every product.
            resDrawableId = R.string.listening_test;
            listeningTGBtn.setText( resDrawableId );

            labelId = R.string.delay_listening_test;
            listTGtlbl.setText(labelId);

            Button analyzerOscBtn = view.findViewById(R.id.buttonExpertAnalyzerOsci);
            TextView analyzerOsctlbl = view.findViewById(R.id.textViewExpertAnalyzerOsci);
            analyzerOscBtn.setVisibility( EnumSet.of( BuildConfiguration.Product.fg_o_scope, BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            analyzerOsctlbl.setVisibility( analyzerOscBtn.getVisibility() );


            Button responseButton = view.findViewById(R.id.buttonExpertResult);
            responseButton.setVisibility( EnumSet.of( BuildConfiguration.Product.sp_setup, BuildConfiguration.Product.sw_setup, BuildConfiguration.Product.ra_meter, BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            TextView responselbl = view.findViewById(R.id.textViewExpertResult);
            product = config.product;
            labelId = R.string.measurement_results;
            if( product == BuildConfiguration.Product.sw_listeningtest || product == BuildConfiguration.Product.lt_delay || product == BuildConfiguration.Product.lt_trainer )
                labelId = R.string.ratings_suggestions;
            else if( product == BuildConfiguration.Product.ra_meter )
                labelId = R.string.measurement_results;
            responselbl.setText( labelId );
            responselbl.setVisibility( responseButton.getVisibility() );

            Button notebookButton = view.findViewById(R.id.buttonExpertNoteBook);
            notebookButton.setVisibility( EnumSet.of( BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            TextView notebookLabel = view.findViewById(R.id.textViewExpertNoteBook);
            notebookLabel.setVisibility( notebookButton.getVisibility() );

            Button shopButton = view.findViewById(R.id.buttonExpertShop);
            // The shop is hidden as soon as the build is unlocked, even for products that would
            // otherwise show it.
            shopButton.setVisibility( EnumSet.of( BuildConfiguration.Product.sp_setup, BuildConfiguration.Product.sw_setup, BuildConfiguration.Product.ra_meter, BuildConfiguration.Product.all_test ).contains( config.product ) && (!config.isUnlocked()) ? View.VISIBLE : View.GONE );
            TextView shopLabel = view.findViewById(R.id.textViewExpertShop);
            shopLabel.setVisibility( shopButton.getVisibility() );

            Button consoleButton = view.findViewById(R.id.buttonExpertConsole);
            consoleButton.setVisibility( EnumSet.of( BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            TextView consoleLabel = view.findViewById(R.id.textViewExpertConsole);
            consoleLabel.setVisibility( consoleButton.getVisibility() );

            Button logExportButton = view.findViewById(R.id.buttonExpertLogExport);
            // Shown for debug builds of any product or for all_test, the same rule the click
            // handler checks before opening the folder picker.
            logExportButton.setVisibility( (config.mode == BuildConfiguration.BuildType.debug) || EnumSet.of( BuildConfiguration.Product.all_test ).contains( config.product ) ? View.VISIBLE : View.GONE );
            TextView logExportLabel = view.findViewById(R.id.textViewExpertLogExport);
            logExportLabel.setVisibility( logExportButton.getVisibility() );
        }
    }

    /**
     * Inner class, since its titles are picked by language when it is created. The number of
     * titles sets the page count, and createFragment must have a case for each position.
     */
    public class MainPagerAdapter extends FragmentStateAdapter {

        /**
         * Two entries, one per page, in page order: welcome, then expert.
         */
        private ArrayList<String> titles; // a String for every tab

        public MainPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
            super(fm, lifecycle);

            titles = new ArrayList<String>(); // each String will get its own Fragment
            titles.add(AppUtils.pickStringByLanguage("WELCOME","WILLKOMMEN"));
            titles.add(AppUtils.pickStringByLanguage("ALL","ALLES"));
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // return a fragment for this page
            switch (position) {
                case 0:
                    return new MainActivity.WelcomeFragment();
                case 1:
                    return new MainActivity.ExpertFragment();
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return this.titles.size();
        }

        /**
         * Called through configureTab. A position outside the list gives a fixed error text
         * instead of throwing.
         */
        public String getTitle(int position) {
            // return a title for this page
            if (this.titles != null && position < this.titles.size()) {
                return this.titles.get(position);
            } else {
                return "ERR 94534";
            }
        }
    }

}
