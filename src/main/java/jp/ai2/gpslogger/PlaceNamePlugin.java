/*
 * Wraps the platform Geocoder for two JavaScript calls: lookup turns coordinates into one address,
 * and search turns free text into candidate coordinates. Both validate their input and pick a
 * Locale from the optional lang tag. On API 33+ they query through the listener API; on older
 * versions they make the blocking call on a new thread. Results flow into finish or finishList,
 * which resolve the call. compose builds lookup's short display text, and full builds search
 * titles, falling back to compose.
 */
package jp.ai2.gpslogger;

import android.location.Address;
import android.location.Geocoder;
import android.os.Build;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 住所（地物名）プラグイン。
 * 端末の Geocoder で座標を国・都道府県・市区町村… の階層にする。
 *
 *  - lookup({lat, lon, lang}) : 逆ジオコーディング。座標 → 住所
 *      戻り値: {text, country, countryCode, admin, subAdmin, locality, subLocality, thoroughfare, feature}
 *      text は大きい単位からつないだ表示用ひと続き（同じ名前の連続・重複は詰める）
 */
@CapacitorPlugin(name = "PlaceName")
public class PlaceNamePlugin extends Plugin {

    @PluginMethod
    public void lookup(PluginCall call) {
        final Double lat = call.getDouble("lat");
        final Double lon = call.getDouble("lon");
        if (lat == null || lon == null) { call.reject("lat と lon が要ります"); return; }

        // isPresent is false when the device has no geocoding backend, so the call is rejected
        // before any query.
        if (!Geocoder.isPresent()) {
            call.reject("この端末には住所を調べる仕組みがありません", "NO_BACKEND");
            return;
        }
        String lang = call.getString("lang");
        // A missing or empty lang falls back to the device locale; otherwise the tag, e.g.
        // "en-US", sets the language of the returned names.
        Locale loc = (lang != null && !lang.isEmpty()) ? Locale.forLanguageTag(lang) : Locale.getDefault();
        final Geocoder g = new Geocoder(getContext(), loc);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Asks for at most one result; the listener may run on another thread, and the call is
            // resolved or rejected from there.
            g.getFromLocation(lat, lon, 1, new Geocoder.GeocodeListener() {
                @Override public void onGeocode(List<Address> addresses) { finish(call, addresses); }
                @Override public void onError(String errorMessage) {
                    call.reject("住所を調べられませんでした: " + errorMessage, "LOOKUP_FAILED");
                }
            });
        } else {
            // Before API 33 getFromLocation blocks on I/O, so it runs on a new thread; any
            // exception, including IOException, becomes LOOKUP_FAILED.
            new Thread(() -> {
                try { finish(call, g.getFromLocation(lat, lon, 1)); }
                catch (Exception e) { call.reject("住所を調べられませんでした: " + e.getMessage(), "LOOKUP_FAILED"); }
            }).start();
        }
    }

    /**
     * 住所検索（順ジオコーディング）。地名や住所のあいまい文字列 → 候補の座標リスト。
     *  - search({q, lang, max?}) : {items:[{title, lat, lon}, ...]}
     *      title は候補の全体住所を 1 行で返す
     */
    @PluginMethod
    public void search(PluginCall call) {
        final String q = call.getString("q");
        // Queries that are only whitespace are rejected as missing.
        if (q == null || q.trim().isEmpty()) { call.reject("q が要ります"); return; }
        if (!Geocoder.isPresent()) {
            call.reject("この端末には住所を調べる仕組みがありません", "NO_BACKEND");
            return;
        }
        // max defaults to 5 and is passed to the geocoder as the result limit.
        final int max = call.getInt("max", 5);
        String lang = call.getString("lang");
        Locale loc = (lang != null && !lang.isEmpty()) ? Locale.forLanguageTag(lang) : Locale.getDefault();
        final Geocoder g = new Geocoder(getContext(), loc);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            g.getFromLocationName(q, max, new Geocoder.GeocodeListener() {
                @Override public void onGeocode(List<Address> addresses) {
                    finishList(call, addresses);
                }
                @Override public void onError(String errorMessage) {
                    call.reject("住所を調べられませんでした: " + errorMessage, "LOOKUP_FAILED");
                }
            });
        } else {
            new Thread(() -> {
                try { finishList(call, g.getFromLocationName(q, max)); }
                catch (Exception e) { call.reject("住所を調べられませんでした: " + e.getMessage(), "LOOKUP_FAILED"); }
            }).start();
        }
    }

    private void finishList(PluginCall call, List<Address> list) {
        JSArray items = new JSArray();
        // A null or empty list resolves with an empty items array rather than rejecting, unlike
        // finish.
        if (list != null) {
            for (Address a : list) {
                // Candidates lacking either coordinate are skipped, so items can be shorter than
                // the geocoder list.
                if (!a.hasLatitude() || !a.hasLongitude()) continue;
                JSObject o = new JSObject();
                o.put("lat", a.getLatitude());
                o.put("lon", a.getLongitude());
                o.put("title", full(a));
                items.put(o);
            }
        }
        JSObject res = new JSObject();
        res.put("items", items);
        call.resolve(res);
    }

    /** 候補の全体住所。AddressLine(0) があればそれを使い、
     *  無ければ住所部分＋feature（地点名）で組む */
    private String full(Address a) {
        String line0 = a.getAddressLine(0);
        // The first address line, trimmed, is used whenever it has text.
        if (line0 != null && !line0.trim().isEmpty()) return line0.trim();
        String s = compose(a);
        String feature = a.getFeatureName();
        // The feature is added only if the composed text does not already contain it, e.g. compose
        // "A B" with feature "C" gives "A B C"; when compose is empty, trim removes the leading
        // space.
        if (feature != null && !feature.trim().isEmpty() && !s.contains(feature)) {
            s = (s + " " + feature).trim();
        }
        return s;
    }

    private void finish(PluginCall call, List<Address> list) {
        // Null or empty results reject with NOT_FOUND; otherwise only the first address is used.
        if (list == null || list.isEmpty()) {
            call.reject("その場所の住所は見つかりませんでした", "NOT_FOUND");
            return;
        }
        Address a = list.get(0);
        JSObject r = new JSObject();
        r.put("country", a.getCountryName());
        r.put("countryCode", a.getCountryCode());
        r.put("admin", a.getAdminArea());
        r.put("subAdmin", a.getSubAdminArea());
        r.put("locality", a.getLocality());
        r.put("subLocality", a.getSubLocality());
        r.put("thoroughfare", a.getThoroughfare());
        r.put("feature", a.getFeatureName());
        r.put("text", compose(a));
        call.resolve(r);
    }

    /** 大きい単位から順に空白でつなぐ：国→都道府県→市区町村（無ければ郡）→町域。
     *  連続・重複する名前は詰める */
    private String compose(Address a) {
        // Locality is preferred, and subAdmin fills that slot only when locality is null.
        String[] parts = {
            a.getCountryName(),
            a.getAdminArea(),
            a.getLocality() != null ? a.getLocality() : a.getSubAdminArea(),
            a.getSubLocality()
        };
        List<String> out = new ArrayList<>();
        for (String p : parts) {
            // Null and blank names are skipped.
            if (p == null || p.trim().isEmpty()) continue;
            if (!out.isEmpty() && out.get(out.size() - 1).equals(p)) continue;
            // A name already in the list is dropped, e.g. country "X", admin "Y", locality null,
            // subAdmin "Y" and subLocality "Z" give "X Y Z".
            if (out.contains(p)) continue;
            out.add(p.trim());
        }
        // Joined with single spaces; if every part is empty, the result is an empty string.
        return String.join(" ", out);
    }
}
