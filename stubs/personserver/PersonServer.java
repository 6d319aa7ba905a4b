package personserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Objects;

/**
 * Stand-in for the customer's person server, which is not to be had here. It serves the pages that
 * {@code MyFaceSyncManager.downloadFacesFromServer} asks for, on 127.0.0.1 at {@code /faces/page},
 * on the port in the system property {@code personserver.port} (0, the default, takes a free one).
 * <p>
 * Request: POST JSON {@code {deviceCode, current (1-based), size, faceStatus?}}. Answer:
 * {@code {code: 200, msg, data: {total, records}}}, or {@code {code: 404, msg}} for a device code
 * that the file does not list; a body that is not JSON gets HTTP 400.
 * <p>
 * The people come from a JSON file: {@code {"maxPageSize": n, "devices": {"<deviceCode>": [person,
 * ...]}}}, each person an object with {@code id}, {@code fullName}, {@code faceBase} (Base64 of a
 * JPEG or PNG, or a data URI) and optionally {@code faceStatus}, which the request's faceStatus
 * filters on. A page holds at most {@code maxPageSize} people (100 by default), whatever size asks.
 */
public final class PersonServer implements AutoCloseable {

    public static final String PATH = "/faces/page";

    private final HttpServer server;
    private final JSONObject people;

    private PersonServer(HttpServer server, JSONObject people) {
        this.server = server;
        this.people = people;
    }

    public static PersonServer start(File peopleFile) throws IOException {
        JSONObject people = JSON.parseObject(new String(Files.readAllBytes(peopleFile.toPath()), StandardCharsets.UTF_8));
        int port = Integer.getInteger("personserver.port", 0);
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PersonServer s = new PersonServer(http, people);
        http.createContext(PATH, s::handle);
        http.start();
        return s;
    }

    /** The address to give downloadFacesFromServer as url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject req;
            try {
                req = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                req = null;
            }
            if (!"POST".equals(exchange.getRequestMethod()) || req == null) {
                send(exchange, 400, answer(400, "POST a JSON object"));
                return;
            }
            String deviceCode = req.getString("deviceCode");
            JSONArray all = people.getJSONObject("devices").getJSONArray(deviceCode);
            if (all == null) {
                send(exchange, 200, answer(404, "未知设备: " + deviceCode));
                return;
            }
            JSONArray matching = new JSONArray();
            for (int i = 0; i < all.size(); i++) {
                JSONObject person = all.getJSONObject(i);
                if (!req.containsKey("faceStatus")
                        || Objects.equals(req.getInteger("faceStatus"), person.getInteger("faceStatus"))) {
                    matching.add(person);
                }
            }
            int limit = people.getIntValue("maxPageSize") > 0 ? people.getIntValue("maxPageSize") : 100;
            int size = Math.min(Math.max(1, req.getIntValue("size")), limit);
            int from = Math.min(matching.size(), (Math.max(1, req.getIntValue("current")) - 1) * size);
            JSONObject data = new JSONObject();
            data.put("total", matching.size());
            data.put("records", new JSONArray(matching.subList(from, Math.min(matching.size(), from + size))));
            JSONObject ok = answer(200, "ok");
            ok.put("data", data);
            send(exchange, 200, ok);
        } finally {
            exchange.close();
        }
    }

    private static JSONObject answer(int code, String msg) {
        JSONObject o = new JSONObject();
        o.put("code", code);
        o.put("msg", msg);
        return o;
    }

    private static void send(HttpExchange exchange, int status, JSONObject body) throws IOException {
        byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
