/*
 * The stub server: one small loopback HTTP server standing in for the servers the app calls,
 * computing its answers from the request and small data files (stubs/data, or the folder named by
 * the system property "stubserver.data"):
 *
 *   GET /public/api.php?param=BASE64   the weather API proxy. param is Base64 of
 *       "version=1&type=N&app_id=..&request=URL"; everything after "request=" is the URL of the
 *       service asked through the proxy. The answer body is Base64 (standard, one line) of:
 *         type 1  a new key for the IP lookup (plain text), remembered as issued;
 *         type 2  the forecast (forecast.io / Dark Sky JSON) for the URL's last path segment
 *                 "lat,lon" (see WeatherModel);
 *         type 4  Google geocoding JSON for the URL's "address=" (match on place, region or
 *                 country) or "latlng=lat,lng" (nearest place within 100 km).
 *       Another type or a bad param: HTTP 400.
 *   GET /me?auth=KEY                    the IP lookup (plain JSON): 401 for a key the server did not
 *       issue, else the place of the client's address from ipranges.csv.
 *   GET /v1/articles, /v2/top-headlines the news API (plain JSON): status "ok" and the articles of
 *       articles.json.
 *
 * Data files: places.csv (name,region,country,country_code,lat,lon,timezone), ipranges.csv
 * (CIDR or first-last, place name), articles.json (an array of articles).
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.time.ZoneId;

public final class StubServer {
    /** A geocoding by coordinates names the nearest place within this distance. */
    private static final double REVERSE_GEOCODE_KM = 100;
    /** A forecast takes the time zone of the nearest place within this distance. */
    private static final double TIME_ZONE_KM = 1500;

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Place> places;
    private final List<IpRange> ipRanges;
    private final JsonArray articles;
    private final Set<String> issuedKeys = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    // ---------------------------------------------------------------- life cycle

    /** Starts on 127.0.0.1:port (0 = any free port) with the data of "stubserver.data" (default stubs/data). */
    public static StubServer start(int port) {
        try {
            return new StubServer(port, Paths.get(System.getProperty("stubserver.data", "stubs/data")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private StubServer(int port, Path dataDir) throws IOException {
        places = readPlaces(dataDir.resolve("places.csv"));
        ipRanges = readIpRanges(dataDir.resolve("ipranges.csv"));
        try (Reader reader = Files.newBufferedReader(dataDir.resolve("articles.json"), StandardCharsets.UTF_8)) {
            articles = gson.fromJson(reader, JsonArray.class);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newFixedThreadPool(4, runnable -> {
            Thread thread = new Thread(runnable, "stub-server");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** "http://127.0.0.1:PORT", the host part the app's URLs are pointed at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Runs the server on the port given as first argument (default 8088) until killed. */
    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        StubServer stubServer = start(port);
        Runtime.getRuntime().addShutdownHook(new Thread(stubServer::stop));
        System.out.println(stubServer.baseUrl());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- routing

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain", "Only GET is served.");
                return;
            }
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            switch (path) {
                case "/public/api.php":
                    handleApi(exchange, query);
                    break;
                case "/me":
                    handleIpLookup(exchange, query);
                    break;
                case "/v1/articles":
                case "/v2/top-headlines":
                    handleNews(exchange, query);
                    break;
                default:
                    send(exchange, 404, "text/plain", "Not found: " + path);
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", "Stub server error: " + e);
        } finally {
            exchange.close();
        }
    }

    // ---------------------------------------------------------------- weather API proxy

    private void handleApi(HttpExchange exchange, Map<String, String> query) throws IOException {
        Map<String, String> inner = decodeParam(query.get("param"));
        if (inner == null) {
            send(exchange, 400, "text/plain", "Bad param: expected Base64 of version=1&type=N&app_id=..&request=..");
            return;
        }
        String type = inner.getOrDefault("type", "");
        String request = inner.getOrDefault("request", "");
        String answer;
        switch (type) {
            case "1":
                answer = issueKey();
                break;
            case "2":
                answer = forecast(request);
                break;
            case "4":
                answer = geocode(request);
                break;
            default:
                answer = null;
        }
        if (answer == null) {
            send(exchange, 400, "text/plain", "Bad request for type '" + type + "': " + request);
            return;
        }
        send(exchange, 200, "text/plain",
                Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * The proxy's parameters from the param value: lenient Base64 (standard or URL-safe, with or
     * without padding, '+' turned into ' ', line breaks), then "k=v&..&request=URL" where the
     * request URL runs to the end. Null when it cannot be read.
     */
    private static Map<String, String> decodeParam(String value) {
        if (value == null) {
            return null;
        }
        String base64 = value.replace(' ', '+').replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        base64 = base64.replace("=", "");
        while (base64.length() % 4 != 0) {
            base64 += "=";
        }
        String text;
        try {
            text = new String(Base64.getDecoder().decode(base64), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return null;
        }
        Map<String, String> params = new LinkedHashMap<String, String>();
        String head = text;
        int requestAt = text.startsWith("request=") ? 0 : text.indexOf("&request=");
        if (requestAt >= 0) {
            int valueStart = requestAt == 0 ? "request=".length() : requestAt + "&request=".length();
            params.put("request", text.substring(valueStart).trim());
            head = text.substring(0, requestAt);
        }
        for (String part : head.split("&")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                params.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return params.containsKey("type") ? params : null;
    }

    /** Type 1: a fresh key for the IP lookup. */
    private String issueKey() {
        String key = new BigInteger(128, random).toString(16);
        issuedKeys.add(key);
        return key;
    }

    /** Type 2: the forecast for "https://api.forecast.io/forecast/KEY/lat,lon"; null if unreadable. */
    private String forecast(String requestUrl) {
        String path = stripQuery(requestUrl);
        String[] latLon = path.substring(path.lastIndexOf('/') + 1).split(",");
        double[] point = parseLatLon(latLon);
        if (point == null) {
            return null;
        }
        ZoneId zone = timeZoneAt(point[0], point[1]);
        return gson.toJson(new WeatherModel(point[0], point[1], zone).forecast(System.currentTimeMillis()));
    }

    /** The nearest known place's time zone, else a whole-hour zone from the longitude. */
    private ZoneId timeZoneAt(double lat, double lon) {
        Place nearest = nearestPlace(lat, lon, TIME_ZONE_KM);
        if (nearest != null) {
            return nearest.zone;
        }
        int hoursEast = (int) Math.round(lon / 15);
        return ZoneId.of(hoursEast == 0 ? "Etc/GMT" : "Etc/GMT" + (hoursEast > 0 ? "-" : "+") + Math.abs(hoursEast));
    }

    /** Type 4: Google geocoding JSON for "...geocode/json?address=.." or "?latlng=lat,lng"; null if neither. */
    private String geocode(String requestUrl) {
        int q = requestUrl.indexOf('?');
        Map<String, String> params = parseQuery(q >= 0 ? requestUrl.substring(q + 1) : "");
        List<Place> found = new ArrayList<Place>();
        if (params.containsKey("latlng")) {
            double[] point = parseLatLon(params.get("latlng").split(","));
            if (point == null) {
                return null;
            }
            Place nearest = nearestPlace(point[0], point[1], REVERSE_GEOCODE_KM);
            if (nearest != null) {
                found.add(nearest);
            }
        } else if (params.containsKey("address")) {
            found = searchPlaces(params.get("address"));
        } else {
            return null;
        }
        JsonObject answer = new JsonObject();
        JsonArray results = new JsonArray();
        for (Place place : found) {
            results.add(place.toGeocodeResult());
        }
        answer.add("results", results);
        answer.addProperty("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
        return gson.toJson(answer);
    }

    /**
     * Places matching a typed address: each comma-separated part must be found (ignoring case,
     * accents and spaces) in the name, region or country; names starting with the first part first.
     */
    private List<Place> searchPlaces(String address) {
        List<String> parts = new ArrayList<String>();
        for (String part : address.split(",")) {
            String normalized = normalize(part);
            if (!normalized.isEmpty()) {
                parts.add(normalized);
            }
        }
        List<Place> starts = new ArrayList<Place>();
        List<Place> others = new ArrayList<Place>();
        if (parts.isEmpty()) {
            return starts;
        }
        for (Place place : places) {
            String[] fields = {normalize(place.name), normalize(place.region), normalize(place.country)};
            boolean all = true;
            for (String part : parts) {
                boolean any = false;
                for (String field : fields) {
                    any |= field.contains(part);
                }
                all &= any;
            }
            if (all) {
                (fields[0].startsWith(parts.get(0)) ? starts : others).add(place);
            }
        }
        starts.addAll(others);
        return starts;
    }

    /** Lower case, without accents, spaces and punctuation: "Hà Nội" and "Ha Noi" give "hanoi". */
    private static String normalize(String text) {
        String plain = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replace('đ', 'd').replace('Đ', 'D').toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]", "");
    }

    // ---------------------------------------------------------------- IP lookup

    private void handleIpLookup(HttpExchange exchange, Map<String, String> query) throws IOException {
        String key = query.get("auth");
        if (key == null || !issuedKeys.contains(key)) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "Invalid or missing auth key.");
            error.addProperty("code", 401);
            send(exchange, 401, "application/json", gson.toJson(error));
            return;
        }
        InetAddress client = exchange.getRemoteAddress().getAddress();
        Place place = null;
        for (IpRange range : ipRanges) {
            if (range.contains(client)) {
                place = findPlace(range.placeName);
                break;
            }
        }
        if (place == null) {
            JsonObject error = new JsonObject();
            error.addProperty("error", "No location known for " + client.getHostAddress() + ".");
            error.addProperty("code", 404);
            send(exchange, 404, "application/json", gson.toJson(error));
            return;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("ip_address", client.getHostAddress());
        answer.addProperty("country", place.country);
        answer.addProperty("country_code", place.countryCode);
        answer.addProperty("region", place.region);
        answer.addProperty("city", place.name);
        answer.addProperty("latitude", place.lat);
        answer.addProperty("longitude", place.lon);
        answer.addProperty("timezone", place.zone.getId());
        send(exchange, 200, "application/json", gson.toJson(answer));
    }

    // ---------------------------------------------------------------- news

    private void handleNews(HttpExchange exchange, Map<String, String> query) throws IOException {
        String apiKey = query.get("apiKey");
        JsonObject answer = new JsonObject();
        if (apiKey == null || apiKey.isEmpty()) {
            answer.addProperty("status", "error");
            answer.addProperty("code", "apiKeyMissing");
            answer.addProperty("message", "Your API key is missing. Append it to the request with ?apiKey=.");
            send(exchange, 401, "application/json", gson.toJson(answer));
            return;
        }
        answer.addProperty("status", "ok");
        if (query.containsKey("source")) {
            answer.addProperty("source", query.get("source"));
        }
        if (query.containsKey("sortBy")) {
            answer.addProperty("sortBy", query.get("sortBy"));
        }
        answer.addProperty("totalResults", articles.size());
        answer.add("articles", articles);
        // The news API sends "author": null and the like as they are, so its nulls are kept.
        send(exchange, 200, "application/json", gson.newBuilder().serializeNulls().create().toJson(answer));
    }

    // ---------------------------------------------------------------- places and data files

    private static final class Place {
        final String name, region, country, countryCode;
        final double lat, lon;
        final ZoneId zone;

        Place(String[] fields) {
            name = fields[0].trim();
            region = fields[1].trim();
            country = fields[2].trim();
            countryCode = fields[3].trim();
            lat = Double.parseDouble(fields[4].trim());
            lon = Double.parseDouble(fields[5].trim());
            zone = ZoneId.of(fields[6].trim());
        }

        /** One entry of the geocoding "results". */
        JsonObject toGeocodeResult() {
            JsonArray components = new JsonArray();
            components.add(component(name, name, "locality"));
            components.add(component(region, region, "administrative_area_level_1"));
            components.add(component(country, countryCode, "country"));
            JsonObject location = new JsonObject();
            location.addProperty("lat", lat);
            location.addProperty("lng", lon);
            JsonObject geometry = new JsonObject();
            geometry.add("location", location);
            geometry.addProperty("location_type", "APPROXIMATE");
            JsonObject result = new JsonObject();
            result.add("address_components", components);
            result.addProperty("formatted_address",
                    name.equals(region) ? name + ", " + country : name + ", " + region + ", " + country);
            result.add("geometry", geometry);
            result.add("types", types("locality"));
            return result;
        }

        private static JsonObject component(String longName, String shortName, String type) {
            JsonObject component = new JsonObject();
            component.addProperty("long_name", longName);
            component.addProperty("short_name", shortName);
            component.add("types", types(type));
            return component;
        }

        private static JsonArray types(String type) {
            JsonArray types = new JsonArray();
            types.add(type);
            types.add("political");
            return types;
        }
    }

    private Place findPlace(String name) {
        for (Place place : places) {
            if (place.name.equalsIgnoreCase(name)) {
                return place;
            }
        }
        return null;
    }

    private Place nearestPlace(double lat, double lon, double withinKm) {
        Place nearest = null;
        double best = withinKm;
        for (Place place : places) {
            double km = distanceKm(lat, lon, place.lat, place.lon);
            if (km <= best) {
                best = km;
                nearest = place;
            }
        }
        return nearest;
    }

    /** Great-circle distance (haversine). */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    private static List<Place> readPlaces(Path file) throws IOException {
        List<Place> list = new ArrayList<Place>();
        for (String[] fields : readCsv(file)) {
            list.add(new Place(fields));
        }
        return list;
    }

    /** An address range: a CIDR block or first-last, of one address family. */
    private static final class IpRange {
        final BigInteger first, last;
        final int length;
        final String placeName;

        IpRange(String range, String placeName) throws IOException {
            this.placeName = placeName.trim();
            range = range.trim();
            int slash = range.indexOf('/');
            int dash = range.indexOf('-');
            if (slash >= 0) {
                byte[] base = InetAddress.getByName(range.substring(0, slash)).getAddress();
                int bits = base.length * 8;
                int prefix = Integer.parseInt(range.substring(slash + 1));
                BigInteger hostMask = BigInteger.ONE.shiftLeft(bits - prefix).subtract(BigInteger.ONE);
                first = new BigInteger(1, base).andNot(hostMask);
                last = first.or(hostMask);
                length = base.length;
            } else if (dash >= 0) {
                byte[] from = InetAddress.getByName(range.substring(0, dash)).getAddress();
                byte[] to = InetAddress.getByName(range.substring(dash + 1)).getAddress();
                first = new BigInteger(1, from);
                last = new BigInteger(1, to);
                length = from.length;
            } else {
                byte[] one = InetAddress.getByName(range).getAddress();
                first = last = new BigInteger(1, one);
                length = one.length;
            }
        }

        boolean contains(InetAddress address) {
            byte[] bytes = address.getAddress();
            if (bytes.length != length) {
                return false;
            }
            BigInteger value = new BigInteger(1, bytes);
            return value.compareTo(first) >= 0 && value.compareTo(last) <= 0;
        }
    }

    private static List<IpRange> readIpRanges(Path file) throws IOException {
        List<IpRange> list = new ArrayList<IpRange>();
        for (String[] fields : readCsv(file)) {
            list.add(new IpRange(fields[0], fields[1]));
        }
        return list;
    }

    /** Lines split on commas, skipping blank lines and lines starting with '#'. */
    private static List<String[]> readCsv(Path file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String trimmed = line.trim();
            if (!trimmed.isEmpty() && !trimmed.startsWith("#")) {
                rows.add(trimmed.split(","));
            }
        }
        return rows;
    }

    // ---------------------------------------------------------------- HTTP helpers

    /** Query parameters, URL-decoded; the first of a repeated name wins. */
    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        if (rawQuery == null || rawQuery.isEmpty()) {
            return params;
        }
        for (String part : rawQuery.split("&")) {
            int eq = part.indexOf('=');
            String name = urlDecode(eq >= 0 ? part.substring(0, eq) : part);
            String value = eq >= 0 ? urlDecode(part.substring(eq + 1)) : "";
            params.putIfAbsent(name, value);
        }
        return params;
    }

    private static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException | IOException e) {
            return text;
        }
    }

    private static String stripQuery(String url) {
        int end = url.length();
        for (char c : new char[]{'?', '#'}) {
            int at = url.indexOf(c);
            if (at >= 0) {
                end = Math.min(end, at);
            }
        }
        return url.substring(0, end);
    }

    /** {lat, lon} from "lat" and "lon" texts, or null when not two numbers in range. */
    private static double[] parseLatLon(String[] parts) {
        if (parts.length < 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            if (Math.abs(lat) > 90 || Math.abs(lon) > 180 || Double.isNaN(lat) || Double.isNaN(lon)) {
                return null;
            }
            return new double[]{lat, lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
