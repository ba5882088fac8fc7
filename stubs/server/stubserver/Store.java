// Stand-in for the chat backend: its in-memory data (workspaces, users, channels, messages, members),
// seeded from stubs/seed.json, and what each REST call and socket event does to it.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.*;

public class Store {
    static final ObjectMapper JSON = new ObjectMapper();
    static final DateTimeFormatter UTC = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    static final int PAGE = 30, MEMBER_PAGE = 50, SENT = 1, READ = 3, CALL_SIGNAL = 13, IMAGE = 10;
    static final Set<String> PATHS = new HashSet<>(Arrays.asList("user/login", "user/getInfo", "workspace/switch",
            "workspace/getAllMembers", "user/search", "conversation/getConversations", "conversation/getChannelInfo",
            "conversation/getMessages", "conversation/getThreadMessages", "chat/getStarredMessages", "chat/clearChatHistory",
            "chat/groupInfo", "chat/editInfo", "chat/removeMember", "chat/getMyGroups", "conversation/uploadFile",
            "attendance/verifyCredentials", "live/joinStream", "chat/changeFollowingStatus", "workspace/requestInvite",
            "workspace/join", "live/getStreamUser", "meet/getMeetings", "task/getAssignedTasks", "chat/starMessage"));

    /** Where events go. Rooms: "u:<workspace>:<user>" chat sockets, "n:<user>" notification sockets,
     *  "p:<user>" presence watchers, "l:<stream>" live sockets, "s:<session>" one socket. */
    public interface Out {
        void send(String room, String event, Object data, Object exceptClient);

        void join(Object client, String room);
    }

    /** A REST error: HTTP status, message and optional data, answered as {statusCode, message, data}. */
    public static class ApiException extends RuntimeException {
        public final int status;
        public final Object data;

        ApiException(int status, String message, Object data) {
            super(message);
            this.status = status;
            this.data = data;
        }
    }

    static class Ws { String id, name, secret; long businessId; boolean trialExpired, open, conferencing; Object config;
        final Map<Long, Member> members = new LinkedHashMap<>(); final List<Object> inviteRequests = new ArrayList<>();
        final List<Map<String, Object>> meetings = new ArrayList<>(), tasks = new ArrayList<>(); }
    static class Member { String role; boolean punchedIn; Member(String role) { this.role = role; } }
    static class User { long id; String name, email, password, token, phone, image = ""; int online, type, status, notifications; long lastSeen;
        final Set<String> starred = new HashSet<>(); }
    static class Channel { long id; Ws ws; int chatType; String label, image = "", created; boolean onlyAdmin; Stream live;
        final Map<Long, String> roles = new LinkedHashMap<>(), notify = new HashMap<>();
        final Map<Long, Long> read = new HashMap<>(), cleared = new HashMap<>();
        final Set<Long> pinned = new HashSet<>(); final List<Msg> msgs = new ArrayList<>(); }
    static class Msg { long id, userId; String muid, text = "", date, url, thumb, fileName, fileSize, question; int type = 1, state = 1;
        Integer w, h; List<String> answers; final List<Msg> replies = new ArrayList<>();
        final Map<String, LinkedHashMap<Long, String>> reactions = new LinkedHashMap<>();
        final Map<Long, Integer> follow = new HashMap<>(), votes = new LinkedHashMap<>(); }
    static class Stream { String id; Channel channel; long publisher; boolean ended; }
    static class LiveToken { String token, streamToken, role; Stream stream; User user; }
    /** One socket: chat (ws set), notification, or live (live set). */
    public static class Conn { Object client; String session; User user; Ws ws; LiveToken live; }

    final Map<String, Ws> workspaces = new LinkedHashMap<>();
    final Map<Long, User> users = new LinkedHashMap<>();
    final Map<Long, Channel> channels = new LinkedHashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    final Map<String, LiveToken> liveTokens = new HashMap<>();
    final Set<Conn> liveConns = new HashSet<>();
    private long nextId = 1000, nextStream = 1, nextFile = 1;
    private String base = "http://127.0.0.1/";
    Out out;

