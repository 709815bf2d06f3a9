/*
 * Attaches BravevelAgoraBridgePlugin to a Flutter binding built on a local messenger, then calls
 * its method channel from the Dart end and reads each answer through send. The private controller
 * engine and current session are reached by reflection to check the RtcEngine handle and pushed
 * frames, and the session's pixel pool and joined flag. Frames are fed by calling the
 * FrameCallback that streaming installs in BravevelSDK, then idling the main looper until the
 * session's pixelPending flag clears. After each test the plugin is detached and the engine
 * destroyed.
 */
package com.example.bravevel_agora_bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bravevel.effect.MainLooper;
import com.bravevel.effect.api.BravevelSDK;
import com.bravevel.effect.api.BravevelSDK.Frame;

import io.agora.rtc2.RtcEngine;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.LocalBinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformViewRegistryImpl;
import io.flutter.view.LocalTextureRegistry;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The controller as the bridge plugin creates it, driven over the plugin's channel as Dart calls
 * it, against the stand-in Agora engine. Without the native renderer no GL context shares with
 * Agora, so streaming takes the I420 path. The engine and the live session are private to the
 * controller and read by reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class BravevelAgoraBridgePluginTest {
    /**
     * send relies on each reply arriving before invokeMethod returns.
     */
    private final LocalBinaryMessenger messenger = new LocalBinaryMessenger();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(RuntimeEnvironment.getApplication(),
            messenger, new LocalTextureRegistry(), new PlatformViewRegistryImpl());
    private final BravevelAgoraBridgePlugin plugin = new BravevelAgoraBridgePlugin();
    /**
     * The channel as seen from the Dart side of the messenger.
     */
    private final MethodChannel dart = new MethodChannel(messenger.getDartEnd(), BravevelAgoraBridgePlugin.CHANNEL);

    @Before
    public void attach() {
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void detach() {
        plugin.onDetachedFromEngine(binding);
        RtcEngine.destroy();
    }

    @Test
    public void createAnswersTheEngineHandleAndDisposeDestroysTheEngine() throws Exception {
        // A call made before create is answered with a No controller error.
        assertTrue(reply("stopStreaming", null).startsWith("error: No controller"));
        // An app id of only whitespace is refused.
        assertTrue(reply("create", Map.of("appId", " ")).startsWith("error: "));
        long handle = (Long) call("create", Map.of("appId", "app"));
        RtcEngine engine = engine();
        // The value create answers is the engine's native handle.
        assertEquals(engine.getNativeHandle(), handle);

        assertNull(call("dispose", null));
        // dispose destroys the engine, whose handle then reads 0, and a later create still gives a
        // non-zero handle.
        assertEquals(0, engine.getNativeHandle());
        assertNotEquals(0L, call("create", Map.of("appId", "app")));
    }

    @Test
    public void joinedStreamPushesTheRenderersI420Frames() throws Exception {
        call("create", Map.of("appId", "app"));
        assertEquals(true, call("startStreaming", stream("room", 7)));
        RtcEngine engine = engine();
        // controller.current is the live session; its private fields are read by reflection.
        Object session = field(field(plugin, "controller"), "current");
        AtomicBoolean pending = field(session, "pixelPending");
        // Frames are pushed only after the join, so the test waits for the joined flag.
        MainLooper.idleUntil(((AtomicBoolean) field(session, "joined"))::get);

        long ts = System.nanoTime();
        // A 6 x 4 I420 frame has 24 luma bytes plus two 3 x 2 chroma planes, 36 bytes in all, and
        // is pushed once.
        render(pending, i420(6, 4, ts));
        assertEquals(1, engine.getPushedFrameCount());
        assertEquals(6, engine.getLastPushedWidth());
        assertEquals(4, engine.getLastPushedHeight());
        // The pushed timestamp may differ from the frame's by up to one millisecond.
        assertTrue(Math.abs(engine.getLastPushedTimestampNs() - ts) <= 1_000_000);

        render(pending, new Frame(Frame.FORMAT_I420, new byte[35], 6, 4, ts)); // one byte short
        // A format other than FORMAT_I420 is dropped as well.
        render(pending, new Frame(2, i420(6, 4, ts).pixelBuffer, 6, 4, ts));
        // Neither bad frame reached the engine.
        assertEquals(1, engine.getPushedFrameCount());

        BravevelSDK.FrameCallback renderer = installedFrameCallback();
        // Thirty frames arrive faster than they are copied, cycling through widths 8, 10 and 12 at
        // height 4.
        for (int i = 0; i < 30; i++) renderer.onFrame(i420(8 + 2 * (i % 3), 4, ts + i));
        MainLooper.idleUntil(() -> !pending.get());
        // The session keeps between one and three pixel sets, and once idle every set is back in
        // the free queue.
        int sets = ((AtomicInteger) field(session, "pixelCount")).get();
        assertTrue(sets >= 1 && sets <= 3);
        assertEquals(sets, ((Queue<?>) field(session, "freePixels")).size());
        // More frames than the first one reached the engine.
        assertTrue(engine.getPushedFrameCount() > 1);
    }

    @Test
    public void startAnswersForItsOwnSessionAndRefusesOthers() throws Exception {
        call("create", Map.of("appId", "app"));
        // A blank channel name is refused.
        assertEquals(false, call("startStreaming", stream("  ", 7)));
        assertEquals(true, call("startStreaming", stream("room", 7)));
        // Repeating a start for the same channel and uid answers true again.
        assertEquals(true, call("startStreaming", stream("room", 7)));
        // While a session runs, a start for any other uid or channel is refused.
        assertEquals(false, call("startStreaming", stream("room", 8)));
        assertEquals(false, call("startStreaming", stream("hall", 7)));
    }

    @Test
    public void stopLeavesTheChannelAndANewStartThenJoins() throws Exception {
        call("create", Map.of("appId", "app"));
        assertEquals(true, call("startStreaming", stream("room", 7)));
        assertEquals(true, call("stopStreaming", null));
        // Stopping removes the frame callback from BravevelSDK.
        assertNull(installedFrameCallback());

        // Refused until the engine reports the leave; the stand-in refuses a join while in a channel.
        MainLooper.idleUntil(() -> Boolean.TRUE.equals(call("startStreaming", stream("hall", 8))));
        Object session = field(field(plugin, "controller"), "current");
        MainLooper.idleUntil(((AtomicBoolean) field(session, "joined"))::get);
    }

    @Test
    public void failedJoinRetiresTheSession() throws Exception {
        call("create", Map.of("appId", "app"));
        // A refused join answers false and installs no callback, so a later start is accepted at
        // once.
        assertEquals(false, call("startStreaming", stream("bad/name", 7))); // the engine refuses '/'
        assertNull(installedFrameCallback());
        assertEquals(true, call("startStreaming", stream("room", 8)));
    }

    /** Stands in for the native renderer's delivery on its GL thread, then waits for the copy. */
    private static void render(AtomicBoolean pending, Frame frame) throws Exception {
        // The callback is called directly on the test thread.
        installedFrameCallback().onFrame(frame);
        // The test idles the main looper until the session clears pixelPending.
        MainLooper.idleUntil(() -> !pending.get());
    }

    private static Frame i420(int width, int height, long timestampNs) {
        // Chroma planes are half size, rounded up: for 6 x 4 each is 3 x 2 = 6 bytes, so the
        // buffer is 24 + 12 = 36.
        int chroma = ((width + 1) / 2) * ((height + 1) / 2);
        return new Frame(Frame.FORMAT_I420, new byte[width * height + 2 * chroma], width, height, timestampNs);
    }

    private static BravevelSDK.FrameCallback installedFrameCallback() throws Exception {
        // sFrameCallback is static, so it is read with a null owner.
        Field f = BravevelSDK.class.getDeclaredField("sFrameCallback");
        f.setAccessible(true);
        return (BravevelSDK.FrameCallback) f.get(null);
    }

    private RtcEngine engine() throws Exception {
        return field(field(plugin, "controller"), "engine");
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the owner's exact class, not its superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    private static Map<String, Object> stream(String channel, int uid) {
        return Map.of("channel", channel, "uid", uid);
    }

    private Object call(String method, Object arguments) {
        Object[] answer = new Object[1];
        // call requires a success and returns its value, while reply gives back the outcome string
        // for checking errors.
        String outcome = send(method, arguments, answer);
        assertEquals("success", outcome);
        return answer[0];
    }

    private String reply(String method, Object arguments) {
        return send(method, arguments, new Object[1]);
    }

    /** The reply: "success" (value in answer[0]), "error: message" or "notImplemented". */
    private String send(String method, Object arguments, Object[] answer) {
        // Stays null if the channel has not answered by the time invokeMethod returns.
        String[] outcome = new String[1];
        dart.invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                answer[0] = result;
                outcome[0] = "success";
            }

            @Override
            public void error(String code, String message, Object details) {
                outcome[0] = "error: " + message;
            }

            @Override
            public void notImplemented() {
                outcome[0] = "notImplemented";
            }
        });
        return outcome[0];
    }
}
