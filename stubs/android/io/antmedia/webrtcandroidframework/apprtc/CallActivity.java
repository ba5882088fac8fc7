// Stand-in for io.antmedia.webrtcandroidframework.apprtc.CallActivity (Ant Media call screen):
// only the permissions a stream needs.
package io.antmedia.webrtcandroidframework.apprtc;

public class CallActivity {
    public static final String[] MANDATORY_PERMISSIONS = {
            "android.permission.MODIFY_AUDIO_SETTINGS", "android.permission.RECORD_AUDIO", "android.permission.INTERNET"};
}