    @SuppressWarnings("unchecked")
    public Store(File seed) throws IOException {
        Map<String, Object> root = JSON.readValue(seed, Map.class);
        long now = System.currentTimeMillis();
        map(root.get("files")).forEach((name, b64) -> files.put(name, Base64.getDecoder().decode(str(b64))));
        for (Object o : list(root.get("users"))) {
            Map<String, Object> n = map(o);
            User u = new User();
            u.id = num(n.get("user_id"));
            u.name = str(n.get("full_name"));
            u.email = str(n.get("email"));
            u.password = str(n.get("password"));
            u.token = str(n.get("access_token"));
            u.phone = str(n.get("contact_number"));
            u.type = (int) num(n.getOrDefault("user_type", 1));
            u.status = (int) num(n.getOrDefault("status", 1));
            u.notifications = (int) num(n.getOrDefault("unread_notification_count", 0));
            u.lastSeen = now - 3_600_000L;
            for (Object s : list(n.get("starred"))) u.starred.add(str(s));
            users.put(u.id, u);
        }
        for (Object o : list(root.get("workspaces"))) {
            Map<String, Object> n = map(o);
            Ws w = new Ws();
            w.id = str(n.get("workspace_id"));
            w.name = str(n.get("workspace_name"));
            w.secret = str(n.get("fugu_secret_key"));
            w.businessId = num(n.get("business_id"));
            w.trialExpired = Boolean.TRUE.equals(n.get("trial_expired"));
            w.open = Boolean.TRUE.equals(n.get("open"));
            w.conferencing = Boolean.TRUE.equals(n.get("conferencing"));
            w.config = n.get("config");
            map(n.get("members")).forEach((id, role) -> w.members.put(Long.parseLong(id), new Member(str(role))));
            for (String kind : new String[]{"meetings", "tasks"})
                for (Object e : list(n.get(kind))) {
                    Map<String, Object> m = new LinkedHashMap<>(map(e));
                    m.put(kind.equals("tasks") ? "end_datetime" : "start_datetime",
                            UTC.format(Instant.ofEpochMilli(now + num(m.remove("in_minutes")) * 60_000L)));
                    List<Long> ids = new ArrayList<>();
                    for (Object id : list(m.get("users"))) ids.add(num(id));
                    m.put("users", ids);
                    (kind.equals("tasks") ? w.tasks : w.meetings).add(m);
                }
            workspaces.put(w.id, w);
        }
        for (Object o : list(root.get("channels"))) {
            Map<String, Object> n = map(o);
            Channel c = new Channel();
            c.id = num(n.get("channel_id"));
            c.ws = workspaces.get(str(n.get("workspace_id")));
            c.chatType = (int) num(n.get("chat_type"));
            c.label = str(n.get("label"));
            c.onlyAdmin = Boolean.TRUE.equals(n.get("only_admin"));
            c.created = UTC.format(Instant.ofEpochMilli(now - 10_000 * 60_000L));
            map(n.get("members")).forEach((id, role) -> c.roles.put(Long.parseLong(id), str(role)));
            for (Object p : list(n.get("pinned"))) c.pinned.add(num(p));
            for (Object m : list(n.get("messages"))) c.msgs.add(seedMsg(map(m), now));
            long last = lastId(c);
            for (long id : c.roles.keySet()) c.read.put(id, last);
            map(n.get("unread")).forEach((id, count) -> {
                int i = c.msgs.size() - (int) num(count) - 1;
                c.read.put(Long.parseLong(id), i < 0 ? 0 : c.msgs.get(i).id);
            });
            channels.put(c.id, c);
        }
    }

    private Msg seedMsg(Map<String, Object> n, long now) {
        Msg m = new Msg();
        m.id = ++nextId;
        m.muid = str(n.get("muid"));
        m.userId = num(n.get("user_id"));
        m.text = n.containsKey("message") ? str(n.get("message")) : "";
        m.type = n.containsKey("message_type") ? (int) num(n.get("message_type")) : 1;
        if (n.containsKey("message_state")) m.state = (int) num(n.get("message_state"));
        m.date = UTC.format(Instant.ofEpochMilli(now - num(n.get("minutes_ago")) * 60_000L));
        String file = str(n.get("file"));
        if (file != null) {
            m.url = "files/" + file;
            m.thumb = m.type == IMAGE ? m.url : null;
            m.fileName = file;
            m.fileSize = files.get(file).length + " B";
            m.w = n.containsKey("image_width") ? (int) num(n.get("image_width")) : null;
            m.h = n.containsKey("image_height") ? (int) num(n.get("image_height")) : null;
        }
        map(n.get("reactions")).forEach((emoji, ids) -> {
            LinkedHashMap<Long, String> by = new LinkedHashMap<>();
            for (Object id : list(ids)) by.put(num(id), users.get(num(id)).name);
            m.reactions.put(emoji, by);
        });
        for (Object r : list(n.get("replies"))) m.replies.add(seedMsg(map(r), now));
        Map<String, Object> poll = map(n.get("poll"));
        if (!poll.isEmpty()) {
            m.question = str(poll.get("question"));
            m.answers = new ArrayList<>();
            for (Object a : list(poll.get("answers"))) m.answers.add(str(a));
            map(poll.get("votes")).forEach((id, i) -> m.votes.put(Long.parseLong(id), (int) num(i)));
        }
        return m;
    }

    synchronized void setBase(String base) {
        this.base = base;
    }

    synchronized byte[] file(String name) {
        return files.get(name);
    }

