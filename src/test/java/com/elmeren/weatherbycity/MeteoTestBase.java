package com.elmeren.weatherbycity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import weather.WeatherServer;

/** Runs the weather replacement on the port that weather.host names, and starts meteo as the platform does. */
@RunWith(RobolectricTestRunner.class)
public abstract class MeteoTestBase {
    private static WeatherServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = new WeatherServer(Integer.getInteger("weather.port"), Paths.get("stubs", "weather"));
    }

    @AfterClass
    public static void stopServer() throws IOException {
        server.stop();
    }

    /** Creates, starts and resumes meteo, then lets the load that the resume asks for finish. */
    static ActivityController<meteo> launch() {
        ActivityController<meteo> controller = Robolectric.buildActivity(meteo.class).create().start().resume().visible();
        settle(controller.get());
        return controller;
    }

    /** Lets the refresh thread run what fell due, loads included, then the main thread what they handed it. */
    static void settle(meteo activity) {
        shadowOf(refreshHandler(activity).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Handler refreshHandler(meteo activity) {
        return ReflectionHelpers.getField(activity, "refreshHandler");
    }

    static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    static String text(meteo activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static boolean shown(meteo activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
