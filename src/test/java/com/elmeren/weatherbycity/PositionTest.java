/*
 * Exercises meteo's find-me button. Each test hands the device last known fixes and, optionally,
 * the address its geocoder answers. findMe then launches, clicks and settles, and the test checks
 * the city shown, the saved latitude or the latest toast.
 */
package com.elmeren.weatherbycity;

import static com.elmeren.weatherbycity.MeteoStart.giveAddress;
import static com.elmeren.weatherbycity.MeteoStart.giveFix;
import static org.junit.Assert.assertEquals;

import android.location.LocationManager;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class PositionTest extends MeteoTestBase {
    /**
     * Settling after the click lets the lookup and the screen update it triggers finish before any
     * assertion.
     */
    private static meteo findMe() throws Exception {
        meteo activity = launch().get();
        activity.findViewById(R.id.bt_findme).performClick();
        settle(activity);
        return activity;
    }

    @Test
    public void aFixNearAKnownPlaceShowsItsWeather() throws Exception {
        giveFix(LocationManager.NETWORK_PROVIDER, 45.75, 4.85, 0);
        giveAddress("Lyon", "Rhône", "Auvergne-Rhône-Alpes", "France");
        meteo activity = findMe();

        assertEquals("Lyon, France", text(activity, R.id.tv_ville));
        // The fix's latitude is stored as the string "45.75" under "lat" in the default
        // preferences.
        assertEquals("45.75", PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("lat", null));
    }

    @Test
    public void farFromAnyPlaceTheFallbacksReachTheAdminArea() throws Exception {
        giveFix(LocationManager.NETWORK_PROVIDER, 45.78, 3.08, 0);
        giveAddress("Clermont-Ferrand", "Puy-de-Dôme", "Auvergne-Rhône-Alpes", "France");
        meteo activity = findMe();

        // The locality and sub-admin area differ from the city expected, so the Lyon entry is
        // reached only through the admin area name.
        assertEquals("Lyon, France", text(activity, R.id.tv_ville));
    }

    @Test
    public void whenEveryFallbackFailsNothingIsFound() throws Exception {
        giveFix(LocationManager.NETWORK_PROVIDER, 10, 10, 0);
        giveAddress("Nowhere", "Nowhere County", "Nowhere State", "Nowhereland");
        meteo activity = findMe();

        assertEquals(activity.getString(R.string.noautofound_message), ShadowToast.getTextOfLatestToast());
        // The city is still the one from the load at launch.
        assertEquals("Paris, France", text(activity, R.id.tv_ville));
    }

    @Test
    public void withNoFixNothingIsAsked() throws Exception {
        // No fix is given, so no last known location exists for either provider.
        meteo activity = findMe();

        assertEquals(activity.getString(R.string.noautofound_message), ShadowToast.getTextOfLatestToast());
        assertEquals("Paris, France", text(activity, R.id.tv_ville));
    }

    @Test
    public void aGpsFixIsUsedWhenThereIsNoNetworkFix() throws Exception {
        giveFix(LocationManager.GPS_PROVIDER, 43.30, 5.37, 0);
        meteo activity = findMe();

        assertEquals("Marseille, France", text(activity, R.id.tv_ville));
    }

    @Test
    public void theNewerOfTheGpsAndNetworkFixesIsTaken() throws Exception {
        giveFix(LocationManager.GPS_PROVIDER, 43.30, 5.37, 0);
        // The network fix is 60000 ms old and the GPS fix is current, so the GPS fix is the newer
        // one.
        giveFix(LocationManager.NETWORK_PROVIDER, 45.75, 4.85, 60000);
        meteo activity = findMe();

        assertEquals("Marseille, France", text(activity, R.id.tv_ville));
    }
}