    /** Answers one REST call, or throws an ApiException that the server sends as {statusCode, message, data}. */
    public synchronized Object rest(String path, Map<String, String> h, Map<String, String> p, String fileName, byte[] file) {
        if (!PATHS.contains(path)) throw fail(404, "No such API: " + path);
        switch (path) {
            case "user/login": {
                for (User u : users.values())
                    if (u.password != null && u.email != null && u.email.equalsIgnoreCase(p.getOrDefault("email", "")) && u.password.equals(p.get("password")))
                        return session(u);
                throw fail(401, "Invalid email or password");
            }
            case "workspace/join": case "workspace/requestInvite": return joinWorkspace(path.endsWith("join"), p);
            case "live/getStreamUser": {
                LiveToken t = liveTokens.get(h.get("authorization"));
                if (t == null || t.stream.ended) throw fail(401, "This stream link is no longer valid");
                return obj("stream_id", t.stream.id, "stream_token", t.streamToken, "role", t.role,
                        "full_name", t.user.name, "user_thumbnail_image", t.user.image);
            }
        }
        User u = userByToken(h.get("access_token"));
        if (u == null) throw fail(401, "Your session has expired. Please sign in again");
        if (path.equals("user/getInfo")) return session(u);
        Ws w = workspaces.values().stream().filter(x -> x.secret.equals(h.get("app_secret_key"))).findFirst()
                .orElseThrow(() -> fail(400, "Unknown workspace"));
        Member me = w.members.get(u.id);
        if (me == null) throw fail(403, "You are not a member of " + w.name);
        switch (path) {
            case "workspace/switch": return ok("Switched to " + w.name);
            case "meet/getMeetings": case "task/getAssignedTasks": {
                boolean tasks = path.startsWith("task");
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> e : tasks ? w.tasks : w.meetings) {
                    String when = str(e.get(tasks ? "end_datetime" : "start_datetime")), day = p.get("date");
                    if (!list(e.get("users")).contains(u.id) || tasks && day != null && !when.startsWith(day)) continue;
                    Map<String, Object> copy = new LinkedHashMap<>(e);
                    List<Object> people = new ArrayList<>();
                    for (Object id : list(e.get("users"))) people.add(obj("user_id", id, "full_name", users.get(num(id)).name, "email", users.get(num(id)).email));
                    copy.put("users", people);
                    list.add(copy);
                }
                return ok("Success", tasks ? "tasks" : "meetings", list);
            }
            case "workspace/getAllMembers": case "user/search": {
                String q = p.getOrDefault("search_text", "").toLowerCase();
                List<Object> list = new ArrayList<>();
                for (long id : w.members.keySet()) {
                    User m = users.get(id);
                    if (m.name.toLowerCase().contains(q) || m.email.toLowerCase().contains(q))
                        list.add(obj("user_id", m.id, "full_name", m.name, "email", m.email, "user_image", m.image, "status", "ENABLED"));
                }
                return ok("Success", "user_count", list.size(), "page_size", MEMBER_PAGE, "all_members", list);
            }
            case "conversation/getConversations": {
                List<Channel> list = new ArrayList<>();
                for (Channel c : channels.values()) if (c.ws == w && c.roles.containsKey(u.id)) list.add(c);
                list.sort(Comparator.comparing((Channel c) -> !c.pinned.contains(u.id)).thenComparing(c -> lastDate(c, u), Comparator.reverseOrder()));
                int start = Math.max(1, integer(p.get("page_start"), 1)), end = integer(p.get("page_end"), 0);
                if (end <= 0) end = start - 1 + PAGE;
                List<Object> page = new ArrayList<>();
                for (int i = start - 1; i < Math.min(end, list.size()); i++) page.add(conversation(list.get(i), u));
                return ok("Success", "page_size", PAGE, "conversation_list", page);
            }
            case "chat/getMyGroups": {
                List<Object> groups = new ArrayList<>(), o2o = new ArrayList<>();
                for (Channel c : channels.values())
                    if (c.ws == w && c.roles.containsKey(u.id))
                        (c.chatType == 2 ? o2o : groups).add(obj("channel_id", c.id, "label", label(c, u)));
                return ok("Success", "joined_channels", groups, "o2o_channels", o2o);
            }
            case "attendance/verifyCredentials": {
                String action = p.getOrDefault("action", "").replace("punch_", "");
                if (!action.equals("in") && !action.equals("out")) throw fail(400, "Unknown attendance action");
                if (me.punchedIn == action.equals("in"))
                    throw new ApiException(400, "You have already punched " + action, obj("user_attendance_config", attendance(me)));
                me.punchedIn = action.equals("in");
                return ok("Punched " + action);
            }
            case "live/joinStream": {
                Channel c = p.containsKey("channel_id") ? channel(w, u, p.get("channel_id")) : null;
                LiveToken t = new LiveToken();
                t.user = u;
                t.role = "PUBLISH".equals(p.get("stream_type")) ? "PUBLISH" : "PLAY";
                if (t.role.equals("PUBLISH")) {
                    t.stream = new Stream();
                    t.stream.id = "stream-" + nextStream++;
                    t.stream.channel = c;
                    t.stream.publisher = u.id;
                    if (c != null) c.live = t.stream;
                } else if (c == null || c.live == null || c.live.ended) {
                    throw fail(404, "There is no live stream in this chat right now");
                } else t.stream = c.live;
                t.token = "live-" + UUID.randomUUID();
                t.streamToken = "st-" + UUID.randomUUID();
                liveTokens.put(t.token, t);
                return ok("Success", "token", t.token);
            }
        }
        Channel c = channel(w, u, p.get("channel_id"));
        switch (path) {
            case "conversation/getChannelInfo": return ok("Success", "page_size", 1, "conversation_list", Collections.singletonList(conversation(c, u)));
            case "conversation/getMessages": {
                List<Msg> visible = visible(c, u);
                int to = Math.max(0, visible.size() - Math.max(1, integer(p.get("page_start"), 1)) + 1);
                List<Object> page = new ArrayList<>();
                for (Msg m : visible.subList(Math.max(0, to - PAGE), to)) page.add(message(m, c, u));
                return ok("Success", "page_size", PAGE, "messages", page, "user_channel_role", c.roles.get(u.id),
                        "only_admin_can_message", c.onlyAdmin, "notification", c.notify.getOrDefault(u.id, "ALL_MESSAGES"));
            }
            case "conversation/getThreadMessages": {
                Msg m = find(c, p.get("muid"));
                User other = other(c, u);
                List<Object> replies = new ArrayList<>();
                for (Msg r : m.replies) replies.add(thread(r, m, u));
                return ok("Success", "label", label(c, u), "other_user_type", other == null ? null : other.type, "user_following_status", following(m, u),
                        "user_channel_role", c.roles.get(u.id), "only_admin_can_message", c.onlyAdmin,
                        "message", thread(m, null, u), "thread_message", replies);
            }
            case "chat/getStarredMessages": {
                List<Object> muids = new ArrayList<>();
                for (Msg m : visible(c, u)) if (u.starred.contains(m.muid)) muids.add(m.muid);
                return ok("Success", "starred_muids", muids);
            }
            case "chat/starMessage": {
                Msg m = target(c, p.get("muid"), p.get("thread_muid"));
                if ("1".equals(p.get("is_starred"))) u.starred.add(m.muid); else u.starred.remove(m.muid);
                return ok("Updated");
            }
            case "chat/clearChatHistory":
                c.cleared.put(u.id, lastId(c));
                c.read.put(u.id, lastId(c));
                out.send("n:" + u.id, "clear_chat", obj("app_secret_key", w.secret, "channel_id", c.id), null);
                return ok("Chat cleared");
            case "chat/groupInfo": {
                List<Object> list = new ArrayList<>();
                c.roles.forEach((id, role) -> {
                    User m = users.get(id);
                    list.add(obj("user_id", id, "full_name", m.name, "email", m.email, "user_image", m.image, "user_type", m.type,
                            "role", role, "status", m.status)); // 0: disabled (MembersFetchRunnable skips those)
                });
                return ok("Success", "user_count", list.size(), "page_size", MEMBER_PAGE, "chat_members", list,
                        "channel_info", obj("channel_id", c.id, "label", label(c, u), "channel_image", c.image, "chat_type", c.chatType));
            }
            case "chat/editInfo": {
                String label = p.get("custom_label"), level = p.get("notification"), onlyAdmin = p.get("only_admin_can_message");
                if (label == null && level == null && onlyAdmin == null && p.get("user_ids_to_make_admin") == null && p.get("user_ids_to_remove_admin") == null)
                    throw fail(400, "Nothing to change");
                if (label != null && (c.chatType == 2 || label.trim().isEmpty())) throw fail(400, "This chat's name can't be set to that");
                if (level != null && !Arrays.asList("ALL_MESSAGES", "ALL_MENTIONS", "DIRECT_MENTIONS").contains(level))
                    throw fail(400, "Unknown notification level");
                if (onlyAdmin != null && !admin(c, u)) throw fail(403, "Only admins can change this");
                if (label != null) c.label = label.trim();
                if (level != null) c.notify.put(u.id, level);
                if (onlyAdmin != null) c.onlyAdmin = Boolean.parseBoolean(onlyAdmin);
                List<Long> promoted = roles(c, u, p.get("user_ids_to_make_admin"), "ADMIN"), demoted = roles(c, u, p.get("user_ids_to_remove_admin"), "USER");
                if (label != null || onlyAdmin != null || !promoted.isEmpty() || !demoted.isEmpty())
                    toNotification(c, "public_chat", obj("channel_id", c.id, "user_id", u.id, "muid", "note-" + ++nextId, "date_time", UTC.format(Instant.now()),
                            "message", u.name + (label != null ? " renamed the group to " + c.label : " changed the group's admins or who may message"),
                            "only_admin_can_message", c.onlyAdmin, "chat_type", c.chatType,
                            "user_ids_to_make_admin", promoted.isEmpty() ? null : promoted, "user_ids_to_remove_admin", demoted.isEmpty() ? null : demoted));
                return ok("Updated");
            }
            case "chat/removeMember": {
                if (!admin(c, u)) throw fail(403, "Only admins can remove members");
                long id = integer(p.get("user_id_to_remove"), -1);
                if (c.roles.remove(id) == null) throw fail(404, "That user is not in this group");
                Map<String, Object> j = obj("channel_id", c.id, "removed_user_id", id, "user_id", u.id, "muid", "note-" + ++nextId,
                        "noti_msg", u.name + " removed " + users.get(id).name);
                toNotification(c, "user_removed", j);
                out.send("n:" + id, "user_removed", j, null);
                return ok("Member removed");
            }
            case "chat/changeFollowingStatus":
                find(c, p.get("muid")).follow.put(u.id, integer(p.get("following_status"), 0) == 1 ? 1 : 0);
                return ok("Updated");
            case "conversation/uploadFile": {
                if (file == null) throw fail(400, "No file was sent");
                String name = nextFile++ + "_" + (fileName == null ? "file" : fileName.replaceAll("[^A-Za-z0-9._-]", "_"));
                files.put(name, file);
                String url = abs("files/" + name);
                boolean image = integer(p.get("message_type"), 0) == IMAGE;
                return ok("Uploaded", "muid", p.get("muid"), "url", url, "thumbnail_url", image ? url : null,
                        "image_url_100x100", image ? url : null, "image_size", (long) file.length);
            }
        }
        throw fail(404, "No such API: " + path);
    }

    private Object joinWorkspace(boolean join, Map<String, String> p) {
        Ws w = workspaces.get(p.get("workspace_id"));
        if (w == null) throw fail(404, "No such workspace");
        String email = p.get("email"), phone = p.get("contact_number");
        if (email == null && phone == null) throw fail(400, "Enter an email or a phone number");
        if (!join) {
            w.inviteRequests.add(new HashMap<>(p));
            return ok("Your request to join " + w.name + " was sent to its admins");
        }
        if (!w.open) throw fail(403, w.name + " is invite-only: ask for an invite");
        for (User u : users.values())
            if (email != null && email.equalsIgnoreCase(u.email) || phone != null && phone.equals(u.phone)) {
                if (w.members.putIfAbsent(u.id, new Member("USER")) != null) throw fail(400, "You are already in " + w.name);
                return ok("You joined " + w.name + ". Sign in to start chatting");
            }
        throw fail(404, "No account uses that email or phone: ask for an invite");
    }

    private Map<String, Object> session(User u) {
        List<Object> list = new ArrayList<>(), open = new ArrayList<>();
        for (Ws w : workspaces.values()) {
            Member m = w.members.get(u.id);
            if (m == null && w.open) open.add(obj("workspace_id", w.id, "workspace_name", w.name, "members_count", w.members.size()));
            if (m != null) list.add(obj("workspace_id", w.id, "workspace_name", w.name, "business_id", w.businessId,
                    "fugu_secret_key", w.secret, "user_id", u.id, "en_user_id", en(w, u), "full_name", u.name,
                    "user_image", u.image, "role", m.role, "is_conferencing_enabled", w.conferencing ? 1 : 0, "trial_expired", w.trialExpired,
                    "config", w.config, "user_attendance_config", attendance(m)));
        }
        return ok("Success", "user_info", obj("access_token", u.token, "user_id", u.id, "full_name", u.name, "email", u.email,
                "user_channel", "uc-" + u.id, "push_token", "push-" + u.id), "workspaces_info", list,
                "open_workspaces", open, "unread_notification_count", u.notifications);
    }

    private Map<String, Object> attendance(Member m) {
        return obj("punch_in_permission", m.punchedIn ? "NOT_ALLOWED" : "ALLOWED", "punch_out_permission", m.punchedIn ? "ALLOWED" : "NOT_ALLOWED");
    }

    private Channel channel(Ws w, User u, String id) {
        Channel c = id == null ? null : channels.get((long) integer(id, -1));
        if (c == null || c.ws != w) throw fail(404, "No such chat");
        if (!c.roles.containsKey(u.id)) throw fail(403, "You are not a member of this chat");
        return c;
    }

    private Msg find(Channel c, String muid) {
        return find(c.msgs, muid);
    }

    private static Msg find(List<Msg> msgs, String muid) {
        for (Msg m : msgs) if (m.muid.equals(muid)) return m;
        throw fail(404, "No such message");
    }

    // The reply threadMuid of the message muid, or that message itself when no reply is named.
    private Msg target(Channel c, String muid, String threadMuid) {
        Msg m = find(c, muid);
        return threadMuid == null ? m : find(m.replies, threadMuid);
    }

    private List<Msg> visible(Channel c, User u) {
        long cleared = c.cleared.getOrDefault(u.id, 0L);
        List<Msg> list = new ArrayList<>();
        for (Msg m : c.msgs) if (m.id > cleared) list.add(m);
        return list;
    }

    private static long lastId(Channel c) {
        return c.msgs.isEmpty() ? 0 : c.msgs.get(c.msgs.size() - 1).id;
    }

    private String lastDate(Channel c, User u) {
        List<Msg> v = visible(c, u);
        return v.isEmpty() ? c.created : v.get(v.size() - 1).date;
    }

    private static boolean admin(Channel c, User u) {
        String role = c.roles.get(u.id);
        return "ADMIN".equals(role) || "OWNER".equals(role);
    }

    private String label(Channel c, User u) {
        if (c.chatType != 2) return c.label;
        for (long id : c.roles.keySet()) if (id != u.id) return users.get(id).name;
        return u.name;
    }

    // The other member of a one-to-one chat; null in a group.
    private User other(Channel c, User u) {
        for (long id : c.roles.keySet()) if (c.chatType == 2 && id != u.id) return users.get(id);
        return null;
    }

    private static String en(Ws w, User u) {
        return w.id + "-" + u.id;
    }

    // Read when every other member has read up to it.
    private int status(Channel c, Msg m) {
        for (long id : c.roles.keySet()) if (id != m.userId && c.read.getOrDefault(id, 0L) < m.id) return SENT;
        return READ;
    }

    private static int following(Msg m, User u) {
        boolean replied = m.replies.stream().anyMatch(r -> r.userId == u.id);
        return m.follow.getOrDefault(u.id, m.userId == u.id || replied ? 1 : 0);
    }

    private Map<String, Object> conversation(Channel c, User u) {
        List<Msg> v = visible(c, u);
        Msg last = v.isEmpty() ? null : v.get(v.size() - 1);
        long read = c.read.getOrDefault(u.id, 0L);
        int unread = 0;
        for (Msg m : v) if (m.id > read && m.userId != u.id) unread++;
        List<Object> members = new ArrayList<>();
        List<Long> ids = new ArrayList<>(c.roles.keySet());
        ids.sort(Comparator.comparing(id -> id == u.id));
        for (long id : ids.subList(0, Math.min(3, ids.size())))
            members.add(obj("user_id", id, "full_name", users.get(id).name, "user_image", users.get(id).image));
        User other = other(c, u);
        // The user_id, en_user_id, user_name and other_user_type fields describe the other party of a one-to-one chat.
        return obj("channel_id", c.id, "user_id", other == null ? null : other.id, "en_user_id", other == null ? null : en(c.ws, other),
                "user_name", other == null ? null : other.name,
                "business_name", c.ws.name, "label", label(c, u), "custom_label", c.chatType == 2 ? null : c.label,
                "channel_image", c.image, "message", last == null ? "" : last.text, "date_time", last == null ? c.created : last.date,
                "muid", last == null ? null : last.muid, "message_type", last == null ? 1 : last.type, "chat_type", c.chatType,
                "last_sent_by_id", last == null ? null : last.userId, "last_sent_by_full_name", last == null ? null : users.get(last.userId).name,
                "message_state", last == null ? 1 : last.state, "last_message_status", last == null ? null : status(c, last),
                "unread_count", unread, "notification", "ALL_MESSAGES".equals(c.notify.getOrDefault(u.id, "ALL_MESSAGES")) ? "UNMUTED" : "MUTED",
                "members_info", members, "other_user_type", other == null ? null : other.type, "is_pinned", c.pinned.contains(u.id));
    }

    private Map<String, Object> reactions(Msg m) {
        List<Object> list = new ArrayList<>();
        m.reactions.forEach((emoji, by) -> {
            List<String> ids = new ArrayList<>();
            for (long id : by.keySet()) ids.add(String.valueOf(id));
            list.add(obj("reaction", emoji, "total_count", by.size(), "users", ids, "full_names", new ArrayList<>(by.values())));
        });
        return obj("reaction", list);
    }

    private Map<String, Object> poll(Msg m, long viewer) {
        List<Object> answers = new ArrayList<>();
        for (int i = 0; i < m.answers.size(); i++) {
            int count = 0;
            for (int v : m.votes.values()) if (v == i) count++;
            answers.add(obj("answer", m.answers.get(i), "count", count, "is_selected", Integer.valueOf(i).equals(m.votes.get(viewer))));
        }
        return obj("question", m.question, "answer_count_total", m.votes.size(), "poll_answer_count", answers);
    }

    private Map<String, Object> common(Msg m, User viewer) {
        User a = users.get(m.userId);
        return obj("user_id", m.userId, "full_name", a.name, "email", a.email, "user_image", a.image, "user_type", a.type,
                "message", m.state == 0 ? null : m.text, "date_time", m.date, "message_type", m.type, "message_state", m.state,
                "url", abs(m.url), "image_url", abs(m.url), "thumbnail_url", abs(m.thumb), "image_url_100x100", abs(m.thumb),
                "file_name", m.fileName, "file_size", m.fileSize, "image_width", m.w, "image_height", m.h,
                "is_starred", viewer != null && viewer.starred.contains(m.muid) ? 1 : 0, "user_reaction", reactions(m));
    }

    // A chat row as getMessages and the "message" event carry it.
    private Map<String, Object> message(Msg m, Channel c, User viewer) {
        Map<String, Object> j = common(m, viewer);
        j.putAll(obj("id", m.id, "muid", m.muid, "channel_id", c.id, "chat_type", c.chatType, "message_status", status(c, m),
                "thread_message", !m.replies.isEmpty(), "thread_message_count", m.replies.size()));
        List<Object> repliers = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (int i = m.replies.size() - 1; i >= 0 && repliers.size() < 3; i--) {
            User r = users.get(m.replies.get(i).userId);
            if (seen.add(r.id)) repliers.add(obj("full_name", r.name, "user_image", r.image, "user_id", r.id));
        }
        j.put("thread_message_data", repliers);
        if (m.question != null) j.put("poll_detail", poll(m, viewer == null ? -1 : viewer.id));
        return j;
    }

    // A thread reply (parent given) or the thread's parent itself, as getThreadMessages has them.
    private Map<String, Object> thread(Msg m, Msg parent, User viewer) {
        Map<String, Object> j = common(m, viewer);
        j.put("id", m.id);
        j.put("muid", parent == null ? m.muid : parent.muid);
        if (parent == null) j.putIfAbsent("url", "");
        else j.putAll(obj("thread_muid", m.muid, "thread_message_id", m.id));
        return j;
    }

    /** Whether a socket.io handshake's query names a known session (chat / notification) or stream (live). */
    public synchronized boolean authorized(Map<String, String> q) {
        if (q.containsKey("live_token")) {
            LiveToken t = liveTokens.get(q.get("live_token"));
            return t != null && !t.stream.ended;
        }
        return userByToken(q.get("access_token")) != null;
    }

    private User userByToken(String token) {
        for (User u : users.values()) if (u.token != null && u.token.equals(token)) return u;
        return null;
    }

    public synchronized Conn connect(Map<String, String> q, Object client, String session) {
        Conn k = new Conn();
        k.client = client;
        k.session = session;
        out.join(client, "s:" + session);
        if (q.containsKey("live_token")) {
            k.live = liveTokens.get(q.get("live_token"));
            k.user = k.live.user;
            out.join(client, "l:" + k.live.stream.id);
            liveConns.add(k);
            viewers(k.live.stream);
            return k;
        }
        k.user = userByToken(q.get("access_token"));
        if ("notification".equals(q.get("type"))) {
            out.join(client, "n:" + k.user.id);
            return k;
        }
        for (Ws w : workspaces.values())
            if (w.members.containsKey(k.user.id) && (k.ws == null || en(w, k.user).equals(q.get("en_user_id")))) k.ws = w;
        if (k.ws != null) out.join(client, "u:" + k.ws.id + ":" + k.user.id);
        if (k.user.online++ == 0) out.send("p:" + k.user.id, "presence", presence(k.user), null);
        return k;
    }

    public synchronized void disconnect(Conn k) {
        if (k.live != null) {
            liveConns.remove(k);
            if (k.live.role.equals("PUBLISH")) {
                k.live.stream.ended = true;
                out.send("l:" + k.live.stream.id, "live_error", obj("message", "The live stream has ended"), null);
            }
            viewers(k.live.stream);
        } else if (k.ws != null && --k.user.online == 0) {
            k.user.lastSeen = System.currentTimeMillis();
            out.send("p:" + k.user.id, "presence", presence(k.user), null);
        }
    }

    private void viewers(Stream s) {
        long count = liveConns.stream().filter(k -> k.live.stream == s && k.live.role.equals("PLAY")).count();
        out.send("l:" + s.id, "viewer_count", obj("count", count), null);
    }

    private Map<String, Object> presence(User u) {
        return obj("user_id", u.id, "type", u.online > 0 ? "available" : "unavailable",
                "timestamp", u.online > 0 ? System.currentTimeMillis() : u.lastSeen);
    }

    /** One client event; an error goes back to that socket as server_error. Returns the ack data, if any. */
    public synchronized Object event(Conn k, String event, Map<String, Object> d) {
        try {
            return handle(k, event, d);
        } catch (ApiException e) {
            out.send("s:" + k.session, "server_error", obj("message", e.getMessage(), "event", event,
                    "channel_id", d.get("channel_id"), "muid", d.get("muid")), null);
            return null;
        }
    }

    private Object handle(Conn k, String event, Map<String, Object> d) {
        User u = k.user;
        if (event.equals("live_message")) {
            if (k.live == null || k.live.stream.ended) throw fail(400, "Not in a live stream");
            Map<String, Object> j = obj("full_name", u.name, "user_image", u.image, "message", str(d.get("message")),
                    "muid", str(d.get("muid")), "message_type", d.get("message_type"), "stream_id", k.live.stream.id);
            out.send("l:" + k.live.stream.id, "live_message", j, k.client);
            return j;
        }
        if (k.ws == null) throw fail(400, "Chat events need the chat socket");
        if (event.equals("subscribe_user")) {
            User other = users.get(num(d.get("user_id")));
            if (other == null) throw fail(404, "No such user");
            out.join(k.client, "p:" + other.id);
            out.send("s:" + k.session, "presence", presence(other), null);
            return null;
        }
        if (event.equals("schedule_meet") || event.equals("assign_task") || event.equals("remove_member")) return workspaceEvent(k, event, d);
        Channel c = channel(k.ws, u, str(d.get("channel_id")));
        String secret = c.ws.secret;
        switch (event) {
            case "subscribe_channel":
                out.send("s:" + k.session, "channel_subscribed", obj("channel_id", c.id), null);
                return null;
            case "typing_start": case "typing_stop":
                toMembers(c, event, obj("channel_id", c.id, "user_id", u.id, "full_name", u.name, "app_secret_key", secret), k.client);
                return null;
            case "read_all":
                c.read.put(u.id, lastId(c));
                toMembers(c, event, obj("channel_id", c.id, "user_id", u.id, "notification_type", d.get("notification_type"),
                        "app_secret_key", secret), null);
                return null;
            case "pin_chat": case "unpin_chat":
                if (event.equals("pin_chat")) c.pinned.add(u.id); else c.pinned.remove(u.id);
                out.send("u:" + c.ws.id + ":" + u.id, event, obj("channel_id", c.id, "user_id", u.id, "app_secret_key", secret), null);
                return null;
            case "message": {
                if (num(d.get("message_type")) == CALL_SIGNAL) {
                    // Call signals go to the other members' chat and notification sockets, not into the history.
                    Map<String, Object> j = new LinkedHashMap<>(d);
                    j.putAll(obj("user_id", u.id, "full_name", u.name, "app_secret_key", secret));
                    for (long id : c.roles.keySet())
                        if (id != u.id) {
                            out.send("u:" + c.ws.id + ":" + id, "video_call", j, null);
                            out.send("n:" + id, "video_call", j, null);
                        }
                    return null;
                }
                if (c.onlyAdmin && !admin(c, u)) throw fail(403, "Only admins can send messages here");
                Msg m = newMsg(u, d, str(d.get("muid")), c.msgs);
                if (m != null) {
                    c.read.put(u.id, m.id);
                    Map<String, Object> j = message(m, c, null);
                    j.putAll(obj("message_id", m.id, "app_secret_key", secret, "last_sent_by_id", u.id, "last_sent_by_full_name", u.name,
                            "user_thumbnail_image", u.image, "label", c.label, "is_thread_message", false, "tagged_users", d.get("tagged_users")));
                    toMembers(c, "message", j, null);
                    for (long id : c.roles.keySet()) out.send("n:" + id, "message", j, null);
                }
                m = find(c, str(d.get("muid")));
                out.send("s:" + k.session, "message_sent", obj("channel_id", c.id, "muid", m.muid, "message_id", m.id), null);
                return null;
            }
            case "thread_message": {
                Msg parent = find(c, str(d.get("muid")));
                Msg r = newMsg(u, d, str(d.get("thread_muid")), parent.replies);
                if (r != null) {
                    Map<String, Object> j = thread(r, parent, null);
                    j.putAll(obj("channel_id", c.id, "app_secret_key", secret, "user_image_50x50", u.image, "is_thread_message", true,
                            "thread_message_count", parent.replies.size(), "tagged_users", d.get("tagged_users")));
                    toMembers(c, event, j, null);
                }
                for (Msg x : parent.replies) if (x.muid.equals(str(d.get("thread_muid")))) r = x;
                out.send("s:" + k.session, "thread_message_sent", obj("channel_id", c.id, "muid", parent.muid, "thread_muid", r.muid,
                        "thread_message_id", r.id, "user_id", u.id), null);
                return null;
            }
            case "reaction": {
                Msg m = find(c, str(d.get("muid"))), target = m;
                String threadMuid = str(d.get("thread_muid"));
                if (threadMuid != null && !threadMuid.equals(m.muid)) {
                    target = null;
                    for (Msg r : m.replies) if (r.muid.equals(threadMuid)) target = r;
                    if (target == null) throw fail(404, "No such message");
                }
                String emoji = d.get("user_reaction_emoji") == null ? "" : str(d.get("user_reaction_emoji"));
                boolean removed = false;
                for (Iterator<Map.Entry<String, LinkedHashMap<Long, String>>> it = target.reactions.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, LinkedHashMap<Long, String>> e = it.next();
                    if (e.getValue().remove(u.id) != null && e.getKey().equals(emoji)) removed = true;
                    if (e.getValue().isEmpty()) it.remove();
                }
                if (!removed && !emoji.isEmpty()) target.reactions.computeIfAbsent(emoji, x -> new LinkedHashMap<>()).put(u.id, u.name);
                Map<String, Object> j = new LinkedHashMap<>(d);
                j.putAll(obj("channel_id", c.id, "user_id", u.id, "full_name", u.name, "app_secret_key", secret));
                toMembers(c, event, j, k.client);
                return null;
            }
            case "delete_message": {
                Msg m = find(c, str(d.get("muid")));
                if (m.userId != u.id) throw fail(403, "Only its sender can delete a message");
                m.state = 0;
                toNotification(c, event, obj("channel_id", c.id, "muid", m.muid, "user_id", u.id));
                return null;
            }
            case "edit_message": {
                Msg m = target(c, str(d.get("muid")), str(d.get("thread_muid")));
                if (m.userId != u.id) throw fail(403, "Only its sender can edit a message");
                m.text = str(d.get("message"));
                toNotification(c, event, obj("channel_id", c.id, "muid", str(d.get("muid")), "thread_muid", d.get("thread_muid"),
                        "message", m.text, "user_id", u.id));
                return null;
            }
            case "poll_vote": {
                Msg m = find(c, str(d.get("muid")));
                if (m.question == null) throw fail(400, "That message has no poll");
                int i = d.containsKey("answer_index") ? (int) num(d.get("answer_index")) : m.answers.indexOf(str(d.get("answer")));
                if (i < 0 || i >= m.answers.size()) throw fail(400, "No such answer");
                if (Integer.valueOf(i).equals(m.votes.get(u.id))) m.votes.remove(u.id); else m.votes.put(u.id, i);
                for (long id : c.roles.keySet()) {
                    Map<String, Object> j = poll(m, id);
                    j.putAll(obj("channel_id", c.id, "muid", m.muid, "user_id", u.id, "app_secret_key", secret));
                    out.send("u:" + c.ws.id + ":" + id, event, j, null);
                }
                return null;
            }
        }
        throw fail(400, "Unknown event " + event);
    }

    // A second client's workspace action: schedule a meet or assign a task {title, start_datetime |
    // end_datetime, users} (each user's chat socket is told), or an admin removes {user_id} (told on their
    // notification socket).
    private Object workspaceEvent(Conn k, String event, Map<String, Object> d) {
        Ws w = k.ws;
        if (event.equals("remove_member")) {
            if (!Arrays.asList("ADMIN", "OWNER").contains(w.members.get(k.user.id).role)) throw fail(403, "Only admins can remove members");
            long id = num(d.get("user_id"));
            if (w.members.remove(id) == null) throw fail(404, "That user is not in " + w.name);
            for (Channel c : channels.values()) if (c.ws == w) c.roles.remove(id);
            out.send("n:" + id, "deactivate_user", obj("app_secret_key", w.secret), null);
            return null;
        }
        boolean task = event.equals("assign_task");
        Map<String, Object> e = new LinkedHashMap<>(d);
        List<Long> ids = new ArrayList<>();
        for (Object id : list(d.get("users"))) ids.add(num(id));
        e.put("users", ids);
        (task ? w.tasks : w.meetings).add(e);
        for (long id : ids) {
            out.send("u:" + w.id + ":" + id, task ? "task_assigned" : "meet_scheduled", obj("title", d.get("title"), "app_secret_key", w.secret), null);
            // Each meet or task counts as one more unread notification for each of its users.
            out.send("u:" + w.id + ":" + id, "notification_count", obj("unread_notification_count", ++users.get(id).notifications), null);
        }
        return null;
    }

    // A new message or reply from a socket payload; null when its muid is already stored (a resend).
    private Msg newMsg(User u, Map<String, Object> d, String muid, List<Msg> into) {
        if (muid == null || muid.isEmpty()) throw fail(400, "A message needs a muid");
        for (Msg m : into) if (m.muid.equals(muid)) return null;
        Msg m = new Msg();
        m.id = ++nextId;
        m.muid = muid;
        m.userId = u.id;
        m.text = d.get("message") == null ? "" : str(d.get("message"));
        m.type = d.containsKey("message_type") ? (int) num(d.get("message_type")) : 1;
        m.date = UTC.format(Instant.now());
        m.url = str(d.get("url") != null ? d.get("url") : d.get("image_url"));
        m.thumb = str(d.get("thumbnail_url"));
        m.fileName = str(d.get("file_name"));
        m.fileSize = str(d.get("file_size"));
        m.w = d.get("image_width") == null ? null : (int) num(d.get("image_width"));
        m.h = d.get("image_height") == null ? null : (int) num(d.get("image_height"));
        into.add(m);
        return m;
    }

    // To every member's notification socket, as the app's local broadcasts carry it.
    private void toNotification(Channel c, String event, Map<String, Object> data) {
        with(data, "app_secret_key", c.ws.secret);
        for (long id : c.roles.keySet()) out.send("n:" + id, event, data, null);
    }

    private static Map<String, Object> with(Map<String, Object> j, String key, Object value) {
        j.put(key, value);
        return j;
    }

    // Sets the role of the listed member ids ("2,3"); returns the ids changed. Only admins may.
    private List<Long> roles(Channel c, User u, String ids, String role) {
        List<Long> changed = new ArrayList<>();
        if (ids == null) return changed;
        if (!admin(c, u)) throw fail(403, "Only admins can change admins");
        for (String id : ids.split(",")) {
            long k = integer(id, -1);
            if (!c.roles.containsKey(k)) throw fail(404, "That user is not in this group");
            c.roles.put(k, role);
            changed.add(k);
        }
        return changed;
    }

    private void toMembers(Channel c, String event, Object data, Object except) {
        for (long id : c.roles.keySet()) out.send("u:" + c.ws.id + ":" + id, event, data, except);
    }

    // The helpers below build and read the JSON of the answers and events.
    private String abs(String url) {
        return url == null || url.startsWith("http") ? url : base + url;
    }

    /** An object from key/value pairs; null values are left out (Android's optString would read "null"). */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static ApiException fail(int status, String message) {
        return new ApiException(status, message, null);
    }

    static Map<String, Object> ok(String message, Object... data) {
        return obj("statusCode", 200, "message", message, "data", data.length == 0 ? null : obj(data));
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : Collections.emptyMap();
    }

    static List<?> list(Object o) {
        return o instanceof List ? (List<?>) o : Collections.emptyList();
    }

    static String str(Object o) {
        return o == null ? null : o.toString();
    }

    static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            throw fail(400, "Not a number: " + o);
        }
    }

    static int integer(String s, int fallback) {
        try {
            return s == null ? fallback : Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
