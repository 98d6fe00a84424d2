/*
 * The start, on the device stand-in (Robolectric): mounts the folder given by -Dsdcard=DIR as the
 * external storage volume (without it the storage is not mounted), gives the data partition free
 * space, launches ApkListActivity, waits for the scan, saves the window as target/screen.png and
 * prints the action-bar count, each row and any dialog showing.
 * Run: mvn -q test -Dtest=Start -Dsdcard=DIR
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.storage.StorageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.android.apkbatchinstall.ApkListActivity;
import com.huawei.android.apkbatchinstall.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    /** Free blocks of 4 KB on the data partition: 1 GB. */
    public static final int FREE_BLOCKS = 262144;

    @Test
    public void start() throws Exception {
        String sdcard = System.getProperty("sdcard", "");
        if (!sdcard.isEmpty()) {
            mount(new File(sdcard).getAbsoluteFile());
        }
        ApkListActivity activity = Robolectric.buildActivity(ApkListActivity.class).setup().get();
        awaitScan();
        View window = activity.getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        if (activity.getActionBar().getCustomView() != null) {
            System.out.println("count: " + text(activity.getActionBar().getCustomView(), R.id.apkcount));
        }
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            System.out.println("row: " + (((CheckBox) row.findViewById(R.id.apk_checked)).isChecked() ? "[x] " : "[ ] ")
                    + text(row, R.id.apk_name) + " | " + text(row, R.id.apk_versionname) + " | "
                    + text(row, R.id.apk_size));
        }
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                System.out.println("dialog: " + title(dialog) + " | " + message(dialog));
            }
        }
    }

    /** Mounts dir as the only storage volume, and gives the data partition 1 GB free. */
    public static void mount(File dir) {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.STORAGE_SERVICE);
        shadowOf(storage).addStorageVolume(new StorageVolumeBuilder("sdcard", dir, "SD card",
                Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
        ShadowStatFs.registerStats(Environment.getDataDirectory(), FREE_BLOCKS, FREE_BLOCKS, FREE_BLOCKS);
    }

    /** Runs the main looper until the scan dialog, the first dialog shown, has closed (10 s at most). */
    public static void awaitScan() throws InterruptedException {
        Dialog scan = ShadowDialog.getShownDialogs().isEmpty() ? null : ShadowDialog.getShownDialogs().get(0);
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!(scan instanceof ProgressDialog) || !scan.isShowing()) {
                return;
            }
            Thread.sleep(25);
        }
        throw new AssertionError("the scan did not end");
    }

    public static CharSequence title(Dialog dialog) {
        return dialog instanceof AlertDialog ? shadowOf((AlertDialog) dialog).getTitle() : null;
    }

    public static CharSequence message(Dialog dialog) {
        TextView message = (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText();
    }

    public static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
