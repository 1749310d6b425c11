/*
 * Covers capture on both screens, from the intent to the returned result. The capture helper opens
 * a screen on a red square, clicks the given views by id, taps capture and waits for the activity
 * to finish with RESULT_OK. Tests then read the result extras, the headers the service stub
 * recorded last and any page started. The failure test replaces the stub with a local HttpServer.
 * Fields keep the stub or server so that tearDown can stop them when an assertion fails midway.
 */
package seui.android.seuiAiCamera.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import seui.android.seuiAiCamera.R;
import seui.android.seuiAiCamera.util.TensorFlowUtil;
import seui.host.Host;
import seui.host.ServiceStub;

/** capture on both screens: the photo is saved, uploaded, posted, and the answer handed back. */
@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private static final List<Class<? extends Activity>> SCREENS = Arrays.asList(AIActivity.class, CannyActivity.class);
    private ServiceStub service;
    private HttpServer server;

    @After
    public void tearDown() {
        if (service != null) {
            service.stop();
        }
        if (server != null) {
            server.stop(0);
        }
    }

    private static ActivityController<? extends Activity> capture(Class<? extends Activity> screen, String nextPath,
                                                                 String token, String... clicks) throws Exception {
        ActivityController<? extends Activity> controller = Host.open(screen,
                Host.intent(screen, "none", nextPath, false, 2, token), Frames.picture(0xffff0000, 120, 110, 220, 210));
        Activity a = controller.get();
        // Lets the screen start before any click; each click then gets its own pause so its effect
        // lands before the next.
        Host.run(1000);
        for (String id : clicks) {
            Host.click(a, id);
            Host.run(500);
        }
        Host.click(a, "capture");
        // Finishing marks the end of the whole capture round trip; this limit is wider than the
        // 5000 used elsewhere.
        Host.runUntil(a::isFinishing, 8000);
        // RESULT_OK is expected even when status is "fail", because the failure test also goes
        // through this helper.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return controller;
    }

    private static String result(Activity a, String key) {
        return shadowOf(a).getResultIntent().getStringExtra(key);
    }

    @Test
    public void captureReturnsWhatTheServiceAnsweredForTheUpload() throws Exception {
        service = Host.startService();
        for (Class<? extends Activity> screen : SCREENS) {
            // Choosing kitchen waste makes the uploaded classify "KitchenWaste".
            ActivityController<? extends Activity> controller = capture(screen, "", "tk", "ll_kitchen");
            Activity a = controller.get();
            assertEquals("success", result(a, "status"));
            File photo = new File(result(a, "img_path"));
            assertTrue(BitmapFactory.decodeFile(photo.getPath()) != null);
            JSONObject data = JSON.parseObject(result(a, "data"));
            assertEquals("KitchenWaste", data.getString("classify"));
            // The answer names the saved file under AICamera/ on the service and reports its exact
            // byte length.
            assertEquals(service.url() + "AICamera/" + photo.getName(), data.getString("url"));
            assertEquals(photo.length(), (long) data.getLong("size"));

            Headers headers = service.lastHeaders();
            // The two screens sign with different secrets but the same key.
            String secret = screen == AIActivity.class ? "YOUR_APP_SECRET" : "YOUR_SECRET_KEY";
            assertEquals("YOUR_APP_KEY", headers.getFirst("appKey"));
            // sign is the MD5 of "appKey=" plus the key plus the screen's secret.
            assertEquals(TensorFlowUtil.MD5("appKey=YOUR_APP_KEY" + secret), headers.getFirst("sign"));
            // timestamp is in seconds and must be within a minute of now.
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(headers.getFirst("timestamp"))) < 60);
            assertEquals("tk", headers.getFirst("token"));

            // The edge image is revealed until onStop stops the timer.
            ClipDrawable edges = (ClipDrawable) ((ImageView) a.findViewById(R.id.canny_view)).getDrawable();
            int level = edges.getLevel();
            Host.run(300);
            assertNotEquals(level, edges.getLevel());
            controller.pause().stop();
            // Lets anything already queued settle before the level is sampled, so only ticks after
            // onStop could change it.
            Host.run(100);
            level = edges.getLevel();
            Host.run(300);
            assertEquals(level, edges.getLevel());
        }
    }

    @Test
    public void backOnThePhotoTabTheUploadSendsTheClassifyThatAIActivityWasOpenedWith() throws Exception {
        service = Host.startService();
        // Moving to tab3 and back to tab2 involves no waste choice, so the upload carries "none"
        // from the intent.
        ActivityController<? extends Activity> controller = capture(AIActivity.class, "", "tk", "tab3", "tab2");
        assertEquals("none", JSON.parseObject(result(controller.get(), "data")).getString("classify"));
        controller.pause().stop();
    }

    @Test
    public void withNextPathThePageIsOpenedAndTheResultStillSet() throws Exception {
        service = Host.startService();
        for (Class<? extends Activity> screen : SCREENS) {
            ActivityController<? extends Activity> controller = capture(screen, "root://pages/result", "", "ll_other");
            Activity a = controller.get();
            assertEquals("success", result(a, "status"));
            Intent page = shadowOf(a).getNextStartedActivity();
            assertEquals("file://assets/seui/pages/result.js", page.getDataString());
            JSONObject params = JSON.parseObject(page.getStringExtra("params"));
            assertEquals("success", params.getString("status"));
            assertEquals(result(a, "img_path"), params.getString("img_path"));
            // Clicking ll_other makes the classify "develop".
            assertEquals("develop", params.getJSONObject("data").getString("classify"));
            // With an empty token, no token header is sent.
            assertNull(service.lastHeaders().getFirst("token"));
            controller.pause().stop();
        }
    }

    @Test
    public void anAnswerThatIsNot200OrAFailedRequestOrUploadGivesFail() throws Exception {
        // Each round answers 503 for request paths containing the fragment and 200 with a code 500
        // body for the rest; every screen must still report fail.
        for (String failing : new String[]{"none", "ai/pic", "AICamera/"}) {
            // Port 0 lets the system pick a free port, which is read back below.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // The request body is read in full before answering.
                exchange.getRequestBody().readAllBytes();
                byte[] body = "{\"code\":500,\"msg\":\"busy\"}".getBytes();
                exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains(failing) ? 503 : 200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            // Points seui.serviceUrl at this round's server.
            System.setProperty("seui.serviceUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
            for (Class<? extends Activity> screen : SCREENS) {
                ActivityController<? extends Activity> controller = capture(screen, "", "tk", "ll_other");
                assertEquals("fail", result(controller.get(), "status"));
                controller.pause().stop();
            }
            // Stopped per round; the next round starts a new server on a new port.
            server.stop(0);
        }
    }
}
