/*
 * Checks that AudioIntentReceiver is declared in the app manifest and that delivering an arbitrary
 * intent to it starts nothing and sends nothing.
 */
package com.telvora.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {

    @Test
    public void registeredInTheManifestAndTakesNoAction() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // getReceiverInfo throws NameNotFoundException for an undeclared component, which the
        // throws clause lets fail the test.
        assertNotNull(app.getPackageManager().getReceiverInfo(new ComponentName(app, AudioIntentReceiver.class), 0));
        new AudioIntentReceiver().onReceive(app, new Intent("com.telvora.app.ANY"));
        // The shadow application records every started service, started activity and sent
        // broadcast, so two nulls and an empty list show onReceive did none of these.
        assertNull(shadowOf(app).getNextStartedService());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }
}
