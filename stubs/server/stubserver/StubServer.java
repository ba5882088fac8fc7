// Stand-in for the chat backend: one small server on 127.0.0.1 that answers the app's REST calls and
// relays its socket.io events, both on one port (socket.io under /socket.io, REST on every other path,
// files at /files/<name>). Tests: `StubServer s = new StubServer(); int port = s.start(); ... s.stop();`
// and point the app at s.url(). Alone: `java ... stubserver.StubServer [port] [seed.json]`.
package stubserver;

import com.corundumstudio.socketio.*;

import io.netty.buffer.Unpooled;
import io.netty.channel.*;
import io.netty.handler.codec.http.*;
import io.netty.handler.codec.http.multipart.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLConnection;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

public class StubServer {
    static final String[] EVENTS = {"message", "thread_message", "reaction", "typing_start", "typing_stop", "read_all",
            "subscribe_user", "subscribe_channel", "poll_vote", "pin_chat", "unpin_chat", "live_message",
            "schedule_meet", "assign_task", "remove_member", "delete_message", "edit_message"};

    private final Store store;
    private final Map<UUID, Store.Conn> conns = new ConcurrentHashMap<>();
    private SocketIOServer io;
    private String url;

    /** Seeded from the system property stub.seed, else stubs/seed.json (relative to the project root). */
    public StubServer() throws IOException {
        this(new File(System.getProperty("stub.seed", "stubs/seed.json")));
    }

    public StubServer(File seed) throws IOException {
        store = new Store(seed);
    }

    /** Starts on a free port of 127.0.0.1 and returns it. */
    public int start() throws IOException {
        return start(0);
    }

