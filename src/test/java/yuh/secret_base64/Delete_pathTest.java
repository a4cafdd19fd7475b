/*
 * Runs the delete screen end to end under Robolectric. It creates a .txt, a .jpg and a .png in the
 * folders the screen scans, and reaches the screen through the launcher and the Text drawer. It
 * checks which files are listed and answers the confirm dialog both ways. It ends by checking the
 * drawer links to the other two screens.
 */
package yuh.secret_base64;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Delete_pathTest {

    /**
     * Returns the adapter's items as strings. The items are File objects, so these are their
     * paths, which answer looks up.
     */
    List<String> listed(ListView list) {
        List<String> paths = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            paths.add(adapter.getItem(i).toString());
        }
        return paths;
    }

    void answer(ListView list, File file, int button) {
        // The row is found by path, so the test does not depend on listing order. performItemClick
        // with a null view still reaches the activity's item listener.
        list.performItemClick(null, listed(list).indexOf(file.getPath()), 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs the work queued by the button click before the caller
        // asserts on files or the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheSavedFilesAndDeletesTheConfirmedOne() throws Exception {
        File encrypted = new File("/sdcard/Secret_base64/delete-test.txt");
        File picture = new File("/sdcard/Pictures/AES/delete-test.jpg");
        // The .png sits in the picture folder but has the wrong extension, so it must not be
        // listed.
        File other = new File("/sdcard/Pictures/AES/delete-test.png");
        for (File file : new File[]{encrypted, picture, other}) {
            file.getParentFile().mkdirs();
            // mkdirs comes first because the folders may not exist yet, and createNewFile leaves
            // an existing file as it is.
            file.createNewFile();
        }

        // Follows the real route: each activity is built from the intent the previous one started,
        // from launcher to Text to Delete_path.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        Text text = Robolectric.buildActivity(Text.class, shadowOf(launcher).getNextStartedActivity()).setup().get();
        ((NavigationView) text.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.Delete_File, 0);
        Delete_path screen = Robolectric.buildActivity(Delete_path.class, shadowOf(text).getNextStartedActivity()).setup().get();
        assertTrue(((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().getItem(2).isChecked());

        ListView list = screen.findViewById(R.id.listView_Delete);
        assertTrue(list.isShown());
        assertTrue(listed(list).contains(encrypted.getPath()));
        assertTrue(listed(list).contains(picture.getPath()));
        assertFalse(listed(list).contains(other.getPath()));

        // "No" must keep the picture. "Yes" must delete it, and the refreshed list must drop it
        // while the .txt stays listed.
        answer(list, picture, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(picture.exists());
        answer(list, picture, DialogInterface.BUTTON_POSITIVE);
        assertFalse(picture.exists());
        assertFalse(listed(list).contains(picture.getPath()));
        assertTrue(encrypted.exists());
        assertTrue(listed(list).contains(encrypted.getPath()));
        // Removes the remaining files so other tests find the folders without them.
        encrypted.delete();
        other.delete();

        Ui.drawerOpens(Delete_path.class, R.id.Picture_Encrypt, Picture.class);
        Ui.drawerOpens(Delete_path.class, R.id.Text_Encrypt, Text.class);
    }
}
