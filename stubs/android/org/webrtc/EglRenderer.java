// Stand-in for org.webrtc.EglRenderer (WebRTC renderer): only the frame-listener type.
package org.webrtc;

import android.graphics.Bitmap;

public class EglRenderer {
    public interface FrameListener {
        void onFrame(Bitmap frame);
    }
}
