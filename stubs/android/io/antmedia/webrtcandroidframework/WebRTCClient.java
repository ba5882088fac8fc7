// Stand-in for io.antmedia.webrtcandroidframework.WebRTCClient (Ant Media WebRTC client): keeps the
// stream settings and the audio, video and camera state, and calls its listener back on the main
// thread as the client does: connected and publish/play started on start; finished, then
// disconnected on stop. No media server is contacted.
package io.antmedia.webrtcandroidframework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.webrtc.RendererCommon;
import org.webrtc.SurfaceViewRenderer;

public class WebRTCClient {
    private final IWebRTCListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private SurfaceViewRenderer pipRenderer, fullscreenRenderer;
    private String url, streamId, mode, token;
    private boolean frontCamera = true, streaming, audioOn = true, videoOn = true;

    public WebRTCClient(IWebRTCListener listener, Context context) {
        this.listener = listener;
    }

    public void setOpenFrontCamera(boolean openFrontCamera) {
        frontCamera = openFrontCamera;
    }

    public void setVideoRenderers(SurfaceViewRenderer pipRenderer, SurfaceViewRenderer fullscreenRenderer) {
        this.pipRenderer = pipRenderer;
        this.fullscreenRenderer = fullscreenRenderer;
    }

    public void init(String url, String streamId, String mode, String token, Intent intent) {
        this.url = url;
        this.streamId = streamId;
        this.mode = mode;
        this.token = token;
        if (fullscreenRenderer != null) fullscreenRenderer.setMirror(frontCamera && !"play".equals(mode));
    }

    public boolean isStreaming() {
        return streaming;
    }

    /**
     * Posts connected and then play or publish started at once, with no signalling connection or
     * media server, where the Ant Media client reports these only after the server answers.
     */
    public void startStream() {
        if (streaming) return;
        if (url == null || streamId == null) {
            main.post(() -> listener.onError("Client is not initialised"));
            return;
        }
        streaming = true;
        main.post(() -> {
            listener.onConnected();
            if ("play".equals(mode)) listener.onPlayStarted();
            else if ("publish".equals(mode)) listener.onPublishStarted();
        });
    }

    public void stopStream() {
        if (!streaming) return;
        streaming = false;
        main.post(() -> {
            if ("play".equals(mode)) listener.onPlayFinished();
            else if ("publish".equals(mode)) listener.onPublishFinished();
            listener.onDisconnected();
        });
    }

    public void switchCamera() {
        frontCamera = !frontCamera;
        if (fullscreenRenderer != null) fullscreenRenderer.setMirror(frontCamera);
    }

    public void switchVideoScaling(RendererCommon.ScalingType scalingType) {
        if (fullscreenRenderer != null) fullscreenRenderer.setScalingType(scalingType);
    }

    /**
     * Only the flag changes here; the Ant Media client also turns the local audio track on or off.
     */
    public void enableAudio() {
        audioOn = true;
    }

    public void disableAudio() {
        audioOn = false;
    }

    public void enableVideo() {
        videoOn = true;
    }

    public void disableVideo() {
        videoOn = false;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public boolean isVideoOn() {
        return videoOn;
    }
}
