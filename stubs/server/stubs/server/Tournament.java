// Stand-in for the tournament game server, written for local runs and tests: the built-in fixture
// (one tournament, one session, a few tables) and the per-table game state kept in memory.
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

/**
 * Every table plays the same boards 1..TOTAL in order with fixed pairs, so one board's results can be
 * compared across tables. Not thread-safe: the server calls it under its own lock.
 */
final class Tournament {
    static final String TOURNAMENT_ID = "TOUR1";
    static final String TOURNAMENT_NAME = "Club Pairs";
    static final String SESSION_ID = "SES1";
    static final String SESSION_NAME = "Evening session";
    static final String CLUB = "Local Club";
    static final int TABLES = 4;
    static final int ROUNDS = 2;
    static final int BOARDS = 3;
    static final int TOTAL = ROUNDS * BOARDS;

    private static final String SUITS = "SHDC";
    private static final String RANKS = "AKQJT98765432";
    /** The usual 16-board vulnerability cycle. */
    private static final String[] VULN = {"None", "NS", "EW", "All", "NS", "EW", "All", "None",
            "EW", "All", "None", "NS", "All", "None", "NS", "EW"};
    private static final String[] SURNAMES = {"Adams", "Baker", "Clark", "Davis", "Evans", "Foster", "Garcia", "Hughes"};

    static final class Table {
        final int num;
        final String id;
        /** Tablet ids from the request's id parameter; "" when nobody is linked. */
        String master = "";
        String secondary = "";
        String dealerState;
        int masterUiState = -1;
        /** Boards done (played or skipped); the current board is played + 1. */
        int played;
        String partialBid = "";
        final JsonObject teamNS;
        final JsonObject teamEW;
        /** Merged State per board number; index 0 unused. */
        final JsonObject[] states = new JsonObject[TOTAL + 1];
        /** The State of each finished board, by board number. */
        final Map<Integer, JsonObject> results = new TreeMap<>();

        Table(int num) {
            this.num = num;
            this.id = "TBL" + num;
            teamNS = team(num, SURNAMES[num - 1], player(num * 10 + 1, "Nora", num, 'N'), player(num * 10 + 2, "Sam", num, 'S'));
            teamEW = team(TABLES + num, SURNAMES[TABLES + num - 1], player(num * 10 + 3, "Erik", num, 'E'), player(num * 10 + 4, "Wendy", num, 'W'));
        }
    }

    final Map<String, Table> tables = new LinkedHashMap<>();
    /** Everybody in the fixture as first seated, for the player search. */
    final List<JsonObject> directory = new ArrayList<>();
    /** Keys a test adds to every game header (SesionType, LeaveTournamentOption ...). */
    final JsonObject gameExtras = new JsonObject();
    /** The Wait a test puts on a board number ({WaitID, WaitText, ServerWait, HoldCards}), at every table. */
    final Map<Integer, JsonObject> waits = new TreeMap<>();
    /** Board numbers whose wait the tournament director has released. */
    final Set<Integer> released = new HashSet<>();
    /** The teacher's data a test sets per board number (FinalBid, BidStr, SuggestedLeadCard, Comment...). */
    final Map<Integer, JsonObject> teachings = new TreeMap<>();
    /** Tournaments created with 5000 (Fast & Easy): ID, Name, GameType, Tables. */
    final List<JsonObject> created = new ArrayList<>();

    Tournament() {
        for (int t = 1; t <= TABLES; t++) {
            Table table = new Table(t);
            tables.put(table.id, table);
            for (JsonObject team : new JsonObject[] {table.teamNS, table.teamEW}) {
                for (JsonElement p : team.getAsJsonArray("Players")) {
                    directory.add(p.getAsJsonObject().deepCopy());
                }
            }
        }
    }

    // ---- fixture pieces ----

    private static JsonObject player(int member, String first, int table, char seat) {
        String surname = SURNAMES[seat == 'N' || seat == 'S' ? table - 1 : TABLES + table - 1];
        JsonObject p = new JsonObject();
        p.addProperty("Name", first + " " + surname);
        p.addProperty("UserID", "U" + member);
        p.addProperty("MemberNum", member);
        p.addProperty("PlayerType", 1);
        p.addProperty("State", 0);
        p.addProperty("Email", first.toLowerCase(Locale.ROOT) + "." + surname.toLowerCase(Locale.ROOT) + "@club.example");
        p.addProperty("PlayingAtTableNumber", String.valueOf(table));
        p.addProperty("PlaySeat", String.valueOf(seat));
        return p;
    }

