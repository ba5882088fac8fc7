// Stand-in for io.antmedia.webrtcandroidframework.IWebRTCListener (Ant Media WebRTC client):
// the events the client reports to its screen.
package io.antmedia.webrtcandroidframework;

import de.tavendo.autobahn.WebSocket;

public interface IWebRTCListener {
    void onDisconnected();

    void onPublishFinished();

    void onPlayFinished();

    void onPublishStarted();

    void onPlayStarted();

    void noStreamExistsToPlay();

    void onError(String description);

    void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code);

    void onConnected();

    void onTrackList(String[] tracks);
}
