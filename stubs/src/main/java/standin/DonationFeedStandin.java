// Stand-in for the author's donation feed (not host API): serves a file of donations as the feed's JSON on loopback.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The file has one donation per line, tab-separated: epoch seconds, name, amount in RUB, message (optional);
 * lines starting with '#' are skipped. It is re-read on every request, so a run can append donations.
 */
public final class DonationFeedStandin {
    private DonationFeedStandin() {}

    /** Serves the feed at http://127.0.0.1:PORT/ (port 0 = any free port). */
    public static HttpServer start(Path file, int port) throws IOException {
        HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        s.createContext("/", ex -> {
            JsonArray feed = new JsonArray();
            for (String line : Files.readAllLines(file)) {
                String[] f = line.split("\t", 4);
                if (line.startsWith("#") || f.length < 3) continue;
                JsonObject d = new JsonObject();
                d.addProperty("name", f[1]);
                d.addProperty("msg", f.length > 3 ? f[3] : "");
                d.addProperty("time", Long.parseLong(f[0].trim()));
                d.addProperty("rub", Double.parseDouble(f[2].trim()));
                feed.add(d);
            }
            byte[] body = feed.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(body); }
        });
        s.start();
        return s;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: DonationFeedStandin DONATIONS.tsv [PORT]");
            System.exit(2);
        }
        HttpServer s = start(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("donation feed stand-in: run with -Dtelmelio.donationFeed=http://127.0.0.1:"
                + s.getAddress().getPort() + "/");
    }
}
