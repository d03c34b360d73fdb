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

import androidx.fragment.app.d_2;

import com.calvirio.hifiapps.util.AppUtils;
import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

/**
 * Shows HTML in a WebView. Closing reports through OnHtmlDialogListener: an empty string from the
 * button, or text the page passes to recognizeIt.
 */
public class HtmlDialogFragment extends d_2 {

    public interface OnHtmlDialogListener {
        void onRecognized(String text);
    }

    private static final String TAG = HtmlDialogFragment.class.getSimpleName();

    private OnHtmlDialogListener listener;

    private String measurementMode;
    private String resId;  // raw resource id as string, "0" if none
    WebView webView;
    String htmlContent = null;
    Activity activity;

    private void onButtonClick(final View v) {

        V1();

        if (listener != null) {
            listener.onRecognized("");
        }
    }

    static public  HtmlDialogFragment newInstance (String measurementMode, int resId, Activity activity) {
        HtmlDialogFragment f = new HtmlDialogFragment();
        Bundle args = new Bundle();
        args.putString("measurementMode", measurementMode);
        // Stored as a string; "0" means no resource and is tested in M0.
        args.putString("resID", "" + resId);
        f.C1(args);
        f.activity = activity;
        return f;
    }

    @Override
    public void M0() {
        super.M0();

        htmlContent = null;
        if (activity == null) {
            Logger.logError(l(), TAG, "43385 a==null", null);
        }

        // A value that does not parse falls back to 0.
        if (! resId.equals("0")) { // resource id given
            int ires = AppUtils.parseIntOrDefault(resId, 0);
            htmlContent = Logger.readRawResource(ires, activity);

        } else if (MainActivity.MODE_SPEAKER_WITH_INTRO.equals(measurementMode)) {
            htmlContent = Logger.readRawResource(R.raw.htmlposspeakerwelcome, activity);
            htmlContent = Logger.wrapHtml(htmlContent);

        } else if (MainActivity.MODE_SUBWOOFER.equals (measurementMode)) {
            htmlContent = Logger.readRawResource(R.raw.htmlpossubwooferwelcome, activity);
            htmlContent = Logger.wrapHtml(htmlContent);

        } else {
            Logger.logError(l(), TAG, "34582 unknown measurementMode. measurementMode=" + measurementMode, null);

        }

        // Covers both an unreadable resource and an unknown measurementMode, so loadData never
        // gets null.
        if (htmlContent == null) {
            String activityState = activity == null ? "a==null" : "a!=null";
            Logger.logError(l(), TAG, "34123 " + measurementMode + activityState, null);
            htmlContent = "<html><body>Error - Text ressource not readable</body></html>";
        }

        // JavaScript must be on for the page to call Android.recognizeIt; only methods annotated
        // with @JavascriptInterface are reachable.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.loadData(htmlContent, "text/html", "UTF-8");

        // Load the content again shortly afterwards
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                webView.loadData(htmlContent, "text/html", "UTF-8");
            }
        }, 10);

        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void recognizeIt(String str) {
                V1();
                listener.onRecognized(str);
            }
        }, "Android");

        // Looked up through l(), not through the view inflated in v0.
        Button btn = (Button) l().findViewById(R.id.buttonHtmlDlg);
        btn.setOnClickListener((v) -> onButtonClick(v));

    }

    @Override
    public void o0(Context context) {
        super.o0(context);
        // The host context must implement OnHtmlDialogListener or attaching fails with a
        // RuntimeException.
        if (context instanceof OnHtmlDialogListener) {
            listener = (OnHtmlDialogListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnHtmlDialogListener");
        }
    }

    @Override
    public void r0(Bundle savedInstanceState) {
        super.r0(savedInstanceState);
        if (q() != null) {
            measurementMode = q().getString("measurementMode");
            resId = q().getString("resID");
        }
    }

    @Override
    public View v0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_html_dialog, container, /* attachToRoot */ false);
        webView = (WebView) view.findViewById(R.id.webViewHtmlDlg);
        return view;
    }

    @Override
    public void z0() {
        super.z0();
        // After this the listener is null; onButtonClick checks for that before calling it.
        listener = null;
    }
}
