/*
 * Activity screen that encrypts and decrypts typed text with AES in two layers, and also handles
 * clipboard pasting, a navigation drawer and a banner ad. To encrypt, genkeys makes a random
 * 48-character IV and key, and encryptInputTask encrypts the input with them. The handler then
 * appends that random string, runs derivekeys to replace the static IvAES and KeyAES with values
 * built from the password, and starts encryptResultTask to encrypt the whole result again. The
 * handler shows 12 random characters, the toTrasWords form of that Base64 text, and 12 random
 * digits. To decrypt, derivekeys runs first; decryptInputTask then strips the padding, undoes
 * toTrasWords with toAESWords, decrypts with the password keys, reads the random IV and key from
 * the last 48 characters and decrypts the rest. Worker threads and the UI thread pass results
 * through the shared fields resultText, IvAES and KeyAES and through handler messages 1, 2, 3 and
 * 101.
 */
package yuh.secret_base64;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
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
import android.widget.LinearLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Text extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    // Toast訊息
    private Toast mToast;

    // 加密或解密的訊息
    String resultText = "";

    // 內建的密碼變數
    private static String IvAES; // 加密向量
    /**
     * Both fields are static, so whatever genkeys or derivekeys sets on the UI thread is what the
     * next worker Runnable reads. Each encrypt or decrypt run overwrites both fields twice: first
     * with one key pair, then with another.
     */
    private static String KeyAES; // 金鑰

    // 呼叫相關的函式
    private static byte[] DecryptAES(byte[] initialVector, byte[] secretKey, byte[] encryptedBytes) {
        // AES 解密用的函式
        byte[] decryptedBytes = null;
        // Any failure in cipher setup or doFinal, such as a key or IV of the wrong length or a
        // padding error from a wrong key, is swallowed and null is returned. decryptInputTask
        // turns that null into message 101.
        try {
            IvParameterSpec IvSpec = new IvParameterSpec(initialVector);
            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, IvSpec);
            decryptedBytes = cipher.doFinal(encryptedBytes);
        } catch (Exception ignored) {
        }
        return decryptedBytes;
    }

    private static byte[] EncryptAES(byte[] initialVector, byte[] secretKey, byte[] cleartextBytes) {
        // AES 加密用的函式
        byte[] encryptedBytes = null;
        // Returns null instead of throwing when the key or IV is rejected; with CBC the IV has to
        // be exactly one 16-byte block.
        try {
            IvParameterSpec IvSpec = new IvParameterSpec(initialVector);
            SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, IvSpec);
            encryptedBytes = cipher.doFinal(cleartextBytes);
        } catch (Exception ignored) {
        }
        return encryptedBytes;
    }

    /**
     * (int)(Math.random() * 61.0) yields 0 to 60, so only the first 61 ALPHABET entries can
     * appear. The 12 characters are a throwaway prefix that decryptInputTask cuts off by position.
     */
    private String GiveMeKey() {
        // 產生隨機金鑰用的函式
        String Key = "";
        for (int i = 0; i < 12; i++) {
            Key += Constants.ALPHABET[(int) (Math.random() * 61.0)];
        }
        return Key;
    }

    /**
     * Each digit is (int)(Math.random() * 10), in 0 to 9. This is the matching throwaway suffix;
     * prefix plus suffix make up the 24-character minimum that the decrypt button checks for.
     */
    private String GiveMeNumber() {
        // 產生一些隨機數字用的函式
        String number = "";

        for (int i = 0; i < 12; i++) {
            number += String.valueOf((int) (Math.random() * 10));
        }

        return number;
    }

    private String copyFromClipboard() {
        // 從剪貼簿複製文字
        String text;
        if (Build.VERSION.SDK_INT < 11) { // 這段程式碼目的在判斷Android版本是否低於 3.0 (API 11)
            ClipboardManager clipboard = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < clipboard.getPrimaryClip().getItemCount(); i++) {
                ClipData.Item item = clipboard.getPrimaryClip().getItemAt(i);
                sb.append(item.getText());
            }

            text = sb.toString();

        } else { // 針對 Android 3.0 (API 11)以上版本使用
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            CharSequence clip = clipboard.getText();
            // getText can return null when the clipboard holds no text, so null is mapped to an
            // empty string for the paste dialogs.
            text = clip == null ? "" : clip.toString();
        }
        return text;
    }

    private void copyToClipboard(String text) {
        // 複製文字到剪貼簿的副程序
        if (Build.VERSION.SDK_INT < 11) { // 這段程式碼目的在判斷Android版本是否低於 3.0 (API 11)
            android.text.ClipboardManager clipboard = (android.text.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(text);
        } else { // 針對 Android 3.0 (API 11)以上版本使用
            android.content.ClipboardManager clipboard = (android.content.ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);
            android.content.ClipData clip = android.content.ClipData.newPlainText("text label", text);
            clipboard.setPrimaryClip(clip);
        }
    }

    // 檢查是否連上網際網路用的函式
    private boolean isConnected() {

        boolean connected = false; // 預設使用者沒有連接上網際網路

        ConnectivityManager connectivityManager = (ConnectivityManager) this.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) { // 判斷是否連上網際網路
            connected = true; // 如果檢查是可以連上網際網路的話才改為 true
        }

        return connected;
    }

    /**
     * Undoes toTrasWords before Base64 decoding. A numeric two-character pair becomes the ALPHABET
     * entry at that index, so "07" gives ALPHABET[7]. A '$' followed by a character becomes the
     * decimal number ALPHABET.length plus that character's index. Any other character becomes its
     * own index in decimal. It runs on the decrypt worker thread and uses the shared index and
     * charIndex fields as its counters.
     */
    private String toAESWords(String inputText) {
        String outputText = "";
        for (index = 0; index < inputText.length(); index++) {
            // A space or newline shows a toast through runOnUiThread, because this code runs off
            // the UI thread. It also breaks the loop, so only the text converted before that
            // character is returned.
            if (inputText.substring(index, index + 1).equals(" ") || inputText.substring(index, index + 1).equals("\n")) {
                runOnUiThread(new Runnable() { // 在背景執行續呼叫, Toast 要回到主執行續
                    public void run() {
                        showToast("不可包含空格");
                    }
                });
                break;
            } else if (index + 2 <= inputText.length()) {
                if (isNumeric(inputText.substring(index, index + 2))) {
                    outputText += Constants.ALPHABET[Integer.parseInt(inputText.substring(index, index + 2))];
                    // Skips the second character of the pair; together with the loop's own
                    // increment, index advances by 2.
                    index++;
                } else if (inputText.substring(index, index + 1).equals("$")) {
                    for (charIndex = 0; charIndex < Constants.ALPHABET.length; charIndex++) {
                        if (inputText.substring(index + 1, index + 2).equals(Constants.ALPHABET[charIndex])) {
                            break;
                        }
                    }
                    outputText += String.valueOf(Constants.ALPHABET.length + charIndex);
                    index++;
                } else {
                    // A character not found in ALPHABET ends the search with charIndex equal to
                    // ALPHABET.length, so that length is what gets appended.
                    for (charIndex = 0; charIndex < Constants.ALPHABET.length; charIndex++) {
                        if (inputText.substring(index, index + 1).equals(Constants.ALPHABET[charIndex])) {
                            break;
                        }
                    }
                    outputText += String.valueOf(charIndex);
                }
            } else {
                for (charIndex = 0; charIndex < Constants.ALPHABET.length; charIndex++) {
                    if (inputText.substring(index, index + 1).equals(Constants.ALPHABET[charIndex])) {
                        break;
                    }
                }
                outputText += String.valueOf(charIndex);
            }
        }
        return outputText;
    }

    /**
     * Turns the Base64 output into the form shown to the user. Each character found in ALPHABET
     * becomes its index as exactly two digits, e.g. index 5 gives "05" and index 42 gives "42".
     * The numeric branches are tried while the current character does not match
     * ALPHABET[charIndex]. A numeric pair greater than ALPHABET.length becomes '$' plus
     * ALPHABET[value % length] and consumes two characters; a lone digit becomes ALPHABET[digit].
     */
    private String toTrasWords(String inputWords) {
        String outputWords = "";
        for (index = 0; index < inputWords.length(); index++) {
            for (charIndex = 0; charIndex < Constants.ALPHABET.length; charIndex++) {
                if (inputWords.substring(index, index + 1).equals(Constants.ALPHABET[charIndex])) {
                    // Zero padding keeps every index exactly two digits long, which toAESWords
                    // relies on when it reads the text back in pairs.
                    if (charIndex < 10) {
                        outputWords += "0" + String.valueOf(charIndex);
                    } else {
                        outputWords += String.valueOf(charIndex);
                    }
                    break;
                } else if (index + 2 <= Constants.ALPHABET.length) {
                    if (isNumeric(inputWords.substring(index, index + 2))) {
                        if (Integer.parseInt(inputWords.substring(index, index + 2)) > Constants.ALPHABET.length) {
                            outputWords += "$" + Constants.ALPHABET[Integer.parseInt(inputWords.substring(index, index + 2)) % Constants.ALPHABET.length];
                            index++;
                            break;
                        }
                    } else if (isNumeric(inputWords.substring(index, index + 1))) {
                        outputWords += Constants.ALPHABET[Integer.parseInt(inputWords.substring(index, index + 1))];
                        break;
                    }
                } else if (isNumeric(inputWords.substring(index, index + 1))) {
                    outputWords += Constants.ALPHABET[Integer.parseInt(inputWords.substring(index, index + 1))];
                    break;
                }
            }
        }
        return outputWords;
    }

    // 跟載入廣告有關的變數和函式
    AdView adView;

    /**
     * Requests an ad only when a network is connected. Otherwise adView stays null, which is why
     * onPause, onResume and onDestroy check it before use.
     */
    void loadAdView() { // 載入廣告用的函式
        if (isConnected()) { // 判斷網路是否有連接上
            // 釘選廣告版位的置放位置
            adView = (AdView) findViewById(R.id.adView_Text);
            // 產生廣告要求
            AdRequest adRequest = new AdRequest.Builder().build();

            // 在廣告版位中載入一個廣告要求
            adView.loadAd(adRequest);
        }
    }

    // 有關於尚未讀取完的訊息和對話框
    private ProgressDialog mSaveDialog = null; // 顯示對話框

    // 儲存資料用的設定
    SharedPreferences prefs;

    // 選單列和標題列
    void setupNavigation() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        final DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // syncState brings the toggle's icon in line with the drawer's current open or closed
        // state.
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(Text.this);
        // Marks the drawer entry at position 1 as checked.
        navigationView.getMenu().getItem(1).setChecked(true);

        // findViewById here depends on setContentView having run, so onCreate must call
        // setupNavigation after it.
        encryptLayout = (LinearLayout) findViewById(R.id.text_encrypt);
        encryptLayout.setVisibility(View.VISIBLE);
    }

    // 布局元件
    LinearLayout encryptLayout;
    Button encryptButton, clearInputButton, clearPasswordButton, decryptButton, copyButton, pasteButton, showPasswordButton, hidePasswordButton;
    EditText inputText, passwordText;

    /**
     * "[0-9]*" also matches the empty string. Callers pass only one- or two-character substrings,
     * so a true result always hands parseInt a non-empty string of digits.
     */
    public boolean isNumeric(String what) { // 判斷是否為數字
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(what).matches();
    }

    // 必須在顯示主頁面之前設定好的選項
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        setupNavigation();

        loadAdView(); // 載入頂端橫幅廣告要求

        // Private preferences file that holds LastPosition, the clipboard offset chosen in
        // showStartPositionDialog; a value of 0 means no offset has been chosen.
        prefs = getSharedPreferences("DATA", Context.MODE_PRIVATE);

        encryptButton = (Button) findViewById(R.id.button3);

        clearInputButton = (Button) findViewById(R.id.button5);
        clearPasswordButton = (Button) findViewById(R.id.button2_1);
        decryptButton = (Button) findViewById(R.id.button2_2);
        copyButton = (Button) findViewById(R.id.button2_3);
        pasteButton = (Button) findViewById(R.id.button2_4);

        showPasswordButton = (Button) findViewById(R.id.button2_8);
        hidePasswordButton = (Button) findViewById(R.id.button2_9);

        inputText = (EditText) findViewById(R.id.editText);
        passwordText = (EditText) findViewById(R.id.editText2_1);
        // The password starts masked. showPasswordButton and hidePasswordButton switch between
        // this input type and the visible-password type and swap their own visibility.
        passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        encryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order: empty password, then a password rejected by
                // Constants.hasKeyCharacter, then empty input. Only the first failing check is
                // reported.
                if (passwordText.getText().toString().equals("")) {
                    Snackbar.make(view, "請先輸入密碼", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (!Constants.hasKeyCharacter(passwordText.getText().toString())) {
                    Snackbar.make(view, "密碼需包含英文字母或0-8的數字", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (inputText.getText().toString().equals("")) {
                    Snackbar.make(view, "沒有文字可以加密", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    // The progress dialog must exist before the thread starts, because
                    // handleMessage dismisses mSaveDialog. genkeys must run before
                    // encryptInputTask so that IvAES, KeyAES and randomKey hold the new random
                    // values.
                    mSaveDialog = ProgressDialog.show(Text.this, "加密中", "請稍後...", true);
                    genkeys();
                    new Thread(encryptInputTask).start(); // 執行續加密訊息
                }
            }
        });

        clearInputButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                inputText.setText("");
            }
        });

        clearPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordText.setText("");
            }
        });

        decryptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordText.getText().toString().equals("")) {
                    Snackbar.make(view, "請先輸入密碼", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (!Constants.hasKeyCharacter(passwordText.getText().toString())) {
                    Snackbar.make(view, "密碼需包含英文字母或0-8的數字", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (inputText.getText().toString().equals("")) {
                    Snackbar.make(view, "沒有文字可以解密", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else if (inputText.getText().toString().length() < 24) {
                    Snackbar.make(view, "解密錯誤.", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    mSaveDialog = ProgressDialog.show(Text.this, "解密中", "請稍後...", true);
                    // Decryption starts from the password-derived IV and key, so derivekeys has to
                    // run first. decryptInputTask later replaces them with the random pair stored
                    // inside the message.
                    derivekeys();
                    new Thread(decryptInputTask).start(); // 執行續解密訊息
                }
            }
        });

        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (inputText.getText().toString().equals("")) {
                    Snackbar.make(view, "沒有文字可以複製", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    copyToClipboard(inputText.getText().toString());
                    Snackbar.make(view, "已經複製到剪貼簿", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                }
            }
        });

        pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A stored LastPosition of 0 means no offset has been saved, so only direct paste
                // and the offset picker are offered; otherwise a shortcut for the saved offset is
                // added.
                if (prefs.getInt("LastPosition", 0) == 0) {
                    new AlertDialog.Builder(Text.this)
                            .setItems(new String[] { "直接貼上", "篩選文字" },
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    inputText.setText(copyFromClipboard());
                                                    break;
                                                case 1:
                                                    showStartPositionDialog();
                                                    break;
                                            }
                                        }
                                    })
                            .show();
                } else {
                    new AlertDialog.Builder(Text.this)
                            .setItems(new String[]{"直接貼上", getString(R.string.Start_From) + String.valueOf(prefs.getInt("LastPosition", 0)) + getString(R.string.words), "其他篩選"},
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            switch (which) {
                                                case 0:
                                                    inputText.setText(copyFromClipboard());
                                                    break;
                                                case 1:
                                                    // Math.min clamps the saved offset to the
                                                    // clipboard's current length. With LastPosition 10
                                                    // and a 4-character clipboard, substring(4) pastes
                                                    // an empty string instead of throwing.
                                                    inputText.setText(copyFromClipboard().substring(Math.min(prefs.getInt("LastPosition", 0), copyFromClipboard().length())));
                                                    break;
                                                case 2:
                                                    showStartPositionDialog();
                                                    break;
                                            }
                                        }
                                    })
                            .show();
                }
            }
        });

        showPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (passwordText.getText().toString().equals("")) {
                    Snackbar.make(view, "沒有密碼可以顯示", Snackbar.LENGTH_LONG).setAction("Action", null).show();
                } else {
                    passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    hidePasswordButton.setVisibility(View.VISIBLE);
                    showPasswordButton.setVisibility(View.INVISIBLE);
                }
            }
        });

        hidePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                passwordText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                showPasswordButton.setVisibility(View.VISIBLE);
                hidePasswordButton.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    protected void onDestroy() { // 滅毀顯示廣告用的函式
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    // 強制使用者回答是否離開應用程式的副程式
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and a confirmation dialog is shown instead. The positive
        // button, labelled R.string.no, does nothing; only the negative button, labelled
        // R.string.yes, calls finish().
        if (keyCode == KeyEvent.KEYCODE_BACK) { // 判斷是否按下返回鍵
            new AlertDialog.Builder(Text.this)
                    .setTitle(R.string.leaving)
                    .setPositiveButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 按下否什麼功能都不做
                        }
                    })
                    .setNegativeButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            finish();
                        }
                    })
                    .show();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // 使用者點選清單選項後會執行相對應的功能
    // 並且關閉選單列表和離開現在的頁面
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // 根據選單項目ID得知使用者選了哪個功能
        int id = item.getItemId();
        // Picture_Encrypt and Delete_File open their screens and finish this one; any other item
        // only closes the drawer.
        if (id == R.id.Picture_Encrypt) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Picture.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.Delete_File) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Delete_path.class);
            startActivity(intent);
            finish();
        }
        // 關閉選單列表
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onPause() { // 暫停顯示廣告用的函式
        super.onPause();
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() { // 重新顯示廣告用的函式
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    // 這個方程式可以讓我們自己呼叫 SHOW 出 Toast
    // 刪除 Android Toast 訊息殘影的方程式
    public void showToast(String message) {
        // A single Toast is kept and reused, so a new message replaces the one on screen instead
        // of queuing behind it.
        if (mToast == null) {
            mToast = Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            mToast.setText(message);
            mToast.setDuration(Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    /**
     * These counters are fields, not locals, and are shared by toAESWords, toTrasWords, derivekeys
     * and showStartPositionDialog. Each method resets them at the start of its loops, so their
     * values carry no meaning between calls.
     */
    int index; // 計數器(int)
    int charIndex; // 計數器(String)

    void showStartPositionDialog() {
        // Creates one choice per start offset from 1 to length - 2. For example, a 5-character
        // clipboard gives 3 items, for offsets 1, 2 and 3. Math.max keeps the array size at 0 for
        // clipboards under 3 characters.
        String[] choice_item = new String[Math.max(0, copyFromClipboard().length() - 2)];
        for (index = 1; index < copyFromClipboard().length() - 1; index++) {
            choice_item[index - 1] = getString(R.string.Start_From) + String.valueOf(index) + getString(R.string.words);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(Text.this);
        builder.setItems(choice_item, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Item `which` stands for offset which + 1. commit writes synchronously, so the
                // read on the next line already sees the new LastPosition.
                prefs.edit()
                        .putInt("LastPosition", which + 1)
                        .commit();
                inputText.setText(copyFromClipboard().substring(prefs.getInt("LastPosition", 0), copyFromClipboard().length()));
            }
        });
        builder.show();
    }

    String randomKey; // 產生的隨機亂數

    /**
     * Draws 48 characters with SecureRandom from the first 61 ALPHABET entries and splits them
     * into a 16-character IV and a 32-character key. randomKey keeps all 48 so handleMessage can
     * append them to the first ciphertext, and decryptInputTask later reads them back from its
     * last 48 characters.
     */
    void genkeys() { // 生成金鑰
        SecureRandom random = new SecureRandom();
        randomKey = "";
        for (int i = 0; i < 48; i++) {
            randomKey += Constants.ALPHABET[random.nextInt(61)];
        }
        IvAES = randomKey.substring(0, 16);
        KeyAES = randomKey.substring(16, 48);
    }

    /**
     * derivekeys uses this value twice: as the rotation point of the IV and as the multiplier for
     * its first six digits.
     */
    int offset = 6; // 誤差數值
    String digits; // 密碼翻譯成amount(index)無小數點的數字
    /**
     * Builds IvAES and KeyAES from the password text alone, so the same password always yields the
     * same pair on encrypt and decrypt.
     */
    void derivekeys() { // 衍生金鑰
        digits = "";
        String hashVector = "";
        String hashKey = "";

        // Each password character found among the first 61 ALPHABET entries adds its index in
        // decimal, one or two digits; characters not found add nothing. At least one character
        // must be found, because digits.length() is used as a divisor below.
        for (index = 0; index < passwordText.length(); index++) {
            for (charIndex = 0; charIndex < 61; charIndex++) {
                if (passwordText.getText().toString().substring(index, index + 1).equals(Constants.ALPHABET[charIndex])) {
                    digits += String.valueOf(charIndex);
                    break;
                }
            }
        }
        // hashVector must reach at least 32 digits. With 7 digits, LoopOfVector is 4 and
        // LoopOfLastVector is 4: forward, reversed, forward, then reversed plus the last 4 digits
        // reversed, giving 7 × 4 + 4 = 32. With more than 32 digits, a single pass appends the
        // digits plus a few more, and only the first 32 are read.
        final int LoopOfVector = Math.max(1, 32 / digits.length()); // 迴圈的OO倍 (超過32個數字時只取前32個)
        final int LoopOfLastVector = 32 % digits.length(); // 最後一組占的數目
        for (index = 0; index < LoopOfVector; index++) {
            // Odd passes (index 1, 3, ...) copy the digits reversed and even passes copy them
            // forward. The last pass also adds LoopOfLastVector extra digits taken in the same
            // direction.
            if ((index + 1) % 2 == 0 && index > 0) {
                if (index == LoopOfVector - 1) {
                    for (charIndex = digits.length(); charIndex > 0; charIndex--) { // 從後面輸入到第一個數字
                        hashVector += digits.substring(charIndex - 1, charIndex);
                    }
                    for (charIndex = digits.length(); charIndex > digits.length() - LoopOfLastVector; charIndex--) { // 從後面輸入到第一個數字
                        hashVector += digits.substring(charIndex - 1, charIndex);
                    }
                } else {
                    for (charIndex = digits.length(); charIndex > 0; charIndex--) { // 從後面輸入到第一個數字
                        hashVector += digits.substring(charIndex - 1, charIndex);
                    }
                }
            } else if (index == LoopOfVector - 1) {
                hashVector += digits;
                hashVector += digits.substring(0, LoopOfLastVector);
            } else {
                hashVector += digits;
            }
        }
        IvAES = "";
        for (index = 0; index < 32; ) {
            // Each of the 16 two-digit pairs, 00 to 99, is reduced modulo ALPHABET.length to pick
            // one IV character.
            IvAES += Constants.ALPHABET[Integer.parseInt(hashVector.substring(index, index + 2)) % Constants.ALPHABET.length];
            index += 2;
        }

        String TotalLeftHash = "";
        // Builds a rotated copy of the IV: the characters at positions 15 down to 6 in reverse,
        // then positions 0 to 5 in order, 16 characters in all.
        for (index = 16; index > offset; index--) { // 倒數到剛好填到S獨立加密文字中字串的位置
            TotalLeftHash += IvAES.substring(index - 1, index);
        }
        TotalLeftHash += IvAES.substring(0, offset);

        digits = "";
        // Converts those 16 characters back to their ALPHABET indices, one or two digits each, so
        // digits now holds 16 to 32 digits.
        for (index = 0; index < 16; index++) {
            for (charIndex = 0; charIndex < Constants.ALPHABET.length; charIndex++) {
                if (TotalLeftHash.substring(index, index + 1).equals(Constants.ALPHABET[charIndex])) {
                    digits += String.valueOf(charIndex);
                    break;
                }
            }
        }

        // Appends the first six digits multiplied by offset, e.g. 123456 × 6 = 740736, which adds
        // one to seven digits; the largest possible value, 999999 × 6, still fits in an int.
        digits += String.valueOf(Integer.parseInt(digits.substring(0, offset)) * offset);
        // Follows the same pattern as the IV, but aims for 64 digits and swaps the directions:
        // even passes are reversed and odd passes are forward. With 20 digits, LoopOfKey is 3 and
        // LoopOfLastKey is 4: reversed, forward, then reversed plus the last 4 digits reversed,
        // giving 60 + 4 = 64.
        final int LoopOfKey = 64 / digits.length(); // 迴圈的OO倍
        final int LoopOfLastKey = 64 % digits.length(); // 最後一組占的數目
        for (index = 0; index < LoopOfKey; index++) {
            if ((index + 1) % 2 == 0 && index > 0) {
                if (index == LoopOfKey - 1) {
                    hashKey += digits;
                    hashKey += digits.substring(0, LoopOfLastKey);
                } else {
                    hashKey += digits;
                }
            } else if (index == LoopOfKey - 1) {
                for (charIndex = digits.length(); charIndex > 0; charIndex--) { // 從後面輸入到第一個數字
                    hashKey += digits.substring(charIndex - 1, charIndex);
                }
                for (charIndex = digits.length(); charIndex > digits.length() - LoopOfLastKey; charIndex--) { // 從後面輸入到第一個數字
                    hashKey += digits.substring(charIndex - 1, charIndex);
                }
            } else {
                for (charIndex = digits.length(); charIndex > 0; charIndex--) { // 從後面輸入到第一個數字
                    hashKey += digits.substring(charIndex - 1, charIndex);
                }
            }
        }
        KeyAES = "";
        for (index = 0; index < 64; ) {
            // The 32 pairs give a 32-character key, each pair taken modulo ALPHABET.length.
            KeyAES += Constants.ALPHABET[Integer.parseInt(hashKey.substring(index, index + 2)) % Constants.ALPHABET.length];
            index += 2;
        }
    }

    // 在背景執行續進行文字加密和解密的程式碼 (依照方法的不同，進行函式宣告)
    Runnable encryptInputTask = new Runnable() { // 在背景執行續進行文字加密
        // First layer: encrypts the typed text with the random IV and key from genkeys,
        // Base64-encodes it into resultText, then posts message 1 so the UI thread continues the
        // chain.
        public void run() {
            // 建立一個新訊息
            Message m = handler.obtainMessage();
            try {
                byte[] encryptedBytes = EncryptAES(IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), inputText.getText().toString().getBytes("UTF-8"));
                resultText = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
                m.what = 1;
            } catch (IllegalArgumentException ex) {
                m.what = 101;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 傳送訊息到訊息佇列，並在執行緒間傳遞訊息
            handler.sendMessage(m);
        }
    };

    // 在背景執行續進行文字加密和解密的程式碼 (依照方法的不同，進行函式宣告)
    Runnable encryptResultTask = new Runnable() { // 在背景執行續進行結果加密
        // Second layer, started from message 1 after derivekeys. It encrypts resultText, which by
        // then ends with the 48 random characters, using the password-derived pair, then replaces
        // resultText with its Base64 form for message 2.
        public void run() {
            // 建立一個新訊息
            Message m = handler.obtainMessage();
            try {
                byte[] encryptedBytes = EncryptAES(IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), resultText.getBytes("UTF-8"));
                resultText = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
                m.what = 2;
            } catch (IllegalArgumentException ex) {
                m.what = 101;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 傳送訊息到訊息佇列，並在執行緒間傳遞訊息
            handler.sendMessage(m);
        }
    };

    Runnable decryptInputTask = new Runnable() { // 在背景執行續進行文字解密
        // Reverses both layers, starting with the password-derived IvAES and KeyAES that the
        // decrypt button set up through derivekeys.
        public void run() {
            // 建立一個新訊息
            Message m = handler.obtainMessage();
            try {
                byte[] decryptedBytes;
                // Cuts off the 12-character prefix and the 12-digit suffix, turns the middle back
                // into Base64 with toAESWords, decodes it and decrypts the outer layer.
                decryptedBytes =
                        DecryptAES (IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"),
                                Base64.decode(toAESWords(inputText.getText().toString().substring(12, inputText.getText().toString().length() - 12)).getBytes("UTF-8"), Base64.DEFAULT));
                if (decryptedBytes != null) {
                    String newResultText;
                    newResultText = new String(decryptedBytes, "UTF-8");
                    // The outer plaintext ends with the 48 random characters from genkeys. The
                    // first 16 of those are the inner IV and the last 32 are the inner key;
                    // everything before them is the Base64 inner ciphertext.
                    IvAES = newResultText.substring(newResultText.length() - 48, newResultText.length() - 32);
                    KeyAES = newResultText.substring(newResultText.length() - 32, newResultText.length());
                    decryptedBytes = DecryptAES (IvAES.getBytes("UTF-8"), KeyAES.getBytes("UTF-8"), Base64.decode(newResultText.substring(0, newResultText.length() - 48).getBytes("UTF-8"), Base64.DEFAULT));
                    if (decryptedBytes != null) {
                        resultText = new String(decryptedBytes, "UTF-8");
                        m.what = 3;
                    } else {
                        m.what = 101;
                    }
                } else {
                    m.what = 101;
                }
            } catch (IllegalArgumentException | IndexOutOfBoundsException ex) {
                m.what = 101;
            } catch (IOException e) {
                e.printStackTrace();
            }
            // 傳送訊息到訊息佇列，並在執行緒間傳遞訊息
            handler.sendMessage(m);
        }
    };

    /**
     * The handler is created along with the activity on the UI thread, so handleMessage runs there
     * and is where the dialog and input field get updated.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() { // handleMessage()為接收到有新訊息時會被呼叫
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // 訊息狀態
            switch (msg.what) {
                // 1: 加密成功
                case 1:
                    // Message 1 appends the random key material to the first ciphertext, swaps in
                    // the password-derived pair and starts the second layer; the progress dialog
                    // stays open meanwhile.
                    resultText += randomKey;
                    derivekeys();
                    new Thread(encryptResultTask).start(); // 執行續加密結果
                    break;
                // 2: 加密完成
                case 2:
                    mSaveDialog.dismiss();
                    // Wraps the final ciphertext in a fresh 12-character prefix and 12-digit
                    // suffix, which decryptInputTask later removes by position alone.
                    inputText.setText(GiveMeKey() + toTrasWords(resultText) + GiveMeNumber());
                    break;
                // 3: 解密成功
                case 3:
                    mSaveDialog.dismiss();
                    inputText.setText(resultText);
                    break;
                // 101: 加密解密失敗
                case 101:
                    // mSaveDialog is checked first because the field starts as null.
                    if (mSaveDialog != null) {
                        mSaveDialog.dismiss();
                    }
                    showToast("加密或解密失敗.");
                    break;
            }
        }
    };
}
