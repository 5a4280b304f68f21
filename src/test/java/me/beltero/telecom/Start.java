package me.beltero.telecom;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

// The start: Robolectric stands in for an Android device here. This launches the app as Android
// does, from the manifest's launcher entry, and prints what comes up: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void main() {
        Activity shown = launch();
        System.out.println(shown.getClass().getSimpleName() + " (" + shown.getTitle() + ") is on screen:");
        print(shown.findViewById(android.R.id.content));
    }

    /**
     * This is null when the manifest has no launcher entry, in which case launch returns null.
     */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("me.beltero.telecom");
    }

    // Follows each activity that the launcher entry starts; returns the last one.
    static Activity launch() {
        Intent intent = launcher();
        Activity shown = null;
        // getNextStartedActivity removes each intent as it is read. The loop ends at the first
        // activity that starts nothing.
        while (intent != null) {
            shown = open(intent).get();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        return shown;
    }

    static ActivityController<? extends Activity> open(Intent intent) {
        // A device has a WebView package installed; Capacitor's bridge checks its version.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "140.0.0.0";
        // This is set before every build, so each activity in a chain finds a WebView package.
        ShadowWebView.setCurrentWebViewPackage(webView);
        try {
            // The intent must name a component: a null component throws NullPointerException, and
            // an unknown class becomes IllegalStateException.
            Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs the activity through create, start, postCreate, resume and visible, as a
            // real launch does.
            return Robolectric.buildActivity(type, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hidden views and all their children are skipped. Fields print their hint, and other
     * TextViews, buttons included, print their text.
     */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof EditText) {
            System.out.println("  field: " + ((EditText) v).getHint());
        } else if (v instanceof TextView) {
            System.out.println("  " + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
