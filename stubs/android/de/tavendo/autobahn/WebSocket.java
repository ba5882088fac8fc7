// Stand-in for de.tavendo.autobahn.WebSocket (autobahn WebSocket client): only the close codes
// a signalling channel reports.
package de.tavendo.autobahn;

public interface WebSocket {
    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification { NORMAL, CANNOT_CONNECT, CONNECTION_LOST, PROTOCOL_ERROR, INTERNAL_ERROR, SERVER_ERROR, RECONNECT }
    }
}
