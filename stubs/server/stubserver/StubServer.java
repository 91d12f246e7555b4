/*
 * The replacement of the app's backend, for tests and local runs only: a small HTTP server on
 * 127.0.0.1 that keeps its data in memory, loaded from stubs/server/seed.json. It was written from
 * the client code (kz.albevo.sdk, kz.dalteto), not from the real service.
 *
 * Run: java -cp <classes>:<jackson jars> stubserver.StubServer [port] [seed path]   (default 18080)
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServer {
    public static final int DEFAULT_PORT = 18080;
    public static final String DEFAULT_SEED = "stubs/server/seed.json";

    /** A handler of one path. */
    interface Route {
        Object handle(Req r) throws Exception;
    }

    /** A non-JSON answer: an image, a page or a redirect. */
    record Raw(int status, String contentType, byte[] bytes, String location) {
        static Raw html(String text) {
            return new Raw(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8), null);
        }

        static Raw redirect(String location) {
            return new Raw(302, "text/html; charset=utf-8",
                    ("<a href=\"" + location + "\">continue</a>").getBytes(StandardCharsets.UTF_8), location);
        }
    }

    /** An error answer with its HTTP status and JSON body (shapes E1/E2/E3 of the client). */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int mStatus;
        final Map<String, Object> mBody;

        ApiError(int status, Map<String, Object> body) {
            super(String.valueOf(body));
            mStatus = status;
            mBody = body;
        }

        /** E1 (and E3): error_code + error, read by APIClient.checkForServerErrors and UserHelper. */
        static ApiError code(int code, String message) {
            return new ApiError(200, Util.map("error_code", code, "error", message));
        }

        /** E2: status "error" + code + message, read by AuthRequest and checkServiceForErrors. */
        static ApiError status(int code, String message) {
            return new ApiError(200, Util.map("status", "error", "code", code, "message", message));
        }

        static ApiError http(int status, String message) {
            return new ApiError(status, Util.map("error", message));
        }

        ApiError with(String key, Object value) {
            mBody.put(key, value);
            return this;
        }
    }

    /** One decoded request: query and body parameters, uploads, and the user it names. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, Object> query;
        final Map<String, Object> body;
        final Map<String, Params.Upload> files = new HashMap<>();
        private final HttpExchange mExchange;
        private final Store mStore;

        @SuppressWarnings("unchecked")
        Req(HttpExchange exchange, Store store) throws IOException {
            mExchange = exchange;
            mStore = store;
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = (Map<String, Object>) Params.normalize(
                    Params.form(exchange.getRequestURI().getRawQuery(), new LinkedHashMap<>()));
            body = Params.body(exchange.getRequestHeaders().getFirst("Content-Type"),
                    exchange.getRequestBody().readAllBytes(), files);
        }

        /** A parameter from the query, else from the body. */
        Object get(String key) {
            Object v = query.get(key);
            return v != null ? v : body.get(key);
        }

        String str(String key) {
            Object v = get(key);
            return v == null ? null : v.toString();
        }

        long lng(String key, long def) {
            return Util.lng(get(key), def);
        }

        /**
         * The user from X-AUTH-TOKEN, else from Basic auth. A token or password the server does not
         * accept is refused with 401 even where the user is optional.
         */
        Map<String, Object> user(boolean required) {
            String token = mExchange.getRequestHeaders().getFirst("X-AUTH-TOKEN");
            String basic = mExchange.getRequestHeaders().getFirst("Authorization");
            Map<String, Object> user = null;
            if (token != null && !token.isEmpty()) {
                Long id = mStore.tokens.get(token);
                user = id == null ? null : mStore.user(id);
                if (user == null) {
                    throw ApiError.http(401, "token expired");
                }
            } else if (basic != null && basic.startsWith("Basic ")) {
                String[] pair = new String(Base64.getDecoder().decode(basic.substring(6).trim()),
                        StandardCharsets.UTF_8).split(":", 2);
                user = mStore.user(pair[0]);
                if (user == null || pair.length < 2 || !pair[1].equals(user.get("password"))) {
                    throw ApiError.http(401, "wrong credentials");
                }
            }
            if (user == null && required) {
                throw ApiError.http(401, "unauthorized");
            }
            return user;
        }
    }

    private final int mPort;
    private final Store mStore;
    private final Map<String, Route> mRoutes = new LinkedHashMap<>();
    private final Map<String, Route> mPrefixRoutes = new LinkedHashMap<>();
    private HttpServer mServer;
    private ExecutorService mExecutor;

    public StubServer(int port, String seedPath) throws Exception {
        mPort = port;
        mStore = new Store(seedPath);
        new Accounts(mStore).register(mRoutes, mPrefixRoutes);
        new Adverts(mStore).register(mRoutes, mPrefixRoutes);
        new Messages(mStore).register(mRoutes, mPrefixRoutes);
    }

    public StubServer(int port) throws Exception {
        this(port, DEFAULT_SEED);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StubServer server = new StubServer(port, args.length > 1 ? args[1] : DEFAULT_SEED);
        server.start();
        System.out.println("Replacement backend listening on " + server.getStore().base);
    }

    public Store getStore() {
        return mStore;
    }

    /** Origin the app should use, e.g. http://127.0.0.1:18080. */
    public String getUrl() {
        return mStore.base;
    }

    public void start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", mPort), 0);
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.createContext("/", this::serve);
        mServer.start();
        mStore.base = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mExecutor.shutdownNow();
            mServer = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Object result;
        int status = 200;
        try {
            Req req = new Req(exchange, mStore);
            Route route = mRoutes.get(req.path);
            if (route == null) {
                route = mPrefixRoutes.entrySet().stream().filter(e -> req.path.startsWith(e.getKey()))
                        .map(Map.Entry::getValue).findFirst().orElse(r -> {
                            throw ApiError.http(404, "no such path: " + r.path);
                        });
            }
            synchronized (mStore) {
                result = route.handle(req);
            }
        } catch (ApiError e) {
            status = e.mStatus;
            result = e.mBody;
        } catch (Exception e) {
            status = 500;
            result = Util.map("error", String.valueOf(e));
            e.printStackTrace();
        }
        try (OutputStream out = exchange.getResponseBody()) {
            if (result instanceof Raw raw) {
                exchange.getResponseHeaders().set("Content-Type", raw.contentType());
                if (raw.location() != null) {
                    exchange.getResponseHeaders().set("Location", raw.location());
                }
                exchange.sendResponseHeaders(raw.status(), raw.bytes().length);
                out.write(raw.bytes());
            } else {
                byte[] bytes = Params.JSON.writeValueAsBytes(result);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                out.write(bytes);
            }
        }
    }
}
