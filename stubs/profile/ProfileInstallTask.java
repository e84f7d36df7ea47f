/* Stand-in for writing the app's ART profile, which needs the device's runtime: it logs the install. */
package profile;

import android.content.Context;
import android.util.Log;

public final class ProfileInstallTask implements Runnable {
    public final Context context;

    public ProfileInstallTask(Context context, int kind) {
        this.context = context;
    }

    @Override
    public void run() {
        Log.i("ProfileInstaller", "Installing profile for " + this.context.getPackageName());
    }
}
