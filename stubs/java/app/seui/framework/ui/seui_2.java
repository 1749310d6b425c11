/*
 * Stand-in for the seui framework's seui_2 (the framework that hosts this plug-in is not served
 * anywhere): its settings, file upload and ajax request, the members this plug-in calls, written
 * from their callers over java.net.HttpURLConnection.
 */
package app.seui.framework.ui;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

public class seui_2 {

    public interface UploadListener {
        void upload(String url);

        void fail();
    }

    public interface onLoginListener {
        void callBack(Map result);
    }

    /**
     * The setting key, read from the system property "seui." + key ("" when unset).
     */
    public String getConfigString(String key) {
        return System.getProperty("seui." + key, "");
    }

    /**
     * json {"dir", "file"}: PUTs the file's bytes to serviceUrl + dir + "/" + file name and hands
     * that url to upload(url), or calls fail().
     */
    public void startUpload(Context context, String json, UploadListener listener) {
        String url;
        try {
            JSONObject params = JSON.parseObject(json);
            File file = new File(params.getString("file"));
            url = getConfigString("serviceUrl") + params.getString("dir") + "/" + file.getName();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            send(connection, Files.readAllBytes(file.toPath()));
            int code = connection.getResponseCode();
            connection.disconnect();
            if (code / 100 != 2) {
                listener.fail();
                return;
            }
        } catch (Exception e) {
            listener.fail();
            return;
        }
        listener.upload(url);
    }

    /**
     * request {headers, url, method, data}: calls back once with {status: "success", result: the
     * answer's JSON} or {status: "error", msg}.
     */
    public static void ajax(Context context, JSONObject request, onLoginListener listener) {
        Map<String, Object> result = new HashMap<>();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getString("url")).openConnection();
            connection.setRequestMethod(request.getString("method").toUpperCase());
            JSONObject headers = request.getJSONObject("headers");
            if (headers != null) {
                for (Map.Entry<String, Object> header : headers.entrySet()) {
                    connection.setRequestProperty(header.getKey(), String.valueOf(header.getValue()));
                }
            }
            Object data = request.get("data");
            if (data != null) {
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                send(connection, JSON.toJSONString(data).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            if (code / 100 == 2) {
                String answer = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                result.put("status", "success");
                result.put("result", JSON.parseObject(answer));
            } else {
                result.put("status", "error");
                result.put("msg", "HTTP " + code);
            }
            connection.disconnect();
        } catch (Exception e) {
            result.clear();
            result.put("status", "error");
            result.put("msg", String.valueOf(e));
        }
        listener.callBack(result);
    }

    private static void send(HttpURLConnection connection, byte[] body) throws IOException {
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
    }
}
