/*
 * Exercises the Lottie Weex plug-in. LottieModel.downloadUrls saves each URL of a comma-separated
 * list into the Download folder of external storage. LottieView loads a composition from a local
 * file or a URL, maps the loop and content-mode props, controls playback and fires statechange.
 * setUp starts a loopback HttpServer on a free port that answers every path with the same small
 * animation, builds a WXSDKInstance over a Robolectric Activity and makes the view's host its
 * content. Asynchronous work is awaited with waitUntil, which alternates real sleeps with draining
 * the main Looper.
 */
package com.raltaria.lottie;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;
import com.taobao.weex.WXSDKInstance;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.ui.action.BasicComponentData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowValueAnimator;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class LottieTest {
    /**
     * A minimal Lottie document: 60 fps from frame 0 to 6, so it lasts 6/60 s = 100 ms. It is 10
     * by 10 pixels with no layers.
     */
    private static final String ANIMATION = "{\"v\":\"5.5.2\",\"fr\":60,\"ip\":0,\"op\":6,\"w\":10,\"h\":10,\"layers\":[]}";
    private final List<Object> callbacks = new ArrayList<>();
    private HttpServer server;
    private String base;
    private WXSDKInstance instance;
    private LottieView view;
    private LottieAnimationView host;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // A length of 0 makes the server send the body chunked, so /chunked.json has no
            // Content-Length. Every other path gets the exact length, which equals the byte count
            // because the text is ASCII.
            exchange.sendResponseHeaders(200, exchange.getRequestURI().getPath().equals("/chunked.json") ? 0 : ANIMATION.length());
            exchange.getResponseBody().write(ANIMATION.getBytes());
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new WXSDKInstance(activity);
        view = new LottieView(instance, null, new BasicComponentData());
        // The test keeps the LottieAnimationView itself so it can inspect Lottie's own state, not
        // just the plug-in's.
        host = view.getHostView();
        activity.setContentView(host);
    }

    @After
    public void tearDown() {
        // Stops at once; each test starts its own server on a new port.
        server.stop(0);
    }

    /**
     * Returns as soon as done holds or after tries rounds of 50 ms; for example, 100 tries is
     * about 5 s. It never fails by itself, so callers assert afterwards.
     */
    private static void waitUntil(BooleanSupplier done, int tries) throws InterruptedException {
        for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            // Robolectric's main looper runs posted tasks only when idled, so each round drains it
            // before checking again.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void download(String urls, int tries) throws InterruptedException {
        LottieModel model = new LottieModel();
        model.mWXSDKInstance = instance;
        model.downloadUrls(urls, new JSCallback() {
            public void invoke(Object data) {
                // Fails the test if downloadUrls answers with invoke, which in Weex releases the
                // callback after a single answer.
                throw new AssertionError("callback must stay alive");
            }

            public void invokeAndKeepAlive(Object data) {
                callbacks.add(data);
            }
        });
        // Waits for two answers even when only one URL is given, so a single-URL call waits out
        // all its tries.
        waitUntil(() -> callbacks.size() >= 2, tries);
    }

    private String file(String content) throws Exception {
        File file = File.createTempFile("animation", ".json");
        Files.write(file.toPath(), content.getBytes());
        return file.getPath();
    }

    @Test
    public void downloadsEachUrlWhenMounted() throws Exception {
        // Downloads are expected to be saved only while storage is mounted;
        // savesNothingWhenNotMounted covers the other state.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // One fixed-length response and one chunked response, with up to 100 tries (about 5 s) to
        // finish.
        download(base + "/a.json," + base + "/chunked.json", 100);
        assertEquals(2, callbacks.size());
        for (String name : new String[]{"a.json", "chunked.json"}) {
            // The canonical form is used because the expected filePath must match the callback's
            // text exactly.
            File file = new File(Environment.getExternalStorageDirectory().getCanonicalFile(), "Download/" + name);
            assertEquals(ANIMATION, new String(Files.readAllBytes(file.toPath())));
            JSONObject expected = new JSONObject();
            expected.put("url", base + "/" + name);
            expected.put("filePath", file.toString());
            // Checked with contains, so the two answers may arrive in either order.
            assertTrue(callbacks.contains(expected));
        }
    }

    @Test
    public void savesNothingWhenNotMounted() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        // With one URL, download waits all 10 tries (about 0.5 s), giving any stray answer or file
        // time to appear.
        download(base + "/a.json", 10);
        assertEquals(0, callbacks.size());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Download/a.json").exists());
    }

    @Test
    public void playsFromTheLastSetFile() throws Exception {
        // The URL is set first and the file last, so playing must use the file.
        view.setUrl(base + "/a.json");
        view.setFilePath(file(ANIMATION));
        view.playAnimation();
        // Asserted without waiting, so loading from a file must finish inside playAnimation.
        assertNotNull(host.getComposition());
        assertTrue(host.isAnimating());
    }

    @Test
    public void playsFromTheLastSetUrl() throws Exception {
        view.setFilePath(file("not lottie"));
        // Here the URL comes last, so the broken file must be ignored. The network load is awaited
        // below.
        view.setUrl(base + "/animation.json");
        view.playAnimation();
        waitUntil(() -> host.getComposition() != null, 100);
        // One second of looper time drives the animation frames, so the 100 ms animation must have
        // moved past 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(host.getProgress() > 0);
    }

    @Test
    public void fileThatIsMissingOrNotLottieLoadsNothing() throws Exception {
        // Text that is not Lottie JSON must leave no composition, and so must a path that does not
        // exist.
        view.setFilePath(file("not lottie"));
        view.playAnimation();
        assertNull(host.getComposition());
        view.setFilePath(file(ANIMATION) + ".missing");
        view.playAnimation();
        assertNull(host.getComposition());
        assertFalse(host.isAnimating());
    }

    @Test
    public void loopAndContentModelSetRepeatAndScale() {
        // Reaches the ValueAnimator inside Lottie's drawable through its private field names, so
        // the shadow can report the repeat count actually set.
        ShadowValueAnimator animator = shadowOf((ValueAnimator) ReflectionHelpers.getField(
                ReflectionHelpers.getField(host, "lottieDrawable"), "animator"));
        view.setLoop(true);
        // loop true maps to LottieDrawable.INFINITE and false to 0 repeats.
        assertEquals(LottieDrawable.INFINITE, animator.getActualRepeatCount());
        view.setLoop(false);
        assertEquals(0, animator.getActualRepeatCount());
        // Content modes map Center to FIT_CENTER, ScaleToFill to FIT_XY and AspectFill to
        // CENTER_CROP.
        view.setContentModel("Center");
        assertEquals(ImageView.ScaleType.FIT_CENTER, host.getScaleType());
        view.setContentModel("ScaleToFill");
        assertEquals(ImageView.ScaleType.FIT_XY, host.getScaleType());
        view.setContentModel("Center");
        view.setContentModel("AspectFill");
        assertEquals(ImageView.ScaleType.CENTER_CROP, host.getScaleType());
    }

    @Test
    public void pauseResumeAndCancelStopAndRestartPlay() throws Exception {
        view.setFilePath(file(ANIMATION));
        view.playAnimation();
        // isAnimating must follow each step: false after pause, true after resume, false after
        // cancel.
        view.pauseAnimation();
        assertFalse(host.isAnimating());
        view.resumeAnimation();
        assertTrue(host.isAnimating());
        view.cancelAnimation();
        assertFalse(host.isAnimating());
    }

    @Test
    public void statechangeFiresOnEndOnlyWhileAdded() throws Exception {
        // The stub's addEvent records nothing and its fireEvent always forwards. So firing only
        // while added must come from LottieView itself.
        view.addEvent("statechange");
        view.setFilePath(file(ANIMATION));
        view.playAnimation();
        // One second outlasts the 100 ms animation, so it ends and statechange fires once with an
        // empty detail.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(host.isAnimating());
        assertEquals(Collections.singletonList("statechange {\"detail\":{}}"), instance.firedEvents);

        instance.firedEvents.clear();
        view.removeEvent("statechange");
        // Played again after removeEvent, so the end must now fire nothing.
        view.playAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(Collections.emptyList(), instance.firedEvents);
    }
}
