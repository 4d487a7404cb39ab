package app.briberel;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import org.robolectric.Robolectric;

/**
 * The host's part of a process start: Android creates the manifest's content providers (WorkManager's
 * start-up provider among them) before the app runs; Robolectric creates them only when first asked.
 * robolectric.properties makes this the application of every test and of the start.
 */
public class AndroidProcess extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Android names the main process after the package when the manifest names none;
        // WorkManager schedules work only in that process.
        getApplicationInfo().processName = getPackageName();
        // The stand-ins keep accounts and files in the process; each test is a new process.
        TestSupport.clearCloud();
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo info : providers == null ? new ProviderInfo[0] : providers) {
                Robolectric.setupContentProvider(
                        Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
