package com.belrolin.mvp.data.db;

import com.belrolin.mvp.data.model.fcCommon.FcCommonResponse;

import java.util.LinkedHashMap;

// The signed-in session and the chosen workspace, kept across restarts. The public fields are the
// in-memory copies (read as CommonData.commonResponse / .currentSignedInPosition).
public class CommonData {
    private static final String FILE = "common_data";
    public static FcCommonResponse commonResponse;
    public static int currentSignedInPosition;

    static {
        try {
            load();
        } catch (Exception ignored) {
            // With no app context yet, getCommonResponse() loads the data later.
        }
    }

    private static void load() {
        commonResponse = com.belrolin.mvp.fugudatabase.CommonData.get(FILE, "common_response", FcCommonResponse.class);
        currentSignedInPosition = com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).getInt("current_position", 0);
    }

    public static FcCommonResponse getCommonResponse() {
        if (commonResponse == null) load();
        return commonResponse;
    }

    public static void setCommonResponse(FcCommonResponse response) {
        commonResponse = response;
        com.belrolin.mvp.fugudatabase.CommonData.put(FILE, "common_response", response);
    }

    public static int getCurrentSignedInPosition() {
        return currentSignedInPosition;
    }

    public static void setCurrentSignedInPosition(int position) {
        currentSignedInPosition = position;
        com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).edit().putInt("current_position", position).apply();
    }

    // Workspace names by secret key.
    public static void setWorkspacesMap(LinkedHashMap<String, String> map) {
        com.belrolin.mvp.fugudatabase.CommonData.put(FILE, "workspaces_map", map);
    }

    // Signs out: forgets the session.
    public static void clearData() {
        commonResponse = null;
        currentSignedInPosition = 0;
        com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).edit().clear().apply();
    }
}
