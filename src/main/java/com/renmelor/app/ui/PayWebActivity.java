/*
 * Hosts the payment page in a WebView with JavaScript, DOM storage and multiple windows enabled,
 * and sends every navigation through handle. Pop-up windows get a throwaway WebView whose
 * navigations are passed back into the main one. Success is read from URL text, both while
 * navigating and when a page finishes, and a back press on the first page asks the user instead.
 * win and fail share the handled flag, so whichever runs first opens ProcessingActivity with its
 * result and closes this screen.
 */
package com.renmelor.app.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.renmelor.app.R;
import com.renmelor.app.data.Api;
import com.renmelor.app.util.Ui;

/**
 * Loads the checkout URL passed in the "url" extra, hands UPI and intent links
 * to external apps and moves on to the processing screen once a success URL
 * is reached or the user confirms the payment.
 */
public class PayWebActivity extends AppCompatActivity {

    private WebView web;
    /**
     * At most one exists: a new window destroys the previous one, and onDestroy releases the last.
     */
    private WebView popup;
    /**
     * Set by the first call of win or fail; later calls do nothing, so ProcessingActivity is
     * started at most once.
     */
    private boolean handled = false;

    @Override @SuppressLint("SetJavaScriptEnabled")
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_payweb);
        Ui.bar(this, "Secure Payment");
        Api.syncCookies();

        web = findViewById(R.id.web);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setSupportMultipleWindows(true);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setUserAgentString(s.getUserAgentString() + " OTT24x7App/3.2.16");
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onCreateWindow(WebView view, boolean isDialog,
                                                    boolean isUserGesture, Message resultMsg) {
                // Without a message there is nothing to attach a window to, so the request is
                // refused.
                if (resultMsg == null) return false;
                // New windows are redirected into the main WebView.
                if (popup != null) popup.destroy();
                popup = new WebView(PayWebActivity.this);
                popup.setWebViewClient(new WebViewClient() {
                    @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                        String u = r != null && r.getUrl() != null ? r.getUrl().toString() : "";
                        // The popup never loads anything itself: each URL is either handled as a
                        // payment link or success, or loaded in the main WebView, and empty URLs
                        // are dropped.
                        if (!handle(u) && web != null && !u.isEmpty()) web.loadUrl(u);
                        return true;
                    }
                    @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                        if (!handle(url) && web != null && url != null) web.loadUrl(url);
                        return true;
                    }
                });
                WebView.WebViewTransport tr = (WebView.WebViewTransport) resultMsg.obj;
                tr.setWebView(popup);
                resultMsg.sendToTarget();
                return true;
            }
        });

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                // Returning true stops the WebView from loading the URL itself.
                return handle(r.getUrl().toString());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, String url) {
                return handle(url);
            }
            @Override public void onPageFinished(WebView v, String url) {
                // Also checks the URL of every finished page, so a success page that was not
                // caught during navigation still ends the flow.
                if (isSuccess(url)) win();
            }
        });

        String url = getIntent().getStringExtra("url");
        // Without a url extra there is nothing to show, so the screen closes.
        if (url == null || url.isEmpty()) { finish(); return; }
        web.loadUrl(url);

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                // Back walks the WebView history first and asks only on the first page, where Yes
                // reports success, No failure and Stay just closes the dialog.
                if (web.canGoBack()) { web.goBack(); return; }
                new AlertDialog.Builder(PayWebActivity.this)
                        .setTitle("Payment").setMessage("Did you complete the payment?")
                        .setPositiveButton("Yes", (d,w) -> win())
                        .setNegativeButton("No", (d,w) -> fail())
                        .setNeutralButton("Stay", null).show();
            }
        });
    }

    /**
     * Returns true when the WebView must not load the URL: success URLs, payment-app and intent
     * links, and any scheme other than http or https, which is swallowed. Only http and https URLs
     * that are not success pages return false.
     */
    private boolean handle(String url) {
        if (url == null) return false;
        // The lower-cased copy is used only for matching; the original url is what gets parsed and
        // opened.
        String u = url.toLowerCase();
        if (isSuccess(u)) { win(); return true; }
        if (u.startsWith("upi://") || u.startsWith("phonepe://") || u.startsWith("gpay://") || u.startsWith("tez://") ||
            u.startsWith("paytmmp://") || u.startsWith("bhim://") || u.startsWith("intent:")) {
            // If no app can open the link the user sees a toast, and the WebView still does not
            // navigate.
            try {
                Intent i = u.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                        : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                i.addCategory(Intent.CATEGORY_BROWSABLE);
                // With component and selector cleared, the system picks the app that handles the
                // link instead of a component named in it.
                i.setComponent(null);
                i.setSelector(null);
                startActivity(i);
            } catch (Exception e) { Ui.toast(this, "No UPI app found"); }
            return true;
        }
        if (!URLUtil.isNetworkUrl(url)) return true;
        return false;
    }

    /**
     * Matches by substring anywhere in the URL, query included; e.g. .../order?status=paid matches
     * on paid, while .../unpaid has nothing left to match once the un-prefixed word is removed.
     */
    private boolean isSuccess(String url) {
        if (url == null) return false;
        // "unsuccessful" and "unpaid" name failures, so they are dropped before the words are looked for.
        String u = url.toLowerCase().replaceAll("un(success|paid)", "");
        return u.contains("success") || u.contains("thank") || u.contains("paid") ||
               u.contains("payment-complete") || u.contains("order-complete");
    }

    @Override protected void onDestroy() {
        // Only the popup is destroyed here.
        if (popup != null) popup.destroy();
        super.onDestroy();
    }

    /**
     * Both paths finish this screen after starting ProcessingActivity with the ok extra set to the
     * result.
     */
    private void win()  { if (handled) return; handled = true; startActivity(new Intent(this, ProcessingActivity.class).putExtra("ok", true)); finish(); }
    private void fail() { if (handled) return; handled = true; startActivity(new Intent(this, ProcessingActivity.class).putExtra("ok", false)); finish(); }
}
