/*
 * Tests meteo's ad banner and its refresh schedule by moving Robolectric's clock and reading the
 * refresh thread's message queue through reflection. Each test launches the activity, which first
 * settles the refresh thread and then the main thread. A test can then pause or resume it, or
 * change one of its private fields, before checking the flipper or the delay of a message code.
 * The REFRESH_* constants are both the message codes searched for and the expected delays.
 */
package com.elmeren.weatherbycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.widget.ViewFlipper;

import com.mobfox.sdk.RequestException;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

public class AdsTest extends MeteoTestBase {
    /** Moves the clock on, then lets the refresh thread and the main thread run what fell due. */
    private static void advance(meteo activity, long millis) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
        settle(activity);
    }

    /**
     * Milliseconds until the refresh thread's first pending message of that code, or -1 when none;
     * a resume's frame may move the clock a few milliseconds after the message was sent.
     */
    private static long delay(meteo activity, int what) {
        MessageQueue queue = refreshHandler(activity).getLooper().getQueue();
        // Android's MessageQueue guards its private linked list with its own monitor, so holding
        // it stops the refresh thread from relinking messages during the walk.
        synchronized (queue) {
            for (Message m = ReflectionHelpers.<Message>getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next")) {
                if (m.what == what) {
                    // getWhen is an uptime timestamp, so subtracting the current uptime gives the
                    // time left: a message posted for 5000 ms and read 3 ms later gives 4997.
                    return m.getWhen() - SystemClock.uptimeMillis();
                }
            }
        }
        return -1;
    }

    @Test
    public void theBannerShowsAndTurnsAfterThirtySeconds() throws Exception {
        meteo activity = launch().get();
        ViewFlipper flipper = activity.findViewById(R.id.viewFlipper);

        assertTrue(shown(activity, R.id.viewFlipper));
        assertEquals(0, flipper.getDisplayedChild());
        // Advancing by exactly the interval makes the flip message due, and settle runs it on the
        // refresh thread and then whatever it handed to the main thread.
        advance(activity, WeatherConstants.REFRESH_VIEWFLIPPER_INTERVAL);
        assertEquals(1, flipper.getDisplayedChild());
    }

    @Test
    public void aFailedRequestIsRetriedAfterFiveSecondsOnlyBeforeTheFirstLoad() throws Exception {
        ActivityController<meteo> controller = launch();
        meteo activity = controller.get();

        controller.pause();
        activity.bannerLoadFailed(new RequestException("no fill"));
        // The earlier pause cleared the resume's messages, so the only REFRESH_MOBFOX message left
        // is the one this failure scheduled, with mobfox still as the launch left it.
        assertEquals(WeatherConstants.REFRESH_NORMAL, delay(activity, WeatherConstants.REFRESH_MOBFOX), 100);

        ReflectionHelpers.setField(activity, "mobfox", false);
        // Pausing again clears the message the first failure scheduled, so delay finds only the
        // one from the second failure.
        controller.pause();
        activity.bannerLoadFailed(new RequestException("no fill"));
        assertEquals(WeatherConstants.REFRESH_FAST, delay(activity, WeatherConstants.REFRESH_MOBFOX), 100);
    }

    @Test
    public void theFlipperNeverTurnsToABannerThatNeverLoaded() throws Exception {
        meteo activity = launch().get();
        // With this flag false, the flip that falls due must leave the first child showing.
        ReflectionHelpers.setField(activity, "mobclix", false);

        advance(activity, WeatherConstants.REFRESH_VIEWFLIPPER_INTERVAL);
        assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.viewFlipper)).getDisplayedChild());
    }

    @Test
    public void pauseClearsThePendingMessagesResumeSchedulesThemAndDestroyEndsTheThread() throws Exception {
        ActivityController<meteo> controller = launch();
        meteo activity = controller.get();

        controller.pause();
        assertEquals(-1, delay(activity, WeatherConstants.REFRESH_MOBFOX));
        assertEquals(-1, delay(activity, WeatherConstants.REFRESH_MOBCLIX));
        assertEquals(-1, delay(activity, WeatherConstants.REFRESH_VIEWFLIPPER));

        controller.resume();
        assertEquals(WeatherConstants.REFRESH_NORMAL, delay(activity, WeatherConstants.REFRESH_MOBFOX), 100);
        assertEquals(WeatherConstants.REFRESH_NORMAL, delay(activity, WeatherConstants.REFRESH_MOBCLIX), 100);
        assertEquals(WeatherConstants.REFRESH_VIEWFLIPPER_INTERVAL, delay(activity, WeatherConstants.REFRESH_VIEWFLIPPER), 100);

        Thread refreshThread = refreshHandler(activity).getLooper().getThread();
        controller.pause().stop().destroy();
        // The join is bounded so that a looper that never quits fails the assertion instead of
        // hanging the run.
        refreshThread.join(5000);
        assertFalse(refreshThread.isAlive());
    }
}
