/*
 * Drives the picture screen under Robolectric with native graphics. It builds small PNGs with a
 * white corner pixel, encrypts them through the button and item dialogs, then decrypts the written
 * .txt and saves it as a .jpg. Size, colours and rotation must survive the round trip. Other tests
 * cover wrong passwords, unreadable or unwritable files, the storage permission, password rules,
 * the drawer, the back key and the ad. The @Before method opens the screen from the Text drawer
 * and finds the views that pick, encrypt and decryptAndSave share. waitUntil lets background work
 * finish between steps.
 */
package yuh.secret_base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // 旋轉圖片要真的畫出來
public class PictureTest {

    Picture picture;
    Button action;
    TextView savePath;

    @Before
    public void openFromTheDrawer() {
        new File("/sdcard/Pictures").mkdirs(); // 手機上本來就有的資料夾
        // Granted before the screen is built so button1 goes straight to its choices; the
        // permission test revokes it itself.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Text text = Robolectric.buildActivity(Text.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((android.support.design.widget.NavigationView) text.findViewById(R.id.nav_view)).getMenu()
                .performIdentifierAction(R.id.Picture_Encrypt, 0);
        picture = Robolectric.buildActivity(Picture.class, shadowOf(text).getNextStartedActivity()).setup().get();
        action = picture.findViewById(R.id.button1_2);
        savePath = picture.findViewById(R.id.tvFilePath);
    }

