/*
 * Stand-in for the app's SOAP web service (appws.v2.php), which can't be had here. It keeps its
 * users and videos in memory and reads the gift codes (a code and its password a line) from a
 * plain file at start. The placeholder credentials and hash salts of the requests are not checked.
 *
 * Run: java stubs/server/webservice/WebService.java [port [gift-codes-file]]
 * (port 18080 and stubs/server/giftcodes.txt unless told otherwise)
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebService {

    public static final int DEFAULT_PORT = 18080;

    private static final Pattern OPERATION = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:[\\w.-]+:)?([\\w.-]+)");
    private static final Pattern IN = Pattern.compile("<in>(.*)</in>", Pattern.DOTALL);
    private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>|<(\\w+)/>");
    private static final Pattern ENTITY = Pattern.compile("&(lt|gt|amp|quot|apos|#\\d+);");

    private final HttpServer server;
    private final Map<String, String> giftCodes = new LinkedHashMap<>();
    private final List<Map<String, String>> users = new ArrayList<>();
    private final List<Video> videos = new ArrayList<>();
    private int lastVideoId;

    /** A video uploaded for a gift code. */
    static class Video {
        int id;
        String code, password, userid, uploaded, firstplayed = "", lastplayed = "";
        int played;
        byte[] bytes;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        Path codes = Paths.get(args.length > 1 ? args[1] : "stubs/server/giftcodes.txt");
        start(port, codes);
        System.out.println("Web service stand-in on http://127.0.0.1:" + port + "/flex/FixedPages/Common/appws.v2.php");
    }

    public static WebService start(int port, Path giftCodesFile) throws IOException {
        return new WebService(port, giftCodesFile);
    }

    private WebService(int port, Path giftCodesFile) throws IOException {
        for (String line : Files.readAllLines(giftCodesFile, StandardCharsets.UTF_8)) {
            String[] pair = line.trim().split("\\s+");
            if (pair.length == 2 && !pair[0].startsWith("#")) giftCodes.put(pair[0], pair[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The bytes last uploaded for a gift code, or null. */
    public synchronized byte[] videoBytes(String code) {
        for (Video video : videos) if (video.code.equals(code)) return video.bytes;
        return null;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (exchange.getRequestMethod().equals("GET") && path.startsWith("/videos/") && path.endsWith(".mp4")) {
                byte[] bytes = play(path.substring("/videos/".length(), path.length() - ".mp4".length()));
                if (bytes == null) send(exchange, 404, "text/plain", "no such video".getBytes(StandardCharsets.UTF_8));
                else send(exchange, 200, "video/mp4", bytes);
                return;
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                send(exchange, 401, "text/plain", "unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String host = exchange.getRequestHeaders().getFirst("Host");
            String reply;
            int code = 200;
            try {
                reply = answer(request, "http://" + host + "/videos/");
            } catch (IllegalArgumentException e) {
                code = 500;
                reply = "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode><faultstring>" + escape(e.getMessage()) + "</faultstring></SOAP-ENV:Fault>";
            }
            String envelope = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\"><SOAP-ENV:Body>"
                    + reply + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
            send(exchange, code, "text/xml;charset=UTF-8", envelope.getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The Body's content of the reply to a SOAP request; IllegalArgumentException for a fault. */
    public synchronized String answer(String request, String videoBaseUrl) {
        Matcher operation = OPERATION.matcher(request);
        Matcher in = IN.matcher(request);
        if (!operation.find() || !in.find()) throw new IllegalArgumentException("Unreadable SOAP envelope");
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher field = FIELD.matcher(in.group(1));
        while (field.find()) {
            if (field.group(1) != null) fields.put(field.group(1), unescape(field.group(2)));
            else fields.put(field.group(3), "");
        }
        String op = operation.group(1);
        StringBuilder out = new StringBuilder();
        String message;
        switch (op) {
            case "UserRegister":
                if (findUser(fields.get("email"), null) != null) {
                    message = "The email " + fields.get("email") + " is already registered";
                    break;
                }
                Map<String, String> user = new LinkedHashMap<>(fields);
                user.put("id", Integer.toString(users.size() + 1));
                users.add(user);
                out.append(element("id", user.get("id")));
                message = null;
                break;
            case "UserLogin":
                Map<String, String> found = findUser(fields.get("email"), fields.get("password"));
                if (found == null) {
                    message = "Wrong email or password";
                    break;
                }
                for (String key : new String[] {"id", "nome", "cognome", "email"}) out.append(element(key, found.get(key)));
                message = null;
                break;
            case "TagCheck":
                message = checkCode(fields);
                break;
            case "VideoUpload":
                message = checkCode(fields);
                if (message != null) break;
                byte[] bytes;
                try {
                    bytes = Base64.getDecoder().decode(fields.getOrDefault("video", ""));
                } catch (IllegalArgumentException e) {
                    message = "The video is not valid Base64";
                    break;
                }
                videos.removeIf(old -> old.code.equals(fields.get("videocode")));
                Video video = new Video();
                video.id = ++lastVideoId;
                video.code = fields.get("videocode");
                video.password = fields.get("pass");
                video.userid = fields.getOrDefault("userid", "");
                video.uploaded = now();
                video.bytes = bytes;
                videos.add(video);
                out.append(element("idvideo", Integer.toString(video.id)));
                break;
            case "VideoList":
                for (Video each : videos) {
                    if (!each.userid.equals(fields.get("userid"))) continue;
                    out.append("<videodata>")
                            .append(element("idvideo", Integer.toString(each.id)))
                            .append(element("videocode", each.code))
                            .append(element("passcode", each.password))
                            .append(element("uploaded", each.uploaded))
                            .append(element("played", Integer.toString(each.played)))
                            .append(element("firstplayed", each.firstplayed))
                            .append(element("lastplayed", each.lastplayed))
                            .append(element("mp4", videoBaseUrl + each.code + ".mp4"))
                            .append(element("ogv", "")).append(element("urlnopass", "")).append(element("urlwpass", ""))
                            .append(element("web", "")).append(element("thumbnail", ""))
                            .append("</videodata>");
                }
                message = null;
                break;
            default:
                throw new IllegalArgumentException("Unknown operation " + op);
        }
        return "<ns1:" + op + "Response xmlns:ns1=\"urn:appws\"><out>"
                + element("status", message == null ? "true" : "false")
                + element("message", message == null ? "OK" : message)
                + out + "</out></ns1:" + op + "Response>";
    }

    private Map<String, String> findUser(String email, String password) {
        for (Map<String, String> user : users) {
            if (user.get("email").equalsIgnoreCase(email) && (password == null || user.get("password").equals(password))) return user;
        }
        return null;
    }

    /** null when the gift code exists and the password is its own, else the error message. */
    private String checkCode(Map<String, String> fields) {
        String password = giftCodes.get(fields.get("videocode"));
        return password != null && password.equals(fields.get("pass")) ? null : "Wrong video code or password";
    }

    private synchronized byte[] play(String code) {
        for (Video video : videos) {
            if (!video.code.equals(code)) continue;
            video.played++;
            video.lastplayed = now();
            if (video.firstplayed.isEmpty()) video.firstplayed = video.lastplayed;
            return video.bytes;
        }
        return null;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + escape(value) + "</" + name + ">";
    }

    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String unescape(String value) {
        Matcher entity = ENTITY.matcher(value);
        StringBuffer out = new StringBuffer();
        while (entity.find()) {
            String name = entity.group(1);
            String character = name.startsWith("#") ? String.valueOf((char) Integer.parseInt(name.substring(1)))
                    : name.equals("lt") ? "<" : name.equals("gt") ? ">" : name.equals("amp") ? "&" : name.equals("quot") ? "\"" : "'";
            entity.appendReplacement(out, Matcher.quoteReplacement(character));
        }
        entity.appendTail(out);
        return out.toString();
    }
}
