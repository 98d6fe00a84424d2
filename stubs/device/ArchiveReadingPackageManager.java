/*
 * Device stand-in (a Robolectric shadow named in robolectric.properties): like a device, the
 * package manager reads an application's resources, and so its label and icon, from
 * info.publicSourceDir when that is a file. Robolectric's answers with the installed package's
 * own resources, whatever the ApplicationInfo points at.
 */
package device;

import android.app.ApplicationPackageManager;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;

import java.io.File;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ArchiveReadingPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected Resources getResourcesForApplication(ApplicationInfo info)
            throws PackageManager.NameNotFoundException {
        if (info.publicSourceDir == null || !new File(info.publicSourceDir).isFile()) {
            return super.getResourcesForApplication(info);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(info.publicSourceDir);
        Resources app = RuntimeEnvironment.getApplication().getResources();
        return new Resources(assets, app.getDisplayMetrics(), app.getConfiguration());
    }
}
