/*
 * Launches the app the way the launcher does, by resolving a MAIN/LAUNCHER intent for the app's
 * own package, then walks the chain of screens it opens. Each pass builds the activity that
 * answers the current intent, prints its class name and texts, draws its decor view into a PNG
 * under target/screens, and takes the next activity it started as the next intent. The walk stops
 * when no activity answers, when a screen starts nothing, or after ten screens.
 */
package trackoff.privacy.application;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (mvn -q test -Dtest=StartApp): launches the app as Android does, from its MAIN/LAUNCHER activity, follows
 * each activity that the shown one starts, prints its name and texts and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Called first, before the package manager is reached through AppHost.app().
        AppHost.startProcess();
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(AppHost.app().getPackageName());
        // The cap of ten ends a chain of screens that keep starting one another; a null intent
        // ends the walk when the last screen started nothing.
        for (int n = 1; intent != null && n <= 10; n++) {
            ResolveInfo target = AppHost.app().getPackageManager().resolveActivity(intent, 0);
            if (target == null) {
                System.out.println("No activity answers " + intent);
                break;
            }
            // asSubclass throws ClassCastException if the resolved class is not an Activity;
            // setup() takes the activity through create, start and resume.
            Activity activity = Robolectric.buildActivity(Class.forName(target.activityInfo.name).asSubclass(Activity.class), intent).setup().get();
            AppHost.waitFor(() -> true);
            View screen = activity.getWindow().getDecorView();
            // The " (finishes)" mark flags a screen that called finish() during setup.
            System.out.println(n + ". " + activity.getClass().getName() + (activity.isFinishing() ? " (finishes)" : ""));
            for (String text : AppHost.texts(screen)) {
                // Texts that span lines are indented on every line, so they stay under their
                // entry.
                System.out.println("   " + text.replace("\n", "\n   "));
            }
            // The bitmap takes the decor view's laid-out size; Bitmap.createBitmap throws if
            // either side is zero.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            // The file name is the step number and the simple class name, so a class Foo shown
            // second is saved as 2-Foo.png.
            File png = new File(screens, n + "-" + activity.getClass().getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("   -> " + png);
            // getNextStartedActivity removes the intent it returns, so each started screen is
            // followed once; null ends the loop.
            intent = shadowOf(activity).getNextStartedActivity();
        }
    }
}
