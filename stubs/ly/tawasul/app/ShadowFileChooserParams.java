/*
 * Stand-in for the one part of Android's System WebView that the app calls and Robolectric lacks:
 * a Robolectric shadow of WebChromeClient.FileChooserParams.parseResult, which reads the file
 * picker's result. robolectric.properties registers it; it is built with the tests only.
 */
package ly.tawasul.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebChromeClient;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WebChromeClient.FileChooserParams.class)
public class ShadowFileChooserParams {

    // RESULT_OK with data gives the picked URIs: each item of its ClipData, else its data URI.
    // A cancel, or a result that carries neither, gives null.
    @Implementation
    protected static Uri[] parseResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK || data == null) return null;
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] out = new Uri[clip.getItemCount()];
            for (int i = 0; i < out.length; i++) out[i] = clip.getItemAt(i).getUri();
            return out;
        }
        return data.getData() == null ? null : new Uri[]{ data.getData() };
    }
}
