/*
 * Hosts the credit portal in a full-screen WebView, with a thin progress bar and a native splash
 * overlay drawn above it, and decides for every navigation whether it stays in the WebView or goes
 * to another app. onCreate builds the views, configures the WebView and its two clients, then
 * loads a saved state, an own-host deep link or START_URL. Exiting the splash runs on shared
 * state: firstLoadDone is set on the first visible commit or finish, the splash tag "hiding" stops
 * fades from overlapping, and splashStart sets a minimum logo time. Lifecycle callbacks record
 * time spent in the background and leftOnPurpose, so the splash replays only after a long absence
 * the app did not cause. showingError marks the inline offline page.
 */
package ly.tawasul.app;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends Activity {

    /**
     * Used as the first load, as the retry and back target from the offline page, and as that
     * page's base URL.
     */
    static final String START_URL = "https://credit-portal.example/ar/credit";

    /**
     * isOwn matches these exactly, ignoring case, so any other subdomain counts as foreign and
     * opens outside the app.
     */
    static final String[] OWN_HOSTS = {
            "credit-portal.example", "www.credit-portal.example",
            "portal-alt.example", "www.portal-alt.example"
    };

    /**
     * Request code that links the file chooser's startActivityForResult to its branch in
     * onActivityResult.
     */
    static final int FILE_REQ = 41;

    // Injected style that keeps the page from scrolling sideways.
    static final String FIT_JS =
            "(function(){function add(){if(document.getElementById('tw-fit'))return;var st=document.createElement('style');st.id='tw-fit';st.textContent='html,body{overflow-x:hidden;overflow-x:clip!important;max-width:100%!important;overscroll-behavior-x:none}';(document.head||document.documentElement).appendChild(st);}add();if(!window.__twFit&&document.head){window.__twFit=1;new MutationObserver(add).observe(document.head,{childList:true});}window.scrollTo(0,window.scrollY);})();";

    // Reads the mode of the page's own splash element, if it has one.
    static final String MODE_JS =
            "(function(){var e=document.getElementById('tw-splash');return e&&e.getAttribute('data-mode')||''})()";

    // Asks the page to replay its own intro; yields 'true' when it does.
    static final String REPLAY_JS =
            "(function(){try{return window.__twReplay?String(window.__twReplay()):'false'}catch(e){return 'false'}})()";

    // Time away after which coming back replays the splash.
    static final long REPLAY_AFTER_MS = 30000;
    // Shortest time the native logo stays up once shown.
    static final long MIN_SPLASH_MS = 950L;
    static final long SLOW_MS = 650L;
    /**
     * Set whenever this activity starts another app (file picker, external link). Cleared in
     * onRestart and onNewIntent, so it exempts only one departure from the splash replay.
     */
    boolean leftOnPurpose;
    /**
     * Uptime at the last onStop. It stays 0 until the first stop, and onRestart treats 0 as "never
     * away".
     */
    long stoppedAt;

    WebView web;
    ProgressBar bar;
    View splash;
    ImageView logo;
    TextView word;
    /**
     * Pending chooser callback. At most one is held, and each is answered exactly once: with a
     * result, or with null when replaced.
     */
    ValueCallback<Uri[]> fileCallback;
    /**
     * Uptime when the native logo appeared. 0 means it is not shown, which lets startNativeLogo
     * run and gives hideSplash no minimum hold.
     */
    long splashStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);

        web = new WebView(this) {
            // Any horizontal scroll is undone, so the page only moves vertically.
            @Override
            protected void onScrollChanged(int l, int t, int ol, int ot) {
                // scrollTo fires this method again with l = 0, so that second call reaches super.
                if (l != 0) { scrollTo(0, t); return; }
                super.onScrollChanged(l, t, ol, ot);
            }
        };
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        web.setBackgroundColor(Color.WHITE);
        // The WebView is added first, so the bar and splash added later draw on top of it.
        root.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(100);
        bar.setVisibility(View.GONE);
        // A 3 dp strip across the top edge, overlaid on the page.
        root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));

        LinearLayout layer = new LinearLayout(this);
        layer.setOrientation(LinearLayout.VERTICAL);
        layer.setGravity(Gravity.CENTER);
        layer.setBackground(splashBackground());
        // Clickable so touches on the splash are consumed and do not reach the WebView underneath.
        layer.setClickable(true);

        logo = new ImageView(this);
        logo.setImageResource(R.drawable.logo_anim);
        layer.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(112)));

        word = new TextView(this);
        word.setText(R.string.app_name);
        word.setTextColor(Color.WHITE);
        word.setTextSize(30);
        word.setTypeface(Typeface.DEFAULT_BOLD);
        word.setGravity(Gravity.CENTER);
        word.setAlpha(0f);
        // The word starts invisible and 14 dp low; startNativeLogo slides it up and fades it in.
        word.setTranslationY(dp(14));

        // Transparent until startNativeLogo() shows it.
        logo.setAlpha(0f);
        LinearLayout.LayoutParams wp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        wp.topMargin = dp(4);
        layer.addView(word, wp);

        // Added last, so the splash covers both the page and the bar until it is hidden.
        splash = layer;
        root.addView(layer, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);

        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setLoadWithOverviewMode(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setTextZoom(100);
        s.setUseWideViewPort(true);
        s.setSupportZoom(false);
        s.setMediaPlaybackRequiresUserGesture(true);
        // Keeps the default user agent and adds app tokens at the end.
        s.setUserAgentString(s.getUserAgentString() + " TawasulApp/1.4 TawasulCredit/1.0");
        // Rasterises the page while off screen, trading memory for smoother drawing.
        s.setOffscreenPreRaster(true);
        // Cache mode depends on connectivity. It is refreshed again on resume, on every own-host
        // navigation and before reloading from back.
        refreshCacheMode();
        setRendererImportant();

        bar.setProgressTintList(ColorStateList.valueOf(Color.parseColor("#F2B544")));
        bar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.TRANSPARENT));

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // true means the link was sent outside, false lets the WebView load it itself.
                return handleUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Any navigation other than a data: URL clears the offline flag.
                if (!url.startsWith("data:")) showingError = false;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                // Re-applies the width fix; on the first paint, decides how the splash leaves.
                view.evaluateJavascript(FIT_JS, null);
                // Only the first commit decides how the splash leaves; later pages only get FIT_JS
                // again.
                if (firstLoadDone) return;
                firstLoadDone = true;
                // Cancels a native logo start that may still be pending, since the page is now
                // painting.
                ui.removeCallbacks(slowStart);
                view.evaluateJavascript(MODE_JS, new ValueCallback<String>() {
                    @Override public void onReceiveValue(String v) {
                        // The result arrives JSON-encoded, so a string comes wrapped in quotes,
                        // e.g. "\"intro\"" becomes intro. A non-empty mode other than null means
                        // the page shows its own splash, so the native one fades out at once.
                        String m = v == null ? "" : v.replace("\"", "");
                        if (m.length() > 0 && !m.equals("null")) handOffToWeb(0);
                        else playWebOrFade();
                    }
                });
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(FIT_JS, null);
                // Shares firstLoadDone with onPageCommitVisible, so the splash exit runs only once
                // whichever callback comes first.
                if (!firstLoadDone) {
                    // The page finished without a visible commit: the splash still has to go.
                    firstLoadDone = true;
                    playWebOrFade();
                }
                // Writes cookies to storage after each finished page.
                CookieManager.getInstance().flush();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Only main-frame failures replace the page; failed images or scripts leave it
                // alone.
                if (req.isForMainFrame()) showOffline();
            }

            @Override
            public void onReceivedError(WebView view, int code, String desc, String failingUrl) {
                // Older callback with no request object; matching the failing URL against the
                // current URL stands in for the main-frame check.
                if (failingUrl != null && failingUrl.equals(view.getUrl())) showOffline();
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int p) {
                bar.setProgress(p);
                // The bar only shows once the first load is done.
                bar.setVisibility(p < 100 && firstLoadDone ? View.VISIBLE : View.GONE);
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb,
                                             FileChooserParams params) {
                // A new request while one is pending answers the old callback with null before
                // replacing it.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = cb;
                try {
                    // Set before the picker opens, so coming back from it does not replay the
                    // splash.
                    leftOnPurpose = true;
                    startActivityForResult(params.createIntent(), FILE_REQ);
                    return true;
                } catch (ActivityNotFoundException e) {
                    fileCallback = null;
                    // false tells the WebView no chooser was shown, and the dropped callback is
                    // not held.
                    return false;
                }
            }
        });

        // Downloads are handed to an external app.
        web.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String ua, String disp, String mime, long len) {
                openExternal(url);
            }
        });

        // A page that has not painted within SLOW_MS gets the native logo; the first visible
        // commit removes this post.
        ui.postDelayed(slowStart, SLOW_MS);

        // Safety net: the splash is hidden after nine seconds at the latest.
        new Handler().postDelayed(new Runnable() {
            // hideSplash returns at once if the splash is already gone or fading, so this timer
            // does nothing after a normal exit.
            @Override public void run() { hideSplash(); }
        }, 9000);

        // restoreState brings back the back/forward history. A fresh start follows a deep link
        // only when its host is one of OWN_HOSTS; otherwise START_URL loads.
        if (savedInstanceState != null) {
            web.restoreState(savedInstanceState);
        } else {
            Intent i = getIntent();
            Uri data = i != null ? i.getData() : null;
            web.loadUrl(data != null && isOwn(data) ? data.toString() : START_URL);
        }
    }

    // Converts dp to pixels.
    int dp(int v) {
        // Rounds to the nearest pixel, e.g. dp(3) at density 2.75 is 3 × 2.75 + 0.5 = 8.75, which
        // truncates to 8.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    // Vertical green gradient with a radial highlight near the top.
    Drawable splashBackground() {
        GradientDrawable base = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{ Color.parseColor("#0B5D3B"), Color.parseColor("#0A5536") });
        GradientDrawable halo = new GradientDrawable();
        halo.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // The second colour has the same RGB with zero alpha, so the halo fades to transparent at
        // its edge.
        halo.setColors(new int[]{ Color.parseColor("#11774C"), Color.parseColor("#0011774C") });
        halo.setGradientCenter(0.5f, 0.28f);
        // The radius scales with the screen, e.g. 1080 px wide gives 777.6 px.
        halo.setGradientRadius(getResources().getDisplayMetrics().widthPixels * 0.72f);
        return new LayerDrawable(new Drawable[]{ base, halo });
    }

    // Shows the native logo; removed once the page first paints.
    final Handler ui = new Handler();
    final Runnable slowStart = new Runnable() {
        @Override public void run() { startNativeLogo(); }
    };
    /**
     * Set once and never cleared. It also gates the progress bar and the splash replay in
     * onRestart.
     */
    boolean firstLoadDone = false;

    void startNativeLogo() {
        // Runs only once per splash showing; replaySplash resets splashStart to allow the next
        // one.
        if (splashStart != 0) return;
        splashStart = SystemClock.uptimeMillis();
        logo.setAlpha(1f);
        logo.setScaleX(1f);
        logo.setScaleY(1f);
        // Restarts the logo animation from its first frame.
        if (logo.getDrawable() instanceof AnimatedVectorDrawable) {
            AnimatedVectorDrawable av = (AnimatedVectorDrawable) logo.getDrawable();
            av.reset();
            av.start();
        }
        word.setAlpha(0f);
        word.setTranslationY(dp(14));
        // The word begins 520 ms after the logo and takes 380 ms, so it settles 900 ms in.
        word.animate().alpha(1f).translationY(0)
            .setStartDelay(520).setDuration(380).setInterpolator(new DecelerateInterpolator(2f)).start();
    }

    // Fades the native splash out quickly, leaving the page's own splash on screen.
    void handOffToWeb(long hideAfterMs) {
        // The tag makes hideSplash skip while this quicker fade runs. The end action clears it and
        // restores alpha so the layer can be shown again later.
        splash.setTag("hiding");
        splash.animate().alpha(0f).setStartDelay(hideAfterMs).setDuration(160)
            .withEndAction(new Runnable() { public void run() {
                splash.setVisibility(View.GONE); splash.setTag(null); splash.setAlpha(1f);
            }}).start();
    }

    // Hands off to the page if it replays its intro, otherwise fades the splash out.
    void playWebOrFade() {
        // A fixed 60 ms pause before the overlay fades, used only when the page does replay.
        final long delay = 60;
        // web is null only before onCreate has created it; the splash then just fades.
        if (web == null) { hideSplash(); return; }
        web.evaluateJavascript(REPLAY_JS, new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                // The JSON result of REPLAY_JS is "\"true\"" on success, which contains true;
                // null, 'false' or a thrown error all fall back to a plain fade.
                if (v != null && v.contains("true")) handOffToWeb(delay);
                else hideSplash();
            }
        });
    }

    // Puts the splash back up after a long absence.
    void replaySplash() {
        // Cancelling means pending fades never reach their end actions, which would otherwise set
        // the splash back to GONE.
        splash.animate().cancel();
        logo.animate().cancel();
        word.animate().cancel();
        splash.setTag(null);
        splash.setAlpha(1f);
        splash.setVisibility(View.VISIBLE);
        // With splashStart at 0 the replay has no minimum hold until startNativeLogo runs again
        // from slowStart; a page that answers within SLOW_MS takes the splash away before that.
        splashStart = 0;
        ui.postDelayed(slowStart, SLOW_MS);
        playWebOrFade();
    }

    // Fades the splash out, keeping a shown logo up for at least MIN_SPLASH_MS.
    void hideSplash() {
        // Skips if the splash is hidden or a fade already holds the tag, so repeated calls are
        // harmless.
        if (splash.getVisibility() != View.VISIBLE || splash.getTag() != null) return;
        splash.setTag("hiding");
        // Example: logo shown at 1000 ms and hidden at 1300 ms gives 950 − 300 = 650 ms of delay;
        // after 2000 ms the max gives 0.
        final long delay = splashStart == 0 ? 0
            : Math.max(0, MIN_SPLASH_MS - (SystemClock.uptimeMillis() - splashStart));
        // The logo grows 18% with the same delay and duration as the fade, so both move together.
        logo.animate().scaleX(1.18f).scaleY(1.18f)
            .setStartDelay(delay).setDuration(340).setInterpolator(new DecelerateInterpolator(2f)).start();
        splash.animate().alpha(0f)
            .setStartDelay(delay).setDuration(340).setInterpolator(new DecelerateInterpolator(1.5f))
            .withStartAction(new Runnable() { public void run() {
                // Hardware layer only for the duration of the fade.
                splash.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }})
            .withEndAction(new Runnable() { public void run() {
                splash.setVisibility(View.GONE);
                splash.setLayerType(View.LAYER_TYPE_NONE, null);
                splash.setTag(null);
                // Resets alpha and logo scale so replaySplash can show the layer fully again.
                splash.setAlpha(1f);
                logo.setScaleX(1f); logo.setScaleY(1f);
            }}).start();
    }

    /**
     * Any failure to query connectivity counts as online, which keeps the default cache mode.
     */
    boolean online() {
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo n = cm == null ? null : cm.getActiveNetworkInfo();
            return n != null && n.isConnected();
        } catch (Exception e) { return true; }
    }

    void refreshCacheMode() {
        if (web == null) return;
        // Prefers the cache while offline.
        web.getSettings().setCacheMode(
                online() ? WebSettings.LOAD_DEFAULT : WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    // Raises the renderer priority where the API exists.
    void setRendererImportant() {
        // Below API 26 nothing is set. The call goes through reflection, so if it cannot be found
        // or invoked the default priority stays.
        if (Build.VERSION.SDK_INT < 26) return;
        try {
            WebView.class
                .getMethod("setRendererPriorityPolicy", int.class, boolean.class)
                .invoke(web, WebView.RENDERER_PRIORITY_IMPORTANT, false);
        } catch (Exception ignored) {
        }
    }

    boolean isOwn(Uri uri) {
        // Links such as mailto: have no host and are treated as foreign.
        String h = uri.getHost();
        if (h == null) return false;
        for (String own : OWN_HOSTS) if (h.equalsIgnoreCase(own)) return true;
        return false;
    }

    boolean handleUrl(String url) {
        Uri uri = Uri.parse(url);
        // Lowercases the scheme so HTTPS and https match; a missing scheme becomes "" and counts
        // as not web.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean isWeb = scheme.equals("https") || scheme.equals("http");
        if (!isWeb || !isOwn(uri)) {
            openExternal(url);
            return true;
        }
        // Picks the cache mode for the current network before the WebView loads the page.
        refreshCacheMode();
        return false;
    }

    void openExternal(String url) {
        // Marks the departure as intended, so coming back does not replay the splash.
        leftOnPurpose = true;
        try {
            Intent in;
            // intent: URLs are parsed into a full Intent instead of being viewed as a plain URI.
            if (url.startsWith("intent:")) {
                // Only browsable targets, never an explicit component or selector.
                in = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                in.addCategory(Intent.CATEGORY_BROWSABLE);
                in.setComponent(null);
                in.setSelector(null);
            } else {
                in = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            }
            // A parse error in an intent: URL or no matching app both end in the catch below.
            startActivity(in);
        } catch (Exception ignored) {
            // Nothing can handle the link.
        }
    }

    /**
     * true while the built-in offline page is loaded. It stops showOffline from running twice and
     * makes back and onRestart treat that page specially.
     */
    boolean showingError = false;

    // Shows a built-in offline page with a retry link.
    void showOffline() {
        if (showingError) return; // already showing it
        showingError = true;
        // Removes the splash first so the offline message is visible even on a failed first load.
        hideSplash();
        String html = "<!doctype html><html dir='rtl' lang='ar'><head><meta charset='utf-8'>"
            + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
            + "<style>body{margin:0;min-height:100vh;display:flex;align-items:center;justify-content:center;"
            + "font-family:sans-serif;background:#E2EFE7;color:#13231C;text-align:center}"
            + "div{padding:32px}h1{font-size:22px;margin:0 0 10px}p{font-size:16px;line-height:1.7;margin:0 0 24px}"
            + "a{display:inline-block;background:#0B5D3B;color:#fff;text-decoration:none;font-weight:bold;"
            + "padding:14px 32px;border-radius:12px;font-size:17px}</style></head><body><div>"
            + "<h1>لا يوجد اتصال بالإنترنت</h1>"
            + "<p>تأكد من الإنترنت ثم حاول مرة أخرى.</p>"
            + "<a href='" + START_URL + "'>إعادة المحاولة</a>"
            + "</div></body></html>";
        // With START_URL as the base, the inline page has that origin and its link reloads the
        // portal.
        web.loadDataWithBaseURL(START_URL, html, "text/html", "utf-8", null);
    }

    void handleIntent(Intent intent) {
        Uri d = intent.getData();
        // Only own-host links reload the WebView; any other data is ignored.
        if (d != null && isOwn(d)) web.loadUrl(d.toString());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_REQ && fileCallback != null) {
            // parseResult gives the picked URIs, or null when the user cancelled. Clearing
            // fileCallback lets the next chooser start fresh.
            Uri[] out = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
            fileCallback.onReceiveValue(out);
            fileCallback = null;
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        if (showingError) {
            // Back from the offline page reloads the start page.
            showingError = false;
            // Refreshes the cache mode before retrying, so a restored connection loads from the
            // network.
            refreshCacheMode();
            web.loadUrl(START_URL);
            return;
        }
        // Walks the WebView history first and leaves the activity only when there is none.
        if (web.canGoBack()) web.goBack();
        else super.onBackPressed();
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // Pairs with restoreState in onCreate to keep history across recreation.
        web.saveState(out);
    }

    @Override
    protected void onStop() {
        super.onStop();
        stoppedAt = SystemClock.uptimeMillis();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Example: stopped at 10 000 ms and restarted at 45 000 ms gives 35 000 ≥ 30 000, so away
        // is true.
        boolean away = stoppedAt != 0
                && SystemClock.uptimeMillis() - stoppedAt >= REPLAY_AFTER_MS;
        // Replays only after a long absence the app did not start, once the first page has loaded,
        // and not over the offline page.
        if (away && !leftOnPurpose && firstLoadDone && !showingError) replaySplash();
        leftOnPurpose = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Clears the flag before handling the link this intent carries.
        leftOnPurpose = false;
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // web.onPause pauses the WebView while the activity is not in the foreground.
        web.onPause();
        // Persists the session cookies while the app is in the background.
        CookieManager.getInstance().flush();
    }

    @Override
    protected void onResume() {
        super.onResume();
        web.onResume();
        // Connectivity may have changed while away, so the cache mode is chosen again.
        refreshCacheMode();
    }

    @Override
    protected void onDestroy() {
        if (web != null) {
            ViewGroup parent = (ViewGroup) web.getParent();
            // Detaches the WebView from the root before destroying it.
            parent.removeView(web);
            web.destroy();
        }
        super.onDestroy();
    }
}
