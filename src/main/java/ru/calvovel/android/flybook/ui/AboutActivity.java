/*
 * Shows the about screen by loading an HTML asset, filling its version and subscription
 * placeholders, and displaying the result in a WebView.
 */
package ru.calvovel.android.flybook.ui;

import android.os.Bundle;
import android.webkit.WebView;

import java.io.IOException;
import java.io.InputStream;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.groups.BaseActivity;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class AboutActivity extends BaseActivity {
    private static final String TAG = "AboutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so it applies to the views
        // they create.
        if (Utils.isEinkDevice()) {
            setTheme(R.style.EinkLitresTheme);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
        setTitle(R.string.about_program);
        try (InputStream is = getAssets().open("html/about.html")) {
            String html;
            // The whole asset is read in one call into a buffer sized by available(). An empty
            // asset gives a read of 0, and nothing is loaded into the WebView.
            int size = is.available();

            byte[] buffer = new byte[size];
            if (is.read(buffer) > 0) {
                html = new String(buffer);

                html = html.replace("%version%", Utils.getVersionName(this));
                String[] subs = Utils.getSubscriptionInfo();
                // With no subscription info the placeholder is replaced by an empty string and
                // disappears from the page.
                String subsHtml = "";
                if (subs != null) {
                    subsHtml = String.format(getString(R.string.about_subscription), subs[0], subs[1]);
                }
                html = html.replace("%subscription_info%", subsHtml);
                WebView webView = (WebView) findViewById(R.id.about_litres);
                // The base URL is the assets html folder, so relative links and images in the page
                // resolve there.
                webView.loadDataWithBaseURL("file:///android_asset/html/", html, "text/html", "UTF-8", null);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

    }
}
