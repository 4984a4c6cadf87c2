/*
 * Walks the app's screens the way a launch would. It builds the activity named by each intent and
 * waits for that screen's switch threads through Tong1Test.awaitSwitch. It then advances the main
 * looper three seconds so delayed starts fire, and follows the next started activity until none is
 * started. Each dialog is printed once, the first time it is seen showing.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import tong.ge.Tong1Test;

/**
 * The launcher's part, with Robolectric as the phone: starts the MAIN/LAUNCHER activity, lets the
 * main looper run on, starts each activity that is started in turn and prints each screen reached.
 * Not a test: run it with -Dtest=LauncherExample (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherExample {
    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        AlertDialog shown = null;
        while (intent != null) {
            // The class comes from the intent's component, so each step runs exactly the activity
            // the previous screen asked for.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            System.out.println("screen: " + type.getName());
            Tong1Test.awaitSwitch(type);
            // Only delays of three seconds or less posted on the main looper run before the next
            // started activity is read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
            }
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
