/*
 * The start command (see README): launches PhoneCam under Robolectric on the stand-in phone and
 * keeps it serving on port 8080 until stopped, or for -Dphonecam.seconds=N seconds.
 */
package phone;

import com.zz.phonecam.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PhoneStart {

    @Test
    public void serve() {
        ActivityController<MainActivity> app = Phone.launch(MainActivity.class, true);
        long seconds = Long.getLong("phonecam.seconds", 0);
        System.out.println("PhoneCam serving on http://127.0.0.1:8080/ (Ctrl-C stops it)");
        Phone.run(seconds > 0 ? seconds * 1000 : Long.MAX_VALUE / 4, null);
        app.pause().stop().destroy();
    }
}
