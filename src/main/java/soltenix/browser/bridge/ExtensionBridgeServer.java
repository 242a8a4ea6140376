/*
 * Loopback HTTP bridge that relays commands from engine threads to browser extensions that
 * long-poll for them. execute or executeOnClient puts a command with a fresh id into the chosen
 * client's queue and registers a future under that id in pending. The extension's /poll takes the
 * command from the queue, and its /reply completes the future, which wakes the waiting caller. The
 * clients and pending maps are shared between caller threads and the server's handler threads.
 * Clients register through /connect and are dropped lazily by liveClients once they stop polling.
 */
package soltenix.browser.bridge;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import soltenix.core.logging.Log;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The loopback HTTP server the browser extension connects to. Port: system property
 * soltenix.bridge.port or environment variable SOLTENIX_BRIDGE_PORT, default 17345 (0 takes a free
 * port). Protocol, all JSON:
 * POST /connect {browserName, profileId} -> {clientId};
 * GET /poll?clientId=X -> 200 {id, method, params}, or 204 when no command came within 20 s;
 * POST /reply?clientId=X {id, result} or {id, error: {code, message}} -> 204.
 * An unknown client id gets 404. GET /wake answers the page a launched browser opens.
 */
public class ExtensionBridgeServer {
    private static final int DEFAULT_PORT = 17345;
    /**
     * A /poll request is held this long before it is answered with 204, so a client that keeps
     * polling refreshes lastSeen at least every 20 s.
     */
    private static final long POLL_WAIT_MS = 20_000;
    /**
     * A client counts as gone only after 60 s without a finished poll or reply, and only while no
     * poll is in flight: three times the poll wait.
     */
    private static final long STALE_CLIENT_MS = 60_000;
    /**
     * Set only after start succeeded, so a failed start leaves it null and the next getInstance
     * tries again.
     */
    private static ExtensionBridgeServer instance;

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Client> clients = new ConcurrentHashMap<>();
    /**
     * Futures of commands that await a reply, keyed by command id; an entry lives only while
     * executeOnClient waits.
     */
    private final Map<String, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();
    private HttpServer server;

    /**
     * One connected extension: its queue of commands not yet handed out, lastSeen as epoch
     * milliseconds, and polling, the number of /poll requests currently blocked on the queue.
     */
    private static final class Client {
        final String clientId = UUID.randomUUID().toString();
        final String browserName;
        final String profileId;
        final BlockingQueue<Map<String, Object>> commands = new LinkedBlockingQueue<>();
        /**
         * volatile because handler threads write it while caller threads read it in liveClients.
         */
        volatile long lastSeen = System.currentTimeMillis();
        /**
         * A counter rather than a flag, because two overlapping polls from one client may both be
         * waiting.
         */
        final AtomicInteger polling = new AtomicInteger();

        Client(String browserName, String profileId) {
            this.browserName = browserName;
            this.profileId = profileId;
        }
    }

    protected ExtensionBridgeServer() {}

    /**
     * synchronized so that concurrent first calls create and start only one server.
     */
    public static synchronized ExtensionBridgeServer getInstance() {
        if (instance == null) {
            ExtensionBridgeServer bridge = new ExtensionBridgeServer();
            bridge.start();
            instance = bridge;
        }
        return instance;
    }

