/*
 * The app's start here: Robolectric stands in for Android and starts MainActivity as the launcher
 * does, or with a VIEW intent on the link given as -Dlink=URL, then prints the URL that the WebView
 * loaded and whether the splash shows. Its name keeps it out of `mvn test`; -Dtest=StartApp runs it.
 */
package ly.tawasul.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        String link = System.getProperty("link", "");
        Intent intent = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        MainActivity app = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        System.out.println("loaded: " + shadowOf(app.web).getLastLoadedUrl());
        System.out.println("splash: "
                + (app.splash.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
    }
}
