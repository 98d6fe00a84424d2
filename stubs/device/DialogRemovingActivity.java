/*
 * Device stand-in (a Robolectric shadow named in robolectric.properties): removeDialog dismisses
 * the dialog, as Android does, before forgetting it. Robolectric's only forgets it.
 */
package device;

import android.app.Activity;
import android.app.Dialog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(Activity.class)
public class DialogRemovingActivity extends ShadowActivity {
    @Implementation
    @Override
    protected void removeDialog(int id) {
        Dialog dialog = getDialogById(id);
        if (dialog != null) {
            dialog.dismiss();
        }
        super.removeDialog(id);
    }
}
