/*
 * Stand-in for the TestFlight SDK (beta-testing service), which no registry serves: takeOff
 * only logs the token; no session or report is sent anywhere.
 */
package com.testflightapp.lib;

import android.app.Application;
import android.util.Log;

public final class TestFlight {

    private TestFlight() {
    }

    public static void takeOff(Application application, String token) {
        Log.i("TestFlight", "takeOff: " + application.getPackageName() + " token=" + token);
    }
}
