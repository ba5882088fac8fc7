// Stand-in for org.webrtc.PeerConnection (WebRTC media connection): runs the offer/answer
// exchange on SDP text that lists the added tracks, gathers one local host candidate, announces
// the remote side's tracks and reports CONNECTED once both descriptions are set. No media flows.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public static class IceServer {
    }

    public interface Observer {
        void onIceCandidate(IceCandidate candidate);

        void onIceConnectionChange(IceConnectionState newState);

        void onAddStream(MediaStream stream);
    }

    private final Observer observer;
    private final List<MediaStreamTrack> tracks = new ArrayList<>();
    private SessionDescription local, remote;
    private IceConnectionState state = IceConnectionState.NEW;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public boolean addTrack(MediaStreamTrack track, List<String> streamIds) {
        return tracks.add(track);
    }

    /**
     * Answers the observer at once on the calling thread, where WebRTC calls back later from its
     * signalling thread.
     */
    public void createOffer(SdpObserver o, MediaConstraints constraints) {
        describe(o, SessionDescription.Type.OFFER);
    }

    public void createAnswer(SdpObserver o, MediaConstraints constraints) {
        if (remote == null || remote.type != SessionDescription.Type.OFFER) o.onCreateFailure("No remote offer");
        else describe(o, SessionDescription.Type.ANSWER);
    }

    private void describe(SdpObserver o, SessionDescription.Type type) {
        if (state == IceConnectionState.CLOSED) {
            o.onCreateFailure("Connection closed");
            return;
        }
        StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\n");
        for (MediaStreamTrack t : tracks)
            sdp.append("m=").append(t instanceof VideoTrack ? "video" : "audio").append(" 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:stream ").append(t.id()).append("\r\n");
        o.onCreateSuccess(new SessionDescription(type, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver o, SessionDescription sdp) {
        if (state == IceConnectionState.CLOSED || sdp == null) {
            o.onSetFailure("Cannot set local description");
            return;
        }
        local = sdp;
        o.onSetSuccess();
        // One fixed loopback candidate is reported right away, where WebRTC gathers candidates
        // from the network.
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host"));
        connect();
    }

    public void setRemoteDescription(SdpObserver o, SessionDescription sdp) {
        if (state == IceConnectionState.CLOSED || sdp == null || sdp.description == null || !sdp.description.startsWith("v=0")) {
            o.onSetFailure("Invalid remote description");
            return;
        }
        remote = sdp;
        MediaStream stream = new MediaStream();
        for (String line : sdp.description.split("\r\n")) {
            if (line.startsWith("m=video")) stream.videoTracks.add(new VideoTrack("remote_video"));
            if (line.startsWith("m=audio")) stream.audioTracks.add(new AudioTrack("remote_audio"));
        }
        observer.onAddStream(stream);
        o.onSetSuccess();
        connect();
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        return remote != null && candidate != null;
    }

    private void connect() {
        if (local != null && remote != null && state == IceConnectionState.NEW) {
            // Jumps from NEW to CONNECTED, with no CHECKING, once both descriptions are set,
            // without any connectivity checks.
            state = IceConnectionState.CONNECTED;
            observer.onIceConnectionChange(state);
        }
    }

    public IceConnectionState iceConnectionState() {
        return state;
    }

    public void close() {
        state = IceConnectionState.CLOSED;
    }

    public void dispose() {
        close();
        tracks.clear();
    }
}
