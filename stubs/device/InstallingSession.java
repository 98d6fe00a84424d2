/*
 * Device stand-in (a Robolectric shadow named in robolectric.properties): a PackageInstaller
 * session that installs. Robolectric's installs nothing and sends no status. This one keeps the
 * bytes written, and commit checks them as the package manager would: an archive that does not
 * parse fails with INSTALL_FAILED_INVALID_APK, one larger than the data partition's free space
 * with INSTALL_FAILED_INSUFFICIENT_STORAGE; else the package is installed into Robolectric's
 * package manager. The status receiver then gets the code as EXTRA_LEGACY_STATUS.
 */
package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.StatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

@Implements(PackageInstaller.Session.class)
public class InstallingSession extends ShadowPackageInstaller.ShadowSession {
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Implementation
    @Override
    protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes) {
        // name, offsetBytes and lengthBytes are ignored: every stream is the same buffer, unlike
        // Android, where each name is a separate file written from the given offset.
        return written;
    }

    @Implementation
    @Override
    protected void commit(IntentSender statusReceiver) {
        Context context = RuntimeEnvironment.getApplication();
        int status;
        try {
            status = install(context);
        } catch (IOException e) {
            status = PackageManager.INSTALL_FAILED_INTERNAL_ERROR;
        }
        try {
            statusReceiver.sendIntent(context, 0,
                    new Intent().putExtra(PackageInstaller.EXTRA_LEGACY_STATUS, status), null, null);
        } catch (IntentSender.SendIntentException e) {
            throw new IllegalStateException(e);
        }
    }

    private int install(Context context) throws IOException {
        File apk = File.createTempFile("session", ".apk", context.getDir("app", 0));
        try (FileOutputStream out = new FileOutputStream(apk)) {
            written.writeTo(out);
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo info = pm.getPackageArchiveInfo(apk.getPath(), 0);
        if (info == null) {
            return PackageManager.INSTALL_FAILED_INVALID_APK;
        }
        if (written.size() > new StatFs(Environment.getDataDirectory().getPath()).getAvailableBytes()) {
            return PackageManager.INSTALL_FAILED_INSUFFICIENT_STORAGE;
        }
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(pm).installPackage(info);
        // No signature, downgrade or existing-package checks are made here, unlike the platform
        // installer, which can refuse an update on these grounds.
        return PackageManager.INSTALL_SUCCEEDED;
    }
}
