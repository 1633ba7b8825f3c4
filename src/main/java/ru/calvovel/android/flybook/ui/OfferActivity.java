/*
 * Shows the offer page in a full-window WebView, with load progress in the title bar and a toast
 * on load errors, and keeps navigation on that single page.
 */
package ru.calvovel.android.flybook.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.google.analytics.tracking.android.EasyTracker;

import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.ui.utils.Utils;

public class OfferActivity extends SherlockActivity {
    private static final String OFERTA_URL = "http://pda.bookstore.example/pages/oferta/";

    @Override
    public void onCreate(Bundle savedInstanceState) {
      if(Utils.isEinkDevice())
        setTheme(R.style.EinkLitresTheme);
        super.onCreate(savedInstanceState);

        // Phones are held in portrait while tablets may rotate.
        if (!Utils.isTablet(this))
            setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // requestFeature must come before setContentView or the window throws; this feature is
        // what lets setProgress draw a bar.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        final WebView webview = new WebView(this);
        setContentView(webview);
        this.setTitle(R.string.oferta);
        final Activity activity = this;
        webview.setWebChromeClient(new WebChromeClient()
        {
            @Override
            public void onProgressChanged(WebView view, int progress)
            {
                // WebView reports 0 to 100 while window progress runs 0 to 10000, so 50 becomes
                // 5000, half the bar.
                activity.setProgress(progress * 100);
            }
        });

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(activity, description, Toast.LENGTH_SHORT).show();
            }

            // Only the offer page itself may be loaded in this view
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true drops the navigation, so tapping any other link does nothing;
                // only an exact string match is allowed to load.
                if (!url.equals(OFERTA_URL))
                    return true;
                return false;
            }
        });
        webview.loadUrl(OFERTA_URL);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop calls are paired across onStart and onStop.
        EasyTracker.getInstance().activityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        EasyTracker.getInstance().activityStop(this);
    }
}
