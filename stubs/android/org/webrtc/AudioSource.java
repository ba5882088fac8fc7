// Stand-in for org.webrtc.AudioSource (WebRTC media device).
package org.webrtc;

public class AudioSource {
}
