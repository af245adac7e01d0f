package com.dorverix.eswitch;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app on Robolectric, its host here, as the device would: mvn test -Dtest=Start -Dseconds=60
 * (-Debox=PACKAGE names the installed eBox app). Prints each activity the app starts, when it starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        Device.FOLDER.mkdirs();
        Device.install(System.getProperty("ebox", "dorverix.ebox"));
        Robolectric.buildActivity(MainActivity.class).setup();
        long start = System.currentTimeMillis();
        long end = start + 1000L * Long.getLong("seconds", 60);
        for (long now = start, last; now < end; ) {
            Thread.sleep(100);
            last = now;
            now = System.currentTimeMillis();
            Device.idle(now - last);
            for (Intent i; (i = Device.started()) != null; ) {
                System.out.println((now - start) / 1000.0 + " s: started " + i);
            }
        }
    }
}
