/*
 * Hosts the portal inside the Capacitor bridge's WebView. onCreate sends users with no role to the
 * login screen. Otherwise it locks down the WebView settings, installs the navigation client, the
 * dialog-handling chrome client and the TelecomRetry JavaScript bridge, then loads the portal with
 * an optional token from the launching intent. TelecomWebViewClient keeps portal-domain http(s)
 * links inside, sends other hosts and non-web schemes to external apps, and replaces failed
 * main-frame loads with an inline fallback page. The wasOffline flag, shared with the
 * default-network callback, lets a returning connection leave that page, and the fallback's button
 * reloads the last page that finished.
 */
package me.beltero.telecom;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    /**
     * Base of every portal load. onCreate and onNewIntent append "?_t=" plus a token, while the
     * recovery paths (network return, back press, error reload) load it bare.
     */
    private static final String BOX_CP_URL =
        "https://box-portal.example/agent/box_cp.php";

    /**
     * Set by onLost and by a DNS or connect failure on the main frame, and cleared by onAvailable.
     * It is volatile because the network callback and the WebView client write it from different
     * threads.
     */
    private volatile boolean wasOffline = false;
    /**
     * Kept so onDestroy can unregister it. It stays null if there is no ConnectivityManager or if
     * registration threw.
     */
    private ConnectivityManager.NetworkCallback netCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE blocks screenshots and shows the window blank in the recents list.
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        );
        // The role check runs before any WebView setup. The cleared task means back cannot return
        // here, and the return skips the rest of onCreate.
        if (!TelecomApp.isLoggedIn()) {
            startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
            finish();
            return;
        }
        // The token comes only from the intent extra and is appended as is; an empty string counts
        // as absent. For example, a token "abc" gives BOX_CP_URL + "?_t=abc".
        String token = null;
        if (getIntent() != null) token = getIntent().getStringExtra("telecom.token");
        final String firstUrl;
        if (token != null && !token.isEmpty()) {
            firstUrl = BOX_CP_URL + "?_t=" + token;
        } else {
            firstUrl = BOX_CP_URL;
        }
        // Without a bridge WebView nothing is configured or loaded, and no network callback is
        // registered.
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView wv = bridge.getWebView();
        WebSettings ws = wv.getSettings();
        // These settings narrow what pages can reach: no file or content URIs, no HTTP content on
        // HTTPS pages, no geolocation, no automatic popups, no saved form data and no zoom. DOM
        // storage and databases stay enabled.
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        ws.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setGeolocationEnabled(false);
        ws.setJavaScriptCanOpenWindowsAutomatically(false);
        ws.setSaveFormData(false);
        // The same client instance is handed to RetryBridge, so a retry reads the lastGoodUrl this
        // client records.
        final TelecomWebViewClient client = new TelecomWebViewClient(BOX_CP_URL, this);
        wv.setWebViewClient(client);
        wv.setWebChromeClient(new TelecomWebChromeClient(this));
        // Exposes retry() to page scripts as window.TelecomRetry, which the fallback page's button
        // calls.
        wv.addJavascriptInterface(new RetryBridge(wv, client), "TelecomRetry");
        registerNetworkAutoReload(wv);
        // The first load is posted, so it runs on the UI thread after onCreate returns; any
        // failure to load is swallowed.
        wv.post(new Runnable() {
            @Override public void run() {
                try { wv.loadUrl(firstUrl); } catch (Throwable ignored) {}
            }
        });
    }

    @Override
    public void onPause() {
        // The WebView is paused before the activity and resumed after it, so its scripts and
        // timers do not run while the activity is in the background.
        try { if (bridge != null && bridge.getWebView() != null) bridge.getWebView().onPause(); } catch (Throwable ignored) {}
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        try { if (bridge != null && bridge.getWebView() != null) bridge.getWebView().onResume(); } catch (Throwable ignored) {}
    }

    @Override
    public void onDestroy() {
        try {
            // Unregistering stops network callbacks that reference this activity's WebView after
            // destroy. Failures are ignored, and the field is cleared either way.
            if (netCallback != null) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) cm.unregisterNetworkCallback(netCallback);
            }
        } catch (Throwable ignored) {}
        netCallback = null;
        super.onDestroy();
    }

    /**
     * Pairs with wasOffline. onLost marks the app offline, and the next onAvailable clears the
     * flag and, only if the WebView shows a data: or about: URL, loads home on the UI thread. If
     * the flag was never set, a new network does nothing, so a working page is not reloaded.
     */
    private void registerNetworkAutoReload(final WebView wv) {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            netCallback = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network network) {
                    if (!wasOffline) return;
                    wasOffline = false;
                    // Leave the offline fallback page once the network is back.
                    runOnUiThread(new Runnable() {
                        @Override public void run() {
                            try {
                                String cur = wv.getUrl();
                                if (cur != null && (cur.startsWith("data:") || cur.startsWith("about:"))) {
                                    wv.loadUrl(BOX_CP_URL);
                                }
                            } catch (Throwable ignored) {}
                        }
                    });
                }
                @Override public void onLost(Network network) {
                    wasOffline = true;
                }
            };
            cm.registerDefaultNetworkCallback(netCallback);
        } catch (Throwable ignored) {
            netCallback = null;
        }
    }

    /**
     * Returns false when there is no active network or it lacks internet capability. A missing
     * ConnectivityManager or any exception returns true, so uncertainty counts as online.
     */
    boolean hasInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return true;
            Network n = cm.getActiveNetwork();
            if (n == null) return false;
            NetworkCapabilities caps = cm.getNetworkCapabilities(n);
            return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (Throwable t) {
            return true;
        }
    }

    /**
     * Storing the intent lets later getIntent calls see it. Only a non-empty token causes a
     * reload; an intent without one leaves the current page alone.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) setIntent(intent);
        if (intent == null) return;
        String tok = intent.getStringExtra("telecom.token");
        if (tok == null || tok.isEmpty()) return;
        if (bridge == null || bridge.getWebView() == null) return;
        final WebView wv = bridge.getWebView();
        final String url = BOX_CP_URL + "?_t=" + tok;
        wv.post(new Runnable() {
            @Override public void run() {
                try { wv.loadUrl(url); } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Back first leaves a data: or about: page by loading home, then walks the WebView history.
     * With neither available, the task moves to the background instead of finishing, and
     * super.onBackPressed runs only if that move throws.
     */
    @Override
    public void onBackPressed() {
        try {
            if (bridge != null && bridge.getWebView() != null) {
                WebView wv = bridge.getWebView();
                String cur = wv.getUrl();
                if (cur != null && (cur.startsWith("data:") || cur.startsWith("about:"))) {
                    wv.loadUrl(BOX_CP_URL);
                    return;
                }
                if (wv.canGoBack()) {
                    wv.goBack();
                    return;
                }
            }
        } catch (Throwable ignored) {}
        try { moveTaskToBack(true); } catch (Throwable t) { super.onBackPressed(); }
    }

    /**
     * Keeps two pieces of state across loads. lastLoadFailed is reset by each onPageStarted, so
     * onReceivedError acts once per navigation. lastGoodUrl holds the last finished page that is
     * not data: or about: and serves as the retry target.
     */
    private static final class TelecomWebViewClient extends WebViewClient {
        private static final int ERR_CACHE_MISS = -8;

        private final String homeUrl;
        private final MainActivity host;

        private volatile boolean lastLoadFailed = false;
        private volatile String lastGoodUrl;

        TelecomWebViewClient(String homeUrl, MainActivity host) {
            this.homeUrl = homeUrl;
            this.host = host;
            // Retry targets home until some page has finished loading.
            this.lastGoodUrl = homeUrl;
        }

        String currentRetryTarget() {
            return lastGoodUrl;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (request == null || request.getUrl() == null) return false;
            return handleUrl(view, request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrl(view, url);
        }

        /**
         * Returns true when the URL was consumed (handed to another app or dropped) and false to
         * let the WebView load it.
         */
        private boolean handleUrl(WebView view, String url) {
            if (url == null || url.isEmpty()) return false;
            // Lowercased only for the prefix checks; the original url is passed on, so paths and
            // queries keep their case.
            String low = url.toLowerCase();
            // Non-web schemes are handed to other apps.
            if (!low.startsWith("http://") && !low.startsWith("https://") &&
                !low.startsWith("data:") && !low.startsWith("about:") &&
                !low.startsWith("blob:") && !low.startsWith("javascript:") &&
                !low.startsWith("file:")) {
                try {
                    Intent ext;
                    // intent: URIs are parsed, then limited to BROWSABLE with no explicit
                    // component or selector, so only activities that accept browsable links can
                    // receive them.
                    if (low.startsWith("intent:")) {
                        ext = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        ext.addCategory(Intent.CATEGORY_BROWSABLE);
                        ext.setComponent(null);
                        ext.setSelector(null);
                    } else {
                        ext = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    }
                    ext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(ext);
                } catch (Throwable ignored) {}
                // Returns true even if no app handled the link, so the WebView never tries to load
                // the unknown scheme itself.
                return true;
            }
            // data:, about:, blob:, javascript: and file: URLs reach this point and are loaded by
            // the WebView; only http(s) goes on to the host check.
            if (!low.startsWith("http://") && !low.startsWith("https://")) return false;
            // Links off the portal domain open in an external app.
            try {
                Uri uri = Uri.parse(url);
                String host = uri.getHost();
                // For example, "m.box-portal.example" stays inside and "other.example" opens
                // externally. A URL with no host stays in the WebView.
                if (host != null && !host.equalsIgnoreCase("box-portal.example") &&
                    !host.endsWith(".box-portal.example")) {
                    Intent ext = new Intent(Intent.ACTION_VIEW, uri);
                    ext.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    view.getContext().startActivity(ext);
                    return true;
                }
            } catch (Throwable ignored) {}
            // A failure to parse or to start the external app falls through to a normal in-app
            // load.
            return false;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Re-arms onReceivedError for the new navigation.
            lastLoadFailed = false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (url == null) return;
            // Fallback and blank pages are never recorded, so a retry returns to the last real
            // page rather than to the error page.
            if (url.startsWith("data:") || url.startsWith("about:")) return;
            lastGoodUrl = url;
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Subresource errors are ignored; only the page itself triggers recovery, and only its
            // first error per load.
            if (request == null || !request.isForMainFrame()) return;
            if (lastLoadFailed) return;
            lastLoadFailed = true;
            // A null error gives code 0, which is not an offline code, so it takes the reload-home
            // path.
            int code = error != null ? error.getErrorCode() : 0;
            // Only DNS and connection failures count as offline; other errors reload home,
            // unless home itself failed, which shows the fallback.
            boolean isGenuineOffline =
                code == WebViewClient.ERROR_HOST_LOOKUP ||
                code == WebViewClient.ERROR_CONNECT;
            if (!isGenuineOffline) {
                // A failure on BOX_CP_URL?_t=abc is not an exact match, so bare home is loaded. If
                // bare home itself fails, the fallback is shown, so a failing home does not reload
                // itself over and over.
                view.stopLoading();
                if (homeUrl.equals(String.valueOf(request.getUrl()))) showFallback(view);
                else view.loadUrl(homeUrl);
                return;
            }
            // Lets the network callback's next onAvailable leave the fallback page.
            if (host != null) host.wasOffline = true;
            showFallback(view);
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            if (request == null || !request.isForMainFrame()) return;
            if (errorResponse == null) return;
            // Only 5xx responses on the main frame bring up the fallback; 4xx pages are shown as
            // the server sent them.
            if (errorResponse.getStatusCode() >= 500) {
                showFallback(view);
            }
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every certificate error cancels the load instead of proceeding, then shows the
            // fallback.
            if (handler != null) handler.cancel();
            showFallback(view);
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The dead WebView can't load again: a recreated activity brings a new one.
            try {
                if (host != null) host.recreate();
            } catch (Throwable ignored) {}
            // Returning true tells the WebView the crash was handled, so the app process is not
            // killed.
            return true;
        }

        /**
         * Builds a self-contained page whose only script calls window.TelecomRetry.retry(),
         * wrapped in try so a missing bridge does nothing.
         */
        private void showFallback(WebView view) {
            String html =
                "<!doctype html><html><head><meta charset=\"utf-8\">" +
                "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1,viewport-fit=cover\">" +
                "<style>*{box-sizing:border-box;-webkit-user-select:none;user-select:none}" +
                "html,body{margin:0;padding:0;height:100%;background:#0B141A;color:#E9EDEF;font-family:-apple-system,system-ui,Segoe UI,Roboto,sans-serif;-webkit-font-smoothing:antialiased;overflow:hidden}" +
                ".wrap{min-height:100dvh;display:flex;flex-direction:column;align-items:center;justify-content:center;padding:40px 28px;text-align:center;padding-top:max(40px,env(safe-area-inset-top));padding-bottom:max(40px,env(safe-area-inset-bottom))}" +
                ".ic{width:88px;height:88px;border-radius:50%;background:rgba(56,189,248,.12);border:1px solid rgba(56,189,248,.42);display:grid;place-items:center;margin-bottom:20px;box-shadow:0 8px 18px rgba(56,189,248,.18)}" +
                ".ic svg{width:42px;height:42px;stroke:#38BDF8;fill:none;stroke-width:2;stroke-linecap:round;stroke-linejoin:round}" +
                "h2{font-size:20px;font-weight:800;margin:0 0 8px;letter-spacing:.2px}" +
                "p{color:#8696A0;font-size:14.5px;margin:0 0 4px;max-width:300px;line-height:1.55}" +
                ".sub{color:#54656F;font-size:12.5px;margin:0 0 28px}" +
                ".btn{display:inline-flex;align-items:center;gap:8px;padding:14px 30px;border-radius:999px;border:0;cursor:pointer;background:linear-gradient(180deg,#00A884 0%,#008069 100%);color:#fff;font:inherit;font-weight:800;font-size:14px;letter-spacing:.4px;text-transform:uppercase;box-shadow:0 6px 16px rgba(0,168,132,.32);-webkit-tap-highlight-color:transparent}" +
                ".btn:active{transform:translateY(1px)}" +
                ".brand{position:absolute;bottom:24px;left:0;right:0;text-align:center;color:#54656F;font-size:11px;letter-spacing:.18em;text-transform:uppercase;font-weight:700}" +
                "</style></head><body>" +
                "<div class=\"wrap\">" +
                "<div class=\"ic\"><svg viewBox=\"0 0 24 24\" aria-hidden=\"true\"><path d=\"M21 12a9 9 0 1 1-9-9\"/><path d=\"M12 8v5\"/><path d=\"M12 16h.01\"/></svg></div>" +
                "<h2>Something went wrong</h2>" +
                "<p>Please contact support team.</p>" +
                "<p class=\"sub\">Service abhi available nahi hai. Niche button se dobara try kar sakte ho.</p>" +
                "<button class=\"btn\" type=\"button\" onclick=\"try{window.TelecomRetry.retry()}catch(e){}\">Try again</button>" +
                "</div>" +
                "<div class=\"brand\">TELECOM</div>" +
                "</body></html>";
            // With a null base URL the page gets about:blank as its base, one of the prefixes that
            // onPageFinished, onAvailable and onBackPressed treat as the fallback.
            view.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
    }

    /**
     * Answers page dialogs and permission requests natively. Alerts and confirms become native
     * dialogs; prompts, unload prompts, permissions, geolocation and file choosers are answered at
     * once without asking the user.
     */
    private static final class TelecomWebChromeClient extends WebChromeClient {
        private final Context ctx;
        TelecomWebChromeClient(Context ctx) { this.ctx = ctx; }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            try {
                // The dialog cannot be dismissed without its button, so every alert ends in
                // confirm. If the dialog cannot be shown, confirm runs immediately so the page's
                // script is not left waiting.
                new AlertDialog.Builder(ctx)
                    .setTitle("Telecom")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { result.confirm(); }
                    })
                    .show();
            } catch (Throwable t) {
                try { result.confirm(); } catch (Throwable ignored) {}
            }
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            try {
                // OK confirms and Cancel cancels. A dialog that fails to show counts as cancel, so
                // window.confirm returns false.
                new AlertDialog.Builder(ctx)
                    .setTitle("Telecom")
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { result.confirm(); }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface d, int w) { result.cancel(); }
                    })
                    .show();
            } catch (Throwable t) {
                try { result.cancel(); } catch (Throwable ignored) {}
            }
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // Every window.prompt resolves to an empty string without showing anything.
            try { result.confirm(""); } catch (Throwable t) {}
            return true;
        }

        @Override
        public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
            // Confirming lets the page unload without asking the user to stay.
            try { result.confirm(); } catch (Throwable ignored) {}
            return true;
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Every media or resource permission request from a page is denied.
            try { request.deny(); } catch (Throwable ignored) {}
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // Geolocation is refused for the origin, and the refusal is not remembered.
            try { callback.invoke(origin, false, false); } catch (Throwable ignored) {}
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // Passing null reports a cancelled chooser, and returning true marks the request as
            // handled, so file inputs never open a picker.
            try { filePathCallback.onReceiveValue(null); } catch (Throwable ignored) {}
            return true;
        }
    }

    /**
     * Injected as window.TelecomRetry, so its annotated method can be called from any page loaded
     * in this WebView.
     */
    private static final class RetryBridge {
        private final WebView wv;
        private final TelecomWebViewClient client;

        RetryBridge(WebView wv, TelecomWebViewClient client) {
            this.wv = wv;
            this.client = client;
        }

        /**
         * JavaScript interface calls arrive off the UI thread, so the load is posted to the
         * WebView. It reloads the client's lastGoodUrl, which is home until some page has
         * finished.
         */
        @JavascriptInterface
        public void retry() {
            if (wv == null) return;
            wv.post(new Runnable() {
                @Override public void run() {
                    try { wv.loadUrl(client.currentRetryTarget()); } catch (Throwable ignored) {}
                }
            });
        }
    }
}
