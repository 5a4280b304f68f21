/*
 * These Robolectric tests drive MainActivity's WebView through the WebViewClient and
 * WebChromeClient it installs. Each test starts signed in with token "t1", so the first load is
 * HOME with "?_t=t1" appended. Tests call the client callbacks directly with hand-made requests,
 * errors and results. They then read back state from the shadows: the last loadUrl, the last
 * loadDataWithBaseURL fallback page and the queue of started activities. Stub callbacks append to
 * the shared got list, so one assertion can check both what fired and in what order.
 */
package me.beltero.telecom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PortalTest {

    private static final String HOME = "https://box-portal.example/agent/box_cp.php";

    /**
     * The controller is kept so tests can drive the lifecycle and deliver new intents. It also
     * lets them fetch the activity again after its WebView is replaced.
     */
    private ActivityController<? extends Activity> controller;
    private MainActivity main;
    private WebView wv;
    private WebViewClient client;
    private WebChromeClient chrome;
    /**
     * This list is filled only by stub callbacks, in call order. promptsAndRequestsGetNothing
     * clears it partway through so that earlier JsResult completions do not mix with the
     * permission answers.
     */
    private final List<Object> got = new ArrayList<>();
    /**
     * Every JsResult built here reports through this receiver. In alertAndConfirmDialogs the
     * confirmed alert and the confirmed ok result are the only two that reach got.
     */
    private final JsResult.ResultReceiver receiver = new JsResult.ResultReceiver() {
        @Override public void onJsResultComplete(JsResult result) { got.add(result); }
    };

    @Before
    public void signedIn() {
        start(new Intent().putExtra("telecom.token", "t1"));
    }

    private void start(Intent intent) {
        // The session is set before the activity opens, because a signed-out MainActivity finishes
        // and starts LoginActivity instead (see SignInTest).
        TelecomApp.signIn("agent");
        controller = Start.open(intent.setClass(RuntimeEnvironment.getApplication(), MainActivity.class));
        main = (MainActivity) controller.get();
        wv = main.getBridge().getWebView();
        // Draining the main looper lets work the activity posted run first, including the initial
        // load, before the clients and the loaded URL are read.
        idle();
        client = shadowOf(wv).getWebViewClient();
        chrome = shadowOf(wv).getWebChromeClient();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String loaded() {
        return shadowOf(wv).getLastLoadedUrl();
    }

    private ShadowWebView.LoadDataWithBaseURL fallback() {
        return shadowOf(wv).getLastLoadDataWithBaseURL();
    }

    /**
     * Each call pops one intent from the application's queue of started activities, or returns
     * null when none was started.
     */
    private static Intent started() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private ConnectivityManager.NetworkCallback network() {
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // This takes the first registered callback; pauseResumeDestroy shows that exactly one is
        // registered while the activity runs.
        return shadowOf(cm).getNetworkCallbacks().iterator().next();
    }

    /**
     * Only the URL and the main-frame flag vary in this stub request; its headers are null.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    private void fail(boolean mainFrame, final int code) {
        // The error is reported against whatever URL was loaded last, so the client sees it as the
        // failure of the current page.
        client.onReceivedError(wv, request(loaded(), mainFrame), new WebResourceError() {
            @Override public int getErrorCode() { return code; }
            @Override public CharSequence getDescription() { return "failed"; }
        });
    }

    private void httpError(boolean mainFrame, int status) {
        client.onReceivedHttpError(wv, request(HOME, mainFrame),
            new WebResourceResponse("text/html", "UTF-8", status, "Error", null, null));
    }

    @Test
    public void portalStartIsLockedDown() {
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
        WebSettings ws = wv.getSettings();
        assertFalse(ws.getAllowFileAccess());
        assertFalse(ws.getAllowContentAccess());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, ws.getMixedContentMode());
        assertFalse(ws.supportZoom());
        assertEquals("TelecomWebViewClient", client.getClass().getSimpleName());
        assertEquals("TelecomWebChromeClient", chrome.getClass().getSimpleName());
        assertNotNull(shadowOf(wv).getJavascriptInterface("TelecomRetry"));
        // Even with zoom, file and content access locked down, the token still rides on the first
        // load as the _t query parameter.
        assertEquals(HOME + "?_t=t1", loaded());
    }

    @Test
    public void startWithoutTokenLoadsHome() {
        // With no token extra, the home page loads without a query string.
        start(new Intent());
        assertEquals(HOME, loaded());
    }

    @Test
    public void portalAndInlineLinksStayInWebView() {
        assertFalse(client.shouldOverrideUrlLoading(wv, "https://box-portal.example/agent/list.php"));
        assertFalse(client.shouldOverrideUrlLoading(wv, request("https://cdn.box-portal.example/a", true)));
        // Non-network schemes such as data, about, blob, javascript and file also return false, so
        // the WebView handles them and no outside app is started.
        for (String url : new String[] {"data:text/html,x", "about:blank", "blob:https://box-portal.example/1",
                "javascript:void(0)", "file:///sdcard/x"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(wv, url));
        }
        assertNull(started());
    }

    @Test
    public void otherLinksGoToOtherApps() {
        assertTrue(client.shouldOverrideUrlLoading(wv, request("https://maps.example/p", true)));
        Intent web = started();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("https://maps.example/p", web.getDataString());
        assertTrue((web.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue(client.shouldOverrideUrlLoading(wv, "tel:+15550100"));
        Intent tel = started();
        assertEquals(Intent.ACTION_VIEW, tel.getAction());
        assertEquals("tel:+15550100", tel.getDataString());
        // For an intent: URI the client must add the BROWSABLE category and clear the component
        // and the selector, so the page cannot pick the app that receives it.
        assertTrue(client.shouldOverrideUrlLoading(wv,
            "intent://scan/#Intent;scheme=zxing;component=com.other/.Grab;SEL;action=android.intent.action.SEND;end"));
        Intent ext = started();
        assertTrue(ext.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(ext.getComponent());
        assertNull(ext.getSelector());
        assertTrue((ext.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void linkNoAppTakesIsSwallowed() {
        // With checkActivities on, starting an activity that nothing resolves throws. The client
        // still reports the link as handled, and nothing is recorded as started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(wv, "mailto:help@box-portal.example"));
        assertNull(started());
    }

    @Test
    public void mainFrameFailures() {
        // The first main-frame failure after start reloads HOME without the token. A second
        // failure before any new page start writes no fallback. After onPageStarted a failure
        // writes the offline page, and each later start-plus-failure writes a fresh copy of it.
        fail(true, WebViewClient.ERROR_TIMEOUT);
        assertEquals(HOME, loaded());
        fail(true, WebViewClient.ERROR_HOST_LOOKUP);
        assertNull(fallback());
        client.onPageStarted(wv, HOME, null);
        fail(true, WebViewClient.ERROR_CONNECT);
        assertTrue(fallback().data.contains("Something went wrong"));
        assertTrue(fallback().data.contains("window.TelecomRetry.retry()"));
        assertTrue(fallback().data.contains("Try again"));
        ShadowWebView.LoadDataWithBaseURL offline = fallback();
        client.onPageStarted(wv, HOME, null);
        fail(true, WebViewClient.ERROR_TIMEOUT);
        assertNotSame(offline, fallback());
    }

    @Test
    public void errorsThatKeepThePage() {
        fail(false, WebViewClient.ERROR_HOST_LOOKUP);
        fail(false, WebViewClient.ERROR_TIMEOUT);
        // Subframe errors, a main-frame 404 and a subframe 503 all leave the page as it is. A
        // main-frame 502 replaces it with the fallback.
        httpError(true, 404);
        httpError(false, 503);
        assertNull(fallback());
        assertEquals(HOME + "?_t=t1", loaded());
        httpError(true, 502);
        assertNotNull(fallback());
    }

    @Test
    public void sslErrorShowsFallbackAndGoneRendererGetsNewWebView() {
        client.onReceivedSslError(wv, new SslErrorHandler() {
            @Override public void cancel() { got.add("cancel"); }
        }, null);
        assertEquals(Arrays.asList("cancel"), got);
        assertNotNull(fallback());
        // Returning true keeps the app alive. After the looper idles, the old WebView is destroyed
        // and a new one loads HOME with the same token again.
        assertTrue(client.onRenderProcessGone(wv, null));
        idle();
        assertTrue(shadowOf(wv).wasDestroyCalled());
        WebView fresh = ((MainActivity) controller.get()).getBridge().getWebView();
        assertNotSame(wv, fresh);
        assertEquals(HOME + "?_t=t1", shadowOf(fresh).getLastLoadedUrl());
    }

    @Test
    public void tryAgainReloadsLastFinishedPage() throws Exception {
        Object retry = shadowOf(wv).getJavascriptInterface("TelecomRetry");
        Method method = retry.getClass().getMethod("retry");
        // Without the @JavascriptInterface annotation, the fallback page's script could not call
        // retry.
        assertNotNull(method.getAnnotation(JavascriptInterface.class));
        method.invoke(retry);
        idle();
        // Before any page has finished loading, retry falls back to HOME.
        assertEquals(HOME, loaded());
        client.onPageFinished(wv, HOME + "?page=2");
        // Finishes of data: and about:blank pages, such as the fallback or a blank page, do not
        // replace the remembered page, so retry reloads "?page=2".
        client.onPageFinished(wv, "data:text/html,x");
        client.onPageFinished(wv, "about:blank");
        method.invoke(retry);
        idle();
        assertEquals(HOME + "?page=2", loaded());
    }

    @Test
    public void networkBackTakesFallbackHome() {
        wv.loadUrl("about:blank");
        // onAvailable without a prior loss leaves the current page alone. After onLost, or after a
        // main-frame failure, the next onAvailable loads HOME.
        network().onAvailable(null);
        assertEquals("about:blank", loaded());
        network().onLost(null);
        network().onAvailable(null);
        assertEquals(HOME, loaded());
        fail(true, WebViewClient.ERROR_HOST_LOOKUP);
        wv.loadUrl("about:blank");
        network().onAvailable(null);
        assertEquals(HOME, loaded());
    }

    @Test
    public void backKey() {
        wv.loadUrl("about:blank");
        // On a page with no history, back loads HOME. With history it calls goBack once. At home
        // with no history it moves the task to the background instead of finishing.
        main.onBackPressed();
        assertEquals(HOME, loaded());
        shadowOf(wv).setCanGoBack(true);
        main.onBackPressed();
        assertEquals(1, shadowOf(wv).getGoBackInvocations());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        shadowOf(wv).setCanGoBack(false);
        main.onBackPressed();
        assertTrue(shadowOf(main).isTaskMovedToBack());
    }

    @Test
    public void newTokenWhileRunning() {
        // A new intent without a token keeps the current page; one with a new token reloads HOME
        // with that token.
        controller.newIntent(new Intent());
        idle();
        assertEquals(HOME + "?_t=t1", loaded());
        controller.newIntent(new Intent().putExtra("telecom.token", "t2"));
        idle();
        assertEquals(HOME + "?_t=t2", loaded());
    }

    @Test
    public void alertAndConfirmDialogs() {
        JsResult alert = new JsResult(receiver);
        // The alert is shown as a native dialog titled "Telecom", and its positive button confirms
        // the result.
        assertTrue(chrome.onJsAlert(wv, HOME, "Saved", alert));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Telecom", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        JsResult cancel = new JsResult(receiver);
        assertTrue(chrome.onJsConfirm(wv, HOME, "Delete?", cancel));
        // The negative button cancels a confirm; the positive button on a second confirm confirms
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(shadowOf(cancel).wasCancelled());
        JsResult ok = new JsResult(receiver);
        chrome.onJsConfirm(wv, HOME, "Delete?", ok);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Arrays.asList(alert, ok), got);
        assertTrue(alert.getResult() && ok.getResult());
    }

    @Test
    public void promptsAndRequestsGetNothing() {
        JsPromptResult prompt = new JsPromptResult(receiver);
        // The prompt is answered with an empty string, not its "agent" default, and the
        // beforeunload result is confirmed so that leaving proceeds.
        assertTrue(chrome.onJsPrompt(wv, HOME, "Name?", "agent", prompt));
        assertEquals("", prompt.getStringResult());
        JsResult unload = new JsResult(receiver);
        assertTrue(chrome.onJsBeforeUnload(wv, HOME, "Leave?", unload));
        assertTrue(unload.getResult());
        got.clear();
        chrome.onPermissionRequest(new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse(HOME); }
            @Override public String[] getResources() { return new String[] {RESOURCE_VIDEO_CAPTURE}; }
            @Override public void grant(String[] resources) { got.add("grant"); }
            @Override public void deny() { got.add("deny"); }
        });
        chrome.onGeolocationPermissionsShowPrompt(HOME, new GeolocationPermissions.Callback() {
            @Override public void invoke(String origin, boolean allow, boolean retain) { got.add(allow || retain); }
        });
        assertTrue(chrome.onShowFileChooser(wv, new ValueCallback<Uri[]>() {
            @Override public void onReceiveValue(Uri[] value) { got.add(value); }
        }, null));
        // The camera request is denied, geolocation is answered with allow and retain both false,
        // and the file chooser is claimed but given null. All three are recorded in that order.
        assertEquals(Arrays.asList("deny", false, null), got);
    }

    @Test
    public void pauseResumeDestroy() {
        controller.pause();
        assertTrue(shadowOf(wv).wasOnPauseCalled());
        controller.resume();
        assertTrue(shadowOf(wv).wasOnResumeCalled());
        ConnectivityManager cm = main.getSystemService(ConnectivityManager.class);
        // One network callback is registered while the activity runs, and destroying the activity
        // unregisters it.
        assertEquals(1, shadowOf(cm).getNetworkCallbacks().size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(cm).getNetworkCallbacks().isEmpty());
    }
}
