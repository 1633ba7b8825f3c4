package ru.calvovel.android.flybook.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcelable;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockFragmentActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.apache.http.util.EncodingUtils;

import ru.calvovel.android.catalit.client.LogDog;
import ru.calvovel.android.flybook.R;
import ru.calvovel.android.flybook.client.entitys.StoredBook;
import ru.calvovel.android.flybook.ui.utils.PrefUtils;

/**
 * Activity that runs payment verification by 3-D Secure technology.
 * <p/>
 * Start it with {@code showActivityForResult}. The verification page is loaded in a
 * {@code WebView} inside of the activity. When the final 3-D Secure page has been loaded,
 * the activity returns result code {@code RESULT_OK}.
 * </p>
 */
public class ThreedSecureActivity extends SherlockFragmentActivity {

    private static final String TAG = ThreedSecureActivity.class.getSimpleName();

    private static final String EXTRA_KEY_URL = "ru.calvovel.android.flybook.ui.EXTRA_KEY_URL";
    private static final String EXTRA_KEY_PAREQ = "ru.calvovel.android.flybook.ui.EXTRA_KEY_PAREQ";
    private static final String EXTRA_KEY_MD = "ru.calvovel.android.flybook.ui.EXTRA_KEY_MD";
    private static final String EXTRA_KEY_TERM_URL = "ru.calvovel.android.flybook.ui.EXTRA_KEY_TERM_URL";

    /**
     * Request code that callers match in onActivityResult.
     */
    public static final int RC_CARD_PAYMENT_3DS = 13001;

    private WebView mWebView;

    /**
     * Starts activity for payment verification by 3-D Secure technology.
     * <p/>
     * The payment verification result will be returned in activity result.
     * When the final 3-D Secure page has been loaded, the activity returns result code
     * {@code RESULT_OK}.
     *
     * @param context    Context to start activity from.
     * @param url        Request URL of 3-D Secure redirect (ACS)
     * @param pareq      PaReq value posted to the ACS
     * @param md         MD value posted to the ACS
     * @param termUrl    TermUrl value posted to the ACS
     * @param orderId    ID order
     * @param storedBook Stored book to be payed for
     */
    public static void showActivityForResult(Activity context, String url, String pareq,
                                             String md, String termUrl, String orderId,
                                             StoredBook storedBook) {
        Intent intent = new Intent(context, ThreedSecureActivity.class);
        intent.putExtra(EXTRA_KEY_URL, url);
        intent.putExtra(EXTRA_KEY_PAREQ, pareq);
        intent.putExtra(EXTRA_KEY_MD, md);
        intent.putExtra(EXTRA_KEY_TERM_URL, termUrl);
        intent.putExtra("order_id", orderId);
        intent.putExtra("book", storedBook);

        context.startActivityForResult(intent, RC_CARD_PAYMENT_3DS);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_webview);

        Bundle extras = getIntent().getExtras();
        // All six extras are required, and a missing one crashes the activity. Start it through
        // showActivityForResult.
        if (extras == null || !extras.containsKey(EXTRA_KEY_URL)
                || !extras.containsKey(EXTRA_KEY_PAREQ)
                || !extras.containsKey(EXTRA_KEY_MD)
                || !extras.containsKey(EXTRA_KEY_TERM_URL)
                || !extras.containsKey("book")
                || !extras.containsKey("order_id")) {
            throw new IllegalArgumentException(TAG + ": extras not passed");
        }
        String url = extras.getString(EXTRA_KEY_URL);
        String paReq = extras.getString(EXTRA_KEY_PAREQ);
        String md = extras.getString(EXTRA_KEY_MD);
        String termUrl = extras.getString(EXTRA_KEY_TERM_URL);

        mWebView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The flow ends only on an exact match of this URL; a query string or a different
                // path does not count. The order id and book are passed back unchanged.
                if (url.equals("https://secure.payonlinesystem.com/payment/transaction/auth/3ds/")) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("order_id",
                            getIntent().getStringExtra("order_id"));
                    resultIntent.putExtra("book",
                            (Parcelable) getIntent().getParcelableExtra("book"));

                    // last digits of the stored card
                    resultIntent.putExtra("card_last_num",
                            PrefUtils.getCardLastNum(ThreedSecureActivity.this));

                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        // Post the parameters when the activity is created for the first time, or when the web
        // view has no saved page to restore.
        if (savedInstanceState == null || mWebView.restoreState(savedInstanceState) == null) {
            try {
                // Each value is URL-encoded because the body is form data. For example, a "+" in
                // PaReq becomes %2B; left as is, the server would read it as a space.
                String postData = String.format("PaReq=%s&MD=%s&TermUrl=%s",
                        URLEncoder.encode(paReq, "UTF-8"),
                        URLEncoder.encode(md, "UTF-8"),
                        URLEncoder.encode(termUrl, "UTF-8"));
                mWebView.postUrl(url, EncodingUtils.getBytes(postData, "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                LogDog.logError(TAG, "Error encoding post params: " + ex.getMessage(), ex);
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mWebView.saveState(outState);
    }

    @Override
    public void onBackPressed() {
        // Back always returns RESULT_CANCELED, so the caller can tell an abandoned check from a
        // finished one.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
