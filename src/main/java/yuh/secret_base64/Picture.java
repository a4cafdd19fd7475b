/*
 * Lets the user pick a gallery image and encrypt it with a password into a timestamped text file,
 * or pick such a text file, decrypt it back into an image and save that as a JPEG. Button handlers
 * start one of four background Runnables (loadImageTask, encryptTask, decryptTask, saveTask).
 * These write shared fields such as bitmap, bitmapData, savedPath and the static IvAES/KeyAES,
 * then post a code to handler, which updates the UI on the main thread and advances state.
 * Encryption has two layers. The image is PNG-encoded, turned to Base64 and AES/CBC-encrypted
 * under a random 48-character key; that key is appended in clear, and the whole is encrypted again
 * under a key that deriveKeys builds from the password. Decryption removes the password layer
 * first, then uses the appended key to open the inner one.
 */
package yuh.secret_base64;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import in.gauriinfotech.commons.Commons;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Besides the encrypt/decrypt screen, the activity answers navigation drawer selections, so it
 * registers itself as the drawer's item listener.
 */
public class Picture extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener{
    Button encryptButton, clearButton,
            actionButton, rotateButton, showPasswordButton, hidePasswordButton;
    EditText passwordField;
    TextView savePathView;
    private ImageView img;
    // Important Variables.
    Uri imageUri;
    /**
     * Last decoded image, written on a worker thread by loadImageTask or encryptTask and shown by
     * the handler on code 1. It is recycled when encryption starts, which is why encryptTask
     * decodes the image again from imageUri.
     */
    Bitmap bitmap;
    /**
     * Mode for getBitmapFromUri and compressImage. 1 is the 900-pixel preview set by
     * showPickDialog; 3 and 2 are the 90% JPEG and the full PNG choices offered in the encrypt
     * dialog.
     */
    int compressMode;

    // ----------------------------------------------------------------------------------------

    public static final int REQUEST_TXT = 1;
    /**
     * Request codes for startActivityForResult; onActivityResult switches on them to choose
     * between decrypting a text file and loading an album image.
     */
    public static final int REQUEST_ALBUM = 2;
    int pickType = 0;
    /**
     * actionButton and rotateButton decide what to do from this value, and only the handler
     * changes it.
     */
    int state = 0; //0~2 -> Start、Encrypt、Decrypt
    /**
     * Rotation in degrees, added up across rotate choices and reset to 0 whenever a new pick
     * starts. getBitmapFromUri and stringToBitmap apply it, so the total may go past 360 or below
     * 0.
     */
    int rotation = 0;

    /**
     * Same permission string is checked in hasPermission and requested in needCheckPermission.
     */
    private final String PERMISSION_WRITE_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    // -------- Dynamic Key Create.
    String randomString;
    /**
     * IV and key strings handed to EncryptAES/DecryptAES. generateRandomKey, deriveKeys and
     * decryptTask each overwrite them, so the order in which they are set and read inside a task
     * decides which key is used. Being static, they are shared by every instance of the activity.
     */
    private static String IvAES;
    private static String KeyAES;
    /**
     * Copy of the password field taken in onActivityResult; deriveKeys reads this copy, not the
     * live text, so edits after picking a file are ignored.
     */
    String password;
    String digitString;
    /**
     * Loop counters kept as fields; deriveKeys and the file-name scan in onActivityResult both
     * reuse them.
     */
    int index, innerIndex;
    /**
     * Split point used by deriveKeys. The first offset IV characters move to the end of
     * reverseAlpha, and the first offset digits, read as a number, are multiplied by it.
     */
    int offset = 6;

    // ----------
    String fileName;
    /**
     * filePath is the path of the text file chosen for decryption; while it is empty there is
     * nothing to save. bitmapData holds the decrypted Base64 PNG text that saveTask and the
     * handler turn back into a bitmap.
     */
    String filePath = "", bitmapData;
    /**
     * Path of the last encrypted text file. The handler shows it after code 2, and the share
     * intent sends it.
     */
    String savedPath = "";
    File outputFile;

    // Toolbar And Drawer
    private Toast mToast;
    RelativeLayout encryptLayout;
    /**
     * Progress dialog shown while a background task runs; every handler case dismisses it if
     * present.
     */
    private ProgressDialog mSaveDialog = null;

    Button shareButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        // ---------- Change UI Bar. ----------
        initDrawer();

