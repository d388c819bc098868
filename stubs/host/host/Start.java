// The host's part of the start (run as a Robolectric test, `mvn -q test -Dtest=Start`): starts the
// backend stand-in, launches the app's launcher activity as a device would, lets it hand over, waits
// for the home feed and prints the texts that the Home screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rallera.schoolofart.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Backend.start();
        Application app = RuntimeEnvironment.getApplication();
        Activity splash = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2200));
        Activity main = launch(shadowOf(splash).getNextStartedActivity());

        View state = main.findViewById(R.id.stateBox);
        long end = System.currentTimeMillis() + 20000;
        while (state.getVisibility() != View.GONE) {
            if (System.currentTimeMillis() > end) throw new AssertionError("The home feed did not arrive");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Runs the count-up of the numbers to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        print(main.getWindow().getDecorView());
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Prints the shown texts under v, in layout order. */
    private static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
