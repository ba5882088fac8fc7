// Stand-in for org.webrtc.SurfaceViewRenderer (WebRTC renderer): a plain SurfaceView that keeps
// its settings; a frame listener gets the current frame (the view's size) at once.
package org.webrtc;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    public boolean mirror;
    public RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_BALANCED;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public void setScalingType(RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    public void addFrameListener(EglRenderer.FrameListener listener, float scale) {
        int w = Math.max(1, (int) (getWidth() * scale)), h = Math.max(1, (int) (getHeight() * scale));
        listener.onFrame(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
    }

    public void release() {
    }
}
