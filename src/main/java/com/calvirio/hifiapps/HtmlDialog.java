/*
 * Lets the host choose the page in newInstance, either as an explicit raw resource id or through a
 * measurement mode. onResume resolves that page, loads it, reloads it after a short delay, exposes
 * a JavaScript bridge named "Android" and wires the close button. Lifecycle order matters:
 * onAttach takes the listener from the host context, onCreate reads the arguments, onCreateView
 * finds the WebView, and only then can onResume use all three.
 */
package com.calvirio.hifiapps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

/**
 * Shows HTML in a WebView. Closing reports through HtmlDialogListener: an empty string from the
 * button, or text the page passes to recognizeIt.
 */
public class HtmlDialog extends DialogFragment {

    public interface HtmlDialogListener {
        void onRecognized(String text);
    }

    private static final String TAG = HtmlDialog.class.getSimpleName();

    private HtmlDialogListener listener;

    /**
     * Compared against MainActivity's mode constants in onResume to pick a welcome page when no
     * resource id is given.
     */
    private String measurementMode;
    private String resId;  // raw resource id as string, "0" if none
    WebView webView;
    String htmlContent = null;
    /**
     * Passed in by newInstance and used for reading raw resources; it is not restored if the
     * fragment is recreated.
     */
    Activity activity;

    private void onButtonClick(final View v) {

        dismiss();

        if (listener != null) {
            listener.onRecognized("");
        }
    }

    static public  HtmlDialog newInstance (String measurementMode, int resId, Activity activity) {
        HtmlDialog f = new HtmlDialog();
        Bundle args = new Bundle();
        args.putString("measurementMode", measurementMode);
        // Stored as a string; "0" means no resource and is tested in onResume.
        args.putString("resID", "" + resId);
        f.setArguments(args);
        f.activity = activity;
        return f;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Cleared on every resume so a page read on an earlier resume is not reused if the read
        // now fails.
        htmlContent = null;
        if (activity == null) {
            Logger.logError(getActivity(), TAG, "43385 a==null", null);
        }

        // resId is only set when onCreate found arguments, so the dialog must be created through
        // newInstance.
        if (! resId.equals("0")) { // resource id given
            // A non-numeric string falls back to 0, which readRawResource receives as the id.
            int ires = AppUtils.parseIntOrDefault(resId, 0);
            // Unlike the mode pages below, a resource given by id is loaded as is, without
            // wrapHtml.
            htmlContent = Logger.readRawResource(ires, activity);

        } else if (MainActivity.MODE_SPEAKER_WITH_INTRO.equals(measurementMode)) {
            htmlContent = Logger.readRawResource(R.raw.htmlposspeakerwelcome, activity);
            htmlContent = Logger.wrapHtml(htmlContent);

        } else if (MainActivity.MODE_SUBWOOFER.equals (measurementMode)) {
            htmlContent = Logger.readRawResource(R.raw.htmlpossubwooferwelcome, activity);
            htmlContent = Logger.wrapHtml(htmlContent);

        } else {
            Logger.logError(getActivity(), TAG, "34582 unknown measurementMode. measurementMode=" + measurementMode, null);

        }

        // Reached both when a raw resource could not be read and when the mode was unknown, so the
        // WebView always gets some page.
        if (htmlContent == null) {
            String activityState = activity == null ? "a==null" : "a!=null";
            Logger.logError(getActivity(), TAG, "34123 " + measurementMode + activityState, null);
            htmlContent = "<html><body>Error - Text ressource not readable</body></html>";
        }

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadData(htmlContent, "text/html", "UTF-8");

        // Load the content again shortly afterwards
        Handler h = new Handler();
        // The same content is loaded again after 10 ms on the main thread's handler.
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadData(htmlContent, "text/html", "UTF-8");
            }
        }, 10);

        // Objects added through addJavascriptInterface become visible to page scripts only from
        // the next page load, which here is the delayed reload posted above. The page calls
        // Android.recognizeIt(text) to close the dialog and hand the text to the listener.
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void recognizeIt(String str) {
                dismiss();
                listener.onRecognized(str);
            }
        }, "Android");

        // Looked up through getActivity(), not through the view inflated in onCreateView.
        Button btn = getActivity().findViewById(R.id.buttonHtmlDlg);
        btn.setOnClickListener((v) -> onButtonClick(v));

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement HtmlDialogListener or attaching fails with a
        // RuntimeException.
        if (context instanceof HtmlDialogListener) {
            listener = (HtmlDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement HtmlDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            measurementMode = getArguments().getString("measurementMode");
            resId = getArguments().getString("resID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html_dialog, container, /* attachToRoot */ false);
        webView = view.findViewById(R.id.webViewHtmlDlg);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached dialog no longer reports to its former host; onButtonClick checks
        // for null before calling it.
        listener = null;
    }
}