    Uri pictureFile(int width, int height, int color) throws Exception {
        // A solid picture with pixel (0,0) set to white lets orientation be traced. For example,
        // 40x20 red turned right comes back 20x40 with white at (19,0).
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        bitmap.setPixel(0, 0, Color.WHITE);
        File file = File.createTempFile("picture", ".png");
        file.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG at quality 100 is lossless, so the source colours are exact before encryption.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    // 按下 button1, 選 "加密圖片" 或 "解密檔案", 再把選到的檔案交回 (如 Android 一樣)
    void pick(String choice, int requestCode, Uri uri) {
        picture.findViewById(R.id.button1).performClick();
        Ui.chooseItem(choice);
        // The choice must start an activity for result with the expected request code. The test
        // then returns uri with RESULT_OK, as if the user had picked that file.
        ShadowActivity.IntentForResult request = shadowOf(picture).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        shadowOf(picture).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    File encrypt(Uri uri, String mode, String rotate) throws Exception {
        pick("加密圖片", Picture.REQUEST_ALBUM, uri);
        // The action button showing the encrypt-and-save label means the chosen picture has been
        // loaded.
        Ui.waitUntil(() -> action.isShown() && action.getText().toString().equals("加密儲存"));
        // A null rotate skips rotation; otherwise button1_3 opens the rotation choices.
        if (rotate != null) {
            picture.findViewById(R.id.button1_3).performClick();
            Ui.chooseItem(rotate);
        }
        action.performClick();
        Ui.chooseItem(mode);
        // After saving, the path view appears. With its label prefix removed, it must be a .txt
        // under /sdcard/Secret_base64 whose name has only digits, '-' and '_'.
        Ui.waitUntil(savePath::isShown);
        String path = savePath.getText().toString().replace("儲存路徑：", "");
        assertTrue(path, path.matches("/sdcard/Secret_base64/[0-9-_]+\\.txt"));
        return new File(path);
    }

    Bitmap decryptAndSave(File file) throws Exception {
        // Toasts are reset so waitUntil can only match the success toast of this save.
        ShadowToast.reset();
        pick("解密檔案", Picture.REQUEST_TXT, Uri.fromFile(file));
        Ui.waitUntil(() -> action.isShown() && action.getText().toString().equals("儲存圖片"));
        // The bitmap shown after decryption carries the exact checks. The saved .jpg is lossy, so
        // it only has to match in size.
        Bitmap shown = ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.imageView1_1)).getDrawable()).getBitmap();
        action.performClick();
        Ui.waitUntil(() -> "儲存成功.".equals(ShadowToast.getTextOfLatestToast()));
        // The saved picture takes the encrypted file's name with .txt replaced by .jpg.
        File saved = new File("/sdcard/Pictures/AES/" + file.getName().replace(".txt", ".jpg"));
        Bitmap jpeg = BitmapFactory.decodeStream(new java.io.FileInputStream(saved));
        assertEquals(shown.getWidth(), jpeg.getWidth());
        assertEquals(shown.getHeight(), jpeg.getHeight());
        // Both files are deleted so later tests and the delete screen test do not find them.
        saved.delete();
        file.delete();
        return shown;
    }

    @Test
    public void encryptedPicturesDecryptBackAndSave() throws Exception {
        ((TextView) picture.findViewById(R.id.editText1_1)).setText("abc123");

        File original = encrypt(pictureFile(40, 20, Color.RED), "[原圖]", null);
        Button share = picture.findViewById(R.id.shareButton);
        // performClick runs the listener even while the button is hidden, so sharing is still
        // checked.
        assertFalse(share.isShown()); // 只在 API 24 以下顯示
        // Clears earlier intents so the next one read is the share chooser.
        shadowOf(picture).clearNextStartedActivities();
        share.performClick();
        // The share intent is wrapped in a chooser as EXTRA_INTENT, and its stream must be the
        // encrypted file's Uri.
        Intent sent = shadowOf(picture).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(original), sent.getParcelableExtra(Intent.EXTRA_STREAM));

        Bitmap back = decryptAndSave(original);
        assertEquals(40, back.getWidth());
        assertEquals(20, back.getHeight());
        // The original mode keeps pixels exactly: the centre (20,10) is pure red and the corner
        // stays white.
        assertEquals(Color.RED, back.getPixel(20, 10));
        assertEquals(Color.WHITE, back.getPixel(0, 0));

        // 90% compression keeps the size but changes colours slightly, so the centre is only
        // required to be mostly blue rather than exact.
        File compressed = encrypt(pictureFile(30, 50, Color.BLUE), "[90%壓縮]", null);
        back = decryptAndSave(compressed);
        assertEquals(30, back.getWidth());
        assertEquals(50, back.getHeight());
        assertTrue(Color.blue(back.getPixel(15, 25)) > 200 && Color.red(back.getPixel(15, 25)) < 50);
    }

    @Test
    public void rotationIsKeptInTheEncryptedPicture() throws Exception {
        ((TextView) picture.findViewById(R.id.editText1_1)).setText("abc123");
        Bitmap back = decryptAndSave(encrypt(pictureFile(40, 20, Color.RED), "[原圖]", "右轉90度"));
        // Turning right swaps 40x20 to 20x40 and moves the white pixel from (0,0) to the top-right
        // (19,0).
        assertEquals(20, back.getWidth());
        assertEquals(40, back.getHeight());
        assertEquals(Color.WHITE, back.getPixel(19, 0));
    }

    // a 2x2 green picture with a white corner, encrypted by the app with the password "abc123" as [原圖]
    static final String ENCRYPTED = "C9G08Gc8w6VSZf1e1bYNuR0T/L8/xiEXGzqdpPha5IDpmoCibwsn9HIavNVUDVYsYRe+k63txmKO\n"
            + "lBsIeN+HKhR0k4BIQ9a7sy3ik7ryBPMujEo8EGSfYhzyyHBppL3DJy9eXmU7qc02bSxnv4eBUP2J\n"
            + "FqPAWy5+1TuJK4GWpeeYVNGgIil8gF3J/E6yIwtJZS0TlvcEDUJlTG9h9WLsN8cwjYpe9hqOji1W\n"
            + "lg4YzLbyUzEs1zKUMl24eDJvI4HvcvqgoypNATxbUd8wedrMiqOT9BNrb84cKGM6GGNZkhc=\n";

    @Test
    public void decryptWithAnotherPasswordFails() throws Exception {
        // A fixed ciphertext is written to a temp .txt, so this test does not depend on encrypting
        // in the same run.
        File file = File.createTempFile("encrypted", ".txt");
        java.nio.file.Files.write(file.toPath(), ENCRYPTED.getBytes("UTF-8"));
        TextView password = picture.findViewById(R.id.editText1_1);
        for (String wrong : new String[]{"abc124", "abc382"}) { // abc382: 外層的 padding 碰巧通過
            password.setText(wrong);
            pick("解密檔案", Picture.REQUEST_TXT, Uri.fromFile(file));
            fails();
            // After a failure the action button stays hidden, so nothing can be saved.
            assertFalse(action.isShown());
        }

        // The right password still decrypts the same file afterwards, so the failed attempts left
        // nothing behind.
        password.setText("abc123");
        Bitmap back = decryptAndSave(file);
        assertEquals(Color.WHITE, back.getPixel(0, 0));
        assertEquals(Color.GREEN, back.getPixel(1, 1));
    }

    /**
     * Waits for the latest dialog, the progress dialog of the last step, to close, then expects
     * the failure toast. It must be called right after that step.
     */
    void fails() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        Ui.waitUntil(() -> !progress.isShowing());
        assertEquals("加密或解密失敗.", ShadowToast.getTextOfLatestToast());
    }

    // 讀不到的圖片和檔案, 寫不進去的圖片
    @Test
    public void unreadableOrUnwritableFilesFail() throws Exception {
        ((TextView) picture.findViewById(R.id.editText1_1)).setText("abc123");
        // A path with no file behind it, used both as a picture to encrypt and as a file to
        // decrypt.
        Uri missing = Uri.fromFile(new File("/sdcard/missing.png"));
        pick("加密圖片", Picture.REQUEST_ALBUM, missing);
        fails();
        pick("解密檔案", Picture.REQUEST_TXT, missing);
        fails();

        Uri uri = pictureFile(4, 4, Color.RED);
        pick("加密圖片", Picture.REQUEST_ALBUM, uri);
        Ui.waitUntil(action::isShown);
        // The source picture is deleted after it has loaded but before saving, so reading it for
        // encryption fails.
        new File(uri.getPath()).delete();
        action.performClick();
        Ui.chooseItem("[原圖]");
        fails();

        File file = File.createTempFile("encrypted", ".txt");
        java.nio.file.Files.write(file.toPath(), ENCRYPTED.getBytes("UTF-8"));
        File taken = new File("/sdcard/Pictures/AES/" + file.getName().replace(".txt", ".jpg"));
        // A directory at the target .jpg path makes writing the decrypted picture fail.
        taken.mkdirs();
        pick("解密檔案", Picture.REQUEST_TXT, Uri.fromFile(file));
        Ui.waitUntil(() -> action.isShown() && action.getText().toString().equals("儲存圖片"));
        action.performClick();
        fails();
        taken.delete();
        file.delete();
    }

    @Test
    public void storagePermissionRefusedOrGranted() {
        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Denied, so button1 must request the permission with request code 200 instead of showing
        // its choices.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permissions);
        ((TextView) picture.findViewById(R.id.editText1_1)).setText("abc123");
        picture.findViewById(R.id.button1).performClick();
        assertEquals(200, shadowOf(picture).getLastRequestedPermission().requestCode);

        // Granting through the callback brings up the choice dialog, and picking decrypt starts
        // the file request.
        picture.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        Ui.chooseItem("解密檔案");
        assertEquals(Picture.REQUEST_TXT, shadowOf(picture).getNextStartedActivityForResult().requestCode);

        // Denial shows a toast, starts MainActivity again and finishes this screen.
        picture.onRequestPermissionsResult(200, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("此功能需要授權讀取權限才可使用", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(picture).getNextStartedActivity().getComponent().getClassName());
        assertTrue(picture.isFinishing());
    }

    @Test
    public void passwordRulesShowHideAndClear() {
        Ui.showHideAndClearPassword(picture, R.id.editText1_1, R.id.button1_8, R.id.button1_9, R.id.button1_1);
        // Refused cases are empty, 5 and 17 characters, and a password with no key character. The
        // 6-character "abc123" is accepted in the other tests.
        String[][] refused = {{"", "請設定Passwords"}, {"12345", "Passwords長度有誤"}, {"12345678901234567", "Passwords長度有誤"},
                {"!9 密碼密碼", "Passwords需包含英文字母或0-8的數字"}};
        for (String[] passwordAndMessage : refused) {
            ((TextView) picture.findViewById(R.id.editText1_1)).setText(passwordAndMessage[0]);
            picture.findViewById(R.id.button1).performClick();
            assertEquals(passwordAndMessage[1], ShadowToast.getTextOfLatestToast());
            // A refused password must not open any alert dialog.
            assertNull(ShadowAlertDialog.getLatestAlertDialog());
        }
    }

    @Test
    public void drawerBackKeyAndAd() {
        Ui.drawerOpens(Picture.class, R.id.Text_Encrypt, Text.class);
        Ui.drawerOpens(Picture.class, R.id.Delete_File, Delete_path.class);
        Ui.backKeyAndAd(Picture.class, R.id.adView_Picture);
    }
}
