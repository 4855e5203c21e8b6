/*
 * One short test for each job in ../shared/jobs.md, each starting from MainActivity as Robolectric
 * builds it, plus the branches those jobs rest on. The WebView calls no client by itself here, so
 * each test calls the clients that MainActivity registered, as the WebView would.
 */
package ly.tawasul.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * Each test builds a fresh MainActivity through start(), then drives the WebView clients by hand.
 * Timing rests on idle() stepping the main looper while frames are paused.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The tests treat this host as one of the app's own, since a VIEW intent on it is loaded
     * rather than turned away. Its path has no meaning beyond being a distinct URL.
     */
    static final String OWN_LINK = "https://www.portal-alt.example/ar/credit/apply";

    /**
     * Every start() reassigns controller, activity and web, so a test that calls start() twice
     * checks only the newest activity. The earlier one is left as it was.
     */
    ActivityController<MainActivity> controller;
    MainActivity activity;
    ShadowWebView web;

    // Frames then follow the clock, so the splash fades take their real time.
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
    }

    void start(Intent intent) {
        // setup() runs the activity through create, start, resume and becoming visible. By the
        // time a test asserts, MainActivity has loaded its first URL and registered its clients.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // The shadow records loads, evaluated JavaScript, clients and history, which is what most
        // assertions read.
        web = shadowOf(activity.web);
    }

    void start() {
        start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    static Intent view(String url) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    }

    // Steps the clock in frames, since one jump would start an animation only at its end.
    static void idle(long ms) {
        // The loop rounds up to a whole 10 ms step: idle(250) runs 25 steps, and idle(5) still
        // runs one.
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    WebViewClient client() {
        // Every client call in the tests goes through the client MainActivity registered, since
        // nothing here calls it by itself.
        return web.getWebViewClient();
    }

    // The first visible commit, answered with the page's splash mode.
    void commit(String mode) {
        // The first commit makes MainActivity evaluate a script on the page. The next line answers
        // that script.
        client().onPageCommitVisible(activity.web, MainActivity.START_URL);
        // evaluateJavascript results arrive as JSON, so a string mode is passed quoted
        // ("\"intro\""), and a missing value is "null".
        web.getLastEvaluatedJavascriptCallback().onReceiveValue(mode);
    }

    int splash() {
        return activity.splash.getVisibility();
    }

    Intent started() {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        // A null means nothing was started.
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Only isForMainFrame varies. The URL is always START_URL, and the tests never read the
     * headers.
     */
    static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(MainActivity.START_URL); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void launchLoadsStartUrlUnderTheSplash() {
        start();
        assertEquals(MainActivity.START_URL, web.getLastLoadedUrl());
        WebSettings s = activity.web.getSettings();
        assertTrue(s.getJavaScriptEnabled());
        assertTrue(s.getDomStorageEnabled());
        assertTrue(s.getUserAgentString().endsWith("TawasulApp/1.4 TawasulCredit/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
        assertEquals(View.VISIBLE, splash());
        // The splash's word shows the app name before any page has painted.
        assertEquals(activity.getString(R.string.app_name), activity.word.getText().toString());
    }

    @Test
    public void logoShowsOnlyWhenThePageIsSlowToPaint() {
        // The logo starts transparent and appears only once SLOW_MS passes with no visible commit.
        start();
        assertEquals(0f, activity.logo.getAlpha(), 0);
        idle(MainActivity.SLOW_MS + 20);
        assertEquals(1f, activity.logo.getAlpha(), 0);

        // A second activity whose page commits 100 ms before SLOW_MS keeps the logo at alpha 0,
        // even 200 ms later.
        start();
        idle(MainActivity.SLOW_MS - 100);
        client().onPageCommitVisible(activity.web, MainActivity.START_URL);
        idle(200);
        assertEquals(0f, activity.logo.getAlpha(), 0);
    }

    @Test
    public void fadeHoldsAShownLogoForMinSplashMs() {
        start();
        idle(MainActivity.SLOW_MS + 50);
        // An empty mode makes MainActivity ask the page REPLAY_JS; the next line answers "false",
        // meaning the page does not replay.
        commit("\"\"");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        // Because the logo was already shown, the fade waits for MIN_SPLASH_MS: 100 ms before
        // that, the splash is still fully opaque. 500 ms later it is gone.
        idle(MainActivity.MIN_SPLASH_MS - 100);
        assertEquals(View.VISIBLE, splash());
        assertEquals(1f, activity.splash.getAlpha(), 0);
        idle(500);
        assertEquals(View.GONE, splash());
    }

    @Test
    public void pageSplashModeHandsOffQuickly() {
        start();
        // A non-empty splash mode needs no replay check; the native splash is gone within 200 ms.
        commit("\"intro\"");
        idle(200);
        assertEquals(View.GONE, splash());
    }

    @Test
    public void replayingPageHandsOffAndOtherwiseTheSplashFades() {
        start();
        // A "null" mode is treated like an empty one, so the next callback answers REPLAY_JS.
        // "true" hands off within 300 ms.
        commit("null");
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        idle(300);
        assertEquals(View.GONE, splash());

        start();
        commit("\"\"");
        // An empty mode leads straight to the replay question, which is why REPLAY_JS is the last
        // script evaluated.
        assertEquals(MainActivity.REPLAY_JS, web.getLastEvaluatedJavascript());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"false\"");
        // With no logo shown, the fade runs between 250 and 500 ms after the "false" answer.
        idle(250);
        assertEquals(View.VISIBLE, splash());
        idle(250);
        assertEquals(View.GONE, splash());
    }

    @Test
    public void finishWithoutCommitRunsTheExitOnce() {
        start();
        // When a page finishes before any visible commit, MainActivity runs the same exit step,
        // evaluating REPLAY_JS. A later commit then evaluates only FIT_JS, so the step never runs
        // twice.
        client().onPageFinished(activity.web, MainActivity.START_URL);
        assertEquals(MainActivity.REPLAY_JS, web.getLastEvaluatedJavascript());
        client().onPageCommitVisible(activity.web, MainActivity.START_URL);
        assertEquals(MainActivity.FIT_JS, web.getLastEvaluatedJavascript());
    }

    @Test
    public void splashHidesAfterNineSecondsAtTheLatest() {
        start();
        // With no commit at all, the splash still shows at 8.9 s and is gone by 10.4 s.
        idle(8900);
        assertEquals(View.VISIBLE, splash());
        idle(1500);
        assertEquals(View.GONE, splash());
    }

    @Test
    public void ownHostsStayAndOthersGoToAnotherApp() {
        start();
        // Host matching ignores case, so an upper-case own URL stays in the WebView (false) and
        // starts nothing.
        assertFalse(client().shouldOverrideUrlLoading(activity.web, "HTTPS://Credit-Portal.EXAMPLE/ar"));
        assertNull(started());

        String sub = "https://pay.credit-portal.example/x";
        // A subdomain of an own host counts as foreign. It is handed to another app as a VIEW
        // intent on the same URL, and true keeps the WebView off it.
        assertTrue(client().shouldOverrideUrlLoading(activity.web, sub));
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(sub, out.getDataString());

        // Non-web schemes such as mailto also leave through an outside app.
        assertTrue(client().shouldOverrideUrlLoading(activity.web, "mailto:help@credit-portal.example"));
        assertEquals("mailto", started().getData().getScheme());
    }

    @Test
    public void intentUrlsAreBrowsableWithoutComponentOrSelector() {
        start();
        assertTrue(client().shouldOverrideUrlLoading(activity.web,
                "intent://scan/#Intent;scheme=zxing;component=com.example/.Scan;SEL;package=com.example;end"));
        Intent out = started();
        assertTrue(out.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertNull(out.getComponent());
        assertNull(out.getSelector());
        assertEquals("zxing", out.getScheme());
    }

    @Test
    public void unopenableAndMalformedLinksAreDropped() {
        start();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no app
        // resolves the intent. tel:123 must still be consumed without the exception escaping.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client().shouldOverrideUrlLoading(activity.web, "tel:123"));
        shadowOf(activity.getApplication()).checkActivities(false);
        // A link that Intent.parseUri rejects is consumed too, and nothing is started for either
        // link.
        assertTrue(client().shouldOverrideUrlLoading(activity.web, "intent:#Intent;X.bad=1;end"));
        assertNull(started());
    }

    @Test
    public void downloadsGoToAnotherApp() {
        start();
        String file = "https://credit-portal.example/files/contract.pdf";
        // Only the URL matters here. The user agent, disposition, MIME type and length are filler.
        web.getDownloadListener().onDownloadStart(file, "ua", "attachment", "application/pdf", 10);
        Intent out = started();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals(file, out.getDataString());
    }

    /**
     * One open-a-file request accepting any type. createIntent gives the GET_CONTENT intent the
     * test expects the picker to carry.
     */
    static final WebChromeClient.FileChooserParams PICK = new WebChromeClient.FileChooserParams() {
        public int getMode() { return MODE_OPEN; }
        public String[] getAcceptTypes() { return new String[]{"*/*"}; }
        public boolean isCaptureEnabled() { return false; }
        public CharSequence getTitle() { return null; }
        public String getFilenameHint() { return null; }
        public Intent createIntent() {
            return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*");
        }
    };

    // Keeps what the page's chooser callback was answered with.
    static class Answer implements ValueCallback<Uri[]> {
        /**
         * answered tells a callback given null apart from one never called.
         */
        boolean answered;
        Uri[] value;

        public void onReceiveValue(Uri[] v) { answered = true; value = v; }
    }

    @Test
    public void fileChooserOpensThePickerAndAnswersEachRequestOnce() {
        start();
        Answer first = new Answer(), second = new Answer();
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.web, first, PICK));
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // FILE_REQ is the request code that ties the picker's result back to the pending callback.
        assertEquals(MainActivity.FILE_REQ, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // A new request while one is pending answers the old callback with null first, so each
        // page callback is answered exactly once.
        assertTrue(web.getWebChromeClient().onShowFileChooser(activity.web, second, PICK));
        assertTrue(first.answered);
        assertNull(first.value);
        assertFalse(second.answered);

        Uri file = Uri.parse("content://media/external/file/7");
        // RESULT_OK with a data URI reaches the pending callback as a one-element array, via
        // ShadowFileChooserParams.parseResult.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, second.value);

        Answer third = new Answer();
        web.getWebChromeClient().onShowFileChooser(activity.web, third, PICK);
        // A cancel still answers the pending callback, with null, so the page is not left waiting.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertTrue(third.answered);
        assertNull(third.value);
    }

    @Test
    public void fileChooserWithoutPickerAppHoldsNoCallback() {
        start();
        shadowOf(activity.getApplication()).checkActivities(true);
        Answer cb = new Answer();
        // When no picker app exists, the chooser returns false and keeps no callback. Per the
        // WebChromeClient contract, WebView itself then handles that callback.
        assertFalse(web.getWebChromeClient().onShowFileChooser(activity.web, cb, PICK));
        assertNull(activity.fileCallback);
    }

    @Test
    public void mainFrameErrorShowsTheOfflinePageOnce() {
        start();
        // Errors on subresources are ignored; only main-frame errors load the offline page.
        client().onReceivedError(activity.web, request(false), null);
        assertNull(web.getLastLoadDataWithBaseURL());

        client().onReceivedError(activity.web, request(true), null);
        ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
        assertEquals(MainActivity.START_URL, page.baseUrl);
        // The offline page loads with START_URL as its base and links back to it.
        assertTrue(page.data.contains("href='" + MainActivity.START_URL + "'"));
        client().onReceivedError(activity.web, request(true), null);
        // A second main-frame error loads nothing new, so the shadow's last record is the very
        // same object.
        assertSame(page, web.getLastLoadDataWithBaseURL());
        // The error also ends the splash within 400 ms.
        idle(400);
        assertEquals(View.GONE, splash());

        activity.web.loadUrl("https://credit-portal.example/other");
        // Back from past the offline page reloads START_URL instead of finishing.
        activity.onBackPressed();
        assertEquals(MainActivity.START_URL, web.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        start();
        // setCanGoBack fakes history. Back goes back while history exists, and finishes the
        // activity only when it is empty.
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void ownDeepLinksOpenAtStartAndWhileRunning() {
        start(view(OWN_LINK));
        assertEquals(OWN_LINK, web.getLastLoadedUrl());
        String next = "https://credit-portal.example/ar/credit/status";
        controller.newIntent(view(next));
        assertEquals(next, web.getLastLoadedUrl());
        // While running, a foreign VIEW link is ignored and the current page stays.
        controller.newIntent(view("https://other.example/x"));
        assertEquals(next, web.getLastLoadedUrl());

        start(view("https://other.example/x"));
        // Started on a foreign link, the app falls back to START_URL.
        assertEquals(MainActivity.START_URL, web.getLastLoadedUrl());
    }

    @Test
    public void recreationRestoresHistoryWithoutReloading() {
        start(view(OWN_LINK));
        // The shadow keeps history only through pushEntryToHistory, so this entry is what
        // saveInstanceState carries over.
        web.pushEntryToHistory(OWN_LINK);
        Bundle saved = new Bundle();
        controller.pause().stop().saveInstanceState(saved).destroy();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup(saved).get();
        // The shadow's restoreState shows the restored page as loaded; START_URL would mean a reload.
        assertEquals(OWN_LINK, shadowOf(again.web).getLastLoadedUrl());
    }

    // Leaves for the given time and comes back, and returns whether the splash replays.
    boolean awayFor(long ms) {
        // The clock moves only while stopped, so the gap between stop and restart is exactly ms.
        controller.pause().stop();
        ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
        controller.restart().start().resume();
        return splash() == View.VISIBLE;
    }

    @Test
    public void longAbsenceReplaysTheSplash() {
        start();
        commit("\"intro\"");
        idle(200);
        // 29 s away does not replay the splash, while 30 s does, so the threshold lies in between.
        assertFalse(awayFor(29000));
        assertTrue(awayFor(30000));
        // A page slow to answer REPLAY_JS gets the native logo again.
        idle(MainActivity.SLOW_MS + 20);
        assertEquals(1f, activity.logo.getAlpha(), 0);
    }

    @Test
    public void departuresTheAppCausedDoNotReplay() {
        start();
        // At 9.5 s the splash has timed out without any commit, and even a 60 s absence then does
        // not replay it.
        idle(9500);
        assertFalse(awayFor(60000));
        commit("\"intro\"");
        idle(200);
        // Leaving for an outside app, or through the offline page after a main-frame error, is not
        // counted as an absence.
        client().shouldOverrideUrlLoading(activity.web, "https://other.example/");
        assertFalse(awayFor(60000));
        client().onReceivedError(activity.web, request(true), null);
        assertFalse(awayFor(60000));
    }

    @Test
    public void lifecycleDrivesTheWebView() {
        start();
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, resuming switches the cache mode to LOAD_CACHE_ELSE_NETWORK.
        shadowOf(cm).setActiveNetworkInfo(null);
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.resume();
        assertTrue(web.wasOnResumeCalled());
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, activity.web.getSettings().getCacheMode());
        controller.pause().stop().destroy();
        assertTrue(web.wasDestroyCalled());
        // On destroy, the WebView is detached from its parent as well as destroyed.
        assertNull(activity.web.getParent());
    }

    @Test
    public void progressBarShowsOnlyAfterTheFirstLoad() {
        start();
        // Progress before the first commit keeps the bar hidden, since the splash covers that
        // load.
        web.getWebChromeClient().onProgressChanged(activity.web, 40);
        assertEquals(View.GONE, activity.bar.getVisibility());
        commit("\"intro\"");
        web.getWebChromeClient().onProgressChanged(activity.web, 40);
        assertEquals(View.VISIBLE, activity.bar.getVisibility());
        web.getWebChromeClient().onProgressChanged(activity.web, 100);
        assertEquals(View.GONE, activity.bar.getVisibility());
    }

    @Test
    public void sidewaysScrollIsUndoneAndFitJsReapplied() {
        start();
        // Sideways scroll is reset to 0 while vertical scroll is kept.
        activity.web.scrollTo(40, 25);
        assertEquals(0, activity.web.getScrollX());
        assertEquals(25, activity.web.getScrollY());
        commit("\"intro\"");
        // FIT_JS is evaluated again on each later commit and finish, not only on the first page.
        client().onPageCommitVisible(activity.web, OWN_LINK);
        assertEquals(MainActivity.FIT_JS, web.getLastEvaluatedJavascript());
        client().onPageFinished(activity.web, OWN_LINK);
        assertEquals(MainActivity.FIT_JS, web.getLastEvaluatedJavascript());
    }
}
