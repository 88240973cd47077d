/*
 * Bridges a Flutter app to native live streaming, an HEVC decoder check and a face-verification
 * SDK through three method channels, all registered when the Flutter engine is configured. The
 * live-push channel drives one RtmpLivePush instance created at that point and shares one Flutter
 * texture with it. The texture is made on the first startPreview and reused by later calls until
 * stopAll releases it. Every handler answers Dart through the result object it was given, and
 * unknown method names get notImplemented. onDestroy stops all streaming.
 */
package com.ralnorel.ralnorel;

import android.graphics.SurfaceTexture;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.util.Log;

import com.alipay.face.api.ZIMCallback;
import com.alipay.face.api.ZIMFacade;
import com.alipay.face.api.ZIMFacadeBuilder;
import com.alipay.face.api.ZIMResponse;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class MainActivity extends FlutterActivity {

    private static final String CHANNEL = "com.aicunzhuang/live_push";
    private static final String AUTH_CHANNEL = "com.aicunzhuang/real_auth";

    /**
     * Created in configureFlutterEngine, so it is null until the engine has been configured;
     * onDestroy checks for that.
     */
    private RtmpLivePush rtmpPush;
    /**
     * Lazily created Flutter texture that the preview draws into; null before the first
     * startPreview and again after stopAll.
     */
    private TextureRegistry.SurfaceTextureEntry textureEntry;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        rtmpPush = new RtmpLivePush(this);

        // ── 推流通道 ──
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    switch (call.method) {
                        case "startPreview": {
                            // Missing width or height falls back to 720 by 1280.
                            int w = call.argument("width") != null ? (int) call.argument("width") : 720;
                            int h = call.argument("height") != null ? (int) call.argument("height") : 1280;
                            // Reusing an existing texture keeps the textureId that Dart already
                            // holds across repeated startPreview calls.
                            if (textureEntry == null) {
                                textureEntry = getFlutterEngine().getRenderer().createSurfaceTexture();
                            }
                            SurfaceTexture st = textureEntry.surfaceTexture();
                            // Sizes the texture's buffers to the requested frame size before the
                            // pusher starts drawing into it.
                            st.setDefaultBufferSize(w, h);
                            rtmpPush.startPreview(st, w, h);
                            Map<String, Object> ret = new HashMap<>();
                            ret.put("textureId", textureEntry.id());
                            // Reports the width and height fields that rtmpPush holds after
                            // startPreview, not the w and h passed in.
                            ret.put("width", rtmpPush.width);
                            ret.put("height", rtmpPush.height);
                            ret.put("status", "preview");
                            result.success(ret);
                            break;
                        }
                        case "startPush": {
                            String url = call.argument("url");
                            Log.i("LivePush", "Flutter startPush: url=" + url);
                            // A missing or empty URL is answered with a success map whose status
                            // is error, not with result.error. Dart therefore always gets a map
                            // back from startPush.
                            if (url == null || url.isEmpty()) {
                                Map<String, Object> ret = new HashMap<>();
                                ret.put("status", "error");
                                ret.put("error", "Push URL is empty");
                                result.success(ret);
                                break;
                            }
                            rtmpPush.startPush(url);
                            Map<String, Object> ret = new HashMap<>();
                            ret.put("status", "pushing");
                            result.success(ret);
                            break;
                        }
                        case "stopPush":
                            // Stops only the push and leaves the preview and texture alive, unlike
                            // stopAll.
                            rtmpPush.stopPushOnly();
                            result.success(true);
                            break;
                        case "stopAll": {
                            rtmpPush.stopAll();
                            if (textureEntry != null) {
                                // After release the texture id is dead, so the next startPreview
                                // creates a new texture and returns a new textureId.
                                textureEntry.release();
                                textureEntry = null;
                            }
                            result.success(true);
                            break;
                        }
                        case "switchCamera":
                            rtmpPush.switchCamera();
                            result.success(true);
                            break;
                        case "setBeauty": {
                            // Any beauty value left out by Dart is sent as 0.
                            int smooth = call.argument("smooth") != null ? (int) call.argument("smooth") : 0;
                            int whiten = call.argument("whiten") != null ? (int) call.argument("whiten") : 0;
                            int evenSkin = call.argument("evenSkin") != null ? (int) call.argument("evenSkin") : 0;
                            int clear = call.argument("clear") != null ? (int) call.argument("clear") : 0;
                            int ruddy = call.argument("ruddy") != null ? (int) call.argument("ruddy") : 0;
                            String filter = call.argument("filter");
                            rtmpPush.setBeautyLevel(smooth, whiten);
                            rtmpPush.setSkinTune(evenSkin, clear, ruddy);
                            // The filter is only changed when one is given, so omitting it keeps
                            // the current filter.
                            if (filter != null) {
                                rtmpPush.setFilter(filter);
                            }
                            result.success(true);
                            break;
                        }
                        case "getPushStatus": {
                            Map<String, Object> ret = new HashMap<>();
                            ret.put("pushing", rtmpPush.isPushing());
                            ret.put("previewOn", rtmpPush.isPreviewOn());
                            ret.put("lastError", rtmpPush.getLastError());
                            result.success(ret);
                            break;
                        }
                        default:
                            result.notImplemented();
                    }
                });

        // ── H.265 编解码器能力检测 ──
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "com.aicunzhuang/codec")
                .setMethodCallHandler((call, result) -> {
                    // Only canDecodeHevc is served on this channel.
                    if ("canDecodeHevc".equals(call.method)) {
                        result.success(canDecodeHevc());
                    } else {
                        result.notImplemented();
                    }
                });

        // ── 实人认证通道 ──
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), AUTH_CHANNEL)
                .setMethodCallHandler((call, result) -> {
                    switch (call.method) {
                        case "install":
                            ZIMFacade.install(MainActivity.this);
                            result.success(true);
                            break;

                        case "verify": {
                            String certifyId = call.argument("certifyId");
                            Boolean useMsgBoxVal = call.argument("useMsgBox");
                            // A missing useMsgBox counts as false.
                            boolean useMsgBox = useMsgBoxVal != null && useMsgBoxVal;
                            ZIMFacadeBuilder.create(MainActivity.this).verify(certifyId, useMsgBox, new ZIMCallback() {
                                @Override
                                public boolean response(ZIMResponse response) {
                                    Map<String, Object> ret = new HashMap<>();
                                    if (response != null) {
                                        ret.put("code", response.code);
                                        ret.put("reason", response.reason);
                                    }
                                    // The SDK callback may arrive off the main thread, but Flutter
                                    // results must be sent on it. A null response still completes
                                    // the call, with an empty map.
                                    runOnUiThread(() -> result.success(ret));
                                    return true;
                                }
                            });
                            break;
                        }

                        case "getMetaInfos": {
                            // The SDK's meta-info string is passed to Dart unchanged.
                            String metaInfo = ZIMFacade.getMetaInfos(MainActivity.this);
                            result.success(metaInfo);
                            break;
                        }

                        default:
                            result.notImplemented();
                    }
                });
    }

    /**
     * Returns true as soon as any decoder lists video/hevc among its types. Encoders are skipped.
     * ALL_CODECS also takes in codecs that are not meant for regular playback. Any exception while
     * listing is logged and the answer is false.
     */
    private boolean canDecodeHevc() {
        try {
            MediaCodecList list = new MediaCodecList(MediaCodecList.ALL_CODECS);
            for (MediaCodecInfo info : list.getCodecInfos()) {
                if (info.isEncoder()) continue;
                for (String type : info.getSupportedTypes()) {
                    if ("video/hevc".equalsIgnoreCase(type)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e("Codec", "canDecodeHevc error", e);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Releases streaming resources before the activity goes away. The guard covers an activity
        // whose engine was never configured.
        if (rtmpPush != null) {
            rtmpPush.stopAll();
        }
        super.onDestroy();
    }
}
