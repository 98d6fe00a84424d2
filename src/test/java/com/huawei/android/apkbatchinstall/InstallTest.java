/*
 * Drives the batch install from the Install menu item, with InstallingSession writing installed
 * packages into Robolectric's package manager. Helpers lay out a volume, launch, allow unknown
 * sources and click Install. The tests then answer the permission, replace, exit or out-of-space
 * dialogs and read the final report. Texts are built from the app's own string resources, so the
 * checks hold in any locale. installedVersion then tells from the package manager what was
 * actually installed.
 */
package com.huawei.android.apkbatchinstall;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import device.Start;

import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The batch install, stopping it, and the failure texts. */
public class InstallTest extends DeviceTest {
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * fails the test.
     */
    private int installedVersion(String packageName) throws Exception {
        return activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
    }

    private static void back(Dialog dialog) {
        // A full back press: a down event, then an up event carrying FLAG_TRACKING. A dialog only
        // treats a key-up as back when the key is being tracked.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Times, repeat count, meta state, device and scan code are all zero; only the action, key
        // code and flags matter here.
        dialog.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK, 0, 0,
                0, 0, KeyEvent.FLAG_TRACKING));
    }

    /** The report shown at the end of the batch. */
    private String report() {
        // Idles so the results and the report dialog posted to the main looper exist. The title
        // check makes sure the report is read, not some other dialog.
        idle();
        Dialog report = dialog();
        assertEquals(activity.getString(R.string.install_information), Start.title(report));
        return Start.message(report).toString();
    }

    /**
     * installed_successe with the count appended; count 2 gives the string followed by "2".
     */
    private String installed(int count) {
        return activity.getString(R.string.installed_successe) + count;
    }

    /**
     * Counts shown dialogs that contain a yes_btn, that is, replace questions. After Yes to all or
     * No to all, a count of 1 shows that the second app was never asked about.
     */
    private int setDialogsShown() {
        int count = 0;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            count += dialog.findViewById(R.id.yes_btn) != null ? 1 : 0;
        }
        return count;
    }

    @Test
    public void unknownSourcesNotAllowedAsksForTheSettingOrFinishes() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        launch();
        clickInstall();
        Dialog permission = dialog();
        assertEquals(activity.getString(R.string.unknow_app_title), Start.title(permission));
        // The positive button opens the security settings, and the activity stays open.
        click(permission, BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_SECURITY_SETTINGS,
                shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.isFinishing());
        // The setting is still off, so Install asks again, and this time the negative button
        // finishes the activity.
        clickInstall();
        click(dialog(), BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    /** Two new apks, one in a folder, and Install clicked: the progress dialog. */
    private Dialog installTwoNew() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        // The second apk sits in folder a, so the batch must also install archives found in
        // subfolders.
        apk("a/two.apk", "org.example.two", 2, "Two");
        return launchAndInstall();
    }

    @Test
    public void installsNewApksAndReportsThem() throws Exception {
        installTwoNew();
        assertTrue(report().contains(installed(2)));
        assertEquals(1, installedVersion("org.example.one"));
        assertEquals(2, installedVersion("org.example.two"));
        // Installed rows leave the list: the count drops to 0/0 and the adapter is empty.
        assertEquals("0/0", count().toString());
        assertEquals(0, activity.getListAdapter().getCount());
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    /** Update 2.0 of the installed 1.0, and Install clicked: the replace question. */
    private Dialog installUpdate() throws Exception {
        apk("update.apk", "org.example.update", 2, "Update");
        install("org.example.update", 1);
        return launchAndInstall();
    }

    @Test
    public void yesReplacesAnInstalledApp() throws Exception {
        Dialog replace = installUpdate();
        // The title uses the label "Update", read from the archive's string resource.
        assertEquals("Replace Update?", Start.title(replace).toString());
        replace.findViewById(R.id.yes_btn).performClick();
        assertTrue(report().contains(installed(1)));
        assertEquals(2, installedVersion("org.example.update"));
    }

    @Test
    public void noAndBackSkipAnInstalledApp() throws Exception {
        installUpdate().findViewById(R.id.no_btn).performClick();
        String report = report();
        // The label, two spaces, failed_information, then apk_exist_info with nothing between
        // them.
        assertTrue(report, report.contains("Update  " + activity.getString(R.string.failed_information)
                + activity.getString(R.string.apk_exist_info)));
        click(dialog(), BUTTON_POSITIVE);

        // The skipped update is still listed, so Install asks again; back on the question acts
        // like No.
        clickInstall();
        back(dialog());
        assertTrue(report().contains(activity.getString(R.string.apk_exist_info)));
        // Both runs skipped the app, so the installed version is still 1.
        assertEquals(1, installedVersion("org.example.update"));
    }

    @Test
    public void yesToAllReplacesTheNextInstalledAppWithoutAsking() throws Exception {
        installTwoUpdates().findViewById(R.id.yes_all_btn).performClick();
        assertTrue(report().contains(installed(2)));
        assertEquals(1, setDialogsShown());
        assertEquals(2, installedVersion("org.example.one"));
        assertEquals(2, installedVersion("org.example.two"));
    }

    @Test
    public void noToAllSkipsTheNextInstalledAppWithoutAsking() throws Exception {
        installTwoUpdates().findViewById(R.id.no_all_btn).performClick();
        String report = report();
        assertTrue(report, report.contains(installed(0)));
        // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
        // equals the number of apk_exist_info occurrences. The expected 2 means both apps were
        // skipped.
        assertEquals(2, report.split(activity.getString(R.string.apk_exist_info), -1).length - 1);
        assertEquals(1, setDialogsShown());
        assertEquals(1, installedVersion("org.example.two"));
    }

    /** One apk, turned to junk after the scan, and Install clicked: the report. */
    private String installDamaged() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        launch();
        // The file is overwritten after the scan, so the apk was listed but its bytes no longer
        // parse when it is installed.
        junk("one.apk");
        allowUnknownSources();
        clickInstall();
        return report();
    }

    @Test
    public void anArchiveDamagedAfterTheScanFailsAsDamaged() throws Exception {
        String report = installDamaged();
        assertTrue(report, report.contains("one.apk  " + activity.getString(R.string.failed_information)
                + activity.getString(R.string.apk_integrated_info)));
    }

    @Test
    public void ukrainianPutsTheFailureTextBeforeTheName() throws Exception {
        Locale locale = Locale.getDefault();
        // Locale.setDefault changes the whole JVM, so the old default is restored in finally even
        // when an assertion fails.
        Locale.setDefault(new Locale("uk", "UA"));
        try {
            String report = installDamaged();
            String failed = activity.getString(R.string.failed_information);
            // The Ukrainian order: failed_information without its last character, two spaces, the
            // file name and a colon, then apk_integrated_info.
            assertTrue(report, report.contains(failed.substring(0, failed.length() - 1) + "  one.apk:"
                    + activity.getString(R.string.apk_integrated_info)));
        } finally {
            Locale.setDefault(locale);
        }
    }

    private void runOutOfSpace() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        launch();
        // Replaces mount's stats for the data directory with zero free and zero available blocks
        // after the scan, so the install finds no room.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), Start.FREE_BLOCKS, 0, 0);
        allowUnknownSources();
        clickInstall();
        idle();
        // Once the looper is idle, the out-of-space dialog must be the one showing.
        assertEquals(activity.getString(R.string.out_of_space_dlg_title), Start.title(dialog()));
    }

    @Test
    public void outOfSpaceOkShowsTheReport() throws Exception {
        runOutOfSpace();
        // The negative button closes the warning and shows the report with out_space_info, leaving
        // the activity open.
        click(dialog(), BUTTON_NEGATIVE);
        assertTrue(report().contains(activity.getString(R.string.out_space_info)));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void outOfSpaceManageOpensTheStorageSettingsAndExits() throws Exception {
        runOutOfSpace();
        click(dialog(), BUTTON_POSITIVE);
        // The intent action is written as a literal string.
        assertEquals("android.intent.action.MANAGE_PACKAGE_STORAGE",
                shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelEndsTheBatchAfterTheRunningInstall() throws Exception {
        // Positive on the progress dialog cancels the batch. The running install still completes,
        // so one app is reported and the other stays listed.
        click(installTwoNew(), BUTTON_POSITIVE);
        assertTrue(report().contains(installed(1)));
        assertEquals(1, activity.getListAdapter().getCount());
    }

    @Test
    public void backDuringABatchAsksWhetherToExit() throws Exception {
        Dialog progress = installTwoNew();
        // Back hides the progress dialog and shows the exit question instead.
        back(progress);
        Dialog exit = dialog();
        assertEquals(activity.getString(R.string.back_title), Start.title(exit));
        assertFalse(progress.isShowing());
        ((AlertDialog) exit).getButton(BUTTON_NEGATIVE).performClick();
        // Runs one task at a time rather than idling, so the loop stops as soon as the exit dialog
        // is gone, before further queued batch work runs.
        while (exit.isShowing()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // Declining the exit brings the progress dialog back.
        assertTrue(progress.isShowing());
        back(progress);
        // Positive on the second exit question finishes the activity.
        click(dialog(), BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }
}
