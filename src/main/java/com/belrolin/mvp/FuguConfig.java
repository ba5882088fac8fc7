package com.belrolin.mvp;

import android.content.Context;

import com.belrolin.mvp.fugudatabase.CommonData;
import com.belrolin.mvp.service.NotificationSockets;
import com.belrolin.mvp.socket.SocketConnection;

// Chat module switches.
public class FuguConfig {
    // Signing out of chat: closes the sockets and forgets cached chats and files (the server URL
    // setting stays). context may be null.
    public static void clearFuguData(Context context) {
        if (context != null) CommonData.init(context);
        SocketConnection.disconnectSocket();
        NotificationSockets.disconnect();
        String serverUrl = CommonData.getOCServerUrl();
        CommonData.prefs("fugu_data").edit().clear().apply();
        CommonData.prefs("chat_db").edit().clear().apply();
        if (!serverUrl.isEmpty()) CommonData.setOCServerUrl(serverUrl);
    }
}
