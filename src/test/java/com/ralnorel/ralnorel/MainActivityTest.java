/*
 * Robolectric tests that drive MainActivity through its Flutter method channels for preview and
 * push, auth and codec queries. call() sends one method call and pumps the main looper until a
 * reply arrives. push() runs a loopback RTMP server, feeds camera frames through encoders
 * registered on the codec shadow, and splits what the server received into messages. setUp
 * registers two shadow cameras before the activity is built, and lastVideoInput is shared between
 * the video encoder's hook and the tests that wait on or inspect it.
 */
package com.ralnorel.ralnorel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static final String LIVE = "com.aicunzhuang/live_push";
    private static final String AUTH = "com.aicunzhuang/real_auth";

    private MainActivity activity;
    /**
     * Written by the encoder hook on the codec's thread and read by the test thread, hence
     * volatile; null until the first video frame reaches the encoder.
     */
    private volatile byte[] lastVideoInput;

    @Before
    public void setUp() {
        // Ids 0 and 1 get facing equal to their id, which matches CAMERA_FACING_BACK and
        // CAMERA_FACING_FRONT, so a camera's id tells its side.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            // Opening the camera is how its shadow parameters are reached to add the two preview
            // sizes; it is released before the activity is built.
            Camera camera = Camera.open(id);
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1920, 1080);
            camera.release();
        }
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private Object call(String channel, String method, Map<String, Object> arguments) throws Exception {
        // An error reply completes with its code and an unimplemented method with the text
        // notImplemented, so tests compare one value whatever the outcome.
        CompletableFuture<Object> reply = new CompletableFuture<>();
        activity.getFlutterEngine().getDartExecutor().getBinaryMessenger().send(channel, new MethodCall(method, arguments),
                new MethodChannel.Result() {
                    public void success(Object result) { reply.complete(result); }
                    public void error(String code, String message, Object details) { reply.complete(code); }
                    public void notImplemented() { reply.complete("notImplemented"); }
                });
        // Replies come on the main looper, so it is idled up to 500 times with 10 ms sleeps, about
        // five seconds; a zero-timeout get then throws TimeoutException if none came.
        for (int i = 0; i < 500 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return reply.get(0, TimeUnit.MILLISECONDS);
    }

    @Test
    public void startPreviewTakesNearestSizeAndReusesTextureUntilStopAll() throws Exception {
        Map<?, ?> first = (Map<?, ?>) call(LIVE, "startPreview", null);
        // Missing sizes ask for 720x1280; the camera's nearest is the landscape 1280x720.
        assertEquals(1280, first.get("width"));
        assertEquals(720, first.get("height"));
        Map<?, ?> again = (Map<?, ?>) call(LIVE, "startPreview", Map.of("width", 1920, "height", 1080));
        assertEquals(first.get("textureId"), again.get("textureId"));
        assertEquals(1920, again.get("width"));

        // stopAll answers true and turns the preview off, after which the next startPreview gets a
        // new texture id.
        assertEquals(true, call(LIVE, "stopAll", null));
        assertEquals(false, ((Map<?, ?>) call(LIVE, "getPushStatus", null)).get("previewOn"));
        Map<?, ?> after = (Map<?, ?>) call(LIVE, "startPreview", null);
        assertNotEquals(first.get("textureId"), after.get("textureId"));
    }

    @Test
    public void switchCameraFlipsBetweenFrontAndBack() throws Exception {
        // A switch flips sides and the first one lands on id 0, the back camera, so the preview
        // starts on the front one and stays on throughout.
        call(LIVE, "startPreview", null);
        call(LIVE, "switchCamera", null);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, ShadowCamera.getLastOpenedCameraId());
        call(LIVE, "switchCamera", null);
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, ShadowCamera.getLastOpenedCameraId());
        assertEquals(true, ((Map<?, ?>) call(LIVE, "getPushStatus", null)).get("previewOn"));
    }

    @Test
    public void pushSendsSequenceHeadersFirstThenFramesAndStopKeepsPreview() throws Exception {
        List<String> messages = push("live/test");
        // Each encoder's codec config goes first: AVC configuration record and AAC config.
        assertEquals("0917000000000142c01fffe100046742c01f01000268ce", messages.stream().filter(m -> m.startsWith("09")).findFirst().get());
        assertEquals("08af001208", messages.stream().filter(m -> m.startsWith("08")).findFirst().get());
        // An IDR unit is a key frame, length-prefixed; the stand-in encoder keeps 4 luma bytes.
        assertTrue(messages.contains("091701000000000000056564646464"));
        assertTrue(messages.contains("08af0100000000"));

        // stopPush ends pushing but leaves the preview running, and a run without errors leaves
        // lastError empty.
        Map<?, ?> status = (Map<?, ?>) call(LIVE, "getPushStatus", null);
        assertEquals(false, status.get("pushing"));
        assertEquals(true, status.get("previewOn"));
        assertEquals("", status.get("lastError"));
    }

    @Test
    public void pushSetsChunkSizeFirstAndPublishesWithQueryOnStreamOne() throws Exception {
        List<String> messages = push("live/test?token=1");
        // The first message the server sees has type byte 01, set chunk size, ahead of every
        // command.
        assertEquals("0100100000", messages.get(0));
        // \14 is octal for 12, the length of "test?token=1", and \4 the length of "live"; the
        // query stays in the stream name, and the command goes out on stream id 1.
        assertTrue(messages.stream().anyMatch(m -> m.endsWith(hex("\2\0\14test?token=1\2\0\4live".getBytes()) + "/1")));
    }

    @Test
    public void setBeautyChangesFramesBeforeEncoding() throws Exception {
        call(LIVE, "setBeauty", Map.of("whiten", 100, "filter", "mono"));
        push("live/test");
        // Luma 100 lifted half way to white; chroma of the mono filter.
        assertEquals(177, lastVideoInput[1280 * 2 + 2] & 0xFF);
        // This index lies past the 1280 * 720 luma bytes, where the frame held 0, so 128 shows the
        // mono filter rewrote the chroma.
        assertEquals(128, lastVideoInput[1280 * 720 + 10] & 0xFF);
    }

    @Test
    public void startPushReportsEmptyUrlAndFailedConnect() throws Exception {
        Map<?, ?> empty = (Map<?, ?>) call(LIVE, "startPush", Map.of("url", ""));
        assertEquals("error", empty.get("status"));
        assertEquals("Push URL is empty", empty.get("error"));

        // Binding port 0 and closing the socket leaves a loopback port with nothing listening, so
        // the push's connect fails.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        call(LIVE, "startPush", Map.of("url", "rtmp://127.0.0.1:" + closed.getLocalPort() + "/live/x"));
        Map<?, ?> status;
        // status is reread each pass; the loop stops once pushing is false or after 500 tries, so
        // the assertions see the last status read.
        for (int i = 0; (Boolean) (status = (Map<?, ?>) call(LIVE, "getPushStatus", null)).get("pushing") && i < 500; i++) {
            Thread.sleep(10);
        }
        assertEquals(false, status.get("pushing"));
        assertFalse(((String) status.get("lastError")).isEmpty());
    }

    @Test
    public void canDecodeHevcCountsOnlyDecoders() throws Exception {
        // With only an HEVC encoder registered the answer is false; after reset, a lone HEVC
        // decoder makes it true.
        ShadowMediaCodecList.addCodec(hevcCodec(true));
        assertEquals(false, call("com.aicunzhuang/codec", "canDecodeHevc", null));
        ShadowMediaCodecList.reset();
        ShadowMediaCodecList.addCodec(hevcCodec(false));
        assertEquals(true, call("com.aicunzhuang/codec", "canDecodeHevc", null));
    }

    private static MediaCodecInfo hevcCodec(boolean encoder) {
        // The name carries the flag, "hevctrue" or "hevcfalse", so the two registrations differ.
        return MediaCodecInfoBuilder.newBuilder().setName("hevc" + encoder).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setIsEncoder(encoder)
                        .setColorFormats(new int[1]).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0])
                        .setMediaFormat(MediaFormat.createVideoFormat("video/hevc", 1920, 1080)).build()).build();
    }

    @Test
    public void installAndGetMetaInfos() throws Exception {
        // getMetaInfos answers with JSON text, parsed before reading installed, which is false
        // until install has run.
        assertFalse(new JSONObject((String) call(AUTH, "getMetaInfos", null)).getBoolean("installed"));
        assertEquals(true, call(AUTH, "install", null));
        JSONObject meta = new JSONObject((String) call(AUTH, "getMetaInfos", null));
        assertTrue(meta.getBoolean("installed"));
        assertEquals("com.ralnorel.ralnorel", meta.getString("packageName"));
    }

    @Test
    public void verifyNeverPasses() throws Exception {
        // Codes are checked in order: 2002 before install, then 2001 for an empty certifyId and
        // 2003 with useMsgBox, both after install.
        assertEquals(2002, ((Map<?, ?>) call(AUTH, "verify", Map.of("certifyId", "c1"))).get("code"));
        call(AUTH, "install", null);
        assertEquals(2001, ((Map<?, ?>) call(AUTH, "verify", Map.of("certifyId", ""))).get("code"));
        assertEquals(2003, ((Map<?, ?>) call(AUTH, "verify", Map.of("certifyId", "c1", "useMsgBox", true))).get("code"));
    }

    /** Pushes frames to a loopback RTMP server; its messages as hex: type, payload, and a command's /stream id. */
    private List<String> push(String path) throws Exception {
        // The video encoder takes a full frame of 1280 * 720 * 3 / 2 = 1382400 bytes and sets both
        // csd buffers; the audio one has an empty prefix and no csd-1.
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, 1280 * 720 * 3 / 2, new byte[]{0, 0, 0, 1, 0x65},
                new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F}, new byte[]{0, 0, 1, 0x68, (byte) 0xCE});
        addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, 4096, new byte[0], new byte[]{0x12, 0x08}, null);
        // Port 0 picks a free loopback port; backlog 1 covers the single push connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        CompletableFuture<byte[]> received = CompletableFuture.supplyAsync(() -> {
            try (Socket socket = server.accept()) {
                InputStream in = socket.getInputStream();
                // Handshake by byte count: 1 + 1536 bytes from the client, 1 + 2 * 1536 zero bytes
                // back, then the client's last 1536.
                in.readNBytes(1537);
                socket.getOutputStream().write(new byte[1 + 1536 * 2]);
                in.readNBytes(1536);
                // Empty replies to connect and createStream.
                socket.getOutputStream().write(new byte[]{3, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0, 3, 0, 0, 0, 0, 0, 0, 20, 0, 0, 0, 0});
                // readAllBytes returns only when the client closes the connection; received.get
                // below waits up to ten seconds for that.
                return in.readAllBytes();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        call(LIVE, "startPreview", null);
        call(LIVE, "startPush", Map.of("url", "rtmp://127.0.0.1:" + server.getLocalPort() + "/" + path));
        // The activity's camera is reached by reflection through its rtmpPush field, so preview
        // frames can be fed by hand.
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "rtmpPush"), "camera");
        // Frames go in every 10 ms, up to 500 times, until the video encoder has seen one; only
        // the luma area is set to 100, the rest stays 0.
        for (int i = 0; i < 500 && lastVideoInput == null; i++) {
            byte[] frame = new byte[1280 * 720 * 3 / 2];
            Arrays.fill(frame, 0, 1280 * 720, (byte) 100);
            shadowOf(camera).invokePreviewCallback(frame);
            Thread.sleep(10);
        }
        call(LIVE, "stopPush", null);
        ByteBuffer stream = ByteBuffer.wrap(received.get(10, TimeUnit.SECONDS));
        server.close();
        // Every message the client sends is one chunk: basic header, fmt 0 header, payload.
        List<String> messages = new ArrayList<>();
        // The buffer must end on a message boundary; a trailing partial message makes get throw
        // BufferUnderflowException.
        while (stream.hasRemaining()) {
            byte[] header = new byte[12];
            stream.get(header);
            // Header bytes 4 to 6 give the 24-bit big-endian payload length and byte 7 the type,
            // stored first; a 5-byte payload gives a 6-byte array.
            byte[] message = new byte[1 + ((header[4] & 0xFF) << 16 | (header[5] & 0xFF) << 8 | header[6] & 0xFF)];
            message[0] = header[7];
            stream.get(message, 1, message.length - 1);
            // Type 20 messages get "/" and header[8], the first byte of the message stream id,
            // appended.
            messages.add(hex(message) + (message[0] == 20 ? "/" + header[8] : ""));
        }
        return messages;
    }

    /**
     * Lowercase, two digits a byte, so the tests' expected strings are lowercase.
     */
    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format("%02x", b));
        return text.toString();
    }

    private void addEncoder(String type, int size, byte[] prefix, byte[] csd0, byte[] csd1) {
        ShadowMediaCodec.addEncoder(type, new ShadowMediaCodec.CodecConfig(size, size, new ShadowMediaCodec.CodecConfig.Codec() {
            public void onConfigured(MediaFormat format, android.view.Surface s, android.media.MediaCrypto c, int f) {
                // The csd buffers set here go into the encoder's output format, from which the
                // first video and audio messages are built.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                if (csd1 != null) format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
            }

            public void process(ByteBuffer in, ByteBuffer out) {
                byte[] input = new byte[in.remaining()];
                in.get(input);
                // Only the video encoder has csd1, so only its input is kept for the beauty
                // checks.
                if (csd1 != null) lastVideoInput = input;
                // Each output is the prefix plus at most the input's first 4 bytes: 5 + 4 = 9
                // bytes for a video frame, up to 4 for audio.
                out.put(prefix).put(input, 0, Math.min(4, input.length));
            }
        }));
    }
}
