/*
 * Drives one run of the start command: it launches meteo and prints the screen, then searches and
 * then presses find-me, each only when its property is set. Both can run in one invocation, and
 * they run in that order. giveFix and giveAddress feed the device's location and geocoder answers
 * and are also imported by PositionTest. print reads the views through the base class's text and
 * shown helpers plus the latest toast.
 */
package com.elmeren.weatherbycity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ImageView;

import java.util.Collections;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start command (see README): Robolectric, as the host, opens meteo with the weather replacement
 * running and prints the screen; given -Dplace it types the place and presses search, given
 * -Dposition=lat,lon and -Daddress="locality;sub-admin area;admin area;country" it hands them to the
 * device's LocationManager and Geocoder and presses find-me. -Dlocale=fr-FR sets the device's locale.
 */
public class MeteoStart extends MeteoTestBase {
    @Test
    public void run() throws Exception {
        // The locale is set before launch so that the activity is created under it.
        if (System.getProperty("locale") != null) {
            Locale.setDefault(Locale.forLanguageTag(System.getProperty("locale")));
        }
        meteo activity = launch().get();
        print(activity, "started");
        String place = System.getProperty("place");
        if (place != null) {
            ((EditText) activity.findViewById(R.id.edit_recherche)).setText(place);
            activity.findViewById(R.id.bt_recherche).performClick();
            settle(activity);
            print(activity, "searched \"" + place + "\"");
        }
        String position = System.getProperty("position");
        if (position != null) {
            String[] latLon = position.split(",");
            // The -1 limit keeps trailing empty fields: the default ";;;" gives four empty names,
            // whereas without it the array would be empty and names[3] would throw.
            String[] names = System.getProperty("address", ";;;").split(";", -1);
            // An age of 0 stamps the fix with the current time.
            giveFix(LocationManager.NETWORK_PROVIDER, Double.parseDouble(latLon[0]), Double.parseDouble(latLon[1]), 0);
            giveAddress(names[0], names[1], names[2], names[3]);
            activity.findViewById(R.id.bt_findme).performClick();
            settle(activity);
            print(activity, "find-me at " + position);
        }
    }

    /** Hands the device a last known fix of the given provider, taken ageMillis ago. */
    static void giveFix(String provider, double lat, double lon, long ageMillis) {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The time is the wall clock minus the age, so ageMillis 60000 makes a fix one minute
        // older than a fix given with 0.
        fix.setTime(System.currentTimeMillis() - ageMillis);
        shadowOf(lm).setProviderEnabled(provider, true);
        shadowOf(lm).setLastKnownLocation(provider, fix);
    }

    /** What the device's geocoder answers for any position. */
    static void giveAddress(String locality, String subAdminArea, String adminArea, String country) {
        // The address carries the default locale, so after -Dlocale it takes the locale the run
        // set.
        Address address = new Address(Locale.getDefault());
        address.setAddressLine(0, locality);
        address.setLocality(locality);
        address.setSubAdminArea(subAdminArea);
        address.setAdminArea(adminArea);
        address.setCountryName(country);
        // A single-element list replaces the answer HostGeocoder returns for every position until
        // the next call.
        HostGeocoder.answer = Collections.singletonList(address);
    }

    private static void print(meteo a, String when) {
        System.out.println("== " + when);
        System.out.println("search field: " + text(a, R.id.edit_recherche));
        System.out.println("ad banner: " + (shown(a, R.id.viewFlipper) ? "shown" : "hidden"));
        System.out.println("data area: " + (shown(a, R.id.data_layout) ? "shown" : "hidden"));
        System.out.println("city: " + text(a, R.id.tv_ville));
        // The date, current conditions and forecast rows are printed only while the data area is
        // visible.
        if (shown(a, R.id.data_layout)) {
            System.out.println("date: " + text(a, R.id.tv_date));
            System.out.println("now: " + text(a, R.id.tv_condition_actu) + ", " + text(a, R.id.tv_temp_actu)
                    + icon(a, R.id.image_actu) + ", " + text(a, R.id.tv_humide) + ", " + text(a, R.id.tv_vent));
            // Each row holds the view ids of one forecast day in the order the loop prints them:
            // day name, condition, temperatures, icon.
            int[][] days = {{R.id.tv_jour1, R.id.tv_condition1, R.id.tv_temp1, R.id.image1},
                    {R.id.tv_jour2, R.id.tv_condition2, R.id.tv_temp2, R.id.image2},
                    {R.id.tv_jour3, R.id.tv_condition3, R.id.tv_temp3, R.id.image3},
                    {R.id.tv_jour4, R.id.tv_condition4, R.id.tv_temp4, R.id.image4}};
            for (int[] day : days) {
                System.out.println(text(a, day[0]) + ": " + text(a, day[1]) + ", " + text(a, day[2]) + icon(a, day[3]));
            }
        }
        // The value is null, printed as "null", when no toast has been shown.
        System.out.println("latest toast: " + ShadowToast.getTextOfLatestToast());
    }

    private static String icon(meteo a, int id) {
        // Only reports whether a drawable is set, not which one.
        return ((ImageView) a.findViewById(id)).getDrawable() != null ? " [icon]" : " [no icon]";
    }
}
