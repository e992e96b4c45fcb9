package com.elmeren.weatherbycity;

import android.location.Address;
import android.location.Geocoder;

import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * The host's geocoder, for every Geocoder the app makes: it answers any position with the address
 * that the start command or a test hands it (robolectric.properties installs it).
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static List<Address> answer = Collections.emptyList();

    @Implementation
    protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
        return answer;
    }

    @Resetter
    public static void reset() {
        answer = Collections.emptyList();
    }
}
