/*
 * Lists the encrypted .txt files and decrypted .jpg pictures the app stores, and deletes one after
 * the user confirms in a dialog. onCreate sets up the toolbar, drawer and list, then calls
 * showFiles. showFiles rebuilds the shared files list from both folders and gives the ListView a
 * new adapter. Each confirmed delete calls showFiles again, so the list and the click positions it
 * reports stay in step. Drawer items for the picture and text screens start that screen and finish
 * this one.
 */
package yuh.secret_base64;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;

// 列出程式儲存的檔案 (加密的 .txt 和解密的 .jpg), 點選後確認刪除
public class Delete_path extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    ListView fileList;
    /**
     * Backs the adapter, and a click position indexes it directly. It must only change through
     * showFiles, which also replaces the adapter.
     */
    ArrayList<File> files = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // Menu index 2 is this screen's entry and is marked as the current page; the delete test
        // checks item 2 after arriving from the drawer.
        navigationView.getMenu().getItem(2).setChecked(true);

        fileList = (ListView) findViewById(R.id.listView_Delete);
        fileList.setVisibility(View.VISIBLE);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The File is captured at click time, so the dialog title and the deletion refer
                // to the same file even if the list is rebuilt before the answer.
                final File file = files.get(position);
                new AlertDialog.Builder(Delete_path.this)
                        .setTitle(file.getName())
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete result is ignored. showFiles rescans the folders, so
                                // a file that could not be removed simply stays listed.
                                file.delete();
                                showFiles();
                            }
                        })
                        .setNegativeButton(R.string.no, null)
                        .show();
            }
        });
        showFiles();
    }

    // 加密檔案在 /sdcard/Secret_base64/, 解密的圖片在 /sdcard/Pictures/AES/
    void showFiles() {
        // Cleared first; otherwise each refresh would append a second copy of every file.
        files.clear();
        // Encrypted texts are added before pictures, so list positions follow that order.
        addFiles(new File("/sdcard/Secret_base64/"), ".txt");
        addFiles(new File("/sdcard/Pictures/AES/"), ".jpg");
        // ArrayAdapter shows each File by toString, which is its path, such as
        // "/sdcard/Pictures/AES/x.jpg".
        fileList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, files));
    }

    /**
     * Adds the files directly inside folder whose names end with extension. The match is
     * case-sensitive, so "a.TXT" or "a.png" is skipped for ".txt".
     */
    void addFiles(File folder, String extension) {
        File[] list = folder.listFiles();
        // listFiles returns null for a missing or unreadable folder, which then adds nothing
        // instead of throwing.
        if (list != null) {
            for (File file : list) {
                if (file.getName().endsWith(extension)) {
                    files.add(file);
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // The picture and text items replace this screen: the new activity starts and this one
        // finishes. Other items, including this screen's own, only close the drawer.
        if (id == R.id.Picture_Encrypt) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Picture.class);
            startActivity(intent);
            finish();
        } else if (id == R.id.Text_Encrypt) {
            Intent intent = new Intent();
            intent.setClass(getApplicationContext(), Text.class);
            startActivity(intent);
            finish();
        }
        // The drawer is closed in every case, and returning true marks the item as handled.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }
}
