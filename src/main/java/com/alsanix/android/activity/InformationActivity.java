/*
 * Displays one information page of an app in a WebView. The page title and escaped body are
 * wrapped in an HTML document with built-in CSS, an app-supplied stylesheet and a logo, then
 * loaded against the app assets folder as base URL. The page and the app arrive as the "app_page"
 * and "app" extras, and the page view is tracked on start.
 */
package com.alsanix.android.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.alsanix.android.app537.R;
import com.alsanix.android.content.App;
import com.alsanix.android.content.AppPage;
import com.alsanix.android.easytracker.MyToursTracker;
import com.alsanix.android.util.FileUtils;

import java.io.IOException;

public class InformationActivity extends TrackedActivity {

    private long appId;
    private long pageId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.information);

        Bundle data = this.getIntent().getExtras();
        AppPage page = data.getParcelable("app_page");
        App app = data.getParcelable("app");

        appId = app.getId();
        pageId = page.getId();

        WebView body = (WebView) findViewById(R.id.information_body);

        // Colour 0 is fully transparent and resource 0 removes any background drawable, so the
        // layout behind the WebView shows through.
        body.setBackgroundColor(0);
        body.setBackgroundResource(0);

        body.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        String dirAttr = "";
        // dir is "rtl" for right-to-left languages; otherwise the attribute is written empty.
        if (app.isLanguageStartFromRight()) {
            dirAttr = "rtl";
        }
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version='1.0' encoding='utf-8'?>")
                .append("<html>")
                .append("<style type=\"text/css\">")
                .append(getString(R.string.default_css))
                .append("</style>")
                .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"custom_stop.css\" />")
                .append("<body dir='" + dirAttr + "'>")
                .append("<h1 class=\"title\"><span class=\"stop_title\">")
                .append(page.getTitle())
                .append("</span></h1>")
                .append(page.getBodyEscaped())
                .append("<br/><img src=\"file:///android_asset/poweredby.png\" id=\"logo\" />")
                .append("</body></html>");
        String html = sb.toString();

        String url = null;
        try {
            // The base URL against which the relative custom_stop.css is resolved; it stays null
            // when the assets folder cannot be obtained, which is only logged.
            url = FileUtils.getAppAssetsStorageFolder().toURL().toString();
        } catch (IOException e) {
            Log.i("Tour", "No app assets loaded");
        }

        body.loadDataWithBaseURL(url, html, "text/html", "utf-8", null);

    }

    @Override
    protected void onStart() {
        super.onStart();
        MyToursTracker.trackInformationPage(appId, pageId);
    }    
}
