/*
 * Starts the app as the launcher would, by asking the package manager for the package's launch
 * intent. It checks that MainActivity finishes and hands over to the Text screen. That screen must
 * show the text panel, hide the picture panel and mark drawer item 1.
 */
package yuh.secret_base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

// 如 Android 一樣從啟動程式開始: 先 MainActivity, 再到文字加密的頁面
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        // Resolves the activity class from the intent's component name, so start works for
        // whichever activity an intent targets. The unchecked cast assumes that class is an
        // Activity.
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void launcherOpensTheTextScreen() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("yuh.secret_base64");
        Activity launcher = start(launch);
        assertTrue(launcher.isFinishing());

        Activity screen = start(Shadows.shadowOf(launcher).getNextStartedActivity());
        assertEquals(Text.class, screen.getClass());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.text_encrypt).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.Picture_Encrypt).getVisibility());
        assertTrue(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().getItem(1).isChecked());
        // Prints which launcher activity led to which screen and its title, as a readable trace of
        // the run.
        System.out.println("Started " + launch.getComponent().getShortClassName() + ", showing "
                + screen.getClass().getSimpleName() + " (" + screen.getTitle() + ")");
    }
}
