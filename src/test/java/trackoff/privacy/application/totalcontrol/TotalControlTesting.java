/*
 * Helpers shared by the Total Control tests, all static. They fake the device through Robolectric
 * shadows, seed the SecurePreferences store the screens are expected to read, start HomeScreen and
 * step the main looper until a condition holds. A typical test calls device() before building a
 * screen, writes settings through prefs() or saveLocked(), reaches the current child fragment
 * through waitForChild(), then reads list rows with rows() or views with find().
 */
package trackoff.privacy.application.totalcontrol;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.securepreferences.SecurePreferences;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import trackoff.privacy.application.totalcontrol.childfragments.ProtectShowLockedFragment;
import trackoff.privacy.application.totalcontrol.interfaces.ChildFragment;
import trackoff.privacy.application.totalcontrol.models.AppModel;
import trackoff.privacy.application.totalcontrol.parentfragments.ProtectFragment;
import trackoff.privacy.application.totalcontrol.screens.HomeScreen;

/** Shared set-up for the Total Control tests (Blackout Mode's reuse the device, waiting and taps): the device's apps and usage access, the start, waiting. */
public final class TotalControlTesting {
    /**
     * Only start() uses this; the intent names no component, so buildActivity supplies the
     * activity class.
     */
    static final String ACTION = "android.intent.action.TrackOFF_SDK_TotalControl_Home";
    /**
     * Package names used across the tests; of these, device() installs only CLOCK as a system app.
     */
    public static final String NOTES = "com.example.notes";
    public static final String CHAT = "com.example.chat";
    public static final String CLOCK = "com.android.clock";

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Installs two user apps and a system app, and sets usage access as given. */
    public static void device(boolean usageAccess) {
        install(NOTES, "Notes", 0);
        install(CHAT, "Chat", 0);
        install(CLOCK, "Clock", ApplicationInfo.FLAG_SYSTEM);
        // Usage access is the app op for this app's own uid and package. When usageAccess is false
        // it is set to MODE_IGNORED rather than left unset.
        AppOpsManager appOps = app().getSystemService(AppOpsManager.class);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app().getPackageName(),
                usageAccess ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * Flags 0 make an ordinary user app and ApplicationInfo.FLAG_SYSTEM a system app. The label is
     * given as nonLocalizedLabel, so it is returned as is without resources, and a gray icon is
     * registered so icon lookups for the package return a drawable.
     */
    public static void install(String pkg, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
        shadowOf(app().getPackageManager()).setApplicationIcon(pkg, new ColorDrawable(Color.GRAY));
    }

    /**
     * Opens a new SecurePreferences on each call over the named file with
     * HomeScreen.CHANGE_THIS_KEY. Callers use commit(), so writes are finished before the next
     * step.
     */
    public static SharedPreferences prefs() {
        return new SecurePreferences(app(), HomeScreen.CHANGE_THIS_KEY, "TrackOFF_TotalControl.secure");
    }

    /** Starts Total Control as the dashboard does and waits until the first list shows. */
    static ActivityController<HomeScreen> start() {
        ActivityController<HomeScreen> controller = Robolectric.buildActivity(HomeScreen.class, new Intent(ACTION)).setup();
        waitForChild(controller.get(), ProtectShowLockedFragment.class);
        return controller;
    }

    /**
     * Returns the child of the first ProtectFragment among the activity's fragments, or null when
     * none is attached yet.
     */
    static ChildFragment child(HomeScreen home) {
        for (Fragment f : home.getSupportFragmentManager().getFragments())
            if (f instanceof ProtectFragment) return ((ProtectFragment) f).getChildFragment();
        return null;
    }

    /** Waits until the current child is of the given kind and shows. */
    static <T extends Fragment> T waitForChild(HomeScreen home, Class<T> kind) {
        // child() is asked again inside the condition because the child fragment is replaced as
        // screens change. A matching fragment whose view is still null does not count yet.
        waitFor(() -> kind.isInstance(child(home)) && kind.cast(child(home)).getView() != null);
        return kind.cast(child(home));
    }

    /** Runs the main looper, 50 ms of its clock at a time, until the condition holds. */
    public static void waitFor(BooleanSupplier condition) {
        // The 20 s limit is wall-clock time. The first idle() runs whatever is already due, so a
        // condition that holds at once costs no sleep. Otherwise each round sleeps 10 ms of real
        // time, letting background threads advance, then moves the looper clock 50 ms; a condition
        // needing 200 ms of looper time takes four rounds.
        long end = System.currentTimeMillis() + 20000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new RuntimeException(e); }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** A finger's tap, which unlike performClick goes past a view that takes no clicks. */
    public static void tap(View view) {
        // Down and up land at the view's centre, 50 ms apart in event time, and are sent straight
        // to the view; idle() then runs anything the click posted. A view not yet measured has
        // width and height 0, so the tap lands at its top-left corner.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Saves apps as locked, as an earlier visit would have left them. */
    static void saveLocked(String... pkgAndName) {
        // Arguments come as package, name pairs, and an odd count fails with
        // ArrayIndexOutOfBoundsException on the last name. The TreeMap keys the JSON by package,
        // so a repeated package keeps only its last pair.
        TreeMap<String, AppModel> locked = new TreeMap<>();
        for (int i = 0; i < pkgAndName.length; i += 2) {
            AppModel model = new AppModel(pkgAndName[i + 1], pkgAndName[i], null);
            model.setLocked(true);
            locked.put(pkgAndName[i], model);
        }
        // Stored as one JSON object under HomeScreen.LOCKED_APPS, replacing any earlier value;
        // commit() writes it before the method returns.
        prefs().edit().putString(HomeScreen.LOCKED_APPS, new Gson().toJson(locked)).commit();
    }

    /**
     * Returns null when no snackbar text view is in the activity's views.
     */
    public static String snackbar(android.app.Activity home) {
        TextView text = home.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    /**
     * Searches depth-first, parent before children, and returns the first visible view of the
     * kind. Children of a view that is not visible are still searched, each by its own visibility.
     * A visible match stops the search without looking inside it.
     */
    public static <T extends View> T find(View root, Class<T> kind) {
        if (kind.isInstance(root) && root.getVisibility() == View.VISIBLE) return kind.cast(root);
        if (root instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) root).getChildAt(i), kind);
                if (found != null) return found;
            }
        return null;
    }

    static String rows(RecyclerView list) {
        return rows(list, R.id.protect_app_name);
    }

    /** The app names (the views of that id) in the list's rows, as its adapter binds them. */
    @SuppressWarnings("unchecked")
    public static String rows(RecyclerView list, int nameId) {
        // Each position gets a new holder of view type 0, bound on its own, so rows off screen
        // count too and the list need not be laid out. Names are joined by one space and trimmed,
        // giving "" when there is no adapter or no items.
        StringBuilder names = new StringBuilder();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
            adapter.bindViewHolder(holder, i);
            names.append(((TextView) holder.itemView.findViewById(nameId)).getText()).append(' ');
        }
        return names.toString().trim();
    }
}
