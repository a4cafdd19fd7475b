/*
 * Launcher activity that starts the text encryption screen and finishes at once, so it does not
 * stay on the back stack under Text.
 */
package yuh.secret_base64;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

// 啟動程式: 直接開啟文字加密的頁面
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), Text.class);
        startActivity(intent);
        finish();
    }
}
