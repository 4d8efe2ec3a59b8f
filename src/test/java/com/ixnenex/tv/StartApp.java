/*
 * A single test whose loop plays the framework's part. Every 50 ms it advances the main looper by
 * the real time that passed, builds each recorded activity or service start, drops finished
 * activities and describes the top one. The activities list serves as the back stack, with the
 * last one added taken as the one on screen. The loop ends at the deadline or when no activity is
 * left, and any activity still open is then closed.
 */
package com.ixnenex.tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: runs the app inside Robolectric the way Android would, for -Dseconds=N (default 60).
 * It launches MainActivity, creates every activity and service that the app starts (Robolectric
 * only records those), finishes the activities that finish, lets the main looper run in real time,
 * and prints what the screen shows whenever that changes. Not run by the plain test command:
 * mvn -B -q test -Dtest=StartApp -Dseconds=120
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        // Without the property the run lasts 60 s; a value that is not a number throws
        // NumberFormatException before anything starts.
        long seconds = Long.parseLong(System.getProperty("seconds", "60"));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        List<ActivityController<? extends Activity>> activities = new ArrayList<>();
        // A launcher intent gives MainActivity the same intent it would get from the home screen.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName());
        activities.add(Robolectric.buildActivity(MainActivity.class, launch).setup());
        Instant start = Instant.now(), last = start, end = start.plusSeconds(seconds);
        String shown = "";
        int startId = 0;
        while (Instant.now().isBefore(end)) {
            Thread.sleep(50);
            Instant now = Instant.now();
            // Advancing by the real time since the last pass keeps the looper's clock in step with
            // the wall clock, so delayed tasks run on time; a pass 53 ms after the previous one
            // idles for 53 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.between(last, now));
            last = now;
            // Takes every activity start recorded since the last pass, builds the class named in
            // the intent and sets it up with that intent.
            for (Intent i; (i = app.getNextStartedActivity()) != null; ) {
                activities.add(Robolectric.buildActivity(
                        Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup());
            }
            // Each start builds a new instance, then runs create and onStartCommand with an id
            // that counts 1, 2, 3; a repeated start does not reach an earlier instance.
            for (Intent i; (i = app.getNextStartedService()) != null; ) {
                Robolectric.buildService(Class.forName(i.getComponent().getClassName()).asSubclass(Service.class), i)
                        .create().startCommand(0, ++startId);
            }
            // Finishing activities are paused, stopped and destroyed inside the predicate; destroy
            // returns the controller, which is non-null, so each one is also removed.
            activities.removeIf(c -> c.get().isFinishing() && c.pause().stop().destroy() != null);
            if (activities.isEmpty()) break;
            // Only the most recently added activity that is still in the list is described, and a
            // line is printed only when its description changes.
            String screen = describe(activities.get(activities.size() - 1).get());
            if (!screen.equals(shown)) {
                // Elapsed time is printed in seconds with one decimal, padded to five characters:
                // 12345 ms prints as [ 12.3 s].
                System.out.printf("%n[%5.1f s] %s%n", Duration.between(start, now).toMillis() / 1000.0, screen);
                System.out.flush();
                shown = screen;
            }
        }
        for (ActivityController<? extends Activity> c : activities) c.pause().stop().destroy();
    }

    /** The activity, the fragment in fragment_container, the visible texts and any dialog's texts. */
    private static String describe(Activity a) {
        StringBuilder sb = new StringBuilder(a.getClass().getSimpleName());
        if (a instanceof FragmentActivity) {
            // Dialogs are looked for among all fragments of the manager, not only the one in
            // fragment_container.
            List<Fragment> fragments = ((FragmentActivity) a).getSupportFragmentManager().getFragments();
            Fragment f = ((FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (f != null) sb.append(" > ").append(f.getClass().getSimpleName());
            texts(a.getWindow().getDecorView(), sb);
            for (Fragment d : fragments) {
                if (d instanceof DialogFragment && ((DialogFragment) d).getDialog() != null) {
                    sb.append("\n  dialog ").append(d.getClass().getSimpleName()).append(':');
                    texts(((DialogFragment) d).getDialog().getWindow().getDecorView(), sb);
                }
            }
        } else {
            texts(a.getWindow().getDecorView(), sb);
        }
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // An invisible or gone view hides its whole subtree, so nothing under it is printed.
        if (v.getVisibility() != View.VISIBLE) return;
        // Empty TextViews are skipped, so a blank label adds no line.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("\n  | ").append(((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
        }
    }
}
