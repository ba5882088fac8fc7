/*
 * Keeps chat state in the "chat_db" preferences file through the get and put helpers of the
 * fugudatabase CommonData. Conversations are keyed by app secret key; messages, message maps,
 * unsent messages, mentions and drafts are keyed by channel id, each under its own prefix. Every
 * getter except getMentions and the two draft getters returns an empty collection rather than null
 * when nothing is stored. Missed-call notification ids also live in a static map, which is
 * reloaded from storage before each change and written back after it.
 */
package com.belrolin.mvp.data.db;

import com.belrolin.mvp.model.FuguConversation;
import com.belrolin.mvp.model.Message;
import com.belrolin.mvp.model.mentions.Mention;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static com.belrolin.mvp.fugudatabase.CommonData.get;
import static com.belrolin.mvp.fugudatabase.CommonData.put;

// Cached chats (conversations, messages, unsent messages, drafts), kept in SharedPreferences as
// Gson JSON. Lists and maps are copied before saving, as callers keep changing them on other threads.
public class ChatDatabase {
    static final String FILE = "chat_db";
    /**
     * Gson types built once here and shared by the message getters.
     */
    private static final Type MESSAGES = new TypeToken<ArrayList<Message>>() {}.getType();
    private static final Type MESSAGE_MAP = new TypeToken<LinkedHashMap<String, Message>>() {}.getType();
    // Missed-call notification ids by business id.
    public static HashMap<Integer, ArrayList<Integer>> callNotificationsMap = new HashMap<>();

    static {
        // Any exception during this first load is swallowed, and the map stays empty until
        // getCallNotificationsMap is called again.
        try {
            getCallNotificationsMap();
        } catch (Exception ignored) {
        }
    }

    public static HashMap<Integer, ArrayList<Integer>> getCallNotificationsMap() {
        HashMap<Integer, ArrayList<Integer>> map = get(FILE, "call_notifications", new TypeToken<HashMap<Integer, ArrayList<Integer>>>() {}.getType());
        // Replaces the static field on every call, so a map reference taken earlier no longer
        // tracks what is stored.
        callNotificationsMap = map == null ? new HashMap<>() : map;
        return callNotificationsMap;
    }

    // The "CALL" notification of a business has the business id as its id.
    public static void addCallNotification(int businessId) {
        // Reloads first, so any in-memory-only change to the map is discarded. The list allows
        // duplicates: adding business 42 twice stores [42, 42].
        ArrayList<Integer> ids = getCallNotificationsMap().get(businessId);
        if (ids == null) callNotificationsMap.put(businessId, ids = new ArrayList<>());
        ids.add(businessId);
        put(FILE, "call_notifications", callNotificationsMap);
    }

    public static void removeCallNotifications(long businessId) {
        // Map keys are Integer, and a boxed Long would match none of them in remove, hence the
        // cast; values beyond int range are truncated.
        getCallNotificationsMap().remove((int) businessId);
        put(FILE, "call_notifications", callNotificationsMap);
    }

    public static LinkedHashMap<Long, FuguConversation> getConversationMap(String appSecretKey) {
        // The key is built by string concatenation, so a null secret key reads and writes
        // "conversations_null".
        LinkedHashMap<Long, FuguConversation> map = get(FILE, "conversations_" + appSecretKey, new TypeToken<LinkedHashMap<Long, FuguConversation>>() {}.getType());
        return map == null ? new LinkedHashMap<>() : map;
    }

    public static void setConversationMap(Map<Long, FuguConversation> map, String appSecretKey) {
        // The LinkedHashMap copy keeps the iteration order of the map passed in.
        put(FILE, "conversations_" + appSecretKey, new LinkedHashMap<>(map));
    }

    public static ArrayList<Message> getMessageList(Long channelId) {
        ArrayList<Message> list = get(FILE, "messages_" + channelId, MESSAGES);
        return list == null ? new ArrayList<>() : list;
    }

    /**
     * The wildcard accepts lists typed as any supertype of Message. The list is saved as Object
     * elements and read back as Message through MESSAGES.
     */
    public static void setMessageList(List<? super Message> list, Long channelId) {
        put(FILE, "messages_" + channelId, new ArrayList<Object>(list));
    }

    public static LinkedHashMap<String, Message> getMessageMap(Long channelId) {
        LinkedHashMap<String, Message> map = get(FILE, "message_map_" + channelId, MESSAGE_MAP);
        return map == null ? new LinkedHashMap<>() : map;
    }

    public static void setMessageMap(Map<String, ? super Message> map, Long channelId) {
        put(FILE, "message_map_" + channelId, new LinkedHashMap<String, Object>(map));
    }

    public static LinkedHashMap<String, Message> getUnsentMessageMapByChannel(Long channelId) {
        LinkedHashMap<String, Message> map = get(FILE, "unsent_" + channelId, MESSAGE_MAP);
        return map == null ? new LinkedHashMap<>() : map;
    }

    public static void setUnsentMessageMapByChannel(Long channelId, Map<String, ? super Message> map) {
        put(FILE, "unsent_" + channelId, new LinkedHashMap<String, Object>(map));
    }

    public static List<Mention> getMentions(Long channelId) {
        // Unlike the other collection getters, this returns null when no mentions are stored.
        return get(FILE, "mentions_" + channelId, new TypeToken<ArrayList<Mention>>() {}.getType());
    }

    // The members tagged in the unsent text of a channel.
    public static void setMentions(Long channelId, List<Mention> mentions) {
        put(FILE, "mentions_" + channelId, new ArrayList<>(mentions));
    }

    // The text typed but not sent in a channel.
    public static String getUnsentTypedMessage(Long channelId) {
        // Drafts are stored as plain strings, not Gson JSON; the result is null when there is no
        // draft.
        return com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).getString("typed_" + channelId, null);
    }

    public static void setUnsentTypedMessage(Long channelId, String text) {
        // apply writes in the background. Passing null removes the draft, following
        // SharedPreferences putString semantics.
        com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).edit().putString("typed_" + channelId, text).apply();
    }

    // The bot action picked but not sent in a channel.
    public static String getUnsentTypedBotMessage(Long channelId) {
        return com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).getString("typed_bot_" + channelId, null);
    }

    public static void setUnsentTypedBotMessage(Long channelId, String action) {
        com.belrolin.mvp.fugudatabase.CommonData.prefs(FILE).edit().putString("typed_bot_" + channelId, action).apply();
    }
}
