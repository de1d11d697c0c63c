// Stand-in for the two cell geolocation services CellLocator asks (MLS-style and Yandex-style), answering from a cell table file.
package geoserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Run: java stubs/geoserver/GeoServer.java PORT TABLE [TABLE2]
 * TABLE has one cell a line, "mcc,mnc,lac,cid,lat,lng,accuracy" (accuracy in metres; blank lines and
 * lines starting with # are skipped). TABLE2, if given, is the Yandex-style service's table
 * (default TABLE), so the two services can know different cells.
 * POST /v1/geolocate: {"cellTowers":[{"mobileCountryCode":..,"mobileNetworkCode":..,"locationAreaCode":..,"cellId":..}]}
 * gives {"location":{"lat":..,"lng":..},"accuracy":..}, or HTTP 404 for a cell not in the table.
 * POST /geolocation: json={"gsm_cells":[{"countrycode":"..","operatorid":"..","lac":..,"cellid":..}]}
 * gives {"position":{"latitude":..,"longitude":..,"precision":..,"type":"gsm"}}; a cell not in the
 * table gets a position of type "ip" (this stand-in knows no IP locations: all zero).
 */
public final class GeoServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), Paths.get(args[args.length > 2 ? 2 : 1]));
        System.out.println("GeoServer listening on port " + server.getAddress().getPort());
    }

    // Port 0 picks a free port: read it from getAddress().getPort().
    public static HttpServer start(int port, Path table, Path table2) throws IOException {
        Map<String, double[]> mls = read(table);
        Map<String, double[]> yandex = read(table2);
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/v1/geolocate", exchange -> {
            double[] cell = mls.get(key(body(exchange), "mobileCountryCode", "mobileNetworkCode", "locationAreaCode", "cellId"));
            if (cell == null)
                answer(exchange, 404, "{\"error\":{\"code\":404,\"message\":\"Not found\"}}");
            else
                answer(exchange, 200, "{\"location\":{\"lat\":" + cell[0] + ",\"lng\":" + cell[1] + "},\"accuracy\":" + cell[2] + "}");
        });
        server.createContext("/geolocation", exchange -> {
            String form = body(exchange);
            double[] cell = yandex.get(key(form.startsWith("json=") ? form.substring(5) : form, "countrycode", "operatorid", "lac", "cellid"));
            String type = cell == null ? "ip" : "gsm";
            if (cell == null)
                cell = new double[3];
            answer(exchange, 200, "{\"position\":{\"latitude\":" + cell[0] + ",\"longitude\":" + cell[1] + ",\"precision\":" + cell[2]
                    + ",\"type\":\"" + type + "\"}}");
        });
        server.start();
        return server;
    }

    // Cells keyed "mcc,mnc,lac,cid" as numbers (so mnc 01 and 1 are the same); value lat, lng, accuracy.
    static Map<String, double[]> read(Path table) throws IOException {
        Map<String, double[]> cells = new HashMap<>();
        for (String line : Files.readAllLines(table, StandardCharsets.UTF_8)) {
            String[] f = line.trim().split("\\s*,\\s*");
            if (f.length < 7 || f[0].startsWith("#"))
                continue;
            cells.put(Long.parseLong(f[0]) + "," + Long.parseLong(f[1]) + "," + Long.parseLong(f[2]) + "," + Long.parseLong(f[3]),
                    new double[]{Double.parseDouble(f[4]), Double.parseDouble(f[5]), Double.parseDouble(f[6])});
        }
        return cells;
    }

    // The four numbers named in the request (quoted or not) joined as in read(); null if one is missing.
    static String key(String json, String... names) {
        StringBuilder key = new StringBuilder();
        for (String name : names) {
            Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"?(-?\\d+)").matcher(json);
            if (!m.find())
                return null;
            key.append(key.length() > 0 ? "," : "").append(Long.parseLong(m.group(1)));
        }
        return key.toString();
    }

    static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    static void answer(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
