/*
 * Covers the start screen: the storage and not-found dialogs, which archives the scan lists,
 * cancelling the scan, and checking rows by tap or by menu. Each test lays out the volume through
 * DeviceTest's apk, junk and install, then launches. It compares the action-bar count, written
 * "checked/total", and the rows() strings against what it built. It also reads the visible and
 * enabled states of menu items from activity.menu.
 */
package com.huawei.android.apkbatchinstall;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.Menu;
import android.widget.ListView;

import device.Start;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Start, scan, list and select. */
public class ScanTest extends DeviceTest {
    /**
     * Menu item ids, used next to DeviceTest.INSTALL (0).
     */
    private static final int SELECT_ALL = 1;
    private static final int UNSELECT_ALL = 2;

    @Test
    public void storageNotMountedShowsTheStorageDialogAndClosingItFinishes() {
        // No mount is done, so external storage stays unmounted and the storage dialog is showing
        // after setup.
        activity = Robolectric.buildActivity(ApkListActivity.class).setup().get();
        Dialog storage = dialog();
        assertEquals(activity.getString(R.string.check_sdcard_dailog_text), Start.message(storage).toString());
        click(storage, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsEveryReadableApkWhoseExactVersionIsNotInstalled() throws Exception {
        File one = apk("a/one.apk", "org.example.one", 1, "One");
        // An upper-case .APK extension two folders deep must still be found.
        File two = apk("a/b/Two.APK", "org.example.two", 2, "Two");
        junk("a/junk.apk");
        // This version equals the installed one, so the archive must stay off the list: the count
        // is 2/2, not 3/3.
        apk("same.apk", "org.example.same", 3, "Same");
        install("org.example.same", 3);
        launch();
        assertEquals(activity.getString(R.string.main_title), activity.getActionBar().getTitle());
        assertEquals("2/2", count().toString());
        List<String> rows = rows();
        // Sorted so the check does not depend on the order in which the scan met the files.
        Collections.sort(rows);
        // The size is the byte count divided by 1024 as integers; 5000 bytes gives 4 KB.
        assertEquals(Arrays.asList("[x] One 1.0 " + one.length() / 1024 + " KB",
                "[x] Two 2.0 " + two.length() / 1024 + " KB"), rows);
        // After a successful scan, no dialog is left showing.
        assertNull(dialog());
    }

    @Test
    public void listsAnInstalledOtherVersionUnderTheArchiveLabel() throws Exception {
        File update = apk("update.apk", "org.example.update", 2, "Update");
        install("org.example.update", 1);
        launch();
        // The row takes both label and version 2.0 from the archive; the installed version 1
        // differs, so the archive is listed.
        assertEquals(Arrays.asList("[x] Update 2.0 " + update.length() / 1024 + " KB"), rows());
    }

    @Test
    public void nothingFoundShowsTheNotFoundDialogWhoseOkFinishes() throws Exception {
        // The volume holds only junk, so the scan finds nothing.
        junk("junk.apk");
        launch();
        Dialog notFound = dialog();
        assertEquals(activity.getString(R.string.not_find_title), Start.title(notFound));
        click(notFound, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelStopsTheScanAndShowsWhatWasFound() throws Exception {
        manyApks();
        Start.mount(sdcard());
        // Only create runs, so the scan's progress dialog is up before start and resume, and it
        // can be cancelled at once.
        controller = Robolectric.buildActivity(ApkListActivity.class).create();
        activity = controller.get();
        Dialog scan = dialog();
        // The positive button of the scan dialog cancels the scan.
        click(scan, BUTTON_POSITIVE);
        controller.start().resume().visible();
        // The sleep gives work on other threads time to go on before the queued UI work runs.
        Thread.sleep(300);
        idle();
        assertFalse(scan.isShowing());
        int found = activity.getListAdapter().getCount();
        assertTrue(found < MANY);
        assertEquals(found + "/" + found, count().toString());
        // A second wait and idle: the count must not grow, which shows the scan itself stopped and
        // not just its dialog.
        Thread.sleep(300);
        idle();
        assertEquals(found, activity.getListAdapter().getCount());
    }

    @Test
    public void rowAndCheckboxTapsToggleTheRowAndTheCount() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        apk("two.apk", "org.example.two", 2, "Two");
        launch();
        ListView list = activity.getListView();
        // Tapping row 0 unchecks it, so 2/2 becomes 1/2.
        list.performItemClick(list.getChildAt(0), 0, 0);
        assertEquals("1/2", count().toString());
        assertTrue(rows().get(0).startsWith("[ ] "));
        // Unchecking row 1 by its checkbox leaves 0/2, and with nothing checked Install is
        // disabled.
        list.getChildAt(1).findViewById(R.id.apk_checked).performClick();
        assertEquals("0/2", count().toString());
        assertTrue(rows().get(1).startsWith("[ ] "));
        assertFalse(activity.menu.findItem(INSTALL).isEnabled());
        list.getChildAt(1).findViewById(R.id.apk_checked).performClick();
        assertEquals("1/2", count().toString());
        assertTrue(activity.menu.findItem(INSTALL).isEnabled());
    }

    @Test
    public void selectAllAndUnselectAllSetEveryRowAndSwapTheirVisibility() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        apk("two.apk", "org.example.two", 2, "Two");
        launch();
        Menu menu = activity.menu;
        // Every row is checked at launch, so only Unselect all is visible.
        assertFalse(menu.findItem(SELECT_ALL).isVisible());
        shadowOf(activity).clickMenuItem(UNSELECT_ALL);
        assertEquals("0/2", count().toString());
        for (String row : rows()) {
            assertTrue(row, row.startsWith("[ ] "));
        }
        assertTrue(menu.findItem(SELECT_ALL).isVisible());
        assertFalse(menu.findItem(UNSELECT_ALL).isVisible());
        shadowOf(activity).clickMenuItem(SELECT_ALL);
        assertEquals("2/2", count().toString());
        for (String row : rows()) {
            assertTrue(row, row.startsWith("[x] "));
        }
        assertFalse(menu.findItem(SELECT_ALL).isVisible());
        assertTrue(menu.findItem(UNSELECT_ALL).isVisible());
    }
}
