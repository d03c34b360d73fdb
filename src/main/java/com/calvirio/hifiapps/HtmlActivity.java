/*
 * Shows one of two bundled HTML texts, privacy or licences, in a WebView, picked by the
 * EXTRA_HTML_ACTIVITY intent extra, and logs each resume together with that extra.
 */
package com.calvirio.hifiapps;

import android.os.Bundle;
import android.os.Handler;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.calvirio.hifiapps.util.Logger;
import com.calvirio.sp_setup.R;

public class HtmlActivity extends AppCompatActivity {
    private static final String logTag = HtmlActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html);

        final WebView myWebView = findViewById(R.id.webViewHtmlActivity);
        String what = getIntent().getStringExtra("EXTRA_HTML_ACTIVITY");
        String html;
        if ("DATENSCHUTZ".equals(what)) {
            html = Logger.readRawResource(R.raw.htmlprivacy, this);
        } else if ("LIZENZEN".equals(what)) {
            html = Logger.readRawResource(R.raw.htmllicences, this);
        } else {
            // Any other or missing extra shows a fixed error page.
            html = "<html><body>Error 83684</body></html>";
        }

        // The view is cleared and given the text at once. It is then loaded again with an empty
        // base URL 10 ms later, through a Handler on the current thread's looper.
        myWebView.loadUrl("about:blank");
        myWebView.loadDataWithBaseURL("fake-url", "<html></html>", "text/html", "UTF-8", null);
        myWebView.loadData(html, "text/html", "UTF-8");
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                myWebView.loadDataWithBaseURL("", html, "text/html", "UTF-8", null);
            }
        }, 10);


    }

    @Override
    public void onResume() {
        Logger.logAction(this, true, logTag, Logger.ActionType.last_UI_action, "onResume "+getIntent().getStringExtra("EXTRA_HTML_ACTIVITY"));
        super.onResume();
    }

}