    private void start() {
        // The system property wins over the environment variable; a value of 0 binds a free port,
        // which getBaseUrl then reports.
        String port = System.getProperty("soltenix.bridge.port", System.getenv("SOLTENIX_BRIDGE_PORT"));
        try {
            // Bound to the loopback address only; a backlog of 0 leaves the connection queue size
            // to the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),
                port != null ? Integer.parseInt(port.trim()) : DEFAULT_PORT), 0);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot start the extension bridge on port " + port, e);
        }
        // A cached pool gives each blocking poll its own thread for up to 20 s, so replies never
        // queue behind polls. Handler threads are daemons and never hold the JVM open on their
        // own.
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "extension-bridge");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
        Log.info("ExtensionBridgeServer", "Extension bridge listening on " + getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Each call also evicts stale clients, because it goes through liveClients.
     */
    public List<Map<String, Object>> listClients() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Client client : liveClients()) {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("clientId", client.clientId);
            entry.put("browserName", client.browserName);
            entry.put("profileId", client.profileId);
            result.add(entry);
        }
        return result;
    }

    /**
     * Waits up to the timeout for a client with the profile id (when given), else with the browser
     * name, or the only client when params allow allowSingleClientFallback, then runs the command on it.
     */
    public Object execute(String profileId, String browserName, String method, Map<String, Object> params,
                          Duration timeout) {
        // One deadline covers both the wait for a matching client and the command itself. For
        // example, with a 5 s timeout and a client that appears after 2 s, the command gets the
        // remaining 3 s, and never less than 1 ms.
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        boolean singleFallback = params != null && Boolean.TRUE.equals(params.get("allowSingleClientFallback"));
        while (true) {
            List<Client> live = liveClients();
            for (Client client : live) {
                // A given profile id decides alone and the browser name is then ignored. Browser
                // names match ignoring case. With neither, a client matches only under the
                // single-client fallback and only while exactly one live client exists. When
                // several clients fit, the first one in map order wins.
                boolean matches = profileId != null ? profileId.equals(client.profileId)
                    : browserName != null ? browserName.equalsIgnoreCase(client.browserName)
                    : singleFallback && live.size() == 1;
                if (matches) {
                    return executeOnClient(client.clientId, method, params,
                        Duration.ofMillis(Math.max(1, deadline - System.currentTimeMillis())));
                }
            }
            // The deadline is checked after a full scan, so even a zero timeout gets one look at
            // the clients before failing.
            if (System.currentTimeMillis() >= deadline) {
                throw new ExtensionCommandException("NO_EXTENSION_CLIENT", "No browser extension connected for "
                    + (profileId != null ? "profile " + profileId : browserName != null ? browserName : "this session")
                    + " within " + timeout.toMillis() + " ms");
            }
            // Rescans the client list every 50 ms until a client matches or the deadline passes.
            pause(50);
        }
    }

    public Object executeOnClient(String clientId, String method, Map<String, Object> params, Duration timeout) {
        // A null clientId is treated as unknown rather than passed to the map, since
        // ConcurrentHashMap rejects null keys.
        Client client = clientId != null ? clients.get(clientId) : null;
        if (client == null) {
            throw new ExtensionCommandException("UNKNOWN_CLIENT", "Browser extension client " + clientId + " is not connected");
        }
        String id = UUID.randomUUID().toString();
        Map<String, Object> command = new LinkedHashMap<>();
        command.put("id", id);
        command.put("method", method);
        // Null params become an empty map, so the extension always receives a params object.
        command.put("params", params != null ? params : Map.of());
        CompletableFuture<Map<String, Object>> reply = new CompletableFuture<>();
        // The future is registered before the command is queued, so even an immediate reply finds
        // it.
        pending.put(id, reply);
        client.commands.add(command);
        Map<String, Object> answer;
        try {
            answer = reply.get(timeout.toMillis(), TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // The command is withdrawn so a later poll cannot deliver it. If it was already
            // polled, its late reply finds no pending entry and is dropped.
            client.commands.remove(command);
            throw new ExtensionCommandException("COMMAND_TIMEOUT",
                method + " got no reply from the browser extension within " + timeout.toMillis() + " ms");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExtensionCommandException("INTERRUPTED", method + " was interrupted");
        } catch (ExecutionException e) {
            throw new IllegalStateException(e.getCause());
        } finally {
            // Removing the entry in every outcome keeps pending from filling with abandoned
            // commands.
            pending.remove(id);
        }
        // An error object in the reply becomes an ExtensionCommandException with the extension's
        // code and message; otherwise the result field is returned, which is null when absent.
        if (answer.get("error") instanceof Map) {
            Map<?, ?> error = (Map<?, ?>) answer.get("error");
            throw new ExtensionCommandException(String.valueOf(error.get("code")), String.valueOf(error.get("message")));
        }
        return answer.get("result");
    }

    /** Drops the clients that stopped polling. */
    private List<Client> liveClients() {
        long now = System.currentTimeMillis();
        // A client with a poll in flight is never evicted, however old its lastSeen is.
        clients.values().removeIf(client -> client.polling.get() == 0 && now - client.lastSeen > STALE_CLIENT_MS);
        // A copy, so callers iterate a stable list while handlers add or remove clients.
        return new ArrayList<>(clients.values());
    }

    private void handle(HttpExchange exchange) throws IOException {
        // try-with-resources closes the exchange after every branch, including when JSON parsing
        // throws.
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getQuery();
            // Only a query that begins with clientId= is recognised, and the id is everything
            // after those 9 characters. So clientId=abc&x=1 yields abc&x=1, which matches no
            // client.
            Client client = query != null && query.startsWith("clientId=") ? clients.get(query.substring(9)) : null;
            // /wake and /connect come before the client check because neither carries a client id.
            if (path.equals("/wake")) {
                respond(exchange, 200, "text/html", ("<!DOCTYPE html><html><head><title>Extension bridge</title></head>"
                    + "<body><p>The browser extension bridge is running.</p></body></html>").getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/connect") && exchange.getRequestMethod().equals("POST")) {
                Map<?, ?> hello = json.readValue(exchange.getRequestBody(), Map.class);
                // Missing fields give null names; such a client can then be matched only by the
                // single-client fallback or by its clientId.
                Client connected = new Client(stringOrNull(hello.get("browserName")), stringOrNull(hello.get("profileId")));
                clients.put(connected.clientId, connected);
                Log.info("ExtensionBridgeServer", "Extension connected: " + connected.browserName + " (" + connected.clientId + ")");
                respond(exchange, 200, "application/json", json.writeValueAsBytes(Map.of("clientId", connected.clientId)));
            } else if (client == null) {
                respond(exchange, 404, "text/plain", "unknown client or path".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/poll")) {
                // Raising polling before blocking keeps liveClients from evicting this client in
                // the middle of its wait.
                client.polling.incrementAndGet();
                Map<String, Object> command;
                try {
                    command = client.commands.poll(POLL_WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    command = null;
                } finally {
                    client.polling.decrementAndGet();
                    // lastSeen is stamped when the poll ends, whether a command came or not.
                    client.lastSeen = System.currentTimeMillis();
                }
                if (command == null) respond(exchange, 204, null, null);
                else respond(exchange, 200, "application/json", json.writeValueAsBytes(command));
            } else if (path.equals("/reply") && exchange.getRequestMethod().equals("POST")) {
                @SuppressWarnings("unchecked")
                Map<String, Object> answer = json.readValue(exchange.getRequestBody(), Map.class);
                // A reply whose id has no pending future, because it timed out or is unknown, is
                // ignored but still answered with 204.
                CompletableFuture<Map<String, Object>> waiting = pending.get(String.valueOf(answer.get("id")));
                if (waiting != null) waiting.complete(answer);
                client.lastSeen = System.currentTimeMillis();
                respond(exchange, 204, null, null);
            } else {
                respond(exchange, 404, "text/plain", "unknown path".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    private static void respond(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        if (contentType != null) exchange.getResponseHeaders().set("Content-Type", contentType);
        // A length of -1 tells HttpServer that no body follows, as a 204 response requires.
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) exchange.getResponseBody().write(body);
    }

    private static String stringOrNull(Object value) {
        return value != null ? value.toString() : null;
    }

    /**
     * Turns an interrupt during the wait for a client into an INTERRUPTED
     * ExtensionCommandException, restoring the interrupt flag first.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new ExtensionCommandException("INTERRUPTED", "Interrupted while waiting for a browser extension");
        }
    }
}
