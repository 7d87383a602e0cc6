// Stand-in for Open-Meteo's forecast service (https://api.open-meteo.com/v1/forecast), which the
// delivery app's weather cards call with latitude, longitude and current=<variables>. It answers
// from the observations in the "weather" part of the stand-in state, taking the one nearest the
// asked point, in the service's answer shape ("current" with the asked variables, and
// "current_units"). A malformed or out-of-range coordinate, or an unknown variable, gets the
// service's 400 answer {"error": true, "reason": …}.
package standin;

import java.time.Instant;
import org.json.JSONObject;

final class Weather extends Base {
    Weather(StandIn s) { super(s.db); }

    Object forecast(Call c) throws Exception {
        double latitude, longitude;
        try { latitude = coordinate(c, "Latitude", 90); longitude = coordinate(c, "Longitude", 180); }
        catch (IllegalArgumentException e) { return refused(e.getMessage()); }
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JSONObject seen : rows("weather")) {
            double north = seen.getDouble("lat") - latitude, east = (seen.getDouble("lon") - longitude) * Math.cos(Math.toRadians(latitude));
            if (north * north + east * east < best) { best = north * north + east * east; nearest = seen; }
        }
        if (nearest == null) throw fail(503, "No weather observations are seeded.");
        JSONObject current = o("time", Instant.ofEpochSecond(now() / 900 * 900).toString().substring(0, 16), "interval", 900);
        JSONObject units = o("time", "iso8601", "interval", "seconds");
        for (String variable : c.q("current").split(",")) {
            if (variable.isEmpty()) continue;
            if (!nearest.has(variable)) return refused("Cannot initialize CurrentVariable from invalid String value " + variable + ".");
            current.put(variable, nearest.get(variable));
            units.put(variable, variable.equals("weather_code") ? "wmo code" : variable.startsWith("wind_speed") ? "km/h" : "°C");
        }
        return o("latitude", nearest.getDouble("lat"), "longitude", nearest.getDouble("lon"), "utc_offset_seconds", 0, "timezone", "GMT",
            "elevation", nearest.optDouble("elevation", 0), "current_units", units, "current", current);
    }

    private static double coordinate(Call c, String name, double limit) {
        String value = c.q(name.toLowerCase(java.util.Locale.ROOT));
        double parsed;
        try { parsed = Double.parseDouble(value); } catch (NumberFormatException e) { throw new IllegalArgumentException("Cannot initialize Float from invalid String value " + value + " for key " + name.toLowerCase(java.util.Locale.ROOT) + "."); }
        if (Double.isNaN(parsed) || Math.abs(parsed) > limit) throw new IllegalArgumentException(name + " must be in range of -" + (int) limit + " to " + (int) limit + "°. Given: " + parsed + ".");
        return parsed;
    }

    private static Reply refused(String reason) { return Reply.text(400, "application/json", o("error", true, "reason", reason).toString()); }
}
