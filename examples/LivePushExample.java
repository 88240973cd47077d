import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.Surface;

import com.ralnorel.ralnorel.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts MainActivity under Robolectric and, as the Dart side, calls its three channels and prints
 * every reply. Pushes to -Drtmp.url (default rtmp://127.0.0.1:1935/live/demo, e.g. nginx with
 * examples/nginx-rtmp.conf). The device's part is played here: two cameras fed with moving frames,
 * a microphone giving a 440 Hz tone in real time, and stand-in encoders that wrap part of their
 * input in H.264 NAL units and AAC frames (this host has no real ones).
 */
@RunWith(RobolectricTestRunner.class)
public class LivePushExample {

    private BinaryMessenger messenger;

    @Test
    public void livePush() throws Exception {
        String url = System.getProperty("rtmp.url", "rtmp://127.0.0.1:1935/live/demo");
        addDevices();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();

        String live = "com.aicunzhuang/live_push";
        Map<?, ?> preview = (Map<?, ?>) call(live, "startPreview", Map.of("width", 1280, "height", 720));
        call(live, "setBeauty", Map.of("smooth", 40, "whiten", 30, "ruddy", 20, "filter", "warm"));
        call(live, "startPush", Map.of("url", url));
        int width = (Integer) preview.get("width"), height = (Integer) preview.get("height");
        Camera camera = ReflectionHelpers.getField(ReflectionHelpers.getField(activity, "rtmpPush"), "camera");
        for (int frame = 0; frame < 4 * 30; frame++) {
            byte[] nv21 = new byte[width * height * 3 / 2];
            for (int i = 0; i < nv21.length; i++) nv21[i] = (byte) (i % width + frame * 4);
            shadowOf(camera).invokePreviewCallback(nv21);
            if (frame == 60) call(live, "getPushStatus", null);
            Thread.sleep(1000 / 30);
        }
        call(live, "switchCamera", null);
        call(live, "getPushStatus", null);
        call(live, "stopPush", null);
        call(live, "stopAll", null);

        call("com.aicunzhuang/codec", "canDecodeHevc", null);

        String auth = "com.aicunzhuang/real_auth";
        call(auth, "install", null);
        call(auth, "getMetaInfos", null);
        call(auth, "verify", Map.of("certifyId", "demo-certify-id", "useMsgBox", false));
    }

    /** Sends one call as the Dart side would, waits for the reply and prints it. */
    private Object call(String channel, String method, Map<String, Object> arguments) throws Exception {
        CompletableFuture<Object> reply = new CompletableFuture<>();
        messenger.send(channel, new MethodCall(method, arguments), new MethodChannel.Result() {
            public void success(Object result) { reply.complete(result); }
            public void error(String code, String message, Object details) { reply.complete("error " + code); }
            public void notImplemented() { reply.complete("not implemented"); }
        });
        for (int i = 0; i < 500 && !reply.isDone(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Object result = reply.get(0, TimeUnit.MILLISECONDS);
        System.out.println(channel + " " + method + " -> " + result);
        return result;
    }

    private static void addDevices() {
        // Camera 0 faces back, camera 1 front.
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            info.facing = id;
            ShadowCamera.addCameraInfo(id, info);
            Camera camera = Camera.open(id);
            shadowOf(camera.getParameters()).addSupportedPreviewSize(1280, 720);
            camera.release();
        }

        // Baseline SPS/PPS for the sequence header; each frame becomes one IDR unit.
        byte[] sps = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1F, (byte) 0xDA, 0x01, 0x40, 0x16, (byte) 0xE8};
        byte[] pps = {0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80};
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, encoder(8192, new byte[]{0, 0, 0, 1, 0x65}, sps, pps));
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, encoder(400, new byte[0], new byte[]{0x12, 0x08}, null));

        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private long samples;

            public int readInDirectBuffer(ByteBuffer buffer, int sizeInBytes, boolean isBlocking) {
                for (int i = 0; i < sizeInBytes / 2; i++, samples++) {
                    buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * samples / 44100.0)));
                }
                try {
                    Thread.sleep(sizeInBytes / 2 * 1000L / 44100);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return sizeInBytes;
            }
        });
    }

    /** A stand-in encoder: codec config in the output format, then the prefix and the input. */
    private static ShadowMediaCodec.CodecConfig encoder(int outputSize, byte[] prefix, byte[] csd0, byte[] csd1) {
        return new ShadowMediaCodec.CodecConfig(1280 * 720 * 3 / 2, outputSize, new ShadowMediaCodec.CodecConfig.Codec() {
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                format.setByteBuffer("csd-0", ByteBuffer.wrap(csd0));
                if (csd1 != null) format.setByteBuffer("csd-1", ByteBuffer.wrap(csd1));
            }

            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(prefix);
                while (in.hasRemaining() && out.hasRemaining()) out.put(in.get());
            }
        });
    }
}