    private static JsonObject team(int teamNum, String surname, JsonObject ne, JsonObject sw) {
        JsonObject t = new JsonObject();
        t.addProperty("TeamNum", String.valueOf(teamNum));
        t.addProperty("Title", "Pair " + teamNum + " (" + surname + ")");
        t.addProperty("PNE", ne.get("MemberNum").getAsString());
        t.addProperty("PSW", sw.get("MemberNum").getAsString());
        JsonArray players = new JsonArray();
        players.add(ne);
        players.add(sw);
        t.add("Players", players);
        return t;
    }

    /** 104 characters: 13 cards each for N, E, S, W, a fixed shuffle per board number. */
    static String deal(int board) {
        List<String> cards = new ArrayList<>();
        for (char s : SUITS.toCharArray()) {
            for (char r : RANKS.toCharArray()) {
                cards.add("" + r + s);
            }
        }
        Collections.shuffle(cards, new Random(7919L * board));
        StringBuilder sb = new StringBuilder();
        for (int hand = 0; hand < 4; hand++) {
            List<String> h = new ArrayList<>(cards.subList(hand * 13, hand * 13 + 13));
            h.sort((a, b) -> cardOrder(a) - cardOrder(b));
            for (String c : h) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int cardOrder(String card) {
        return SUITS.indexOf(card.charAt(1)) * 13 + RANKS.indexOf(card.charAt(0));
    }

    static String dealer(int board) {
        return String.valueOf("NESW".charAt((board - 1) % 4));
    }

    static String vuln(int board) {
        return VULN[(board - 1) % 16];
    }

    static int round(int board) {
        return (board - 1) / BOARDS + 1;
    }

    static String boardId(Table t, int board) {
        return t.id + "-B" + board;
    }

    // ---- lookups ----

    Table table(String id) {
        return id == null ? null : tables.get(id);
    }

    /** Board number of boardId at this table, or 0. */
    static int board(Table t, String boardId) {
        for (int n = 1; n <= TOTAL; n++) {
            if (boardId(t, n).equals(boardId)) {
                return n;
            }
        }
        return 0;
    }

    Table tableOfBoard(String boardId) {
        for (Table t : tables.values()) {
            if (board(t, boardId) != 0) {
                return t;
            }
        }
        return null;
    }

    // ---- JSON the app parses ----

    /** The tablet setup the tournament asks for: 0 one tablet, 1 primary and secondary. */
    int gameMode;

    JsonObject tournaments() {
        JsonArray list = new JsonArray();
        list.add(tournamentEntry(TOURNAMENT_ID, TOURNAMENT_NAME, gameMode));
        for (JsonObject c : created) {
            list.add(tournamentEntry(c.get("ID").getAsString(), c.get("Name").getAsString(), 0));
        }
        JsonObject reply = new JsonObject();
        reply.add("Tournaments", list);
        return reply;
    }

    private static JsonObject tournamentEntry(String id, String name, int gameMode) {
        JsonObject t = new JsonObject();
        t.addProperty("ID", id);
        t.addProperty("Name", name);
        t.addProperty("gameMode", gameMode);
        t.addProperty("ForeignOrg", "0");
        t.addProperty("TourType", 0);
        return t;
    }

    /** 5000: a new tournament from the request's Name, GameType and TablesCount; the reply echoes it with its ID. */
    JsonObject create(JsonObject req) {
        JsonObject c = new JsonObject();
        c.addProperty("ID", "FE" + (created.size() + 1));
        c.addProperty("Name", Json.str(req, "Name"));
        c.addProperty("GameType", Json.integer(req, "GameType", 0));
        c.addProperty("Tables", Json.integer(req, "TablesCount", 0));
        created.add(c);
        return c.deepCopy();
    }

    /** Linked and LinkedAsSlave are seen from the asking tablet; TabletID is the primary tablet. */
    JsonObject sessions(String tournamentId, String tablet) {
        JsonArray sessions = new JsonArray();
        if (TOURNAMENT_ID.equals(tournamentId)) {
            JsonArray list = new JsonArray();
            for (Table t : tables.values()) {
                list.add(tableEntry(t.id, t.num, t.master, !t.master.isEmpty() && t.master.equals(tablet),
                        !t.secondary.isEmpty() && t.secondary.equals(tablet)));
            }
            sessions.add(sessionEntry(SESSION_ID, SESSION_NAME, list));
        }
        for (JsonObject c : created) {
            if (c.get("ID").getAsString().equals(tournamentId)) {
                JsonArray list = new JsonArray();
                for (int n = 1; n <= c.get("Tables").getAsInt(); n++) {
                    list.add(tableEntry(tournamentId + "-T" + n, n, "", false, false));
                }
                sessions.add(sessionEntry(tournamentId + "-S1", "Session 1", list));
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("Sessions", sessions);
        return reply;
    }

    private static JsonObject tableEntry(String id, int num, String tabletId, boolean linked, boolean linkedAsSlave) {
        JsonObject o = new JsonObject();
        o.addProperty("ID", id);
        o.addProperty("Name", String.valueOf(num));
        o.addProperty("TabletID", tabletId);
        o.addProperty("Linked", linked);
        o.addProperty("LinkedAsSlave", linkedAsSlave);
        return o;
    }

    private static JsonObject sessionEntry(String id, String name, JsonArray tables) {
        JsonObject s = new JsonObject();
        s.addProperty("ID", id);
        s.addProperty("Name", name);
        s.add("Tables", tables);
        return s;
    }

    /** A tablet sits at one table: linking drops its other links. */
    void link(Table t, boolean asMaster, String tablet) {
        for (Table o : tables.values()) {
            if (o.master.equals(tablet)) {
                o.master = "";
            }
            if (o.secondary.equals(tablet)) {
                o.secondary = "";
            }
        }
        if (asMaster) {
            t.master = tablet;
        } else {
            t.secondary = tablet;
        }
    }

    /**
     * The full game header with CB = board played + 1 and NB = the one after. With full (GetGame)
     * the boards carry their stored State and BoardList lists every board; replies to updates leave
     * State out, so they never overwrite what the tablet has changed meanwhile.
     */
    JsonObject game(Table t, boolean full) {
        JsonObject g = new JsonObject();
        g.addProperty("Name", TOURNAMENT_NAME);
        g.addProperty("Table", "T" + t.num);
        g.addProperty("TableName", String.valueOf(t.num));
        g.addProperty("TableNum", String.valueOf(t.num));
        g.addProperty("TourID", TOURNAMENT_ID);
        g.addProperty("SessionID", SESSION_ID);
        g.addProperty("TableID", t.id);
        g.addProperty("NumberOfTables", TABLES);
        g.addProperty("Rounds", String.valueOf(ROUNDS));
        g.addProperty("Boards", String.valueOf(BOARDS));
        g.addProperty("BoardsPlayed", String.valueOf(t.played));
        g.addProperty("BoardsLeftToPlay", TOTAL - t.played);
        g.addProperty("SesionType", 0);
        g.addProperty("ScoreType", 1);
        g.addProperty("EjectCardMethod", 0);
        g.addProperty("ServerSyncTime", "0");
        g.addProperty("ShowResultsAfterPlay", true);
        g.addProperty("ShowSessionResultsAfterPlay", true);
        g.addProperty("EnterLeadCard", true);
        g.addProperty("EnterContract", true);
        g.addProperty("EnterResult", true);
        g.addProperty("ShowDDGrid", false);
        g.addProperty("TrickEnterMethod", 0);
        g.addProperty("EjectCardControlledByTablet", 0);
        g.addProperty("ReadyForSwap", false);
        g.addProperty("PartialBidStr", t.partialBid);
        for (Map.Entry<String, JsonElement> e : gameExtras.entrySet()) {
            g.add(e.getKey(), e.getValue().deepCopy());
        }
        if (t.played < TOTAL) {
            g.add("CB", board(t, t.played + 1, full));
        }
        if (t.played + 1 < TOTAL) {
            g.add("NB", board(t, t.played + 2, full));
        }
        if (full) {
            JsonArray list = new JsonArray();
            for (int n = 1; n <= TOTAL; n++) {
                list.add(board(t, n, false));
            }
            g.add("BoardList", list);
        }
        return g;
    }

    private JsonObject board(Table t, int n, boolean withState) {
        JsonObject b = new JsonObject();
        b.addProperty("BoardID", boardId(t, n));
        b.addProperty("PlaySequenceNumber", String.valueOf(n));
        b.addProperty("Board", String.valueOf((n - 1) % BOARDS + 1));
        b.addProperty("BoardNum", String.valueOf(n));
        b.addProperty("Round", String.valueOf(round(n)));
        b.addProperty("BoardIndex", n);
        b.addProperty("Dealer", dealer(n));
        b.addProperty("Vuln", vuln(n));
        b.addProperty("Distr", deal(n));
        b.add("TeamNS", t.teamNS.deepCopy());
        b.add("TeamEW", t.teamEW.deepCopy());
        b.add("TeamN", single(seated(t.teamNS, "PNE")));
        b.add("TeamE", single(seated(t.teamEW, "PNE")));
        b.add("TeamS", single(seated(t.teamNS, "PSW")));
        b.add("TeamW", single(seated(t.teamEW, "PSW")));
        b.add("Permissions", new JsonObject());
        if (waits.containsKey(n)) {
            b.add("Wait", waits.get(n).deepCopy());
        }
        if (withState && t.states[n] != null) {
            b.add("State", t.states[n].deepCopy());
        }
        return b;
    }

    /** The team of one seat, for individual play. */
    private static JsonObject single(JsonObject player) {
        JsonObject t = new JsonObject();
        t.addProperty("TeamNum", "0");
        t.addProperty("Title", player == null ? "" : player.get("Name").getAsString());
        JsonArray players = new JsonArray();
        if (player != null) {
            players.add(player.deepCopy());
        }
        t.add("Players", players);
        return t;
    }

    /** The team's player whose MemberNum is named by key (PNE or PSW), or null. */
    static JsonObject seated(JsonObject team, String key) {
        String member = team.get(key).getAsString();
        for (JsonElement p : team.getAsJsonArray("Players")) {
            if (p.getAsJsonObject().get("MemberNum").getAsString().equals(member)) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    // ---- game progress ----

    /** Merges the keys of state into the board's stored State and returns it. */
    JsonObject mergeState(Table t, int n, JsonObject state) {
        if (t.states[n] == null) {
            t.states[n] = new JsonObject();
        }
        if (state != null) {
            for (Map.Entry<String, JsonElement> e : state.entrySet()) {
                t.states[n].add(e.getKey(), e.getValue());
            }
            if (state.has("PartialBidStr") && n == t.played + 1) {
                t.partialBid = state.get("PartialBidStr").getAsString();
            }
        }
        return t.states[n];
    }

    /** Stores the finished board once, however often it is sent, and moves past it. */
    void boardDone(Table t, int n, JsonObject state) {
        JsonObject result = mergeState(t, n, state).deepCopy();
        result.addProperty("BoardID", boardId(t, n));
        result.addProperty("BoardNum", n);
        result.addProperty("RoundNum", round(n));
        t.results.put(n, result);
        if (n > t.played) {
            t.played = n;
            t.partialBid = "";
        }
    }

    /** Marks boards 1..last that have no result as not played and moves past them. */
    void skipUpTo(Table t, int last) {
        last = Math.min(last, TOTAL);
        for (int n = 1; n <= last; n++) {
            if (!t.results.containsKey(n)) {
                JsonObject skipped = new JsonObject();
                skipped.addProperty("NotPlayed", true);
                skipped.addProperty("BoardID", boardId(t, n));
                skipped.addProperty("BoardNum", n);
                skipped.addProperty("RoundNum", round(n));
                t.results.put(n, skipped);
            }
        }
        if (last > t.played) {
            t.played = last;
            t.partialBid = "";
        }
    }

    /** Makes board n current again: its result is dropped. */
    void undoSkip(Table t, int n) {
        t.results.remove(n);
        t.played = n - 1;
        t.partialBid = "";
    }

    /** Adds a substitute to the table's N-S (ns) or E-W pair; a swap (1006) can seat it. */
    void addPlayer(Table t, boolean ns, int member, String first) {
        (ns ? t.teamNS : t.teamEW).getAsJsonArray("Players").add(player(member, first, t.num, ns ? 'N' : 'E'));
    }

    /** Seats the given members (PN_N, PN_S, PN_E, PN_W; absent keys keep their seat). */
    void changePlayers(Table t, JsonObject request) {
        seat(t.teamNS, "PNE", request, "PN_N", 'N', t.num);
        seat(t.teamNS, "PSW", request, "PN_S", 'S', t.num);
        seat(t.teamEW, "PNE", request, "PN_E", 'E', t.num);
        seat(t.teamEW, "PSW", request, "PN_W", 'W', t.num);
    }

    private static void seat(JsonObject team, String key, JsonObject request, String requestKey, char seat, int table) {
        if (!request.has(requestKey)) {
            return;
        }
        team.addProperty(key, request.get(requestKey).getAsString());
        JsonObject p = seated(team, key);
        if (p != null) {
            p.addProperty("PlaySeat", String.valueOf(seat));
            p.addProperty("PlayingAtTableNumber", String.valueOf(table));
        }
    }

    /**
     * Puts the registered person on the seat Pos (0 N, 1 E, 2 S, 3 W): the seated player keeps
     * its MemberNum and takes the new name. Returns an error text, or "" on success.
     */
    String register(JsonObject request) {
        Table t = tableOfBoard(Json.str(request, "BoardID"));
        int pos = Json.integer(request, "Pos", -1);
        if (t == null || pos < 0 || pos > 3) {
            return "Unknown board or seat";
        }
        JsonObject team = pos == 0 || pos == 2 ? t.teamNS : t.teamEW;
        JsonObject p = seated(team, pos < 2 ? "PNE" : "PSW");
        if (p == null) {
            return "Nobody is seated there";
        }
        String email = Json.str(request, "Email");
        String login = Json.str(request, "NumberLogin");
        String name = (Json.str(request, "FirstName") + " " + Json.str(request, "LastName")).trim();
        JsonObject known = null;
        for (JsonObject d : directory) {
            if (!login.isEmpty() && (login.equals(d.get("MemberNum").getAsString()) || login.equals(d.get("UserID").getAsString()))) {
                known = d;
            }
        }
        if (name.isEmpty()) {
            name = known != null ? known.get("Name").getAsString() : !email.isEmpty() ? email : login.isEmpty() ? "" : "Player " + login;
        }
        if (name.isEmpty()) {
            return "Nothing to register";
        }
        p.addProperty("Name", name);
        p.addProperty("Email", email.isEmpty() && known != null ? known.get("Email").getAsString() : email);
        p.addProperty("UserID", known != null ? known.get("UserID").getAsString() : "R" + p.get("MemberNum").getAsString());
        p.addProperty("PlayerType", email.contains("@") ? 3 : 1);
        return "";
    }

    JsonObject search(String partialName) {
        String needle = partialName.toLowerCase(Locale.ROOT);
        JsonArray found = new JsonArray();
        for (JsonObject d : directory) {
            if (found.size() < 20 && d.get("Name").getAsString().toLowerCase(Locale.ROOT).contains(needle)) {
                JsonObject u = new JsonObject();
                u.addProperty("ID", d.get("UserID").getAsString());
                u.addProperty("Name", d.get("Name").getAsString());
                u.addProperty("Email", d.get("Email").getAsString());
                JsonArray clubs = new JsonArray();
                clubs.add(CLUB);
                u.add("Clubs", clubs);
                JsonObject m = new JsonObject();
                m.addProperty("MemberID", d.get("MemberNum").getAsString());
                m.addProperty("ID", d.get("UserID").getAsString());
                // The federation's code, as the app maps it to a registration type.
                m.addProperty("Org", "DBF");
                JsonArray ms = new JsonArray();
                ms.add(m);
                u.add("Memberships", ms);
                found.add(u);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("Results", found);
        return reply;
    }

    // ---- results ----

    /** NS score of a stored result, or null when the board was not played or has no contract. */
    static Integer nsScore(JsonObject result, int n) {
        if (result == null || Json.bool(result, "NotPlayed")) {
            return null;
        }
        String contract = Json.str(result, "Contract").toUpperCase(Locale.ROOT);
        if (contract.length() < 2) {
            return null;
        }
        char declarer = contract.charAt(0);
        int level = Character.isDigit(contract.charAt(1)) ? contract.charAt(1) - '0' : 0;
        if (level < 1 || level > 7 || contract.length() < 3) {
            return 0;
        }
        String tricks = Json.str(result, "Tricks");
        if (tricks.isEmpty()) {
            return null;
        }
        boolean ns = declarer == 'N' || declarer == 'S';
        String v = vuln(n);
        boolean vul = v.equals("All") || v.equals("NS") && ns || v.equals("EW") && !ns;
        int doubled = contract.endsWith("XX") ? 2 : contract.endsWith("X") ? 1 : 0;
        int taken;
        try {
            taken = Integer.parseInt(tricks);
        } catch (NumberFormatException e) {
            return null;
        }
        int score = score(level, contract.charAt(2), doubled, vul, taken);
        return ns ? score : -score;
    }

    /** Duplicate score for the declarer. strain is C, D, H, S or N; doubled 0, 1 or 2. */
    static int score(int level, char strain, int doubled, boolean vul, int tricks) {
        int need = 6 + level;
        if (tricks < need) {
            int down = need - tricks;
            if (doubled == 0) {
                return -down * (vul ? 100 : 50);
            }
            int penalty = vul ? 200 + (down - 1) * 300 : 100 + Math.min(down - 1, 2) * 200 + Math.max(down - 3, 0) * 300;
            return -penalty * doubled;
        }
        int perTrick = strain == 'C' || strain == 'D' ? 20 : 30;
        int contractPoints = (level * perTrick + (strain == 'N' ? 10 : 0)) * (doubled == 0 ? 1 : doubled * 2);
        int score = contractPoints + (contractPoints >= 100 ? (vul ? 500 : 300) : 50);
        if (level == 6) {
            score += vul ? 750 : 500;
        } else if (level == 7) {
            score += vul ? 1500 : 1000;
        }
        int over = tricks - need;
        return score + doubled * 50 + (doubled == 0 ? over * perTrick : over * doubled * (vul ? 200 : 100));
    }

    /** NS scores of board n by table, for the tables that played it. */
    private Map<Table, Integer> scores(int n) {
        Map<Table, Integer> scores = new LinkedHashMap<>();
        for (Table t : tables.values()) {
            Integer s = nsScore(t.results.get(n), n);
            if (s != null) {
                scores.put(t, s);
            }
        }
        return scores;
    }

    /** Matchpoints for NS: 2 per score beaten, 1 per tie. */
    private static int nsPoints(Map<Table, Integer> scores, Table t) {
        int points = 0;
        for (Map.Entry<Table, Integer> e : scores.entrySet()) {
            if (e.getKey() != t) {
                points += Integer.compare(scores.get(t), e.getValue()) + 1;
            }
        }
        return points;
    }

    private static double nsPercent(Map<Table, Integer> scores, Table t) {
        int top = 2 * (scores.size() - 1);
        return top == 0 ? 50.0 : 100.0 * nsPoints(scores, t) / top;
    }

    private static String pct(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    /** One entry per table that played board n; the reply to GetResults and to the past-results requests. */
    JsonObject results(Table me, int n) {
        Map<Table, Integer> scores = scores(n);
        int top = 2 * (scores.size() - 1);
        JsonArray entries = new JsonArray();
        for (Map.Entry<Table, Integer> e : scores.entrySet()) {
            int ns = e.getValue();
            int points = nsPoints(scores, e.getKey());
            double percent = nsPercent(scores, e.getKey());
            JsonObject entry = new JsonObject();
            entry.addProperty("TableNum", e.getKey().num);
            entry.addProperty("board_number", String.valueOf(n));
            entry.addProperty("Contract", serverContract(e.getKey().results.get(n)));
            entry.addProperty("Count", "1");
            entry.addProperty("NSScore", ns > 0 ? String.valueOf(ns) : "");
            entry.addProperty("EWScore", ns < 0 ? String.valueOf(-ns) : "");
            entry.addProperty("NSPoint", String.valueOf(points));
            entry.addProperty("EWPoint", String.valueOf(top - points));
            entry.addProperty("Percentage", pct(percent));
            entry.addProperty("CombiPercentage", pct(percent) + "/" + pct(100 - percent));
            entries.add(entry);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("DistNum", n);
        reply.addProperty("RoundNum", round(n));
        reply.addProperty("ExpandFrequencyTables", 0);
        Integer mine = scores.get(me);
        reply.addProperty("MyContract", mine == null ? "-" : serverContract(me.results.get(n)));
        // Written like the entries' NSScore: the results dialog compares the two.
        reply.addProperty("MyNSScore", mine == null ? "-" : mine > 0 ? String.valueOf(mine) : "");
        reply.add("FreqEntry", entries);
        return reply;
    }

    /**
     * The server's form of a stored contract: level, strain, doubles, then declarer ("4HXS"), or PASS. The
     * tablet sends the declarer first ("S4HX", "P00" when passed out).
     */
    private static String serverContract(JsonObject result) {
        String c = Json.str(result, "Contract");
        if (c.length() < 3) {
            return c;
        }
        return c.charAt(1) == '0' ? "PASS" : c.substring(1) + c.charAt(0);
    }

    /** Average NS percentage over the boards the table played, or -1 when it played none. */
    private double sessionPercent(Table t) {
        double sum = 0;
        int count = 0;
        for (int n = 1; n <= TOTAL; n++) {
            Map<Table, Integer> scores = scores(n);
            if (scores.containsKey(t)) {
                sum += nsPercent(scores, t);
                count++;
            }
        }
        return count == 0 ? -1 : sum / count;
    }

    /** The session result of the table's two pairs, ranked against the other tables' pairs. */
    JsonObject finalResult(Table me) {
        double ns = sessionPercent(me);
        int nsRank = 1;
        int ewRank = 1;
        for (Table t : tables.values()) {
            double other = sessionPercent(t);
            if (t != me && other >= 0 && ns >= 0) {
                nsRank += other > ns ? 1 : 0;
                ewRank += other < ns ? 1 : 0;
            }
        }
        String nsText = ns < 0 ? "" : pct(ns);
        String ewText = ns < 0 ? "" : pct(100 - ns);
        JsonObject r = new JsonObject();
        for (String seat : new String[] {"N", "S"}) {
            r.addProperty(seat + "_Percentage", nsText);
            r.addProperty(seat + "_Rank", String.valueOf(nsRank));
        }
        for (String seat : new String[] {"E", "W"}) {
            r.addProperty(seat + "_Percentage", ewText);
            r.addProperty(seat + "_Rank", String.valueOf(ewRank));
        }
        r.addProperty("NS_Percentage", nsText);
        r.addProperty("EW_Percentage", ewText);
        r.addProperty("NS_Rank", String.valueOf(nsRank));
        r.addProperty("Ew_Rank", String.valueOf(ewRank));
        int missing = TOTAL - me.results.size();
        r.addProperty("MissingText", missing > 0 ? missing + " boards not finished" : "");
        return r;
    }

    // ---- teaching ----

    JsonObject teachData(String boardId) {
        Table t = tableOfBoard(boardId);
        int n = t == null ? 0 : board(t, boardId);
        JsonObject d = new JsonObject();
        d.addProperty("BoardID", boardId);
        d.addProperty("BidStr", "");
        d.addProperty("FinalBid", "");
        d.addProperty("SuggestedLeadCard", "");
        d.addProperty("WinnerOfTrick", "");
        d.addProperty("CommentBoard", n == 0 ? "" : "Board " + n);
        d.addProperty("PreText", "");
        d.addProperty("PostText", "");
        if (n != 0) {
            String deal = deal(n);
            JsonObject distr = new JsonObject();
            distr.addProperty("Board", String.valueOf(n));
            distr.addProperty("Dealer", dealer(n));
            distr.addProperty("Vuln", vuln(n));
            distr.addProperty("DistStr", deal);
            for (int hand = 0; hand < 4; hand++) {
                JsonObject suits = new JsonObject();
                for (char s : SUITS.toCharArray()) {
                    StringBuilder ranks = new StringBuilder();
                    for (int c = hand * 26; c < hand * 26 + 26; c += 2) {
                        if (deal.charAt(c + 1) == s) {
                            ranks.append(deal.charAt(c));
                        }
                    }
                    suits.addProperty(String.valueOf(s), ranks.toString());
                }
                distr.add(String.valueOf("NESW".charAt(hand)), suits);
            }
            d.add("Distr", distr);
            for (Map.Entry<String, JsonElement> e : teachings.getOrDefault(n, new JsonObject()).entrySet()) {
                d.add(e.getKey(), e.getValue());
            }
        }
        return d;
    }

    /** The first board's data at the top level, the others under their BoardID. */
    JsonObject teachBatch(JsonArray boardIds) {
        JsonObject reply = new JsonObject();
        for (int i = 0; boardIds != null && i < boardIds.size(); i++) {
            JsonObject d = teachData(boardIds.get(i).getAsString());
            if (i == 0) {
                for (Map.Entry<String, JsonElement> e : d.entrySet()) {
                    reply.add(e.getKey(), e.getValue());
                }
            } else {
                reply.add(boardIds.get(i).getAsString(), d);
            }
        }
        return reply;
    }
}
