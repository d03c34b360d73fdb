/*
 * Shows measurement results in three swipeable tabs: measurement selection, an HTML text report,
 * and plot configuration. Measurements load asynchronously through the shared
 * MeasurementListManager in ApplicationHifiApps.sharedLogic, and a wait panel with a progress bar
 * covers the content until LoadListener reports the load is done. The report tab rebuilds the HTML
 * from PlotSettings into sharedLogic.pathPrefix. Mail and export read that value back and swap its
 * image placeholders for diagrams produced by plot-fragment methods called through reflection, so
 * a report has to be rendered before it can be sent. The activity also copies a measurement series
 * directory into a folder tree the user picks, and starts a guided listening test for one of the
 * selected measurement directories.
 */
package com.calvirio.hifiapps;

import static com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product.all_test;
import static com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product.ra_meter;
import static com.calvirio.hifiapps.SetupPreferenceActivity.BuildConfiguration.Product.sp_setup;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.calvirio.hifiapps.analysis.Measurement;
import com.calvirio.hifiapps.audio.AudioRecorder;
import com.calvirio.hifiapps.guihelper.MeasurementListAdapter;
import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.hifiapps.util.WavWriter;
import com.calvirio.hifiapps.FrequencyResponseHelper.*;
import com.calvirio.sp_setup.R;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Hashtable;
import java.util.Vector;

