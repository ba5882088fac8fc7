// Stand-in for org.webrtc.VideoSink (WebRTC): a target that video tracks render into.
package org.webrtc;

public interface VideoSink {
}
