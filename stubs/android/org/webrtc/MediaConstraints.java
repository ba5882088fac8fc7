// Stand-in for org.webrtc.MediaConstraints (WebRTC): no constraints are applied.
package org.webrtc;

public class MediaConstraints {
}
