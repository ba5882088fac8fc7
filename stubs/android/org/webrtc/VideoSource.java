// Stand-in for org.webrtc.VideoSource (WebRTC media device).
package org.webrtc;

public class VideoSource {
}
