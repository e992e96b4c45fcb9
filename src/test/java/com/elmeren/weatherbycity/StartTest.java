/*
 * Checks meteo's first screen when offline: the field holds "Paris", both buttons exist and the
 * data area stays hidden because nothing could load.
 */
package com.elmeren.weatherbycity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;

public class StartTest extends MeteoTestBase {
    @Test
    public void startsWithTheSearchFieldAndHidesTheDataUntilSomethingLoads() throws Exception {
        setOnline(false);
        meteo activity = launch().get();

        assertEquals("Paris", text(activity, R.id.edit_recherche));
        assertNotNull((Button) activity.findViewById(R.id.bt_recherche));
        assertNotNull((Button) activity.findViewById(R.id.bt_findme));
        assertFalse(shown(activity, R.id.data_layout));
    }
}
