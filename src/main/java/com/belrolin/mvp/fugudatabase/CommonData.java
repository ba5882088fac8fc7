/*
 * Stores every value in the private preferences file "fugu_data" through prefs(). put() turns any
 * object into a JSON string, and get() parses it back with a Type the caller supplies, so a reader
 * must ask for the same shape the writer stored. putInMap keeps each keyed string map (file paths,
 * download positions) as one JSON object per preference key and rewrites the whole map on every
 * change. Writes use apply(), which updates the in-memory values at once and writes to disk in the
 * background. Conversation lists are handed to ChatDatabase instead.
 */
package com.belrolin.mvp.fugudatabase;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrolin.mvp.data.model.fcCommon.WorkspacesInfo;
import com.belrolin.mvp.model.FuguConversation;
import com.belrolin.mvp.model.GroupMember;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

// App settings and file/chat caches, kept in SharedPreferences as Gson JSON. The app context is
// the one given to init(), else the running Application.
public class CommonData {
    private static final String FILE = "fugu_data";
    private static final Gson GSON = new Gson();
    private static final Type STRING_MAP = new TypeToken<HashMap<String, String>>() {}.getType();
    private static Context appContext;

    public static void init(Context context) {
        // Keeps the application context, so a static field never holds on to an Activity.
        appContext = context.getApplicationContext();
    }

    public static Context getContext() {
        if (appContext != null) return appContext;
        Context context = null;
        try {
            // Reflection on ActivityThread.currentApplication; any exception is swallowed, and a
            // null result ends in the IllegalStateException below.
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception ignored) {
        }
        if (context == null) throw new IllegalStateException("CommonData.init(Context) was not called");
        return context;
    }

    public static SharedPreferences prefs(String file) {
        return getContext().getSharedPreferences(file, Context.MODE_PRIVATE);
    }

    public static void put(String file, String key, Object value) {
        // A null value is stored as null, which SharedPreferences treats as removing the key, so
        // get() then returns null.
        prefs(file).edit().putString(key, value == null ? null : GSON.toJson(value)).apply();
    }

    public static <T> T get(String file, String key, Type type) {
        String json = prefs(file).getString(key, null);
        // A missing key returns null without parsing.
        return json == null ? null : GSON.<T>fromJson(json, type);
    }

    private static void putInMap(String key, String mapKey, String value) {
        // Read, change, write: putInMap("files_map", "u1", "/a.jpg") on a missing key stores
        // {"u1":"/a.jpg"}, and a later call with "u1" overwrites that entry.
        HashMap<String, String> map = get(FILE, key, STRING_MAP);
        if (map == null) map = new HashMap<>();
        map.put(mapKey, value);
        put(FILE, key, map);
    }

    // Base URL of the chat server, ending with "/".
    public static String getOCServerUrl() {
        // "" until setOCServerUrl has run.
        return prefs(FILE).getString("oc_server_url", "");
    }

    public static void setOCServerUrl(String url) {
        prefs(FILE).edit().putString("oc_server_url", url.endsWith("/") ? url : url + "/").apply();
    }

    public static String getSharedText() {
        return prefs(FILE).getString("shared_text", null);
    }

    public static void setSharedText(String text) {
        prefs(FILE).edit().putString("shared_text", text).apply();
    }

    // A file shared from another app, waiting for a conversation: one image, another file, a video,
    // or several images (a JSON array of uris).
    public static String getImageUri() {
        return prefs(FILE).getString("image_uri", null);
    }

    public static void setImageUri(String uri) {
        prefs(FILE).edit().putString("image_uri", uri).apply();
    }

    public static String getOtherFilesUriString() {
        return prefs(FILE).getString("other_files_uri", null);
    }

    public static void setOtherFilesUriString(String uri) {
        prefs(FILE).edit().putString("other_files_uri", uri).apply();
    }

    public static String getVideoUri() {
        return prefs(FILE).getString("video_uri", null);
    }

    public static void setVideoUri(String uri) {
        prefs(FILE).edit().putString("video_uri", uri).apply();
    }

    public static String getMultipleImage() {
        return prefs(FILE).getString("multiple_image", null);
    }

    public static void setMultipleImage(String images) {
        prefs(FILE).edit().putString("multiple_image", images).apply();
    }

    public static String getCustomText() {
        return prefs(FILE).getString("custom_text", null);
    }

    public static void setCustomText(String text) {
        prefs(FILE).edit().putString("custom_text", text).apply();
    }

    public static void setChatType(int chatType) {
        prefs(FILE).edit().putInt("chat_type", chatType).apply();
    }

    public static List<Object> getNotificationCountList() {
        // Without a concrete element type, Gson gives JSON numbers back as Double and objects as
        // maps; a missing key gives a new empty list.
        List<Object> list = get(FILE, "notification_count_list", new TypeToken<ArrayList<Object>>() {}.getType());
        return list == null ? new ArrayList<>() : list;
    }

    public static void setWorkspaceResponse(String fuguSecretKey, WorkspacesInfo workspacesInfo) {
        // One key per secret key, for example "workspace_abc" for the key "abc".
        put(FILE, "workspace_" + fuguSecretKey, workspacesInfo);
    }

    public static void setGroupMembers(ArrayList<GroupMember> members) {
        put(FILE, "group_members", members);
    }

    // The home screen's stored conversations (ChatDatabase), by channel.
    public static LinkedHashMap<Long, FuguConversation> getConversationList(String appSecretKey) {
        return com.belrolin.mvp.data.db.ChatDatabase.getConversationMap(appSecretKey);
    }

    public static void setConversationList(String appSecretKey, LinkedHashMap<Long, FuguConversation> map) {
        com.belrolin.mvp.data.db.ChatDatabase.setConversationMap(map, appSecretKey);
    }

    // Local path of a file, by message uuid and by its server url.
    public static void setFilesMap(String uuid, String url, String filePath) {
        // The same path goes into "files_map" twice, under the uuid and, when url is not null,
        // under the url too.
        putInMap("files_map", uuid, filePath);
        if (url != null) putInMap("files_map", url, filePath);
    }

    public static void setFileLocalPath(String uuid, String filePath) {
        putInMap("file_local_path", uuid, filePath);
    }

    public static void setCachedFilePath(String url, String uuid, String filePath) {
        putInMap("cached_file_path", url + "|" + uuid, filePath);
    }

    public static String getCachedFilePath(String url, String muid) {
        HashMap<String, String> map = get(FILE, "cached_file_path", STRING_MAP);
        return map == null ? null : map.get(url + "|" + muid);
    }

    // Adapter position of a message whose file is downloading, by muid.
    public static void updateDownloadMap(String muid, int position) {
        // Saved as text, since these maps hold only strings; position 5 is stored as "5".
        putInMap("download_map", muid, String.valueOf(position));
    }
}
