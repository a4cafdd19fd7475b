package yuh.secret_base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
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
        String before = input.getText().toString();
        ShadowToast.reset();
        text.findViewById(button).performClick();
        Ui.waitUntil(() -> !input.getText().toString().equals(before) || ShadowToast.getTextOfLatestToast() != null);
        return input.getText().toString();
    }

    @Test
    public void encryptThenDecryptGivesTheTextBack() throws Exception {
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 200; i++) {
            lines.append("第").append(i).append(" line 12345 +/=\n");
        }
        for (String plain : new String[]{"Hello 123\n世界 ok", lines.toString()}) {
            password.setText("abc123");
            input.setText(plain);
            String cipher = click(R.id.button3);
            assertTrue(cipher, cipher.matches("[A-Za-z0-8]{12}[A-Za-z0-9$]+[0-9]{12}"));
            assertEquals(plain, click(R.id.button2_2));

            input.setText(plain);
            assertNotEquals(cipher, click(R.id.button3));
        }
    }

    @Test
    public void decryptWithAnotherPasswordFails() throws Exception {
        password.setText("abc123");
        input.setText(CIPHER);
        assertEquals("秘密 message", click(R.id.button2_2));

        password.setText("abc124");
        input.setText(CIPHER);
        assertEquals(CIPHER, click(R.id.button2_2));
        assertEquals("加密或解密失敗.", ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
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
        input.setText(CIPHER.substring(0, 23));
        text.findViewById(R.id.button2_2).performClick();
        assertEquals("解密錯誤.", Ui.snackbar(text));
        assertEquals(CIPHER.substring(0, 23), input.getText().toString());
    }

    @Test
    public void copyAndPasteRemembersTheStartPosition() {
        text.findViewById(R.id.button2_3).performClick();
        assertEquals("沒有文字可以複製", Ui.snackbar(text));

        input.setText("0123456789");
        text.findViewById(R.id.button2_3).performClick();
        ClipboardManager clipboard = (ClipboardManager) text.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0123456789", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        input.setText("");
        text.findViewById(R.id.button2_4).performClick();
        Ui.chooseItem("直接貼上");
        assertEquals("0123456789", input.getText().toString());

        text.findViewById(R.id.button2_4).performClick();
        Ui.chooseItem("篩選文字");
        Ui.chooseItem("從第3個字開始");
        assertEquals("3456789", input.getText().toString());
        assertEquals(3, text.getSharedPreferences("DATA", Context.MODE_PRIVATE).getInt("LastPosition", 0));

        input.setText("");
        text.findViewById(R.id.button2_4).performClick();
        Ui.chooseItem("從第3個字開始");
        assertEquals("3456789", input.getText().toString());
        text.findViewById(R.id.button2_4).performClick();
        Ui.chooseItem("其他篩選");
        Ui.chooseItem("從第1個字開始");
        assertEquals("123456789", input.getText().toString());
    }

    @Test
    public void passwordShowsHidesAndClears() {
        input.setText("some text");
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
