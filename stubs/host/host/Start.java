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

import com.rallera.schoolofart.Wait;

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

        View screen = main.getWindow().getDecorView();
        Wait.loaded(screen);
        // Runs the count-up of the numbers to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Wait.texts(screen).forEach(System.out::println);
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
