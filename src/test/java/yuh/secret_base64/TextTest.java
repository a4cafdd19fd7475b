/*
 * Tests the text screen. Encrypt then decrypt must return the input for two passwords, and a fixed
 * ciphertext decrypts only with the right password and undamaged input. Empty or short fields and
 * bad passwords must show snackbars. The clipboard paste dialog must remember a start position in
 * shared preferences. click presses a button, waits for the progress dialog to close and returns
 * the text field, which both encrypt and decrypt overwrite.
 */
package yuh.secret_base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TextTest {

    // "秘密 message" encrypted by the app with the password "abc123"
    static final String CIPHER = "s2RGrgnJkN6T40270334A401232120304332734112103D48220605003901325355$i$H084913$d4634J1434F331363"
            + "05373744H492009493117G07C22A172921006322075126470304C6223343118J190425463427352515AEB34162830093706JH1951G31"
            + "12608610778610";

    Text text;
    EditText input, password;

    @Before
    public void launch() {
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        text = Robolectric.buildActivity(Text.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        input = text.findViewById(R.id.editText);
        password = text.findViewById(R.id.editText2_1);
    }

    String click(int button) throws InterruptedException {
        // Toasts are reset so failure assertions see only this click's toast.
        ShadowToast.reset();
        text.findViewById(button).performClick();
        // The latest dialog right after the click is the progress dialog of this job.
        Dialog progress = ShadowDialog.getLatestDialog();
        Ui.waitUntil(() -> !progress.isShowing());
        return input.getText().toString();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        StringBuilder lines = new StringBuilder();
        // 200 lines mixing Chinese, digits and the Base64 symbols "+/=" make a long multi-line
        // input. The second password is longer than sixteen letters.
        for (int i = 0; i < 200; i++) {
            lines.append("第").append(i).append(" line 12345 +/=\n");
        }
        String[][] cases = {{"Hello 123\n世界 ok", "abc123"}, {lines.toString(), "a password of more than sixteen letters"}};
        for (String[] plainAndPassword : cases) {
            String plain = plainAndPassword[0];
            password.setText(plainAndPassword[1]);
            input.setText(plain);
            String cipher = click(R.id.button3);
            // Expected cipher shape: 12 characters from A-Z, a-z and 0-8, a body of letters,
            // digits and '$', then 12 digits.
            assertTrue(cipher, cipher.matches("[A-Za-z0-8]{12}[A-Za-z0-9$]+[0-9]{12}"));
            assertEquals(plain, click(R.id.button2_2));

            input.setText(plain);
            // Encrypting the same text again must give a different cipher.
            assertNotEquals(cipher, click(R.id.button3));
        }
    }

    @Test
    public void decryptWithAnotherPasswordOrDamagedTextFails() throws Exception {
        password.setText("abc123");
        input.setText(CIPHER);
        assertEquals("秘密 message", click(R.id.button2_2));

        // 換行 (這頁的第一個 Toast), 超出字母表的數字, 錯誤的密碼, 外層的 padding 碰巧通過的錯誤密碼
        String[][] cases = {{"abc123", CIPHER.substring(0, 40) + "\n" + CIPHER.substring(40)},
                {"abc123", "aaaaaaaaaaaa99999999aaaaaaaaaaaa"}, {"abc124", CIPHER}, {"abc115", CIPHER}};
        for (String[] passwordAndInput : cases) {
            password.setText(passwordAndInput[0]);
            input.setText(passwordAndInput[1]);
            // On failure the input is left exactly as typed and the failure toast is shown.
            assertEquals(passwordAndInput[1], click(R.id.button2_2));
            assertEquals("加密或解密失敗.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void emptyOrShortFieldsAreRefused() {
        text.findViewById(R.id.button3).performClick();
        assertEquals("請先輸入密碼", Ui.snackbar(text));
        password.setText("abc123");
        text.findViewById(R.id.button3).performClick();
        assertEquals("沒有文字可以加密", Ui.snackbar(text));
        text.findViewById(R.id.button2_2).performClick();
        assertEquals("沒有文字可以解密", Ui.snackbar(text));
        // The first 23 characters of a valid cipher are too short. The result is an error
        // snackbar, and the input is kept.
        input.setText(CIPHER.substring(0, 23));
        text.findViewById(R.id.button2_2).performClick();
        assertEquals("解密錯誤.", Ui.snackbar(text));
        assertEquals(CIPHER.substring(0, 23), input.getText().toString());

        // A password without a key character is refused for both encrypt and decrypt.
        password.setText("!9 密碼");
        text.findViewById(R.id.button3).performClick();
        assertEquals("密碼需包含英文字母或0-8的數字", Ui.snackbar(text));
        input.setText(CIPHER);
        text.findViewById(R.id.button2_2).performClick();
        assertEquals("密碼需包含英文字母或0-8的數字", Ui.snackbar(text));
    }

    @Test
    public void copyAndPasteRemembersTheStartPosition() {
        assertEquals("", paste("直接貼上")); // 剪貼簿是空的
        // The filter choice is also opened on an empty clipboard, to check that it does not fail.
        paste("篩選文字");

        text.findViewById(R.id.button2_3).performClick();
        assertEquals("沒有文字可以複製", Ui.snackbar(text));

        input.setText("0123456789");
        text.findViewById(R.id.button2_3).performClick();
        ClipboardManager clipboard = (ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        input.setText("");
        assertEquals("0123456789", paste("直接貼上"));
        // Starting from character 3 drops the first three: "0123456789" gives "3456789", and 3 is
        // stored as LastPosition.
        assertEquals("3456789", paste("篩選文字", "從第3個字開始"));
        assertEquals(3, text.getSharedPreferences("DATA", Context.MODE_PRIVATE).getInt("LastPosition", 0));

        input.setText("");
        // The remembered position is offered directly as an item the next time.
        assertEquals("3456789", paste("從第3個字開始"));
        // Another filter lets a new position be chosen: 1 gives "123456789".
        assertEquals("123456789", paste("其他篩選", "從第1個字開始"));

        // A clipboard shorter than the remembered position pastes an empty string.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "")); // 比記住的位置短
        assertEquals("", paste("從第1個字開始"));
    }

    // 按下貼上, 依序點選對話框的選項
    String paste(String... items) {
        text.findViewById(R.id.button2_4).performClick();
        for (String item : items) {
            Ui.chooseItem(item);
        }
        return input.getText().toString();
    }

    @Test
    public void passwordShowsHidesAndClears() {
        input.setText("some text");
        // button5 clears the text field.
        text.findViewById(R.id.button5).performClick();
        assertEquals("", input.getText().toString());
        Ui.showHideAndClearPassword(text, R.id.editText2_1, R.id.button2_8, R.id.button2_9, R.id.button2_1);
    }

    @Test
    public void drawerBackKeyAndAd() {
        Ui.drawerOpens(Text.class, R.id.Picture_Encrypt, Picture.class);
        Ui.drawerOpens(Text.class, R.id.Delete_File, Delete_path.class);
        Ui.backKeyAndAd(Text.class, R.id.adView_Text);
    }
}
