/*
 * Tests the PlaceName plugin against canned answers from GeocoderBackend. lookup turns the address
 * found for a lat/lon into a space-joined text plus its parts. search turns the addresses found
 * for a query into titled items with coordinates. Each test keys its addresses exactly as the
 * backend will look them up.
 */
package jp.ai2.gpslogger;

import static org.junit.Assert.assertEquals;

import android.location.Address;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = GeocoderBackend.class)
public class PlaceNamePluginTest {

    private Page page;

    @Before
    public void start() {
        // The map is static, so entries from one test would otherwise answer in the next.
        GeocoderBackend.places.clear();
        page = new Page();
    }

    private static Address address(String country, String admin, String subAdmin, String locality, String subLocality) {
        Address a = new Address(Locale.JAPAN);
        a.setCountryName(country);
        a.setAdminArea(admin);
        a.setSubAdminArea(subAdmin);
        a.setLocality(locality);
        a.setSubLocality(subLocality);
        return a;
    }

    @Test
    public void looksUpTheAddressOfAPlace() throws Exception {
        Address station = address("日本", "東京都", null, "千代田区", "丸の内");
        station.setCountryCode("JP");
        station.setThoroughfare("一丁目");
        station.setFeatureName("9-1");
        // The key must match how the doubles print once joined. Only the first address shapes the
        // answer: the second's country never shows in the text.
        GeocoderBackend.places.put("35.6812,139.7671", Arrays.asList(station, address("x", null, null, null, null)));
        JSONObject r = page.resolve("PlaceName", "lookup", "{lat:35.6812, lon:139.7671, lang:'ja-JP'}");
        // The text joins country, admin, locality and sub-locality with spaces, skipping the null
        // sub-admin.
        assertEquals("日本 東京都 千代田区 丸の内", r.getString("text"));
        assertEquals("JP", r.getString("countryCode"));
        assertEquals("東京都", r.getString("admin"));
        assertEquals("千代田区", r.getString("locality"));
        assertEquals("一丁目", r.getString("thoroughfare"));
        assertEquals("9-1", r.getString("feature"));

        // no locality: the district stands in; a name already given is not repeated
        GeocoderBackend.places.put("42.5,140.8", Arrays.asList(address("Japan", "Hokkaido", "Abuta", null, "Hokkaido")));
        JSONObject district = page.resolve("PlaceName", "lookup", "{lat:42.5, lon:140.8}");
        assertEquals("Japan Hokkaido Abuta", district.getString("text"));
        assertEquals("Abuta", district.getString("subAdmin"));

        // No entry for this place gives an empty list from the backend, which the plugin rejects
        // as NOT_FOUND; a call without lon is rejected too.
        assertEquals("NOT_FOUND", page.reject("PlaceName", "lookup", "{lat:0.5, lon:0.5}").getString("code"));
        page.reject("PlaceName", "lookup", "{lat:35.6812}");
    }

    @Test
    public void searchesPlacesByName() throws Exception {
        Address noCoordinates = address("Japan", "Tokyo", null, null, null);
        Address withLine = address("Japan", "Tokyo", null, "Chiyoda", null);
        withLine.setAddressLine(0, " 1 Marunouchi, Chiyoda, Tokyo ");
        withLine.setLatitude(35.68);
        withLine.setLongitude(139.76);
        Address withoutLine = address("Japan", "Tokyo", null, null, null);
        withoutLine.setFeatureName("Tokyo Station");
        withoutLine.setLatitude(35.681);
        withoutLine.setLongitude(139.767);
        // Fourth in the list, so max:3 keeps it out of the backend's answer.
        Address beyondMax = address("Japan", "Osaka", null, null, null);
        beyondMax.setLatitude(34.7);
        beyondMax.setLongitude(135.5);
        GeocoderBackend.places.put("Tokyo Station", Arrays.asList(noCoordinates, withLine, withoutLine, beyondMax));

        JSONArray items = page.resolve("PlaceName", "search", "{q:'Tokyo Station', lang:'en', max:3}").getJSONArray("items");
        // Of the three returned, the one with no coordinates is dropped, leaving two.
        assertEquals(2, items.length());
        // The address line is used as the title once trimmed.
        assertEquals("1 Marunouchi, Chiyoda, Tokyo", items.getJSONObject(0).getString("title"));
        assertEquals(35.68, items.getJSONObject(0).getDouble("lat"), 1e-9);
        assertEquals(139.76, items.getJSONObject(0).getDouble("lon"), 1e-9);
        // With no address line, the title is built from the parts and the feature name; here the
        // admin and the feature name differ, so both appear.
        assertEquals("Japan Tokyo Tokyo Station", items.getJSONObject(1).getString("title"));

        // A query with no match resolves with an empty list instead of rejecting, while a blank
        // query is rejected.
        assertEquals(0, page.resolve("PlaceName", "search", "{q:'Nowhere'}").getJSONArray("items").length());
        page.reject("PlaceName", "search", "{q:'  '}");
    }
}
