// Stand-in for the game's level server, which can't be had here.
// Run: java stubs/GameServer.java PORT stubs/gameserver-data.txt KEYSTORE.p12 PASSWORD
// It takes HTTPS proxy tunnels (CONNECT) on 127.0.0.1:PORT and answers inside them over TLS with
// the keystore's certificate; the app's https URLs stay as written and reach it through the JVM's
// proxy settings (-Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=PORT), which trust that keystore.
// Levels, packs, community levels and the log-in settings come from the data file; new and saved
// levels live in memory.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class GameServer {

    static final List<Map<String, String>> packs = new ArrayList<>();
    static final List<Map<String, String>> levels = new ArrayList<>();
    static final List<Map<String, String>> customLevels = new ArrayList<>();
    static final Map<String, Map<String, String>> logins = new LinkedHashMap<>();
    static int nextId = 5000;

    public static void main(String[] args) throws IOException {
        for (String line : Files.readAllLines(Path.of(args[1]), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] fields = line.split("\t");
            Map<String, String> record = new LinkedHashMap<>();
            for (int i = 1; i < fields.length; i++) {
                int eq = fields[i].indexOf('=');
                record.put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
            switch (fields[0]) {
                case "pack": packs.add(record); break;
                case "level": levels.add(record); break;
                case "custom":
                    customLevels.add(customLevel(record.get("id"), record.get("name"), record.get("tiledata"), record.get("username")));
                    break;
                case "login": logins.put(record.remove("user"), record); break;
                default: throw new IOException("unknown record " + fields[0]);
            }
        }
        char[] password = args[3].toCharArray();
        try (InputStream in = Files.newInputStream(Path.of(args[2]))) {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, password);
            keys.init(store, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keys.getKeyManagers(), null, null);
            HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(tls));
            server.createContext("/", GameServer::handle);
            server.start();
            ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getByName("127.0.0.1"));
            System.out.println("game server stand-in on 127.0.0.1:" + args[0]);
            while (true) {
                Socket client = proxy.accept();
                new Thread(() -> tunnel(client, server.getAddress().getPort())).start();
            }
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Answers a CONNECT request and then passes the bytes both ways to the HTTPS server. */
    static void tunnel(Socket client, int port) {
        try (client; Socket server = new Socket("127.0.0.1", port)) {
            InputStream in = client.getInputStream();
            StringBuilder head = new StringBuilder();
            while (!head.toString().endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.append((char) b);
            }
            OutputStream out = client.getOutputStream();
            if (!head.toString().startsWith("CONNECT ")) {
                out.write("HTTP/1.1 405 Method Not Allowed\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            Thread upstream = new Thread(() -> {
                try {
                    in.transferTo(server.getOutputStream());
                    server.shutdownOutput();
                } catch (IOException e) {
                    // the other direction ends the tunnel
                }
            });
            upstream.start();
            server.getInputStream().transferTo(out);
        } catch (IOException e) {
            // a closed connection ends the tunnel
        }
    }

    static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new LinkedHashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        String action = exchange.getRequestURI().getPath().endsWith("tplevels.php") ? "getlevels" : query.getOrDefault("action", "");
        String body = answer(action, query);
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static synchronized String answer(String action, Map<String, String> query) {
        String user = query.getOrDefault("username", "");
        switch (action) {
            case "getlevels":
                return "{\"levels\":" + json(levels) + ",\"packs\":" + json(packs) + ",\"request\":\"\",\"extra\":\"\"}";
            case "getcustomlevels":
                return "{\"levels\":" + json(customLevels) + "}";
            case "getmylevels": {
                List<Map<String, String>> mine = new ArrayList<>();
                for (Map<String, String> level : customLevels) {
                    if (user.equals(level.get("username"))) {
                        mine.add(level);
                    }
                }
                return "{\"levels\":" + json(mine) + "}";
            }
            case "getcustomlevel":
                for (Map<String, String> level : customLevels) {
                    if (level.get("id").equals(query.get("id"))) {
                        return "{\"level\":" + json(level) + "}";
                    }
                }
                return "{\"error\":\"no such level\"}";
            case "getnewlevel": {
                // kept as the user's, so the editor and My Levels find it by its id afterwards
                Map<String, String> level = customLevel(String.valueOf(nextId++), "Untitled Level",
                        String.join(",", Collections.nCopies(16 * 16, "15")), user);
                customLevels.add(level);
                return "{\"level\":" + json(level) + "}";
            }
            case "savelevel": {
                Map<String, String> level = customLevel(query.get("id"), query.get("name"), query.get("data"), user);
                customLevels.removeIf(l -> l.get("id").equals(level.get("id")));
                customLevels.add(level);
                System.out.println("savelevel " + level.get("id") + " '" + level.get("name") + "' by " + user);
                return "{\"saved\":\"" + level.get("id") + "\"}";
            }
            case "login": {
                System.out.println("login " + user + " undos " + query.get("nrundos"));
                Map<String, String> settings = logins.getOrDefault(user, logins.get("*"));
                return json(settings);
            }
            case "log":
                System.out.println("log " + user + ": " + query.get("message"));
                return "{}";
            case "booster":
                System.out.println("booster " + user + ": " + query.get("booster"));
                return "{}";
            case "unlockpack":
                System.out.println("unlockpack " + user + ": " + query.get("packid"));
                return "{}";
            default:
                return null;
        }
    }

    /**
     * A community level 16 by 16 (the editor's size) with every key the app's level parsers read.
     */
    static Map<String, String> customLevel(String id, String name, String tiles, String user) {
        Map<String, String> level = new LinkedHashMap<>();
        String[] keys = {"id", "name", "type", "tiledata", "username", "width", "height", "par", "bestsolution",
                "threestarscore", "levelnr", "packid", "picture", "details", "highscorename", "difficulty", "theme",
                "background", "status", "hint", "hintnrplays", "locked", "last"};
        String[] values = {id, name, "customlevel", tiles, user, "16", "16", "10", "5", "30000", "0", "0", "", "",
                user, "unknown", "#ffffff,#95ebff,#ffffff,#ff80d486,#ff5160,#444444", "", "0", "", "0", "false", "1"};
        for (int i = 0; i < keys.length; i++) {
            level.put(keys[i], values[i]);
        }
        return level;
    }

    static String json(List<Map<String, String>> records) {
        List<String> items = new ArrayList<>();
        for (Map<String, String> record : records) {
            items.add(json(record));
        }
        return "[" + String.join(",", items) + "]";
    }

    static String json(Map<String, String> record) {
        List<String> items = new ArrayList<>();
        for (Map.Entry<String, String> e : record.entrySet()) {
            items.add(quote(e.getKey()) + ":" + quote(e.getValue()));
        }
        return "{" + String.join(",", items) + "}";
    }

    static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
