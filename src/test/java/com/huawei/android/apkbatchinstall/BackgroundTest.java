/*
 * Checks how the list screen behaves when it leaves the foreground or loses its storage: a
 * media-eject broadcast sent during a scan, pause and resume with the status-bar notification, and
 * a pause in the middle of an install batch. Each test builds archives through DeviceTest and
 * starts ApkListActivity on the mounted volume. It then drives the Robolectric lifecycle
 * controller and the main looper, and reads the dialogs back through Start's helpers.
 */
package com.huawei.android.apkbatchinstall;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import device.Start;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** In the background, and storage ejected. */
public class BackgroundTest extends DeviceTest {
    @Test
    public void ejectStopsTheScanAndShowsTheStorageDialogWhichFinishes() throws Exception {
        manyApks();
        Start.mount(sdcard());
        // The activity is built by hand rather than through launch(), because launch waits for the
        // scan to end. The eject has to arrive while the MANY copies are still being read.
        controller = Robolectric.buildActivity(ApkListActivity.class).setup();
        activity = controller.get();
        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_EJECT, Uri.fromFile(sdcard())));
        Start.awaitScan();
        // A list shorter than MANY shows that the scan stopped early. With MANY at 60, this fails
        // only if all 60 copies were read before the broadcast was handled.
        assertTrue(activity.getListAdapter().getCount() < MANY);
        Dialog storage = null;
        // Several dialogs may have been shown, the scan's progress dialog among them, so the
        // storage dialog is picked by still showing and by its message text. If none matches,
        // storage stays null and the click below throws.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && activity.getString(R.string.check_sdcard_dailog_text)
                    .equals(String.valueOf(Start.message(dialog)))) {
                storage = dialog;
            }
        }
        // click idles the main looper, so the positive button's handler has run before isFinishing
        // is read.
        click(storage, BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pausePostsTheNotificationAndResumeCancelsIt() throws Exception {
        apk("one.apk", "org.example.one", 1, "One");
        launch();
        NotificationManager notifications =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        controller.pause();
        // The notification is looked up under id 0. getNotification gives null when nothing is
        // posted under that id, and the last assertion relies on this after resume.
        Notification notification = shadowOf(notifications).getNotification(0);
        assertNotNull(notification);
        assertEquals(R.drawable.icon, notification.getSmallIcon().getResId());
        assertEquals(activity.getString(R.string.notification_message),
                notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The shadow exposes the Intent the PendingIntent was built from, so the test can check
        // that tapping the notification reopens ApkListActivity.
        assertEquals(ApkListActivity.class.getName(), shadowOf(notification.contentIntent)
                .getSavedIntent().getComponent().getClassName());
        controller.resume();
        assertNull(shadowOf(notifications).getNotification(0));
    }

    @Test
    public void pauseDuringABatchSkipsTheNextInstalledAppWithoutAsking() throws Exception {
        // Yes answers the replace question for the first app. The pause follows before the second
        // app is asked about.
        installTwoUpdates().findViewById(R.id.yes_btn).performClick();
        controller.pause();
        idle();
        String report = Start.message(dialog()).toString();
        // installed_successe with the count 1 appended ("...1") means exactly one success.
        // apk_exist_info marks the app that was skipped without a question.
        assertTrue(report, report.contains(activity.getString(R.string.installed_successe) + 1));
        assertTrue(report, report.contains(activity.getString(R.string.apk_exist_info)));
    }
}
