/*
 * Builds and sets up the Audioplayer activity under Robolectric, then drains the queue of started
 * services, delivering each start intent to its service, and finally prints the status line and
 * each shown track row. Controllers are kept in a map keyed by class name, so repeat starts reach
 * the same service instance.
 */
package com.telvora.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as a device would and prints what its screen shows.
 * Run with: mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Audioplayer activity = Robolectric.buildActivity(Audioplayer.class).setup().get();
        // The host's part: run each service the app starts, until none is started any more.
        Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        Intent intent;
        // id counts start commands from 1 and is passed as the startId; the loop ends only when no
        // started service is queued, so services started by other services also run.
        for (int id = 1; (intent = shadowOf(app).getNextStartedService()) != null; id++) {
            String name = intent.getComponent().getClassName();
            // create() runs once per class; later intents reuse that controller, as repeated
            // startService calls would.
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(
                        (Class<? extends Service>) Class.forName(name), intent).create());
            }
            Service service = services.get(name).withIntent(intent).startCommand(0, id).get();
            if (service instanceof IntentService) {
                // An IntentService handles intents on its own looper, read by reflection; idling
                // it runs the queued work now.
                shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
            }
            // Runs main-thread work the service posted before the next intent is taken.
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("Status: " + ((TextView) activity.findViewById(R.id.status_line)).getText());
        RecyclerView tracks = activity.findViewById(R.id.track_list);
        // Counts only the rows laid out, not every adapter item.
        for (int i = 0; i < tracks.getChildCount(); i++) {
            System.out.println(((TextView) tracks.getChildAt(i).findViewById(R.id.track_title)).getText()
                    + "  " + ((TextView) tracks.getChildAt(i).findViewById(R.id.track_path)).getText());
        }
    }
}
