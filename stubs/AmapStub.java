/*
 * Stand-in for the Amap web service (restapi.amap.com), for development and tests on a machine
 * without that service. It serves the two endpoints AmapClient calls, on this machine only:
 *   GET /v3/geocode/regeo?key=&location=lng,lat  reverse geocoding against places.tsv
 *   GET /v3/weather/weatherInfo?key=&city=adcode live weather from weather.tsv
 * Run: java stubs/AmapStub.java [port, default 8787] [data folder, default stubs]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public class AmapStub {
    /** Places farther than this from the asked point are not reported. */
    static final double RADIUS_METERS = 2000;

    record Place(String name, String kind, double lng, double lat, String province, String city,
                 String district, String township, String adcode) {}

    record Hit(Place place, double meters) {}

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        Path dir = Path.of(args.length > 1 ? args[1] : "stubs");
        List<Place> places = read(dir.resolve("places.tsv")).stream()
            .map(c -> new Place(c[0], c[1], Double.parseDouble(c[2]), Double.parseDouble(c[3]), c[4], c[5], c[6], c[7], c[8]))
            .toList();
        Map<String, String[]> weather = new HashMap<>();
        for (String[] c : read(dir.resolve("weather.tsv"))) weather.put(c[0], c);

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v3/geocode/regeo", ex -> answer(ex, q -> regeo(q, places)));
        server.createContext("/v3/weather/weatherInfo", ex -> answer(ex, q -> weather(q, weather)));
        server.start();
        System.out.println("Amap stand-in listening on http://127.0.0.1:" + port);
    }

    static List<String[]> read(Path file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split("\t"));
        }
        return rows;
    }

    static void answer(HttpExchange ex, Function<Map<String, String>, String> handler) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        byte[] body = handler.apply(query).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    static String error(String info) {
        // Each error built here carries infocode 10001. The real service gives 10001 only for an
        // invalid key and other codes for other errors, such as 20000 for invalid parameters.
        return "{\"status\":\"0\",\"info\":" + str(info) + ",\"infocode\":\"10001\"}";
    }

    static String regeo(Map<String, String> q, List<Place> places) {
        // Any non-blank key passes here, while the real service rejects keys it did not issue.
        if (q.getOrDefault("key", "").isBlank()) return error("INVALID_USER_KEY");
        String[] parts = q.getOrDefault("location", "").split(",");
        double lng, lat;
        try {
            lng = Double.parseDouble(parts[0]);
            lat = Double.parseDouble(parts[1]);
        } catch (RuntimeException e) {
            return error("INVALID_PARAMS");
        }
        if (parts.length != 2 || Math.abs(lng) > 180 || Math.abs(lat) > 90) return error("INVALID_PARAMS");

        List<Hit> near = places.stream()
            .map(p -> new Hit(p, distance(lng, lat, p.lng(), p.lat())))
            .filter(h -> h.meters() <= RADIUS_METERS)
            .sorted(Comparator.comparingDouble(Hit::meters))
            .toList();
        StringBuilder json = new StringBuilder("{\"status\":\"1\",\"info\":\"OK\",\"regeocode\":{");
        if (near.isEmpty()) {
            // Far from every known place: no address parts, as the service answers for open sea.
            return json.append("\"formatted_address\":[],\"addressComponent\":{},\"aois\":[],\"pois\":[]}}").toString();
        }
        Place at = near.get(0).place();
        String city = at.city().equals(at.province()) ? "" : at.city();
        json.append("\"formatted_address\":").append(str(at.province() + city + at.district() + at.township() + at.name()))
            .append(",\"addressComponent\":{\"province\":").append(str(at.province()))
            .append(",\"city\":").append(city.isEmpty() ? "[]" : str(city))
            .append(",\"district\":").append(str(at.district()))
            .append(",\"township\":").append(str(at.township()))
            .append(",\"adcode\":").append(str(at.adcode())).append('}');
        // Aois and pois are sent on every match here, whatever the extensions argument; the real
        // service sends them only with extensions=all.
        json.append(",\"aois\":").append(list(near, "aoi")).append(",\"pois\":").append(list(near, "poi"));
        return json.append("}}").toString();
    }

    static String list(List<Hit> hits, String kind) {
        StringBuilder out = new StringBuilder("[");
        for (Hit h : hits) {
            if (!h.place().kind().equals(kind)) continue;
            if (out.length() > 1) out.append(',');
            out.append("{\"name\":").append(str(h.place().name()))
                .append(",\"distance\":").append(str(String.valueOf(Math.round(h.meters())))).append('}');
        }
        return out.append(']').toString();
    }

    static String weather(Map<String, String> q, Map<String, String[]> table) {
        if (q.getOrDefault("key", "").isBlank()) return error("INVALID_USER_KEY");
        String[] row = table.get(q.getOrDefault("city", ""));
        if (row == null) return "{\"status\":\"1\",\"count\":\"0\",\"info\":\"OK\",\"lives\":[]}";
        // A live entry holds only these five fields, while the real service also sends wind
        // direction, wind power, humidity and report time.
        return "{\"status\":\"1\",\"count\":\"1\",\"info\":\"OK\",\"lives\":[{\"province\":" + str(row[1])
            + ",\"city\":" + str(row[2]) + ",\"adcode\":" + str(row[0]) + ",\"weather\":" + str(row[3])
            + ",\"temperature\":" + str(row[4]) + "}]}";
    }

    /** Great-circle distance in metres. */
    static double distance(double lng1, double lat1, double lng2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
            + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6_371_000 * 2 * Math.asin(Math.sqrt(a));
    }

    static String str(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