public class ResponseActivity extends AppCompatActivity
        implements MeasurementRoomDialog.OnMeasurementRoomDialogListener
        , MeasurementDialog.OnMeasurementDialogListener {

    private static final String TAG = ResponseActivity.class.getSimpleName();
    /**
     * Read by refreshList, which calls it without a null check, so it must hold the list view
     * before any load finishes.
     */
    ListView listView;
    /**
     * refreshList invalidates it after each load, and onBackPressed walks its currentPath up one
     * level at a time.
     */
    public MeasurementListAdapter measurementListAdapter;
    /**
     * Cleared by LoadListener after the first completed load, so the "no measurements" alert or
     * the "select one" hint appears only once per activity instance.
     */
    public boolean firstLoad=true;
    private boolean firstStart = true;
    /**
     * Created on the first refreshMeasurements call and then reused, so every async refresh
     * reports to the same listener.
     */
    LoadListener loadListener;

    /**
     * onBackPressed moves it to page 0 (selection) and onResume to page 1 (report).
     */
    private ViewPager2 viewPager;
    private TabsAdapter tabsAdapter;

    /**
     * Called by TabLayoutMediator once per tab; the text comes from TabsAdapter, so tab labels and
     * page order come from the same title list.
     */
    private void configureTab(TabLayout.Tab tab, int position) {
        TabsAdapter adapter = tabsAdapter;
        tab.setText(
                adapter.getTitle(position)
        );
    }

    /**
     * Supplies three pages. Its item count is the size of the title list, so adding a title needs
     * a matching case in createFragment.
     */
    public class TabsAdapter extends FragmentStateAdapter {

        private ArrayList<String> tabTitles = new ArrayList<String>();

        public TabsAdapter(FragmentManager supportFragmentManager, Lifecycle lifecycle) {
            super(supportFragmentManager, lifecycle);

            tabTitles = new ArrayList<String>();
            // pickStringByLanguage returns the English or the German text; the third title stays
            // the same in every language.
            tabTitles.add(AppUtils.pickStringByLanguage("SELECT", "AUSWAHL"));
            tabTitles.add(AppUtils.pickStringByLanguage("RESULT", "ERGEBNIS"));
            tabTitles.add("config");
        }

        public String getTitle(int pos) {
            // A position beyond the list returns an error label instead of throwing. For example,
            // position 3 with three titles gives the label.
            return (tabTitles != null && pos <tabTitles.size()) ? tabTitles.get(pos) : "ERR 94534";
        }


        @Override
        public int getItemCount() {
            return tabTitles.size();
        }

        /**
         * 0: selection of measurements, 1: text report, 2: plot configuration
         */
        @Override
        public Fragment createFragment(int pos) {
            // The selection page receives the activity itself; the report and config pages get it
            // back from getActivity once attached.
            switch (pos) {
                case 0:
                    return MeasurementImportFragment.newInstance(ResponseActivity.this);
                case 1:
                    return new TextReportFragment();
                case 2:
                    return new ConfigFragment();
            }
            Logger.logError(null, TAG, "54864 _pos=" + pos, null);
            return null;
        }
    }


    /**
     * Plot-settings page. Its checkboxes depend on the product in the build configuration, and
     * PlotSettings hooks run as the page is left and re-entered.
     */
    public static class ConfigFragment extends Fragment {

        @Override
        public View onCreateView(
                LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_response_conf, container, false);

            SetupPreferenceActivity.BuildConfiguration bc = SetupPreferenceActivity.getBuildConfig(getActivity());
            // all_test belongs to both sets, so an all_test build shows the sp_setup block and all
            // four ra_meter checkboxes at once.
            boolean forSpSetup = EnumSet.of(sp_setup, all_test).contains(bc.product);
            boolean forRaMeter = EnumSet.of(ra_meter, all_test).contains(bc.product);
            v.findViewById(R.id.llRACONF_sp_setup_stuff).setVisibility(forSpSetup ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.checkboxRACONF_showT60).setVisibility(forRaMeter ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.checkboxRACONF_showWF).setVisibility(forRaMeter ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.checkboxRACONF_showSP).setVisibility(forRaMeter ? View.VISIBLE : View.GONE);
            v.findViewById(R.id.checkboxRACONF_showROOM).setVisibility(forRaMeter ? View.VISIBLE : View.GONE);

            return v;
        }


        @Override
        public void onPause() {
            // Runs before super.onPause, so PlotSettings sees this fragment while it is still in
            // its resumed state.
            PlotSettings.onResultCreated((ResponseActivity) getActivity(), this);
            super.onPause();
        }


        @Override
        public void onResume() {
            super.onResume();
            ResponseActivity ra = (ResponseActivity) getActivity();

            // getView is non-null here because onCreateView has already returned the inflated
            // layout.
            PlotSettings.setupSettingsUIOnce(getView(), ra);

        }
    }
    /**
     * Report page. It renders the HTML into a WebView, opens chart dialogs, and mails or exports
     * the report with embedded diagrams.
     */
    public static class TextReportFragment extends Fragment {

        /**
         * Set in onCreateView and read by the click handlers, RefreshAction and buildReportHtml,
         * which all run after the view exists.
         */
        ResponseActivity ra;

        /**
         * writes the report html into the document tree chosen by the user
         */
        private void handleExportResult(Intent resultData) {
            try {
                {
                    // Records the export as the last UI action before any step that could throw.
                    Logger.logAction(ra, true, TAG, Logger.ActionType.last_UI_action, ".EXPORT_RESULT_HTML");

                    // The picked tree's document id gives the URI of the tree's root folder, which
                    // is where the HTML file is written.
                    String docId = DocumentsContract.getTreeDocumentId(resultData.getData());
                    Uri uriResult = DocumentsContract.buildDocumentUriUsingTree(resultData.getData(), docId);
                    androidx.documentfile.provider.DocumentFile.fromTreeUri(ra, uriResult);
                    final ContentResolver cr = ra.getContentResolver();

                    ResponseActivity ra = (ResponseActivity) getActivity();

                    // The export-plugin ownership check decides whether diagrams after the first
                    // are embedded or replaced by a notice.
                    String pathPrefix = buildReportHtml(ra, ApplicationHifiApps.sharedLogic.cache.isAnyOwned(ra, true, ra_meter
                            , "ra_meter.export"));
                    // Null means buildReportHtml already showed a toast (nothing rendered, or a
                    // diagram not ready), so nothing is written.
                    if (pathPrefix == null) return;

                    // The file is named after the current configuration, for example configName
                    // "Room1" gives "Room1.html".
                    Logger.writeToTree(cr, uriResult, ra, pathPrefix, ApplicationHifiApps.sharedLogic.eventLogger.configName + ".html");

                }
            } catch (java.lang.Exception e) {
                Logger.logError(ra, TAG, "47965 ", e);
            }
        }

        /**
         * @return the report html with the diagrams embedded, or null if there is nothing to report
         */
        private String buildReportHtml(ResponseActivity ra, boolean corePluginsAvailable) {
            // Needs a prior renderReport, which fills sharedLogic.pathPrefix and eventLogger. With
            // no configs selected, only the toast appears.
            if ((ApplicationHifiApps.sharedLogic.pathPrefix == null) ||
                    (ApplicationHifiApps.sharedLogic.eventLogger.configs.size() == 0)) {
                AppUtils.showToastLong(AppUtils.pickStringByLanguage("No Document to send: ", "Nichs zum Senden: ")
                        + ra.getString(R.string.please_select_at_least_1_m), ra);
                return null;
            }

            String pathPrefix;
            try {
                // This array, contentHandles and the methods array below are read by the same
                // index i and must stay in the same order: FR, IR, T60, waterfall, spectrogram,
                // room.
                String[] configIsChecked = {PlotSettings.showFrKey,
                        PlotSettings.showIrKey,
                        PlotSettings.showT60Key,
                        PlotSettings.showWfKey,
                        PlotSettings.showSpKey,
                        PlotSettings.showRoomKey};

                String[] contentHandles =
                        {"<!--$IMG_FR_BASE64$-->"
                                , "<!--$IMG_IR_BASE64$-->"
                                , "<!--$IMG_T60_BASE64$-->"
                                , "<!--$IMG_WF_BASE64$-->"
                                , "<!--$IMG_SP_BASE64$-->"
                                , "<!--$IMG_ROOM_BASE64$-->"
                        };

                // Passed to every renderer. Performing it re-renders this report, but only for an
                // ra_meter build.
                AppUtils.Action a = new ResponseActivity.TextReportFragment.RefreshAction();

                // the diagram renderers are looked up by name
                Method[] methods = {
                        FrPlotFragment.class.getMethod("showPlotImage",
                                ResponseActivity.class,
                                AppUtils.Action.class)
                        , IrPlotFragment.class.getMethod("showImageDialog"
                                , ResponseActivity.class,AppUtils.Action.class)
                        , T60Fragment.class.getMethod("showOverlay"
                                , ResponseActivity.class,AppUtils.Action.class)
                        , FftResponseFragment.class.getMethod("showAndGetImage"
                                , ResponseActivity.class,AppUtils.Action.class)
                        , ImpulseFftSettings.class.getMethod("showSettingsAndGetImage"
                                , ResponseActivity.class,AppUtils.Action.class)
                        , HeatmapPlotFragment.class.getMethod("renderImage"
                                , ResponseActivity.class,AppUtils.Action.class)
                };
                // Set when any single diagram throws. The loop keeps going, and one toast
                // afterwards reports the missing images.
                boolean ignoreErrors = false;
                SetupPreferenceActivity.BuildConfiguration bc = SetupPreferenceActivity.getBuildConfig(this.ra);
                boolean forSpSetup = EnumSet.of(sp_setup, all_test).contains(bc.product);

                pathPrefix = ApplicationHifiApps.sharedLogic.pathPrefix;
                // sp_setup and all_test builds handle only the first two entries (FR, IR); other
                // products handle all six. For example, with all_test the T60 to room placeholders
                // are never replaced.
                for (int i = 0; i < (forSpSetup ? 2 : 6); i++) {
                    try {
                        String result = "";

                        // Diagrams whose setting is not checked keep result as "", so their
                        // placeholder is replaced by an empty string.
                        if (PlotSettings.checkedValue.equals(
                                ApplicationHifiApps.sharedLogic.settings.get(configIsChecked[i]))) {
                            // Called with ra as the receiver and (ra, a) as the arguments. The
                            // returned string replaces the placeholder, and null aborts the whole
                            // report.
                            result = (String) methods[i].invoke(ra, ra, a);

                            if (result == null) {
                                AppUtils.showToastLong("Please check the following diagram first!", ra);
                                return null;
                            }

                        }
                        // Without the plugin, every entry except FR (i == 0) gets the purchase
                        // notice, even a diagram that was just rendered.
                        if ((!corePluginsAvailable) && (i != 0)) {
                            pathPrefix = pathPrefix.replace(
                                    contentHandles[i], (getString(R.string.need_ra_meter_export) + " Export and Mail"));
                            continue;
                        }
                        // String.replace swaps every occurrence of the placeholder, not only the
                        // first.
                        pathPrefix = pathPrefix.replace(
                                contentHandles[i],
                                result);
                    } catch (Exception err) {
                        // Failures are caught per diagram, so one failing renderer costs only its
                        // own image.
                        Logger.logError(ra, TAG, "83044 ", err);
                        ignoreErrors = true;
                    }
                }
                if (ignoreErrors)
                    AppUtils.showToastLong(AppUtils.pickStringByLanguage("Not all graphics could be imported. Possible reason: memory shortage." ,
                            "Nicht alle Grafiken konnten übernommen werden. Möglicher Grund: Speichermangel."), ra);

            } catch (java.lang.Exception e) {
                Logger.logError(ra, TAG, "83145 ", e);
                // Any failure outside the per-diagram catch, such as a renderer method not found
                // by getMethod, produces a short error page instead of null. Callers then still
                // mail or write it.
                pathPrefix = "<html><body> Error 83045: " + e.getMessage() + "</body></html>";
            }
            return pathPrefix;
        }

        /**
         * Re-renders only when the product is exactly ra_meter; all_test and sp_setup builds keep
         * the current page.
         */
        private class RefreshAction implements AppUtils.Action {

            @Override
            public void perform() {
                if (SetupPreferenceActivity.getBuildConfig(ra).product == ra_meter)
                    renderReport(ra, true);
            }
        }
        /**
         * Builds the report, writes it to a temp file, and offers it to an email app through a
         * chooser.
         */
        private void onMailClicked(boolean corePluginsAvailable, View view) {
            try {
                    String pathPrefix = buildReportHtml(ra, corePluginsAvailable);
                    // The notice is shown after building whenever the plugin is missing, whether
                    // or not a report came back.
                    if (!corePluginsAvailable)
                        AppUtils.showToastLong(getString(R.string.need_ra_meter_export) + " Export and Mail"
                            , ra);

                    Logger.logAction(ra, true, TAG, Logger.ActionType.last_UI_action
                            , ".buttonTXTmail.onClick Plugin vorhanden=" + corePluginsAvailable);

                if (pathPrefix == null) return;

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                // The later setType("message/rfc822") replaces this value before the intent is
                // sent.
                sendIntent.setType("plain/text");
                sendIntent.putExtra(
                        android.content.Intent.EXTRA_SUBJECT,
                        "acme-audio measurement " + ApplicationHifiApps.sharedLogic.eventLogger.configName
                );
                sendIntent.putExtra(
                        android.content.Intent.EXTRA_TEXT,
                        "See attachment for measurement " + ApplicationHifiApps.sharedLogic.eventLogger.configName
                );

                String filename= ApplicationHifiApps.sharedLogic.eventLogger.configName + ".html";
                // A temp file lets the report be shared as a FileProvider content URI under the
                // authority given below.
                File fileToSend = Logger.writeTempFile(ra
                        , pathPrefix
                        , filename);
                Logger.debug(getActivity(), TAG, "fileToSend =" + fileToSend);

                sendIntent.putExtra(android.content.Intent.EXTRA_STREAM,

                        FileProvider.getUriForFile(ra, "com.calvirio.sp_setup.fileprovider", fileToSend)
                );
                // Without this grant the receiving mail app could not read the content URI.
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                sendIntent.setType("message/rfc822");
                startActivity(Intent.createChooser(sendIntent, "Email "));
            } catch (Exception e) {
                Logger.logError(ra, TAG, "75475 ", e);
            }
        }

        /**
         * Builds the report once up front only to find out whether one is available.
         * handleExportResult builds it again after the folder is picked.
         */
        private void onExportClicked(boolean corePluginsAvailable, View view) {
            Logger.logAction(ra, true, TAG, Logger.ActionType.last_UI_action, ".buttonTXTexport.onClick");

            String pathPrefix = buildReportHtml(ra, corePluginsAvailable);
            if (pathPrefix == null) return;

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            // Request code 44 is matched in this fragment's onActivityResult, which calls
            // handleExportResult.
            startActivityForResult(intent, 44);
        }

        @Override
        public void onResume() {
            super.onResume();
            ResponseActivity ra = (ResponseActivity) getActivity();
            // Re-renders on every return to the page, so changes made on the config page show up
            // here.
            renderReport(ra, true);
        }

        /**
         * Replaces the shared eventLogger with a new PlotSettings and regenerates
         * sharedLogic.pathPrefix, which buildReportHtml later reads. ln collects step markers so a
         * logged error shows which step failed.
         */
        public synchronized void renderReport(final ResponseActivity ra, boolean corePluginsAvailable) {
            StringBuilder ln= new StringBuilder();
            try {

                ln.append("1_");
                ApplicationHifiApps.sharedLogic.eventLogger = new PlotSettings(ra);

                ApplicationHifiApps.sharedLogic.pathPrefix =
                        ApplicationHifiApps.sharedLogic.eventLogger.buildResultHtml();

                // WebInterface starts the shop through this activity reference.
                ApplicationHifiApps.sharedLogic.eventLogger.activity = ra;

                // Only the displayed copy gets the shop button. sharedLogic.pathPrefix keeps
                // KEY_TITLE unreplaced for mailing and export.
                final String finalPathPrefix = ApplicationHifiApps.sharedLogic.pathPrefix.replace(PlotSettings.KEY_TITLE
                        , "<button type=\"button\" onclick=\"Android.openshop('xxx')\" class=\"bt\"> <H1>SHOP</H1> </button>"
                );

                ln.append("2_");
                // The WebView may not be found yet, so the HTML loads now and again 500 ms later,
                // when the lookup is tried once more.
                WebView webView = ra.findViewById(R.id.webViewTXT);

                // The Handler binds to the calling thread's looper; renderReport is called from
                // onResume and RefreshAction here.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadReportIntoWebView(
                                webView != null ? webView :
                                (WebView) ra.findViewById(R.id.webViewTXT)
                                , finalPathPrefix);
                    }
                }, 500);

                loadReportIntoWebView(webView, finalPathPrefix);
            } catch (java.lang.Exception e) {
                Logger.logError(ra, TAG, "43675 " + ln, e);
            }
        }

            /**
             * Reached from the page's JavaScript under the name "Android". openshop ignores its
             * argument and starts the billing activity by class name.
             */
            public class WebInterface {

                @JavascriptInterface
                public void openshop(String s) {

                    try {
                        Intent intent = new Intent(
                                ApplicationHifiApps.sharedLogic.eventLogger.activity
                                , Class.forName("com.calvirio.hifiapps.BillingActivity") );

                        ApplicationHifiApps.sharedLogic.eventLogger.activity.startActivity(intent);
                    } catch (Exception e) {
                        Logger.logError(ApplicationHifiApps.sharedLogic.eventLogger.activity, TAG, "46367 ", e);
                    }

                }
            }

            /**
             * A null view is skipped. The cache and history are cleared so the new HTML replaces
             * the old page fully.
             */
            synchronized void loadReportIntoWebView(WebView webView, final String pathPrefix) {
                if (webView == null) return;
                webView.clearCache(true);
                webView.clearHistory();
                // The HTML is given as a string, so the diagrams it shows must already be embedded
                // in it.
                webView.loadDataWithBaseURL(
                        ""
                        , pathPrefix
                        , "text/html", "UTF-8", null);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBuiltInZoomControls(true); // enable pinch to zoom
                webView.getSettings().setSupportZoom(true);

                // Objects added with addJavascriptInterface reach the page's script only on a
                // later load, which the delayed second load in renderReport provides.
                webView.addJavascriptInterface(new WebInterface(), "Android");
            }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
            super.onActivityResult(requestCode, resultCode, resultData);
            // 44 is the request code used by onExportClicked for the folder picker.
            if (requestCode == 44) {
                handleExportResult(resultData);
            }
        }

        @Override
        public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, android.os.Bundle savedInstanceState) {
            // Inflate the layout for this fragment
            View v = inflater.inflate(R.layout.fragment_response_txt, container, false);

            // Set before the listeners below, which all use this field.
            ra = (ResponseActivity) getActivity();
            SetupPreferenceActivity.BuildConfiguration bc = SetupPreferenceActivity.getBuildConfig(ra);

            // Checked once when the view is created and captured by both button lambdas, so a
            // purchase made later takes effect when the view is recreated.
            boolean corePluginsAvailable = ApplicationHifiApps.sharedLogic.cache.isAnyOwned(
                    ra, true, ra_meter
                    , "ra_meter.export");

            View buttonExportTXT = v.findViewById(R.id.buttonTXTexport);
            buttonExportTXT.setOnClickListener((View view) -> onExportClicked(corePluginsAvailable,view));

            View buttonMail = v.findViewById(R.id.buttonTXTmail);
            buttonMail.setOnClickListener((View view) -> onMailClicked(corePluginsAvailable,view));


            ChartButtonListener chartButtonListener = new ChartButtonListener(ra);
            // Only an exact ra_meter build gets the four extra chart buttons. all_test hides them,
            // although the config page shows their checkboxes for all_test.
            if (EnumSet.of(ra_meter).contains(bc.product)) {
                v.findViewById(R.id.buttonTXTwaterfall).setOnClickListener(chartButtonListener);
                v.findViewById(R.id.buttonTXTspectro).setOnClickListener(chartButtonListener);
                v.findViewById(R.id.buttonTXTt60).setOnClickListener(chartButtonListener);
                v.findViewById(R.id.buttonTXTroomDist).setOnClickListener(chartButtonListener);
            } else {
                v.findViewById(R.id.buttonTXTwaterfall).setVisibility(View.GONE);
                v.findViewById(R.id.buttonTXTspectro).setVisibility(View.GONE);
                v.findViewById(R.id.buttonTXTt60).setVisibility(View.GONE);
                v.findViewById(R.id.buttonTXTroomDist).setVisibility(View.GONE);
            }

            // The FR and IR chart buttons are active for every product.
            v.findViewById(R.id.buttonTXTshowFR).setOnClickListener(chartButtonListener);
            v.findViewById(R.id.buttonTXTshowIR).setOnClickListener(chartButtonListener);

            return v;
        }

        /**
         * Maps the clicked button to a chart dialog fragment and adds it over the activity
         * content. Because of the back stack, Back removes it again.
         */
        class ChartButtonListener implements View.OnClickListener {


            ResponseActivity ra;

            ChartButtonListener(ResponseActivity ra) {
                this.ra = ra;
            }

            @Override
            public void onClick(View view) {
                FragmentManager fm = ra.getSupportFragmentManager();

                // Each dialog gets its own action; performing it re-renders the report for an
                // ra_meter build.
                AppUtils.Action a = new ResponseActivity.TextReportFragment.RefreshAction();

                androidx.fragment.app.DialogFragment dlg = null;

                if (view.getId() == R.id.buttonTXTshowFR) {
                    dlg = FrPlotFragment.newInstance(ra,a);
                } else if (view.getId() == R.id.buttonTXTshowIR) {
                    dlg = IrPlotFragment.newInstance(ra, IrPlotFragment.FftMode.NORMAL,a);
                } else if (view.getId() == R.id.buttonTXTwaterfall) {
                    dlg = FftResponseFragment.newInstance(ra,a);
                } else if (view.getId() == R.id.buttonTXTspectro) {
                    dlg = ImpulseFftSettings.newInstance(ra,a);
                } else if (view.getId() == R.id.buttonTXTt60) {
                    dlg = T60Fragment.newInstance(ra,a);
                } else if (view.getId() == R.id.buttonTXTroomDist) {
                    dlg = HeatmapPlotFragment.newInstance(ra,a);
                }
                Logger.logAction(ra, true, TAG, Logger.ActionType.last_UI_action, ".ShowFR_IR_DlgButtonOnClickListener.onClick " + (dlg == null ? "null" : dlg.getClass().getSimpleName()));
                FragmentTransaction ft = fm.beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Added into android.R.id.content rather than shown as a dialog, so it covers the
                // whole activity.
                ft.add(android.R.id.content, dlg)
                        .addToBackStack(null)
                        .commit();
            }
        }
    }


    /**
     * Receives callbacks from sharedLogic.refreshAsync. Both callbacks post to the UI thread
     * before touching views.
     */
    class LoadListener implements MeasurementListManager.RefreshListener {

        @Override
        public void onLoaded(Vector<Measurement> measurements) {
            final ResponseActivity host = ResponseActivity.this;

            host.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Redraws the list first, so the alert or hint appears over up-to-date
                        // content.
                        host.refreshList();
                        // Only the first finished load shows the alert or hint; later refreshes
                        // stay silent.
                        if (firstLoad) {
                            firstLoad = false;
                            // if there is no measurements
                            if ((ApplicationHifiApps.sharedLogic.measurements == null) || (ApplicationHifiApps.sharedLogic.measurements.size() == 0)) {
                                AppUtils.showAlert(host
                                        , AppUtils.pickStringByLanguage("Attention", "Achtung")
                                        , AppUtils.pickStringByLanguage(
                                                "Please create at least one measurement to display the results.",
                                                "Zur Anzeige der Ergebnisse muss mindestens eine Messung fertiggestellt sein!"));
                            } else

                                // if nothing is selected we show a hint
                                if ((MeasurementListManager.pendingFilter == null) && (getMeasurements().size() == 0))
                                    AppUtils.showToastLong(host.getString(R.string.please_select_at_least_1_m), host);
                        }
                    } catch (java.lang.Exception e) {
                        Logger.logError(null, TAG, "35344 ", e);
                    } finally {
                        // Always hides the wait panel, even when refreshing or showing the hint
                        // threw.
                        host.showLoading(null, 0);
                    }
                }
            });
        }

        @Override
        public void onProgress(final int percent, final String message) {
            // Progress may arrive off the main thread, so the update to the wait panel is posted.
            runOnUiThread(() -> reportProgress(message, percent));
        }

        private void reportProgress(String message, int percent) {
            try {
                // Failures while updating the wait panel are dropped and do not stop the load.
                showLoading(message, percent);
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /**
     * Lists the distinct measurement directories among the shown measurements and starts a guided
     * listening test for the one tapped.
     */
    private void showTestPicker(View view) {
        final Vector<Measurement> selected = getMeasurements();
        if ((selected == null) || (selected.size() == 0)) {
            Snackbar.make(findViewById(android.R.id.content), getString(R.string.please_select_at_least_1_m), Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
            return;
        }
        Hashtable<String,String> testNames=new Hashtable<String,String>();
        // Hashtable keys remove duplicates. For example, three measurements in two directories
        // give two menu entries, in the table's own iteration order.
        for(Measurement m :selected)
            testNames.put(m.directory(true),"");

        Vector<String> testNames2 = new Vector<String>(testNames.keySet());

        final PopupMenu popup = new PopupMenu(this, view);
        final String hint = AppUtils.pickStringByLanguage("Please select the listening test", "Bitte Hörtest auswählen");
        // The first entry is a disabled title row; its id is not an index into testNames2.
        popup.getMenu().add(hint);
        popup.getMenu().getItem(0).setEnabled(false);
        for (int i = 0; i < testNames2.size(); i++) {
            final String testName = testNames2.get(i);

            popup.getMenu().add(0, i, 0, testName.replace("LIST_","")); // item id is the index into testNames2
        }
        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Matching the title also ignores the hint row if it ever fires.
                if (hint.equals(item.getTitle().toString())) {
                    return true;
                }
                Intent dlg = new Intent(ResponseActivity.this, GuidedMeasurementActivity.class);
                int itemId = item.getItemId();
                // The item id is the index set when the item was added, so the directory name is
                // used with its "LIST_" prefix kept.
                String selectedTestName = testNames2.get(itemId);
                dlg.putExtra(GuidedMeasurementActivity.EXTRA_ROOMMODE_LISTENING_TEST, selectedTestName);
                startActivity(dlg);
                return true;
            }
        });
    }


    /**
     * Set by openExportTree before the folder picker opens, and read by exportSeries when the
     * result arrives.
     */
    private String exportDirName;
    /**
     * Creates a folder named exportDirName in the picked tree and copies the local measurement
     * series into it.
     */
    private void exportSeries(Intent resultData) {

        try {
            String docId = DocumentsContract.getTreeDocumentId(resultData.getData());
            Uri uriResult = DocumentsContract.buildDocumentUriUsingTree(resultData.getData(), docId);
            androidx.documentfile.provider.DocumentFile dest = androidx.documentfile.provider.DocumentFile.fromTreeUri(ResponseActivity.this, uriResult);
            final ContentResolver cr = getContentResolver();

            // A missing name is only logged; nothing is created.
            if ((exportDirName == null) || (exportDirName.length() == 0)) {
                Logger.logError(this, TAG, "41965 measuerementSeriesDirToExport=" + exportDirName, null);
            } else {
                androidx.documentfile.provider.DocumentFile trvMeasurementSeries = dest.findFile(exportDirName);

                // An existing folder with the same name stops the export, so nothing is
                // overwritten.
                if (trvMeasurementSeries != null) {
                    AppUtils.showAlert(this,
                            "Error",
                            "" + exportDirName + AppUtils.pickStringByLanguage(" exists yet. No action taken", " existiert bereits. Es wurde nichts exportiert."));
                    return;
                }
                trvMeasurementSeries = dest.createDirectory(exportDirName);
                if (trvMeasurementSeries == null) {
                    AppUtils.showAlert(this,
                            "Error",
                            "" + exportDirName + AppUtils.pickStringByLanguage(" could not be created. No action taken", " - Verzeichnis konnt nicht angelegt werden. Es wurde nichts exportiert."));
                    return;

                }
                // The local source directory is resolved by WavWriter from the series name.
                File fRoot = WavWriter.getMeasurementFile(this, null, exportDirName);
                if (!(fRoot.exists()) || !(fRoot.isDirectory())) {
                    AppUtils.showAlert(this,
                            "Error",
                            "" + exportDirName + AppUtils.pickStringByLanguage(" not exported", " - nicht exportiert"));
                    Logger.logError(this, TAG, "57008 measuerementSeriesDirToExport=" + exportDirName + " fRoot=" + fRoot, null);
                    return;
                }
                // copies the files and one level of sub directories into the chosen tree
                for (File fileSubDir : fRoot.listFiles()) {
                    if (fileSubDir.isDirectory()) {
                        androidx.documentfile.provider.DocumentFile subTree = trvMeasurementSeries.createDirectory(fileSubDir.getName());
                        // A subdirectory that cannot be created in the tree is skipped without a
                        // message.
                        if (subTree != null)
                            for (File fSingle : fileSubDir.listFiles())
                                Logger.copyFile(cr, fSingle
                                        , subTree.getUri()
                                        , this);
                    } else if (fileSubDir.isFile())
                        Logger.copyFile(cr
                                , fileSubDir
                                , trvMeasurementSeries.getUri()
                                , this);
                }
            }
        } catch (Exception e) {
            Logger.logError(this, TAG, "47965 ", e);
        }
    }



    /**
     * Starts a refresh, then waits on the calling thread up to 10 polls of 200 ms (about 2 s)
     * while the state is JUST_UPDATING. It then returns the measurements whose shown flag is set.
     */
    public Vector<Measurement> getMeasurements() {
        final Vector<Measurement> ret = new Vector<Measurement>();

        refreshMeasurements();
        MeasurementListManager app = ApplicationHifiApps.sharedLogic;
        int go = 10;
        // The pre-decrement runs the body for go = 9 down to 0, so ten sleeps at most.
        while ((--go >= 0) && (app.refreshState == Measurement.MeasurementState.JUST_UPDATING)) {
            AppUtils.sleep(200);
        }
        // On timeout the toast is shown, but the measurements marked shown at that moment are
        // still returned.
        if (app.refreshState == Measurement.MeasurementState.JUST_UPDATING) {
            AppUtils.showToastLong("TIMEOUT " + AppUtils.pickStringByLanguage("when reading the measurement data. Tap SELECT for new attempt"
                    , "beim Lesen der Messdaten. AUSWAHL Antippen für neuen Versuch."), this);
        }
        showLoading(null, 0); // in order to switch back to the list

        try {
            for (int i = 0; i < app.measurements.size(); i++) {
                Measurement e= app.measurements.get(i);
                if (e.shown)
                    ret.add(e);
            }
        } catch (Exception e) {
            // An error part-way through returns the measurements collected so far.
            Logger.logError(this, TAG, "84119 ", e);
        }
        return ret;
    }

    public void reloadMeasurement(Measurement measurement) {
        // Reloads from disk, replacing any copy held in memory.
        measurement.load(this,"onCheckedMeasurement", Measurement.ReloadMode.RELOAD_FROM_HD);
    }

    @Override
    public void onDialogClosed() {
        Logger.debug(this, TAG, "11111 onMeasurementDialogClose ");
        // Marking the state as needing an update makes the following refresh load again instead of
        // keeping the current list.
        ApplicationHifiApps.sharedLogic.refreshState=Measurement.MeasurementState.NEDDS_UPDATE;
        refreshMeasurements();
    }

    /**
     * Synchronized so two callers cannot both create a listener; the load itself runs
     * asynchronously in refreshAsync.
     */
    public synchronized void refreshMeasurements() {
        try {
            if (loadListener == null)
                loadListener = new LoadListener();
            ApplicationHifiApps.sharedLogic.refreshAsync(loadListener, this);

        } catch (Exception e) {
            Logger.logError(this, TAG,"78645 ",e);
        }
    }

    /**
     * Both the list view and the adapter's cached lists are invalidated so rows reflect the new
     * measurements.
     */
    public void refreshList() {
        listView.invalidate();
        measurementListAdapter.invalidateLists();
        measurementListAdapter.notifyDataSetChanged();
        // toggling the visibility forces the list to be redrawn
        listView.setVisibility(View.GONE);
        listView.setVisibility(View.VISIBLE);
    }
    /**
     * The name is stored first because the picker result arrives later in onActivityResult,
     * request code 42.
     */
    public void openExportTree(String measuerementSeriesDirToExport) {

        this.exportDirName =measuerementSeriesDirToExport;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, 42);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {
        super.onActivityResult(requestCode, resultCode, resultData);
        // A cancelled picker gives null data, and the export is then skipped.
        if (requestCode == 42) if (resultData != null) {
            exportSeries(resultData);
        }

    }

    @Override
    public void onBackPressed() {
        // Goes up one level in the list path. For example, with "/" as separator, "a/b/c" becomes
        // "a/b". "a/b" has its slash at index 1, so it jumps straight to the root "". The activity
        // closes only when the path is already empty.
        int lastSlash= measurementListAdapter == null ? 0 : measurementListAdapter.currentPath.lastIndexOf(File.separator);
        if (lastSlash > 1) {
            measurementListAdapter.setCurrentPath(measurementListAdapter.currentPath.substring(0, lastSlash));
            viewPager.setCurrentItem(0,true);
            // Each step up switches to the selection tab and forces a reload of the new level.
            ApplicationHifiApps.sharedLogic.refreshState=Measurement.MeasurementState.NEDDS_UPDATE;
            refreshMeasurements();
        } else if ((measurementListAdapter != null) && (measurementListAdapter.currentPath.length() > 0)) {
            measurementListAdapter.setCurrentPath("");
            viewPager.setCurrentItem(0,true);
            ApplicationHifiApps.sharedLogic.refreshState=Measurement.MeasurementState.NEDDS_UPDATE;
            refreshMeasurements();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_response);

        // The adapter must be set on the pager before TabLayoutMediator.attach, which throws if
        // the pager has no adapter.
        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), getLifecycle());

        viewPager = findViewById(R.id.viewpager2_activityResponse);
        viewPager.setAdapter(tabsAdapter);

        // Adding Tabs
        TabLayout tabLayout = findViewById(R.id.tabsResp_activityResponse);

        new TabLayoutMediator(
                tabLayout, this.viewPager
                , (tab, position) -> configureTab(tab, position)
        ).attach();

        FloatingActionButton addTestButton=findViewById(R.id.fab_activityResponseContinueListeningTest);
        // The button opens the listening-test picker built from the current selection.
        addTestButton.setOnClickListener((view) -> showTestPicker(view));

        try {
            // Raises the inner RecyclerView's touch slop six-fold, for example 8 px to 48 px, so a
            // horizontal drag must be longer before the pages swipe. The private fields are read
            // by reflection, and any failure leaves the default.
            Field field = ViewPager2.class.getDeclaredField("mRecyclerView");
            field.setAccessible(true);
            RecyclerView recyclerView = (RecyclerView) field.get(viewPager);

            Field touchSlopField = RecyclerView.class.getDeclaredField("mTouchSlop");
            touchSlopField.setAccessible(true);
            int touchSlop = (int) touchSlopField.get(recyclerView);
            touchSlopField.set(recyclerView, touchSlop*6);
        } catch (Exception e) {
            //dont handle
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_response, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * A non-null message shows the wait panel with that text and hides the main content; null does
     * the reverse. percent goes to the progress bar as given.
     */
    private void showLoading(final String message, int percent) {

        boolean wait = (message != null);
        TextView textView = findViewById(R.id.textViewWait_response);

        // orEmpty lets a null message clear the text when the panel is hidden.
        textView.setText(AppUtils.orEmpty(message));

        findViewById(R.id.main_content_activityResponseInner).setVisibility(wait ? View.GONE : View.VISIBLE);
        findViewById(R.id.linearLayoutWait_response).setVisibility(wait ? View.VISIBLE : View.GONE
        );
        ProgressBar pb = findViewById(R.id.progressBarLoading_response);
        pb.setProgress(percent);

    }

    @Override
    public void onResume() {
        super.onResume();
        // The extra names the series just measured; without it the filter is null and the whole
        // list loads.
        MeasurementListManager.pendingFilter = getIntent().getStringExtra(GuidedMeasurementActivity.EXTRA_MEASUREMENT_TO_SHOW);
        // The series just measured is not in a list loaded before: reload it, which applies the filter.
        if (MeasurementListManager.pendingFilter != null && ApplicationHifiApps.sharedLogic.refreshState == Measurement.MeasurementState.UPDATE_DONE)
            ApplicationHifiApps.sharedLogic.refreshState = Measurement.MeasurementState.NEDDS_UPDATE;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The audio source is stored as a string preference holding the numeric source id; the
        // default is VOICE_RECOGNITION.
        AudioRecorder.audioSource=Integer.parseInt(prefs.getString("audioSource", Integer.toString(MediaRecorder.AudioSource.VOICE_RECOGNITION)));
        AudioRecorder.windowName = prefs.getString("windowFunction".trim(),"Hanning");

            // Opens on the report tab, so a new result is visible at once.
            viewPager.setCurrentItem(1,true);

        // Runs after the state change above, so a pending filter leads to a real reload.
        refreshMeasurements();

        String storageHint = "";
        // The storage hint is added only on SDK levels from
        // SetupPreferenceActivity.scopedStorageSdk up; on older levels only the addon text is
        // shown.
        if (Build.VERSION.SDK_INT >= SetupPreferenceActivity.scopedStorageSdk) {
            storageHint = AppUtils.pickStringByLanguage("Android 10 has new storage access policies. To restore older measurements: \n"
                      + " - swipe to SELECT \n"
            + " - click [IMPORT] \n"
                      + " - search in /acmeaudio/measurements \n"
                      + " - click [Use].\n"
                      + "\n",

                    "Android 10 hat neue Richtlinien für Speicherzugriff. Um ältere Messungen wieder herzustellen: \n"
                          + " - wischen nach AUSWAHL \n"
                          + " - [IMPORT] klick \n"
                          + " - suchen in /acmeaudio/measurements \n"
                          + " - [Verwenden] klicken.\n"
                          + "\n");
        }
        String text = AppUtils.pickStringByLanguage("To reactivate already purchased addons please click on ALL / SHOP with an existing internet connection."
                                                          ,"Um bereits gekaufte Addons wieder zu aktivieren klicken Sie bitte bei bestehender"
              + " Internet Verbindung auf ALLES / SHOP.");


        // The key "dlg_restore" lets the user turn this notice off for later resumes.
        AppUtils.showDontShowAgainDialog(this, AppUtils.pickStringByLanguage("App already used?", "App bereits verwendet?"), storageHint
                + text
                , "dlg_restore");

    }

}
