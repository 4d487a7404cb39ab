package app.briberel;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerImplExtKt;
import org.robolectric.Robolectric;

/**
 * The host's part of a process start: Android names the process and creates the manifest's content providers (WorkManager's
 * start-up provider among them) before the app runs; Robolectric creates them only when first asked.
 * robolectric.properties makes this the application of every test and of the start.
 */
public class AndroidProcess extends Application {
    @Override public void onCreate() {
        super.onCreate();
        // Android names the app's main process after its package; WorkManager runs work only there.
        getApplicationInfo().processName = getPackageName();
        // Robolectric keeps static state from one test to the next, where Android starts a new
        // process: the stand-ins keep accounts, documents and files in the process, and
        // WorkManager's singleton would still hold an earlier test's application.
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
        WorkManagerImpl running = WorkManagerImpl.getInstance();
        if (running == null || running.getApplicationContext() != this) {
            WorkManagerImpl.setDelegate(WorkManagerImplExtKt.createWorkManager(this, new Configuration.Builder().build()));
        }
    }
}
