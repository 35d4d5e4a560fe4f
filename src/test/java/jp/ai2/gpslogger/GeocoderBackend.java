/*
 * Robolectric shadow of Geocoder for tests: both the reverse and the forward lookup go through
 * answer, which reads the static places map a test fills beforehand and hands the result to the
 * listener at once, on the calling thread.
 */
package jp.ai2.gpslogger;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the device's geocoding backend: answers a place ("lat,lon", or the name asked for)
 * with the addresses that a test set for it, at most as many as asked for, and none for others.
 */
@Implements(Geocoder.class)
public class GeocoderBackend {

    /**
     * Static, so it is shared across tests and a test must clear it first; reverse lookups need
     * keys that match the two doubles as Java prints them, joined by a comma.
     */
    static final Map<String, List<Address>> places = new HashMap<>();

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    @Implementation
    protected void getFromLocation(double lat, double lon, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(answer(lat + "," + lon, max));
    }

    @Implementation
    protected void getFromLocationName(String name, int max, Geocoder.GeocodeListener listener) {
        listener.onGeocode(answer(name, max));
    }

    private static List<Address> answer(String place, int max) {
        List<Address> all = places.getOrDefault(place, new ArrayList<>());
        // Copies the prefix, so callers never hold a view of the stored list; a max above the size
        // is cut to the size.
        return new ArrayList<>(all.subList(0, Math.min(max, all.size())));
    }
}
