/*
 * Opens a page in an in-app WebView whose toolbar shows the given title, or "Håndbok" when none is
 * passed, and whose back icon closes the activity. Before loading, it copies the session cookie
 * held by UserManager into the WebView cookie store for the portal origin, so the page loads with
 * the app's login. With no URL extra the WebView stays empty.
 */
package com.branetor.kbsintranett;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

public class WebViewActivity extends AppCompatActivity {

    /**
     * Callers put the address and the toolbar title under these keys in the launching Intent.
     */
    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        String url = getIntent().getStringExtra(EXTRA_URL);
        String title = getIntent().getStringExtra(EXTRA_TITLE);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title != null ? title : "Håndbok");
        toolbar.setNavigationIcon(android.R.drawable.ic_menu_revert);
        toolbar.setNavigationOnClickListener(v -> finish());

        WebView webView = findViewById(R.id.webview);
        WebSettings settings = webView.getSettings();
        
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);

        // Synkroniser cookie til WebView hvis vi har en
        String cookie = UserManager.getInstance().getCookie();
        // Set before loadUrl so the first request already carries the cookie.
        if (cookie != null && !cookie.isEmpty()) {
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            cookieManager.setCookie("https://portal.firma.example", cookie);
        }

        // With a WebViewClient set, links open inside this WebView instead of being passed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        
        if (url != null) {
            webView.loadUrl(url);
        }
    }
}
