// Stand-in for the tournament game server (and, on another path, MailChimp), written for local runs
// and tests. It answers the app's framed commands on POST /protocol from a small built-in fixture.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Start with {@code java stubs.server.TournamentServer [port]} (default 81; the app always calls
 * port 81 on the host in its custom server setting), or from a test with {@link #start(int)}.
 * Listens on the loopback address only. MailChimp is served on /3.0/lists/{list}/members.
 */
public final class TournamentServer {
    public static final int DEFAULT_PORT = 81;
    public static final String TOURNAMENT_ID = Tournament.TOURNAMENT_ID;
    public static final String SESSION_ID = Tournament.SESSION_ID;
    public static final int TABLES = Tournament.TABLES;
    public static final int ROUNDS = Tournament.ROUNDS;
    public static final int BOARDS = Tournament.BOARDS;

    /** What the app's Wi-Fi speed test downloads with GET /protocol. */
    private static final byte[] SPEED_TEST = new byte[256 * 1024];
    /** Where the AppStatus JSON starts in a 7777 request: after the dealer's status block. */
    private static final int STATUS_BLOCK = 109;
    private static final String[] UI_STATES = {"UI_START", "UI_BIDDING", "UI_LEAD", "UI_TRICKS", "UI_APPROVE",
            "UI_EDIT_BIDDING", "UI_EDIT_LEAD", "UI_EDIT_TRICKS", "", "UI_CONTRACT"};

    /** One chunk of a 2001 upload. */
    public static final class Upload {
        public final String name;
        public final boolean lastBatch;
        /** The SimpleFileInfo JSON sent with the chunk. */
        public final JsonObject info;
        public final byte[] data;

        Upload(JsonObject info, byte[] data) {
            this.name = Json.str(info, "Name");
            this.lastBatch = Json.bool(info, "LastBatch");
            this.info = info;
            this.data = data;
        }
    }

    private final HttpServer http;
    private final ExecutorService pool;
    private final MailChimpStub mailChimp = new MailChimpStub();
    private final Tournament tournament = new Tournament();
    private final JsonObject config = new JsonObject();
    private final List<Integer> received = new ArrayList<>();
    private final List<Upload> uploads = new ArrayList<>();
    private byte[] apk = new byte[0];

    public static void main(String[] args) throws IOException {
        TournamentServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("Tournament game server stand-in: http://127.0.0.1:" + server.port() + "/protocol");
    }

    /** Starts listening on 127.0.0.1:port (0 picks a free port). */
    public static TournamentServer start(int port) throws IOException {
        return new TournamentServer(port);
    }

    private TournamentServer(int port) throws IOException {
        config.addProperty("ConfigID", 1);
        config.addProperty("StatusInterval", 15000);
        config.addProperty("DeviceClub", Tournament.CLUB);
        config.addProperty("AllowUnlinkTable", true);
        config.addProperty("AllowPublicResults", true);
        // A real server always sends the dealer polling period; without it the app polls every 0 ms.
        JsonObject logParams = new JsonObject();
        logParams.addProperty("UpdateFrequency", 3.0);
        config.add("LogParams", logParams);
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/protocol", this::protocol);
        http.createContext("/3.0/lists/", mailChimp);
        // The control and game servers of a tablet each keep one request in flight.
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    // ---- hooks for tests ----

    /** Raises the AppConfig ConfigID, so the next status reply makes the app apply its config. */
    public synchronized int bumpConfigId() {
        int id = config.get("ConfigID").getAsInt() + 1;
        config.addProperty("ConfigID", id);
        return id;
    }

    /** Sets one key of the AppConfig reply (FindMe, AppUpdate, TestInterval, Blocked, theMessage ...). */
    public synchronized void putConfig(String key, Object value) {
        config.add(key, new Gson().toJsonTree(value));
    }

    /** Sets one key of every game header the server sends (SesionType, LeaveTournamentOption ...). */
    public synchronized void putGame(String key, Object value) {
        tournament.gameExtras.add(key, new Gson().toJsonTree(value));
    }

    /**
     * Puts a Wait ({WaitID, WaitText, ServerWait, HoldCards}) on board number n; 4204 answers it not done,
     * with its WaitText, until {@link #releaseWait(int)}.
     */
    public synchronized void putWait(int n, Object wait) {
        tournament.waits.put(n, new Gson().toJsonTree(wait).getAsJsonObject());
    }

    /** Releases the wait on board number n, as the tournament director does; 4204 then answers it done. */
    public synchronized void releaseWait(int n) {
        tournament.released.add(n);
    }

    /**
     * Sets the teacher's data of board number n that 4208 answers (FinalBid in the server's form such as
     * "4SN", BidStr, SuggestedLeadCard, Comment...); keys not set stay empty.
     */
    public synchronized void putTeachData(int n, Object data) {
        tournament.teachings.put(n, new Gson().toJsonTree(data).getAsJsonObject());
    }

    /** Finishes board number n at another table with the given State (Contract, Tricks ...), as its tablet would. */
    public synchronized void boardDone(String tableId, int n, Object state) {
        tournament.boardDone(table(tableId), n, new Gson().toJsonTree(state).getAsJsonObject());
    }

    /** The tournament's gameMode in the 1001 reply: 0 one tablet, 1 primary and secondary. */
    public synchronized void setGameMode(int mode) {
        tournament.gameMode = mode;
    }

    /** The tournaments created with 5000 (Fast & Easy): ID, Name, GameType, Tables. */
    public synchronized List<JsonObject> createdTournaments() {
        List<JsonObject> copy = new ArrayList<>();
        for (JsonObject c : tournament.created) {
            copy.add(c.deepCopy());
        }
        return copy;
    }

    /** Adds a substitute to the N-S (ns) or E-W pair of the table, so the swap asks who plays. */
    public synchronized void addTeamPlayer(String tableId, boolean ns, int member, String firstName) {
        tournament.addPlayer(table(tableId), ns, member, firstName);
    }

    /** The primary tablet's id linked to the table, "" when none. */
    public synchronized String linkedTablet(String tableId) {
        return table(tableId).master;
    }

    /** The secondary tablet's id linked to the table, "" when none. */
    public synchronized String linkedSecondary(String tableId) {
        return table(tableId).secondary;
    }

    /** The board state stored by BoardDone (or a skip) per board number. */
    public synchronized Map<Integer, JsonObject> results(String tableId) {
        Map<Integer, JsonObject> copy = new TreeMap<>();
        for (Map.Entry<Integer, JsonObject> e : table(tableId).results.entrySet()) {
            copy.put(e.getKey(), e.getValue().deepCopy());
        }
        return copy;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public List<JsonObject> mailChimpMembers() {
        return mailChimp.members();
    }

    /** Every ServerCmd received, in order. */
    public synchronized List<Integer> receivedCommands() {
        return new ArrayList<>(received);
    }

    /** The bytes 2002 (app download) returns. */
    public synchronized void setApk(byte[] bytes) {
        apk = bytes.clone();
    }

    private Tournament.Table table(String tableId) {
        Tournament.Table t = tournament.table(tableId);
        if (t == null) {
            throw new IllegalArgumentException("No table " + tableId);
        }
        return t;
    }

    // ---- HTTP ----

    private void protocol(HttpExchange ex) throws IOException {
        try {
            if ("GET".equals(ex.getRequestMethod())) {
                send(ex, 200, "application/octet-stream", SPEED_TEST);
                return;
            }
            Packet request = Packet.parse(readAll(ex));
            if (request == null) {
                send(ex, 400, "text/plain", "No valid packet".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(ex, 200, "application/octet-stream", Packet.reply(request.number, answer(request.payload, tablet(ex))));
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The reply payload: the request's ServerCmd, then the reply data. */
    private byte[] answer(byte[] payload, String tablet) {
        if (payload.length < 4) {
            return new byte[0];
        }
        int cmd = ByteBuffer.wrap(payload, 0, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
        byte[] data = Arrays.copyOfRange(payload, 4, payload.length);
        byte[] reply;
        synchronized (this) {
            received.add(cmd);
            reply = handle(cmd, data, tablet);
        }
        return ByteBuffer.allocate(4 + reply.length).order(ByteOrder.LITTLE_ENDIAN).putInt(cmd).put(reply).array();
    }

    /** The tablet's id, from the id query parameter. */
    private static String tablet(HttpExchange ex) {
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith("id=")) {
                try {
                    return URLDecoder.decode(pair.substring(3), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return "";
    }

    static byte[] readAll(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---- commands ----

    private static byte[] utf8(Object json) {
        return String.valueOf(json).getBytes(StandardCharsets.UTF_8);
    }

    /** 14201, 14202, 11007 and 17777 (secondary tablet) are handled as 4201, 4202, 1007 and 7777. */
    private byte[] handle(int cmd, byte[] data, String tablet) {
        int base = cmd == 14201 || cmd == 14202 || cmd == 11007 || cmd == 17777 ? cmd - 10000 : cmd;
        switch (base) {
            case 7777:
                return utf8(status(data, cmd == 17777));
            case 1001:
                return utf8(tournament.tournaments());
            case 1002:
                return utf8(tournament.sessions(Json.str(Json.parse(data), "TournamentID"), tablet));
            case 2001:
                return utf8(upload(data));
            case 2002:
                return apk.clone();
            case 9999:
                return utf8("Board marked as played");
            case 2003:
            case 7786:
            case 8401:
                // Binary payloads (machine stats, crash file, deal statistics); their replies are not read.
                return utf8("{}");
            default:
                return utf8(tableCommand(base, Json.parse(data), tablet));
        }
    }

    private JsonObject status(byte[] data, boolean secondary) {
        JsonObject status = Json.parse(data.length > STATUS_BLOCK ? Arrays.copyOfRange(data, STATUS_BLOCK, data.length) : new byte[0]);
        Tournament.Table t = tournament.table(Json.str(status, "tableId"));
        if (t != null && !secondary && status.has("UIState")) {
            t.masterUiState = Json.integer(status, "UIState", -1);
        }
        JsonObject reply = config.deepCopy();
        // A secondary tablet's screen follows the primary's.
        if (secondary && t != null && t.masterUiState >= 0 && t.masterUiState < UI_STATES.length) {
            reply.addProperty("UIState", UI_STATES[t.masterUiState]);
        }
        return reply;
    }

    /** Layout: int32 LE JSON length, SimpleFileInfo JSON, then the chunk. */
    private JsonObject upload(byte[] data) {
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int jsonLength = data.length >= 4 ? in.getInt() : 0;
        JsonObject reply = new JsonObject();
        if (jsonLength < 0 || 4 + jsonLength > data.length) {
            reply.addProperty("Success", false);
            reply.addProperty("LastBatch", false);
            return reply;
        }
        JsonObject info = Json.parse(Arrays.copyOfRange(data, 4, 4 + jsonLength));
        uploads.add(new Upload(info, Arrays.copyOfRange(data, 4 + jsonLength, data.length)));
        reply.addProperty("Success", true);
        reply.addProperty("LastBatch", Json.bool(info, "LastBatch"));
        return reply;
    }

    /** Commands with a JSON request; most name the table by TableID. */
    private JsonObject tableCommand(int cmd, JsonObject req, String tablet) {
        Tournament.Table t = tournament.table(Json.str(req, "TableID"));
        int board = t == null ? 0 : Tournament.board(t, Json.str(req, "BoardID"));
        if (board == 0 && t != null) {
            board = Json.integer(req, "BoardNum", 0);
        }
        JsonObject reply = new JsonObject();
        switch (cmd) {
            case 1004:
                String error = tournament.register(req);
                reply.addProperty("Succes", error.isEmpty());
                reply.addProperty("ErrorStr", error);
                return reply;
            case 1012:
                return tournament.search(Json.str(req, "PartialName"));
            case 5000:
                return tournament.create(req);
            case 4208:
                return tournament.teachData(Json.str(req, "BoardID"));
            case 4212:
                return tournament.teachBatch(req.has("Boards") && req.get("Boards").isJsonArray() ? req.getAsJsonArray("Boards") : null);
            case 4204:
                JsonObject wait = tournament.waits.get(board);
                boolean held = wait != null && !tournament.released.contains(board);
                reply.addProperty("WaitDone", !held);
                reply.addProperty("InfoText", held ? Json.str(wait, "WaitText") : "");
                reply.addProperty("PollDelay", "1000");
                return reply;
            default:
                break;
        }
        if (t == null) {
            return reply;
        }
        switch (cmd) {
            case 1003:
                tournament.link(t, Json.bool(req, "linkAsMaster"), tablet);
                return reply;
            case 1010:
                t.master = "";
                t.secondary = "";
                reply.addProperty("Succes", true);
                return reply;
            case 4201:
                return tournament.game(t, true);
            case 4202:
            case 24202:
                if (board >= 1 && board <= Tournament.TOTAL) {
                    tournament.mergeState(t, board, Json.obj(req, "State"));
                }
                return cmd == 4202 ? tournament.game(t, false) : success(reply);
            case 4203:
            case 24203:
                if (board >= 1 && board <= Tournament.TOTAL) {
                    tournament.boardDone(t, board, Json.obj(req, "State"));
                }
                return cmd == 4203 ? tournament.game(t, false) : success(reply);
            case 1006:
                tournament.changePlayers(t, req);
                return tournament.game(t, false);
            case 1007:
            case 1009:
                return tournament.game(t, false);
            case 1005:
                int asked = req.has("BoardNum") ? Json.integer(req, "BoardNum", 0) : Json.integer(req, "DistNum", t.played);
                return tournament.results(t, asked);
            case 1008:
                return tournament.finalResult(t);
            case 4205:
                tournament.skipUpTo(t, Tournament.TOTAL);
                return success(reply);
            case 4210:
                tournament.skipUpTo(t, Json.integer(req, "RoundNum", Tournament.round(t.played + 1)) * Tournament.BOARDS);
                return tournament.game(t, false);
            case 4211:
                if (board >= 1) {
                    tournament.undoSkip(t, board);
                }
                return tournament.game(t, false);
            case 1011:
                t.dealerState = Json.str(req, "dealerState");
                return reply;
            case 11011:
                if (t.dealerState != null) {
                    reply.addProperty("dealerState", t.dealerState);
                }
                return reply;
            default:
                // 4209, 7778, 3333 and anything unknown: nothing to answer.
                return reply;
        }
    }

    private static JsonObject success(JsonObject reply) {
        reply.addProperty("Success", true);
        return reply;
    }
}
