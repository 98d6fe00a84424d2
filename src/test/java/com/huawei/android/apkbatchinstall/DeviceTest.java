/*
 * Base for the app's Robolectric tests. It builds real apk archives with the aapt tool in a
 * temporary folder per test, mounts that folder's sdcard directory as storage through Start, and
 * marks packages as installed in Robolectric's package manager. Tests call apk, junk or install
 * first and then launch or launchAndInstall, since the scan reads the volume when the activity
 * starts. launch sets controller and activity for the subclasses. dialog, click, count and rows
 * read the screen back, idling the main looper so that posted work has run.
 */
package com.huawei.android.apkbatchinstall;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import device.Start;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The tests' device: apks made with aapt on a mounted volume, and the app started on it. */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTest {
    /**
     * A fresh folder for every test, so each test's volume starts empty and archives from
     * different tests never mix.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Tests compare adapter counts against this. A list shorter than MANY shows that a scan was
     * cut short.
     */
    static final int MANY = 60;
    /**
     * Menu item id of the Install action. It is clicked through the activity shadow and looked up
     * in activity.menu.
     */
    static final int INSTALL = 0;

    ActivityController<ApkListActivity> controller;
    ApkListActivity activity;

    /**
     * Makes sdcard/path with this package, version code, version name "code.0" and a label that,
     * as in most apps, is a string resource.
     */
    File apk(String path, String packageName, int versionCode, String label) throws Exception {
        // Each archive gets its own source folder, so two apks in one test never share a manifest
        // or strings.xml.
        File dir = folder.newFolder();
        new File(dir, "res/values").mkdirs();
        try (Writer manifest = new FileWriter(new File(dir, "AndroidManifest.xml"))) {
            // versionName is versionCode plus ".0". For example, code 2 gives "2.0", which is what
            // rows() shows in the version column.
            manifest.write("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                    + " package=\"" + packageName + "\" android:versionCode=\"" + versionCode
                    + "\" android:versionName=\"" + versionCode + ".0\">\n"
                    + "<application android:label=\"@string/label\"/>\n</manifest>\n");
        }
        try (Writer strings = new FileWriter(new File(dir, "res/values/strings.xml"))) {
            strings.write("<resources><string name=\"label\">" + label + "</string></resources>\n");
        }
        // path is relative to sdcard(), and parent folders such as a/b are created. This lets
        // tests check that the scan descends into subfolders.
        File apk = new File(sdcard(), path);
        apk.getParentFile().mkdirs();
        // aapt must be on the PATH and the framework resources must exist at this fixed path;
        // otherwise start throws or the exit check fails. -f overwrites an existing output, and
        // inheritIO sends aapt's output to the test console.
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M",
                dir + "/AndroidManifest.xml", "-S", dir + "/res", "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath())
                .inheritIO().start();
        // waitFor blocks until aapt exits. A non-zero exit code fails the test before the archive
        // is used.
        assertEquals(0, aapt.waitFor());
        return apk;
    }

    /** Fills the volume with MANY copies of one apk, so that scanning them takes a while. */
    void manyApks() throws Exception {
        // Every copy has package org.example.one at version 1, so all MANY files describe the same
        // app.
        File apk = apk("0.apk", "org.example.one", 1, "One");
        for (int i = 1; i < MANY; i++) {
            // Files.copy throws when the target exists. manyApks therefore works only once per
            // test, and only when no 1.apk to 59.apk is already there.
            Files.copy(apk.toPath(), new File(sdcard(), i + ".apk").toPath());
        }
    }

    /**
     * Writes text that is not a zip archive, so no package can be read from it. Tests use it both
     * for unreadable files and to damage an apk after the scan.
     */
    void junk(String path) throws IOException {
        File junk = new File(sdcard(), path);
        junk.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(junk)) {
            writer.write("not an archive");
        }
    }

    /**
     * Only a path under the temporary root. The directory itself is created by apk or junk, so
     * when neither was called it does not exist.
     */
    File sdcard() {
        return new File(folder.getRoot(), "sdcard");
    }

    /**
     * Registers the package with only its name and version code set. ScanTest shows that an
     * archive whose version code equals the installed one is left off the list.
     */
    void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    void launch() throws Exception {
        // The volume is mounted before the activity is built, because the storage check happens
        // during setup (see ScanTest's unmounted case).
        Start.mount(sdcard());
        controller = Robolectric.buildActivity(ApkListActivity.class).setup();
        activity = controller.get();
        // Returns once the scan's progress dialog has closed, so the list and the count are final.
        Start.awaitScan();
    }

    /** Starts the app, allows unknown sources and clicks Install: the dialog that shows. */
    Dialog launchAndInstall() throws Exception {
        launch();
        allowUnknownSources();
        clickInstall();
        // Whatever dialog is showing right after the click: the progress dialog, the replace
        // question, or the report if the batch has already ended.
        return dialog();
    }

    void allowUnknownSources() {
        // Sets the unknown-sources flag to 1. Without it, Install shows the permission dialog
        // instead of installing (see InstallTest).
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.INSTALL_NON_MARKET_APPS, 1);
    }

    void clickInstall() {
        // clickMenuItem goes through the activity's options-item handling, as if Install had been
        // picked from the menu.
        shadowOf(activity).clickMenuItem(INSTALL);
    }

    /** Two apks of version 2 whose packages are installed in version 1; Install asks about one. */
    Dialog installTwoUpdates() throws Exception {
        // The archives are version 2 and the installed packages version 1, so both are listed and
        // each is an update.
        apk("one.apk", "org.example.one", 2, "One");
        apk("two.apk", "org.example.two", 2, "Two");
        install("org.example.one", 1);
        install("org.example.two", 1);
        return launchAndInstall();
    }

    static void idle() {
        // Runs every task queued on the main looper now, so posted UI work and dialog callbacks
        // are done before the assertions.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The dialog shown last that is still showing, or null. */
    static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks backwards because the shown list keeps dialogs in the order they were shown, and
        // dismissed ones stay in it. Hence the isShowing check.
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
    }

    /**
     * Clicks an AlertDialog button and then idles. A dialog that is not an AlertDialog fails the
     * cast, and a null dialog throws.
     */
    static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        idle();
    }

    CharSequence count() {
        // The count text in the action bar's custom view, such as "1/2" for one of two rows
        // checked.
        return Start.text(activity.getActionBar().getCustomView(), R.id.apkcount);
    }

    /** Each row on screen as "label version size", with "[x] " in front when it is checked. */
    List<String> rows() {
        // Idles first, so adapter changes posted to the main looper have reached the list's child
        // views.
        idle();
        ListView list = activity.getListView();
        List<String> rows = new ArrayList<>();
        // Reads only the child views, the rows laid out on screen, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // For example, "[x] One 1.0 4 KB" for a checked row.
            rows.add((((CheckBox) row.findViewById(R.id.apk_checked)).isChecked() ? "[x] " : "[ ] ")
                    + Start.text(row, R.id.apk_name) + " " + Start.text(row, R.id.apk_versionname)
                    + " " + Start.text(row, R.id.apk_size));
        }
        return rows;
    }
}
