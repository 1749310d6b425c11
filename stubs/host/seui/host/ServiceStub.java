/*
 * Stand-in for the recognition and upload service behind the setting serviceUrl (the real
 * service is not reachable from here): an in-process HTTP server on 127.0.0.1, ephemeral port.
 * PUT or POST to any other path keeps the body as that upload (path -> bytes, in memory).
 * POST ai/pic with {classify, url} answers {code: 200, msg, data: {classify, url, size}} when url
 * names an upload, else {code: 404, msg}. It cannot recognise pictures, so it says what it got.
 *
 *   ServiceStub service = ServiceStub.start();
 *   System.setProperty("seui.serviceUrl", service.url());
 *   ...
 *   service.stop();   // from here on the service is down: requests to it fail
 */
package seui.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class ServiceStub {
    private final HttpServer server;
    private final Map<String, byte[]> uploads = new HashMap<>();
    private Headers lastHeaders;

    private ServiceStub(HttpServer server) {
        this.server = server;
    }

    /** Starts the service on 127.0.0.1 and an ephemeral port. */
    public static ServiceStub start() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ServiceStub service = new ServiceStub(server);
        server.createContext("/", service::handle);
        server.start();
        return service;
    }

    /** The base url, ending in "/": the value for serviceUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The request headers of the last POST ai/pic (names as sent, e.g. getFirst("token")), or null. */
    public synchronized Headers lastHeaders() {
        return lastHeaders;
    }

    /** Stops the service; it answers nothing after this. */
    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String method = exchange.getRequestMethod();
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (path.equals("ai/pic") && method.equals("POST")) {
            lastHeaders = new Headers();
            lastHeaders.putAll(exchange.getRequestHeaders());
            JSONObject request = JSON.parseObject(new String(body, StandardCharsets.UTF_8));
            String url = request.getString("url");
            byte[] upload = url != null && url.startsWith(url()) ? uploads.get(url.substring(url().length())) : null;
            JSONObject answer = new JSONObject();
            if (upload != null) {
                JSONObject data = new JSONObject();
                data.put("classify", request.getString("classify"));
                data.put("url", url);
                data.put("size", upload.length);
                answer.put("code", 200);
                answer.put("msg", "received, not recognised");
                answer.put("data", data);
            } else {
                answer.put("code", 404);
                answer.put("msg", "no upload at " + url);
            }
            reply(exchange, 200, answer.toJSONString());
        } else if (method.equals("PUT") || method.equals("POST")) {
            uploads.put(path, body);
            reply(exchange, 200, "{\"code\":200,\"msg\":\"stored " + body.length + " bytes\"}");
        } else {
            reply(exchange, 405, "{\"code\":405,\"msg\":\"" + method + " not served\"}");
        }
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