    public synchronized int start(int port) throws IOException {
        if (port <= 0) try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"))) {
            port = s.getLocalPort();
        }
        url = "http://127.0.0.1:" + port + "/";
        store.setBase(url);
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.setMaxHttpContentLength(32 << 20);
        cfg.setHttpCompression(false);
        cfg.getSocketConfig().setReuseAddress(true);
        cfg.setAuthorizationListener(h -> store.authorized(query(h)));
        io = new SocketIOServer(cfg);
        io.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "rest", new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
                        if (!(msg instanceof FullHttpRequest) || ((FullHttpRequest) msg).uri().startsWith("/socket.io")) {
                            ctx.fireChannelRead(msg);
                            return;
                        }
                        FullHttpRequest req = (FullHttpRequest) msg;
                        try {
                            answer(ctx, req);
                        } finally {
                            req.release();
                        }
                    }
                });
            }
        });
        store.out = new Store.Out() {
            @Override
            public void send(String room, String event, Object data, Object except) {
                if (except == null) io.getRoomOperations(room).sendEvent(event, data);
                else io.getRoomOperations(room).sendEvent(event, (SocketIOClient) except, data);
            }

            @Override
            public void join(Object client, String room) {
                ((SocketIOClient) client).joinRoom(room);
            }
        };
        io.addConnectListener(this::conn);
        io.addDisconnectListener(c -> {
            Store.Conn k = conns.remove(c.getSessionId());
            if (k != null) store.disconnect(k);
        });
        for (String event : EVENTS) {
            io.addEventListener(event, Map.class, (client, data, ack) -> {
                Store.Conn k = conn(client);
                @SuppressWarnings("unchecked")
                Object result = store.event(k, event, data == null ? new HashMap<>() : (Map<String, Object>) data);
                if (result != null && ack.isAckRequested()) ack.sendAckData(result);
            });
        }
        io.start();
        return port;
    }

    // A client's first events can come before its connect listener has run, as the library sends
    // the connect packet first: whichever comes first registers the connection.
    private Store.Conn conn(SocketIOClient c) {
        return conns.computeIfAbsent(c.getSessionId(), id -> store.connect(query(c.getHandshakeData()), c, id.toString()));
    }

    /** Whether the socket with this session id is registered, so that the events it sends are handled. */
    public boolean registered(String sessionId) {
        return conns.containsKey(UUID.fromString(sessionId));
    }

    /** The base URL for the app's server setting, e.g. http://127.0.0.1:40123/ */
    public String url() {
        return url;
    }

    public synchronized void stop() {
        if (io != null) io.stop();
        io = null;
        conns.clear();
    }

    private static Map<String, String> query(HandshakeData h) {
        Map<String, String> q = new HashMap<>();
        h.getUrlParams().forEach((k, v) -> {
            if (!v.isEmpty()) q.put(k, v.get(0));
        });
        return q;
    }

    private void answer(ChannelHandlerContext ctx, FullHttpRequest req) throws IOException {
        QueryStringDecoder qs = new QueryStringDecoder(req.uri());
        String path = qs.path().replaceAll("^/+", "");
        FullHttpResponse res;
        if (path.startsWith("files/") && req.method() == HttpMethod.GET) {
            res = download(req, path.substring(6));
        } else {
            Map<String, String> params = new HashMap<>(), headers = new HashMap<>();
            qs.parameters().forEach((k, v) -> params.put(k, v.get(0)));
            req.headers().forEach(e -> headers.put(e.getKey().toLowerCase(Locale.ROOT), e.getValue()));
            String fileName = null;
            byte[] file = null;
            int status = 200;
            Object body;
            try {
                if (req.method() == HttpMethod.POST) {
                    HttpPostRequestDecoder decoder = new HttpPostRequestDecoder(new DefaultHttpDataFactory(false), req);
                    try {
                        for (InterfaceHttpData d : decoder.getBodyHttpDatas()) {
                            if (d instanceof FileUpload) {
                                fileName = ((FileUpload) d).getFilename();
                                file = ((FileUpload) d).get();
                            } else if (d instanceof Attribute) params.put(d.getName(), ((Attribute) d).getValue());
                        }
                    } finally {
                        decoder.destroy();
                    }
                }
                body = store.rest(path, headers, params, fileName, file);
            } catch (Store.ApiException e) {
                status = e.status;
                body = Store.obj("statusCode", e.status, "message", e.getMessage(), "data", e.data);
            } catch (Exception e) {
                status = 500;
                body = Store.obj("statusCode", 500, "message", "Server error: " + e);
            }
            res = response(status, "application/json; charset=UTF-8", Store.JSON.writeValueAsBytes(body));
        }
        boolean keepAlive = HttpUtil.isKeepAlive(req);
        HttpUtil.setKeepAlive(res, keepAlive);
        ChannelFuture f = ctx.writeAndFlush(res);
        if (!keepAlive) f.addListener(ChannelFutureListener.CLOSE);
    }

    // A stored file; "Range: bytes=N-" resumes from byte N.
    private FullHttpResponse download(FullHttpRequest req, String name) throws IOException {
        byte[] b = store.file(name);
        if (b == null) return response(404, "application/json", Store.JSON.writeValueAsBytes(Store.obj("statusCode", 404, "message", "No such file")));
        String range = req.headers().get(HttpHeaderNames.RANGE);
        int from = range != null && range.startsWith("bytes=") ? Store.integer(range.substring(6).split("-")[0], 0) : 0;
        if (from >= b.length && from > 0) return response(416, "text/plain", new byte[0]);
        String type = URLConnection.guessContentTypeFromName(name);
        FullHttpResponse res = response(from > 0 ? 206 : 200, type == null ? "application/octet-stream" : type, Arrays.copyOfRange(b, from, b.length));
        res.headers().set(HttpHeaderNames.ACCEPT_RANGES, "bytes");
        if (from > 0) res.headers().set(HttpHeaderNames.CONTENT_RANGE, "bytes " + from + "-" + (b.length - 1) + "/" + b.length);
        return res;
    }

    private static FullHttpResponse response(int status, String type, byte[] body) {
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(body));
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, type);
        res.headers().setInt(HttpHeaderNames.CONTENT_LENGTH, body.length);
        return res;
    }

    public static void main(String[] args) throws Exception {
        StubServer server = args.length > 1 ? new StubServer(new File(args[1])) : new StubServer();
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Stub chat server at " + server.url());
        Thread.currentThread().join();
    }
}
