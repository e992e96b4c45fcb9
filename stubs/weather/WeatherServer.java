/*
 * Replacement for the retired weather service that meteo reads (GET /ig/api?weather=...&hl=...).
 * A small HTTP server on loopback: it answers from places.txt beside it, in the one-line reply that
 * meteo parses, and serves the condition icons under icons/. Run on its own from the project's
 * folder with: java stubs/weather/WeatherServer.java PORT
 */
package weather;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class WeatherServer {
    private static final String ICONS = "/ig/images/weather/";
    /** How far a coordinate query may be from a place and still get its weather. */
    private static final double NEAR_KM = 40;

    private final Path folder;
    private final List<String[]> places = new ArrayList<String[]>();
    private final ServerSocket socket;

    public WeatherServer(int port, Path folder) throws IOException {
        this.folder = folder;
        for (String line : Files.readAllLines(folder.resolve("places.txt"), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) {
                places.add(line.split("\\|"));
            }
        }
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new java.net.InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(this::serve, "weather-server");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        new WeatherServer(Integer.parseInt(args[0]), Paths.get("stubs", "weather"));
        System.out.println("weather replacement on http://127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void serve() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                answer(client.getInputStream(), client.getOutputStream());
            } catch (IOException e) {
                // a closed server ends the loop; a dropped client is left alone
            }
        }
    }

    /** Reads the request line as the client sent it: a raw space or UTF-8 byte may stand in the target. */
    private void answer(InputStream in, OutputStream out) throws IOException {
        String line = readLine(in);
        while (!readLine(in).isEmpty()) {
            // headers are not needed
        }
        String target = line.replaceFirst("^GET ", "").replaceFirst(" HTTP/1\\.[01]$", "");
        if (target.startsWith("/ig/api?")) {
            String weather = "";
            String hl = "";
            for (String pair : target.substring(8).split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                if (kv[0].equals("weather")) {
                    weather = value;
                } else if (kv[0].equals("hl")) {
                    hl = value;
                }
            }
            String[] place = find(weather);
            // Here hl only picks the unit system, and only the value US (in any case) gives °F and
            // mph; every other value, or none, gives °C and km/h. The retired Google service read
            // hl as a language code and also translated its condition text and day names, whereas
            // this replacement always gives the day names in English.
            String reply = place == null ? notFound() : reply(place, hl.equalsIgnoreCase("US"));
            send(out, "200 OK", "text/xml; charset=ISO-8859-1", reply.getBytes(StandardCharsets.ISO_8859_1));
        } else if (target.matches(ICONS + "[a-z_]+\\.png") && Files.exists(iconFile(target))) {
            send(out, "200 OK", "image/png", Files.readAllBytes(iconFile(target)));
        } else {
            send(out, "404 Not Found", "text/plain", "not found".getBytes(StandardCharsets.ISO_8859_1));
        }
    }

    private Path iconFile(String target) {
        return folder.resolve("icons").resolve(target.substring(ICONS.length()));
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                bytes.write(b);
            }
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    /** ",,,lat_e6,lon_e6" finds the nearest place within NEAR_KM; "name" or "name,country" one of its names. */
    String[] find(String weather) {
        if (weather.startsWith(",,,")) {
            String[] e6 = weather.substring(3).split(",");
            try {
                double lat = Integer.parseInt(e6[0].trim()) / 1E6;
                double lon = Integer.parseInt(e6[1].trim()) / 1E6;
                String[] nearest = null;
                double best = NEAR_KM;
                for (String[] place : places) {
                    double km = distanceKm(lat, lon, Double.parseDouble(place[2]), Double.parseDouble(place[3]));
                    if (km <= best) {
                        best = km;
                        nearest = place;
                    }
                }
                return nearest;
            } catch (RuntimeException e) {
                return null;
            }
        }
        String[] parts = weather.split(",", 2);
        for (String[] place : places) {
            if (parts.length > 1 && !fold(parts[1]).equals(fold(place[1]))) {
                continue;
            }
            for (String name : place[0].split(";")) {
                if (fold(name).equals(fold(parts[0]))) {
                    return place;
                }
            }
        }
        return null;
    }

    /** Case, accents, "+" and runs of spaces do not matter in a name. */
    private static String fold(String name) {
        String plain = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        return plain.replace('+', ' ').trim().replaceAll("\\s+", " ").toLowerCase(Locale.ROOT);
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.asin(Math.sqrt(a));
    }

    /** Ten pieces or fewer once split on ">": what meteo takes for "not found". */
    private static String notFound() {
        return "<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather><problem_cause data=\"\"/></weather></xml_api_reply>\n";
    }

    /** The whole reply on one line; temperatures in °F and wind in mph for the US unit system, else °C and km/h. */
    private static String reply(String[] place, boolean us) {
        String[] wind = place[7].split(" ");
        int km = Integer.parseInt(wind[1]);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><xml_api_reply version=\"1\"><weather>");
        xml.append("<forecast_information>").append(tag("city", place[0].split(";")[0] + ", " + place[1]))
                .append(tag("forecast_date", LocalDate.now().toString()))
                .append(tag("unit_system", us ? "US" : "SI")).append("</forecast_information>");
        xml.append("<current_conditions>").append(tag("condition", place[4]))
                .append(tag("temp_f", String.valueOf(fahrenheit(place[5])))).append(tag("temp_c", place[5]))
                .append(tag("humidity", "Humidity: " + place[6] + "%")).append(tag("icon", icon(place[4])))
                .append(tag("wind_condition", "Wind: " + wind[0] + " at "
                        + (us ? Math.round(km / 1.609) + " mph" : km + " km/h")))
                .append("</current_conditions>");
        for (int d = 0; d < 4; d++) {
            String[] day = place[8 + d].split(",");
            xml.append("<forecast_conditions>")
                    .append(tag("day_of_week", LocalDate.now().plusDays(d).getDayOfWeek().getDisplayName(TextStyle.SHORT, Locale.ENGLISH)))
                    .append(tag("low", us ? String.valueOf(fahrenheit(day[1])) : day[1]))
                    .append(tag("high", us ? String.valueOf(fahrenheit(day[2])) : day[2]))
                    .append(tag("icon", icon(day[0]))).append(tag("condition", day[0]))
                    .append("</forecast_conditions>");
        }
        return xml.append("</weather></xml_api_reply>\n").toString();
    }

    private static String tag(String name, String data) {
        return "<" + name + " data=\"" + data + "\"/>";
    }

    private static String icon(String condition) {
        return ICONS + condition.toLowerCase(Locale.ROOT).replace(' ', '_') + ".png";
    }

    private static long fahrenheit(String celsius) {
        return Math.round(Integer.parseInt(celsius) * 9 / 5.0 + 32);
    }
}
