/*
 * Shared helpers for the Robolectric tests. They wait for background work by polling while running
 * main-looper tasks, and click a dialog item by its text. They also check drawer navigation, the
 * back-key leave dialog and the ad's lifecycle, exercise the password show, hide and clear
 * buttons, and read the snackbar text. Helpers that use the latest dialog must run right after the
 * step that opened it.
 */
package yuh.secret_base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

// 測試用: 等背景執行續的訊息, 點對話框的選項, 選單、返回鍵和廣告, 密碼的按鈕, 讀 Snackbar 的文字
class Ui {

    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 3000 times at 10 ms, about 30 seconds, idling the main looper each round so
        // posts from background threads run. The final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    static void chooseItem(String item) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(dialog).getItems();
        for (int i = 0; i < items.length; i++) {
            // Items are trimmed so labels with padding spaces still match, and the first match is
            // clicked.
            if (items[i].toString().trim().equals(item)) {
                shadowOf(dialog).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // The available items are listed to show why a choice was not found.
        throw new AssertionError(item + " not in " + java.util.Arrays.toString(items));
    }

    // 選單的項目開啟對應的頁面, 並關閉現在的頁面
    static void drawerOpens(Class<? extends Activity> screen, int item, Class<? extends Activity> next) {
        // The activity is built directly rather than through the launcher, so any screen can be
        // checked alone.
        Activity activity = Robolectric.buildActivity(screen).setup().get();
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
        assertEquals(next.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    // 返回鍵: "否" 留下, "是" 離開; 廣告跟著頁面載入、暫停、繼續、銷毀
    static void backKeyAndAd(Class<? extends Activity> screen, int adId) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        AdView ad = activity.findViewById(adId);
        // A request must exist after setup, so the ad is loaded when the screen is created.
        assertNotNull(ad.request);
        controller.pause();
        assertTrue(ad.paused);
        controller.resume();
        assertFalse(ad.paused);

        // Before the second press the activity must not be finishing, so the positive button keeps
        // the screen. The negative button must then close it.
        for (int button : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            assertFalse(activity.isFinishing());
            activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(activity.getString(R.string.leaving), shadowOf(dialog).getTitle());
            dialog.getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.isFinishing());
        // Destroying the activity must also destroy the ad.
        controller.destroy();
        assertTrue(ad.destroyed);
    }

    // 顯示、隱藏、清除密碼: 沒有密碼時的 Snackbar, 兩個按鈕互換
    static void showHideAndClearPassword(Activity activity, int passwordId, int showId, int hideId, int clearId) {
        EditText password = activity.findViewById(passwordId);
        View show = activity.findViewById(showId), hide = activity.findViewById(hideId);
        // With an empty password, show only displays a snackbar and the hide button stays
        // invisible.
        show.performClick();
        assertEquals("沒有密碼可以顯示", snackbar(activity));
        assertEquals(View.INVISIBLE, hide.getVisibility());

        password.setText("abc123");
        show.performClick();
        // Show switches to the visible-password input type and swaps which button is visible; hide
        // reverses both.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType());
        assertEquals(View.VISIBLE, hide.getVisibility());
        assertEquals(View.INVISIBLE, show.getVisibility());
        hide.performClick();
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());
        assertEquals(View.VISIBLE, show.getVisibility());
        assertEquals(View.INVISIBLE, hide.getVisibility());
        activity.findViewById(clearId).performClick();
        assertEquals("", password.getText().toString());
    }

    static String snackbar(Activity activity) {
        // Idling for a second lets the snackbar appear. Null is returned when no snackbar text
        // view is in the window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView view = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return view == null ? null : view.getText().toString();
    }
}