        encryptButton = (Button) findViewById(R.id.button1);
        clearButton = (Button) findViewById(R.id.button1_1);
        actionButton = (Button) findViewById(R.id.button1_2);
        rotateButton = (Button) findViewById(R.id.button1_3);
        showPasswordButton = (Button) findViewById(R.id.button1_8);
        hidePasswordButton = (Button) findViewById(R.id.button1_9);

        img = (ImageView) findViewById(R.id.imageView1_1);
        passwordField = (EditText) findViewById(R.id.editText1_1);
        savePathView = (TextView) findViewById(R.id.tvFilePath);
        shareButton = (Button) findViewById(R.id.shareButton);

        // Starts masked; the show and hide buttons switch between the hidden and visible password
        // variations.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        encryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                savePathView.setVisibility(View.INVISIBLE);

                // The password must be non-empty, 6 to 16 characters long and pass
                // Constants.hasKeyCharacter; deriveKeys builds its key only from characters it
                // finds in Constants.ALPHABET.
                if (passwordField.getText().toString().equals("")) {
                    showToast("請設定Passwords");
                } else if (passwordField.getText().toString().length() > 16 ||
                        passwordField.getText().toString().length() < 6) {
                    showToast("Passwords長度有誤");
                } else if (!Constants.hasKeyCharacter(passwordField.getText().toString())) {
                    showToast("Passwords需包含英文字母或0-8的數字");
                } else {

                    // On API 23+ without the permission, needCheckPermission requests it and
                    // returns true, so the whole condition is false. The pick dialog then opens
                    // later from onRequestPermissionsResult instead of here.
                    if (hasPermission() || !needCheckPermission()) {
                        // Each new pick starts from an unrotated image.
                        rotation = 0;
                        showPickDialog();
                    }
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordField.setText("");
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // In state 1 this encrypts the loaded image; in state 2 it saves the decrypted
                // image; in state 0 it does nothing.
                switch (state) {
                    case 1:

                        // 加密作業開始-----------------------------------------------------------------------------------
                        if (passwordField.getText().toString().equals("")) {
                            showToast("請設定Passwords");
                        } else if (passwordField.getText().toString().length() > 16 ||
                                passwordField.getText().toString().length() < 6) {
                            showToast("Passwords長度有誤");
                        } else {

                            // bitmap stays null until loadImageTask finishes, so tapping before
                            // the preview appears opens no dialog.
                            if (null != bitmap) {
                                new AlertDialog.Builder(Picture.this).setTitle("請選擇：")
                                        .setItems(new String[]{"[90%壓縮]", "[原圖] "}, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {

                                                switch (which) {
                                                    case 0:
                                                        // Mode 3 caps the long side at 1080 pixels and
                                                        // stores a 90% JPEG; mode 2 below caps it at 2160
                                                        // and stores a lossless PNG.
                                                        compressMode = 3;
                                                        img.setImageBitmap(null);
                                                        // Frees the preview. encryptTask reloads the image
                                                        // from imageUri with the chosen mode and the current
                                                        // rotation, so the rotation shown on screen is kept.
                                                        bitmap.recycle();
                                                        actionButton.setVisibility(View.INVISIBLE);
                                                        rotateButton.setVisibility(View.INVISIBLE);
                                                        mSaveDialog = ProgressDialog.show(Picture.this, "壓縮處理中", "請稍後...", true);
                                                        new Thread(encryptTask).start();
                                                        break;

                                                    case 1:
                                                        compressMode = 2;
                                                        img.setImageBitmap(null);
                                                        bitmap.recycle();
                                                        actionButton.setVisibility(View.INVISIBLE);
                                                        rotateButton.setVisibility(View.INVISIBLE);
                                                        mSaveDialog = ProgressDialog.show(Picture.this, "原圖處理中", "請稍後...", true);
                                                        new Thread(encryptTask).start();
                                                        break;

                                                }
                                            }
                                        }).show();
                            }
                        }

                        break;

                    case 2:
                        // filePath is set only after a text file has been picked for decryption.
                        if (filePath.equals("")) {
                            showToast("沒有檔案可以儲存.");
                        } else {
                            img.setImageBitmap(null);
                            mSaveDialog = ProgressDialog.show(Picture.this, "儲存中", "請稍後...", true);
                            new Thread(saveTask).start();
                        }
                        break;
                }
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(Picture.this).setItems(new String[]{"右轉90度", "左轉90度", "旋轉180度"}, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Each choice changes the running total and the preview is redrawn from
                        // the unrotated bitmap by that total. For example, turning right twice
                        // gives 180, and right then left gives 0.
                        Matrix matrix = new Matrix();
                        switch (state) {
                            case 1:
                                int w = bitmap.getWidth();
                                int h = bitmap.getHeight();

                                switch (which) {
                                    case 0:
                                        rotation += 90;
                                        break;

                                    case 1:
                                        rotation -= 90;
                                        break;

                                    case 2:
                                        rotation += 180;
                                        break;

                                    default:
                                        rotation = 0;
                                }
                                // bitmap itself stays unrotated; only the displayed copy turns.
                                // The angle takes real effect in getBitmapFromUri during
                                // encryption.
                                matrix.postRotate(rotation);
                                Bitmap bp = Bitmap.createBitmap(bitmap, 0, 0, w, h, matrix, true);
                                img.setImageBitmap(bp);
                                break;

                            case 2:

                                // Decrypted images cannot be rotated; the user only gets a notice.
                                showToast("暫不開放此功能");
                                break;
                        }
                    }
                }).show();
            }
        });

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (passwordField.getText().toString().equals("")) {
                    Snackbar.make(v, "沒有密碼可以顯示", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    // Switching the input type reveals the text. The two buttons swap visibility
                    // so only the relevant one is shown.
                    passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    hidePasswordButton.setVisibility(View.VISIBLE);
                    showPasswordButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        hidePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showPasswordButton.setVisibility(View.VISIBLE);
                hidePasswordButton.setVisibility(View.INVISIBLE);
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.setType("text/plain");

                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + savedPath));
                startActivity(Intent.createChooser(share, "share file with"));
                // Hidden after one share; the next successful encryption shows it again.
                shareButton.setVisibility(View.INVISIBLE);

            }
        });
    }
    // ---------------------------------------------------------------------------------------------

    private static byte[] DecryptAES(final byte[] ivBytes, final byte[] keyBytes, final byte[] textBytes) {

        // Every exception is swallowed, so any failure (wrong key, bad padding, IV of the wrong
        // length) returns null. decryptTask treats null as a failed decryption.
        byte[] textDecryptionByteArray = null;
        try {

            // CBC needs a 16-byte IV, and the AES key must be 16, 24 or 32 bytes, so the UTF-8
            // bytes of IvAES and KeyAES must have those lengths.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes); // 16Bytes

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

            textDecryptionByteArray = cipher.doFinal(textBytes);

        } catch (Exception ignored) {
        }

        return textDecryptionByteArray;
    }

    /**
     * Mirror of DecryptAES in encrypt mode; it also returns null on any failure instead of
     * throwing.
     */
    private static byte[] EncryptAES(final byte[] ivBytes, final byte[] keyBytes, final byte[] textBytes) {

        byte[] textEncryptionByteArray = null;
        try {

            IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes); // 16Bytes

            SecretKeySpec secretKeySpec = new SecretKeySpec(keyBytes, "AES");

            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivParameterSpec);

            textEncryptionByteArray = cipher.doFinal(textBytes);


        } catch (Exception ignored) {
        }
        return textEncryptionByteArray;
    }

    /**
     * Passes the image through the chosen codec and decodes it again, so the returned bitmap
     * carries the quality loss: mode 1 gives JPEG 60, mode 2 a lossless PNG, mode 3 JPEG 90. Any
     * other mode writes nothing, and decoding the empty buffer gives no bitmap.
     */
    public static Bitmap compressImage(Bitmap image, int mode) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        switch (mode) {
            case 1:
                image.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                break;

            case 2:
                image.compress(Bitmap.CompressFormat.PNG, 100, baos);
                break;

            case 3:
                image.compress(Bitmap.CompressFormat.JPEG, 90, baos);
                break;
        }
        ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
        return BitmapFactory.decodeStream(isBm, null, null);
    }

    /**
     * Opens the URI twice. The first decode reads only the bounds to learn the size and returns
     * null if it is unknown; the second decodes the pixels. The image is then scaled for the mode,
     * rotated, and passed through compressImage.
     */
    public static Bitmap getBitmapFromUri(Activity context, Uri uri, int mode, int rotation) throws IOException {

        InputStream input = context.getContentResolver().openInputStream(uri);
        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        // A bounds-only decode fills outWidth and outHeight without allocating pixels.
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();

        int imgWidth = onlyBoundsOptions.outWidth;
        int imgHeight = onlyBoundsOptions.outHeight;
        // -1 in the bounds means the stream could not be read as an image.
        if ((imgWidth == -1) || (imgHeight == -1)) {
            return null;
        }

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

        input = context.getContentResolver().openInputStream(uri);
        Bitmap originBitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
        input.close();

        Matrix mtx = new Matrix();

        // Mode 1 always scales the longer side to 900, up or down; 3000x2000 gives scale 0.3 and
        // 900x600. Modes 2 and 3 only shrink images with a side of at least 2160 or 1080; for
        // example, 4000x3000 in mode 3 becomes 1080x810.
        switch (mode) {
            case 1:
                // Square images take the height branch, which gives the same scale.
                if (imgWidth > imgHeight) {
                    float scale = (float) 900 / imgWidth;
                    mtx.postScale(scale, scale);
                } else {
                    float scale = (float) 900 / imgHeight;
                    mtx.postScale(scale, scale);
                }

                originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, imgWidth, imgHeight, mtx, true);
                break;

            case 2:
                if (imgWidth >= 2160 || imgHeight >= 2160) {
                    if (imgWidth > imgHeight) {
                        float scale = (float) 2160 / imgWidth;
                        mtx.postScale(scale, scale);
                    } else {
                        float scale = (float) 2160 / imgHeight;
                        mtx.postScale(scale, scale);
                    }

                    originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, imgWidth, imgHeight, mtx, true);
                }
                break;

            case 3:
                if (imgWidth >= 1080 || imgHeight >= 1080) {
                    if (imgWidth > imgHeight) {
                        float scale = (float) 1080 / imgWidth;
                        mtx.postScale(scale, scale);
                    } else {
                        float scale = (float) 1080 / imgHeight;
                        mtx.postScale(scale, scale);
                    }

                    originBitmap = Bitmap.createBitmap(originBitmap, 0, 0, imgWidth, imgHeight, mtx, true);
                }
                break;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);

        // Rotation comes after scaling so it works on the smaller bitmap. compressImage then
        // applies the codec that matches the same mode.
        return compressImage(Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true), mode);
    }

    /**
     * PNG at quality 100 is lossless. The Base64 text, with line breaks from DEFAULT, is the
     * plaintext of the inner encryption layer.
     */
    private String getBitmapStrBase64(Bitmap bitmap) {

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bos);

        return Base64.encodeToString(bos.toByteArray(), Base64.DEFAULT);
    }

    private boolean hasPermission() {
        // Below API 23 permissions are granted at install time, so no runtime check is made.
        return Build.VERSION.SDK_INT < 23 || ActivityCompat.checkSelfPermission(this, PERMISSION_WRITE_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    // Internet Check. for Ad.
    private boolean isConnected() {

        // Used only to decide whether to request an ad; getActiveNetworkInfo gives null when no
        // network is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        return (networkInfo != null && networkInfo.isConnected());
    }

    private String loadTextFile(InputStream rawResource) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // Reads 4 KB chunks until read reports the end, holds the whole file in memory, and
        // decodes it as UTF-8.
        byte[] buf = new byte[0x1000]; // 4K
        for (; ; ) {
            int rdSz = rawResource.read(buf);
            if (rdSz <= 0) break;
            byteArrayOutputStream.write(buf, 0, rdSz);
        }
        return new String(byteArrayOutputStream.toByteArray(), "UTF8");
    }

    private boolean needCheckPermission() {
        if (Build.VERSION.SDK_INT >= 23) {
            // request the permission
            requestPermissions(new String[]{PERMISSION_WRITE_STORAGE}, 200);
            return true;
        } else
            return false;
    }

    /**
     * Turns bitmapData back into a bitmap and applies the current rotation. The handler calls it
     * to display the result, and saveTask calls it before writing the JPEG.
     */
    private Bitmap stringToBitmap(String bitStr) {

        byte[] decodeByte = Base64.decode(bitStr, Base64.DEFAULT);

        Bitmap bmp = BitmapFactory.decodeByteArray(decodeByte, 0, decodeByte.length);

        Matrix mtx = new Matrix();

        int imgWidth = bmp.getWidth();
        int imgHeight = bmp.getHeight();

        mtx.postRotate(rotation);

        return Bitmap.createBitmap(bmp, 0, 0, imgWidth, imgHeight, mtx, true);
    }


    //  ----------------------------------------------------------------------------------------
    // --------------------  Choose Pictures.   --------------------
    // let user choose picture.
    void showPickDialog() {
        // Picking starts in preview mode, so an album image is loaded at 900 pixels for display.
        // The encrypt dialog later switches the mode to 2 or 3.
        compressMode = 1;

        new AlertDialog.Builder(this)
                .setItems(new String[]{"加密圖片", "解密檔案"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:
                                // The request code, not pickType, is what onActivityResult uses to
                                // route the result.
                                Picture.this.pickType = 1;
                                Intent picture = new Intent(Intent.ACTION_PICK);
                                picture.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                                Picture.this.startActivityForResult(picture, REQUEST_ALBUM);
                                break;

                            case 1:
                                Picture.this.pickType = 2;
                                Intent text = new Intent(Intent.ACTION_GET_CONTENT);
                                // Lets the user pick an encrypted text file; REQUEST_TXT sends it
                                // on to decryptTask.
                                text.setType("text/*");
                                Picture.this.startActivityForResult(text, REQUEST_TXT);
                                break;
                        }
                    }
                }).show();
    }


    // ---------- Save("/sdcard/Secret_base64")
    private Runnable encryptTask = new Runnable() {
        public void run() {
            // The name has one-second resolution, and FileWriter with append false overwrites any
            // file with the same name.
            String date = new SimpleDateFormat("yyyy-MM-dd-HH_mm_ss").format(new Date(System.currentTimeMillis()));

            date = date + ".txt";

            File file = new File("/sdcard/Secret_base64/");
            if (!file.exists()) {
                // mkdir creates only the last directory level.
                file.mkdir();
            }

            savedPath = "/sdcard/Secret_base64/" + date;
            outputFile = new File(file, date);

            Message message = handler.obtainMessage();
            try {
                // bitmap會被回收掉. -> save 時 巨大crash出現.
                bitmap = getBitmapFromUri(Picture.this, imageUri, compressMode, rotation);
                // Opened before any encryption, so a failure later in the try leaves the file
                // created.
                FileWriter fileWriter = new FileWriter(outputFile, false);
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);

                // Fresh random IV and key for the inner layer. This must run before originData is
                // built, because deriveKeys below overwrites the same static fields with the
                // password key.
                generateRandomKey();

                // Inner layer: image to PNG, PNG to Base64 text, AES under the random key, then
                // Base64 again.
                String originData = Base64.encodeToString(EncryptAES(IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), getBitmapStrBase64(bitmap).getBytes("UTF-8")), Base64.DEFAULT);

                // The 48 random characters are appended after the inner ciphertext, so decryptTask
                // finds the IV and key as the last 48 characters of the outer plaintext.
                String creatingKeyString = originData + randomString;

                // The outer layer uses the password-derived key, so only the same password lets
                // decryptTask reach the random key.
                deriveKeys();
                bufferedWriter.write(Base64.encodeToString(EncryptAES(IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), creatingKeyString.getBytes("UTF-8")), Base64.DEFAULT));
                bufferedWriter.newLine();
                bufferedWriter.close();
                // Code 2 makes the handler show savedPath and, below API 24, the share button.
                message.what = 2;
            } catch (IllegalArgumentException e) {
                // Failures here and below post code 101, which the handler reports with a toast.
                message.what = 101;
            } catch (IOException e) {
                e.printStackTrace();
                message.what = 101;
            }
            handler.sendMessage(message);
        }
    };
    // -----------------------------

    private Runnable decryptTask = new Runnable() {
        @Override
        public void run() {
            String receivedData;

            byte[] decryptedBytes;
            Message msg = handler.obtainMessage();

            try {

                // filePath comes from Commons.getPath in onActivityResult.
                FileInputStream bis = new FileInputStream(filePath);

                // Opens the outer layer first: the password-derived key decrypts the
                // Base64-decoded file text.
                deriveKeys();
                decryptedBytes = DecryptAES(IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), Base64.decode(loadTextFile(bis).getBytes("UTF-8"), Base64.DEFAULT));
                bis.close();

                if (decryptedBytes != null) {
                    receivedData = new String(decryptedBytes, "UTF-8");

                    // The last 48 characters are 16 for the IV followed by 32 for the key,
                    // mirroring generateRandomKey. For a plaintext of length 1000, the IV is at
                    // 952–967 and the key at 968–999.
                    IvAES = receivedData.substring(receivedData.length() - 48, receivedData.length() - 32);
                    KeyAES = receivedData.substring(receivedData.length() - 32, receivedData.length());

                    // Everything before those 48 characters is the Base64 inner ciphertext, which
                    // the recovered random key decrypts.
                    decryptedBytes = DecryptAES(IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), Base64.decode(receivedData.substring(0, receivedData.length() - 48).getBytes("UTF-8"), Base64.DEFAULT));

                    if (decryptedBytes != null) {
                        // The result is the Base64 PNG text; the handler decodes it on code 3.
                        bitmapData = new String(decryptedBytes, "UTF-8");
                        msg.what = 3;
                    } else {
                        msg.what = 101;
                    }
                } else {
                    msg.what = 101;
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException e) {
                // A plaintext shorter than 48 characters makes substring throw
                // IndexOutOfBoundsException, and bad Base64 throws IllegalArgumentException; both
                // post 101.
                msg.what = 101;
            } catch (IOException e) {
                e.printStackTrace();
                msg.what = 101;
            }
            handler.sendMessage(msg);
        }
    };

    // ----------
    private Runnable saveTask = new Runnable() {
        @Override
        public void run() {

            Message msg = handler.obtainMessage();

            try {

                // Success posts 4. A false result from saveBitmap or an undecodable bitmapData
                // posts 101.
                msg.what = saveBitmap(stringToBitmap(bitmapData)) ? 4 : 101;

            } catch (IllegalArgumentException e) {
                msg.what = 101;
            }
            handler.sendMessage(msg);
        }
    };

    /**
     * Loads the picked image in compressMode 1 off the UI thread; on success the handler shows it
     * and sets state 1.
     */
    Runnable loadImageTask = new Runnable() {
        public void run() {

            Message message = handler.obtainMessage();

            try {
                bitmap = getBitmapFromUri(Picture.this, imageUri, compressMode, rotation);
                message.what = 1;
            } catch (IllegalArgumentException e) {
                message.what = 101;
            } catch (IOException e) {
                e.printStackTrace();
                message.what = 101;
            }
            handler.sendMessage(message);
        }
    };
    // Set up Toolbar and Drawer.
    void initDrawer() {

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // 獲取 內容到 Toolbar
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's open and closed state;
        // syncState sets its initial look.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        // 選項 內容
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Marks the first menu item, this screen, as the current one.
        navigationView.getMenu().getItem(0).setChecked(true);

        encryptLayout = (RelativeLayout) findViewById(R.id.Picture_Encrypt);
        encryptLayout.setVisibility(View.VISIBLE);

        loadAdIfConnected();
    }

    AdView adView;

    /**
     * An ad is requested only when a network is active. Otherwise adView stays null, and onPause,
     * onResume and onDestroy check for that.
     */
    void loadAdIfConnected() {

        if (isConnected()) { // Internet

            adView = (AdView) findViewById(R.id.adView_Picture);

            AdRequest adRequest = new AdRequest.Builder().build();

            adView.loadAd(adRequest);

        }
    }

    /**
     * Builds 48 characters from Constants.ALPHABET, with SecureRandom choosing indexes 0 to 60.
     * The first 16 become the inner IV and the remaining 32 the inner key.
     */
    void generateRandomKey() {

        randomString = "";

        SecureRandom secureRandom = new SecureRandom();
        for (int i = 0; i < 48; i++) {
            randomString += Constants.ALPHABET[secureRandom.nextInt(61)];
        }

        IvAES = randomString.substring(0, 16);
        KeyAES = randomString.substring(16, 48);
    }

    /**
     * Turns password into IvAES and KeyAES with no randomness. Each character becomes its decimal
     * index in Constants.ALPHABET, and the digits are tiled to 32 and read in pairs to pick 16 IV
     * characters. The IV is then reordered, turned back into digits, extended, tiled to 64 and
     * read in pairs to pick 32 key characters. The same password always gives the same pair, which
     * is what lets decryptTask reverse encryptTask.
     */
    void deriveKeys() {

        digitString = "";

        // Only the first 61 ALPHABET entries are searched, and characters not found add nothing.
        // Each match adds one or two digits; indexes 3 and 27 give "327".
        for (index = 0; index < password.length(); index++) {

            for (innerIndex = 0; innerIndex < 61; innerIndex++) {
                if (password.substring(index, index + 1).equals(Constants.ALPHABET[innerIndex])) {
                    digitString += String.valueOf(innerIndex);
                    break;
                }
            }
        }

        // Repeats digitString time times and then adds remain more digits, so the result is
        // exactly 32 long. For "1234567": time 4, remain 4, giving
        // "1234567"+"7654321"+"1234567"+"7654321"+"7654".
        int time = 32 / digitString.length();
        int remain = 32 % digitString.length();
        String concatenated = "";

        for (index = 0; index < time; index++) {
            // Odd positions (1, 3, ...) append the digits reversed; even positions append them
            // forward.
            if ((index + 1) % 2 == 0 && index > 0) {
                if (index == time - 1) {
                    for (innerIndex = digitString.length(); innerIndex > 0; innerIndex--) {
                        concatenated += digitString.substring(innerIndex - 1, innerIndex);
                    }
                    // The last remain digits, read backwards, fill out the length; "7654" when
                    // remain is 4.
                    for (innerIndex = digitString.length(); innerIndex > digitString.length() - remain; innerIndex--) {
                        concatenated += digitString.substring(innerIndex - 1, innerIndex);
                    }

                } else {
                    for (innerIndex = digitString.length(); innerIndex > 0; innerIndex--) {
                        concatenated += digitString.substring(innerIndex - 1, innerIndex);
                    }
                }
            } else {
                if (index == time - 1) {
                    concatenated += digitString;
                    // A forward final tile is padded with the first remain digits instead.
                    concatenated += digitString.substring(0, remain);
                } else {
                    concatenated += digitString;
                }
            }
        }

        // 避免 length 超過 32, 使 out of bounds error.
        IvAES = "";
        // Sixteen two-digit pairs give 16 characters; the pair "27" picks ALPHABET[27 % length].
        for (index = 0; index < 32; index += 2) {
            IvAES += Constants.ALPHABET[Integer.parseInt(concatenated.substring(index, index + 2)) % Constants.ALPHABET.length];
        }

        String reverseAlpha = "";

        // With offset 6 this takes IV characters 15 down to 6 (ten of them, reversed), then
        // appends the first six in order, giving 16 characters again.
        for (index = 16; index > offset; index--) {
            reverseAlpha += IvAES.substring(index - 1, index);
        }
        reverseAlpha += IvAES.substring(0, offset);
        digitString = "";

        // Each reordered IV character turns back into its index digits, one or two per character.
        for (index = 0; index < 16; index++) {

            for (innerIndex = 0; innerIndex < Constants.ALPHABET.length; innerIndex++) {
                if (reverseAlpha.substring(index, index + 1).equals(Constants.ALPHABET[innerIndex])) {
                    digitString += String.valueOf(innerIndex);
                    break;
                }
            }
        }
        // Appends the first six digits read as a number and multiplied by 6; "123456" adds
        // "740736". This lengthens the string before the 64-digit tiling.
        digitString += String.valueOf(Integer.parseInt(digitString.substring(0, offset)) * offset);
        // 另一把key
        time = 64 / digitString.length();
        remain = 64 % digitString.length();
        concatenated = "";

        for (index = 0; index < time; index++) {
            if ((index + 1) % 2 == 0 && index > 0) {

                if (index == time - 1) {
                    concatenated += digitString;
                    concatenated += digitString.substring(0, remain);
                } else {
                    concatenated += digitString;
                }

            } else {

                if (index == time - 1) {
                    for (innerIndex = digitString.length(); innerIndex > 0; innerIndex--) {
                        concatenated += digitString.substring(innerIndex - 1, innerIndex);

                    }
                    for (innerIndex = digitString.length(); innerIndex > digitString.length() - remain; innerIndex--) {
                        concatenated += digitString.substring(innerIndex - 1, innerIndex);
                    }

                } else {
                    for (innerIndex = digitString.length(); innerIndex > 0; innerIndex--) {
                        concatenated += digitString.substring(innerIndex - 1, innerIndex);
                    }
                }

            }
        }

        KeyAES = "";

        // Thirty-two pairs give the 32-character key.
        for (index = 0; index < 64; index += 2) {

            KeyAES += Constants.ALPHABET[Integer.parseInt(concatenated.substring(index, index + 2)) % Constants.ALPHABET.length];
        }
    }

    // --------------------------------------------------------------------------------------------
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A cancelled picker leaves all fields as they were.
        if (Activity.RESULT_OK == resultCode) {
            // This snapshot of the password is what deriveKeys uses in both encryptTask and
            // decryptTask.
            password = passwordField.getText().toString();

            switch (requestCode) {

                case REQUEST_TXT:
                    imageUri = data.getData();
                    // Commons.getPath turns the content URI into a file path, which decryptTask
                    // opens with FileInputStream.
                    filePath = Commons.getPath(imageUri, Picture.this);

                    // 改成 檔案名稱.jpg
                    index = filePath.length();
                    // Scans back to the last '/'. For "/x/abc.txt" it stops at 3, and dropping the
                    // last four characters (".txt") leaves fileName "abc", which saveBitmap turns
                    // into abc.jpg.
                    while (index >= 0) {
                        if (filePath.substring(index - 1, index).equals("/")) {
                            break;
                        }
                        index--;
                    }

                    fileName = filePath.substring(index, filePath.length() - 4);
                    mSaveDialog = ProgressDialog.show(Picture.this, "轉換中", "請稍後...", true);
                    new Thread(decryptTask).start();
                    break;

                case REQUEST_ALBUM:
                    imageUri = data.getData();
                    // Clears the old image so the encrypt action waits until the new load posts
                    // code 1.
                    bitmap = null;
                    if (null != imageUri) {
                        mSaveDialog = ProgressDialog.show(Picture.this, "轉換中", "請稍後...", true);
                        new Thread(loadImageTask).start();
                    }
                    break;

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            // Back asks for confirmation and the key is consumed by returning true. The positive
            // button, labelled R.string.no, does nothing; the negative one, labelled R.string.yes,
            // finishes the activity.
            new AlertDialog.Builder(this)
                    .setTitle(R.string.leaving) // 提示框標題
                    .setPositiveButton(R.string.no, // 提示框的兩個按鈕
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })

                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // The two other screens replace this activity through finish. Any other item, including
        // this screen, only closes the drawer.
        int id = item.getItemId();

        if (id == R.id.Text_Encrypt) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Text.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.Delete_File) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Delete_path.class);
            startActivity(intent);
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    // --------------------------------------------------------------------------------------------
    // Handler对传回来的what进行处理

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {

        @Override
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes: 1 preview loaded, 2 encrypted file written, 3 decrypted, 4 image saved, 101
            // any failure.
            switch (msg.what) {

                case 1:
                    if (mSaveDialog != null) {
                        mSaveDialog.dismiss();
                    }
                    img.setImageBitmap(bitmap);
                    actionButton.setVisibility(View.VISIBLE);
                    rotateButton.setVisibility(View.VISIBLE);
                    actionButton.setText("加密儲存");
                    // From state 1, actionButton offers the compression choice and rotateButton
                    // turns the preview.
                    state = 1;
                    break;

                case 2:
                    if (mSaveDialog != null) {
                        mSaveDialog.dismiss();
                    }
                    savePathView.setText("儲存路徑：" + savedPath);
                    savePathView.setVisibility(View.VISIBLE);
                    if(Build.VERSION.SDK_INT < 24)
                        shareButton.setVisibility(View.VISIBLE);
                    break;

                case 3:
                    // ----------
                    if (mSaveDialog != null) {
                        mSaveDialog.dismiss();
                    }

                    img.setImageBitmap(stringToBitmap(bitmapData));
                    actionButton.setVisibility(View.VISIBLE);
                    actionButton.setText("儲存圖片");
                    // From state 2, actionButton saves the image and rotateButton only shows a
                    // notice.
                    state = 2;
                    break;

                case 4:
                    if (mSaveDialog != null) {
                        mSaveDialog.dismiss();
                    }

                    Bitmap bp = stringToBitmap(bitmapData);
                    bp.recycle(); // done, clean.

                    // Hidden after saving, so the same result is not saved again until another
                    // file is decrypted.
                    actionButton.setVisibility(View.INVISIBLE);
                    showToast("儲存成功.");
                    break;

                case 101:
                    if (mSaveDialog != null) {
                        mSaveDialog.dismiss();
                    }
                    showToast("加密或解密失敗.");
                    break;
            }
        }
    };

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // 200 matches the request from needCheckPermission. On a grant, the pick dialog that was
        // held back opens; on a denial, the user is sent to MainActivity and this activity ends.
        // An empty result does nothing.
        if (requestCode == 200) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showPickDialog();
                } else {
                    showToast("此功能需要授權讀取權限才可使用");
                    Intent intent = new Intent();
                    intent.setClass(this, MainActivity.class);
                    startActivity(intent);
                    this.finish();
                }
            }
        }
    }

    //-----------------------------------------------------------------------------------------------
    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    /**
     * Writes bm as a quality-100 JPEG to /sdcard/Pictures/AES/ under fileName with ".jpg",
     * overwriting a file of the same name. It returns false only when the stream cannot be opened.
     */
    public boolean saveBitmap(Bitmap bm) {

        File file = new File("/sdcard/Pictures/AES/");
        if (!file.exists()) {
            // mkdir creates only the final directory level.
            file.mkdir();
        }

        String filePathToSave = "/sdcard/Pictures/AES/" + fileName + ".jpg";

        try {
            FileOutputStream fileOutputStream =
                    new FileOutputStream(filePathToSave);

            bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);

            try {
                fileOutputStream.flush();
                // Errors on flush or close are logged, but the method still returns true.
                fileOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public void showToast(String text) {
        // A single Toast is reused, so a new message replaces the one on screen instead of waiting
        // in a queue.
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), text,
                    Toast.LENGTH_SHORT);
        } else {
            mToast.setText(text);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }
}
