// Stand-in for the online RC details site that the page script looks vehicles up on. It answers
// GET /rc?reg1=..&reg2=.. on this machine (port 8088, or the first argument) from the vehicles in
// stubs/records.tsv: a page with the vehicle's ten details, or a page with an error message.
// Start it from the project's folder: java stubs/RcSite.java [port]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class RcSite {
    static final String[] KEYS = {"owner_name", "model", "vehicle_class", "reg_date", "rto", "fuel_type",
            "chassis", "engine_no", "insurance", "fitness_upto"};
    static final Map<String, String[]> records = new HashMap<>();

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of("stubs/records.tsv"))) {
            if (!line.startsWith("#")) records.put(line.split("\t")[0], line.split("\t"));
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/rc", RcSite::answer);
        server.start();
        System.out.println("RC site stand-in at http://127.0.0.1:" + port + "/rc");
    }

    static void answer(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        String reg = (query.getOrDefault("reg1", "") + query.getOrDefault("reg2", ""))
                .replaceAll("\\s", "").toUpperCase();
        String[] record = records.get(reg);
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<title>RC Details</title></head><body>");
        if (record == null) {
            page.append("<p id=\"error\">No vehicle found for ").append(escape(reg)).append("</p>");
        } else {
            page.append("<table>");
            for (int i = 0; i < KEYS.length; i++) {
                page.append("<tr><th>").append(KEYS[i]).append("</th><td id=\"").append(KEYS[i]).append("\">")
                        .append(escape(record[i + 1])).append("</td></tr>");
            }
            page.append("</table>");
        }
        byte[] body = page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
