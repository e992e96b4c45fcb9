/*
 * Exercises meteo's search box against the weather replacement. search types the text, clicks and
 * settles, and saved reads "last_search" from the default preferences. Each test checks the
 * screen, the toast and what was saved. Some tests change the network state or stop the server to
 * reach the failure paths.
 */
package com.elmeren.weatherbycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends MeteoTestBase {
    private static void search(meteo activity, String typed) {
        ((EditText) activity.findViewById(R.id.edit_recherche)).setText(typed);
        activity.findViewById(R.id.bt_recherche).performClick();
        settle(activity);
    }

    /**
     * The value is null when no search was ever saved.
     */
    private static String saved() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("last_search", null);
    }

    @Test
    public void searchShowsThePlacesWeatherAndSavesTheSearch() throws Exception {
        meteo activity = launch().get();
        search(activity, "Lyon");

        assertEquals("Lyon, France", text(activity, R.id.tv_ville));
        assertTrue(shown(activity, R.id.data_layout));
        assertEquals("Sunny", text(activity, R.id.tv_condition_actu));
        // The Fahrenheit value follows from the Celsius one the French test expects: 15 × 9 / 5 +
        // 32 = 59.
        assertEquals("59°F", text(activity, R.id.tv_temp_actu));
        assertEquals("Humidity: 55%", text(activity, R.id.tv_humide));
        assertEquals("Storm", text(activity, R.id.tv_condition4));
        assertEquals("52°F / 61°F", text(activity, R.id.tv_temp4));
        assertNotNull(((ImageView) activity.findViewById(R.id.image4)).getDrawable());
        assertEquals("Lyon", saved());
    }

    @Test
    public void theSavedSearchLoadsAtStart() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("last_search", "new+york").commit();
        meteo activity = launch().get();

        // The saved value goes into the field unchanged, plus sign included.
        assertEquals("new+york", text(activity, R.id.edit_recherche));
        assertEquals("New York, United States", text(activity, R.id.tv_ville));
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void aFrenchDeviceGetsCelsius() throws Exception {
        meteo activity = launch().get();
        search(activity, "Lyon");

        assertEquals("15°C", text(activity, R.id.tv_temp_actu));
        assertEquals("9°C / 18°C", text(activity, R.id.tv_temp1));
    }

    @Test
    public void spacesAndAccentsAreNormalised() throws Exception {
        meteo activity = launch().get();
        search(activity, "  São Paulo ");

        assertEquals("São Paulo, Brazil", text(activity, R.id.tv_ville));
        // The text is trimmed, its accent is dropped and its space becomes "+", so "  São Paulo "
        // is saved as "Sao+Paulo".
        assertEquals("Sao+Paulo", saved());
    }

    @Test
    public void anUnknownPlaceShowsNotFoundAndSavesNothing() throws Exception {
        // Being offline at launch keeps the start load from saving a search, and going back online
        // lets the later search reach the server.
        setOnline(false);
        meteo activity = launch().get();
        setOnline(true);
        search(activity, "Atlantis");

        assertEquals(activity.getString(R.string.notfound_message), ShadowToast.getTextOfLatestToast());
        assertFalse(shown(activity, R.id.data_layout));
        assertNull(saved());
    }

    @Test
    public void whenTheServiceCannotBeReadTheSearchIsNotSaved() throws Exception {
        meteo activity = launch().get();
        // The server is restarted in the finally block so the class's later tests and its
        // @AfterClass stop still find one.
        stopServer();
        try {
            search(activity, "Lyon");

            // "Paris" was saved by the successful load at launch, and the failed search leaves it
            // in place.
            assertEquals("Paris", saved());
            assertEquals("Paris, France", text(activity, R.id.tv_ville));
        } finally {
            startServer();
        }
    }

    @Test
    public void emptyTextDoesNothing() throws Exception {
        meteo activity = launch().get();
        search(activity, "");

        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("Paris, France", text(activity, R.id.tv_ville));
    }

    @Test
    public void withoutNetworkNothingLoads() throws Exception {
        setOnline(false);
        meteo activity = launch().get();
        search(activity, "Lyon");

        // Only the start of the toast is checked, and that start is French whatever the device
        // locale.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Pas de connection internet"));
        assertFalse(shown(activity, R.id.data_layout));
        assertNull(saved());
    }
}
