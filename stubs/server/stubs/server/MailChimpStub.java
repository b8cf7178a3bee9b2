// Stand-in for MailChimp's list-members API, written for local runs and tests: it keeps the members
// the app sends in memory.
package stubs.server;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * POST /3.0/lists/{list}/members with {email_address, status, merge_fields}: 200 and the member,
 * or 400 with a "detail" text for a bad address or a member the list already has.
 */
final class MailChimpStub implements HttpHandler {
    /** Members by list id and lower-case address. */
    private final Map<String, JsonObject> members = new LinkedHashMap<>();

    /**
     * Any list id in the path is accepted and no API key is checked, while MailChimp answers 404
     * for an unknown list and 401 without credentials.
     */
    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String[] parts = ex.getRequestURI().getPath().split("/");
            if (!"POST".equals(ex.getRequestMethod()) || parts.length != 5 || !"members".equals(parts[4])) {
                TournamentServer.send(ex, 404, "application/json", error("Resource Not Found", 404, "The requested resource could not be found."));
                return;
            }
            JsonObject body = Json.parse(TournamentServer.readAll(ex));
            String email = Json.str(body, "email_address").trim();
            if (!email.matches("[^@\\s]+@[^@\\s]+")) {
                TournamentServer.send(ex, 400, "application/json", error("Invalid Resource", 400, "Please provide a valid email address."));
                return;
            }
            String key = parts[3] + "|" + email.toLowerCase(Locale.ROOT);
            JsonObject member = new JsonObject();
            member.addProperty("id", md5(email.toLowerCase(Locale.ROOT)));
            member.addProperty("email_address", email);
            // A missing status becomes subscribed here, while MailChimp requires status on this
            // request and refuses it without one.
            member.addProperty("status", body.has("status") ? Json.str(body, "status") : "subscribed");
            JsonObject merge = Json.obj(body, "merge_fields");
            member.add("merge_fields", merge == null ? new JsonObject() : merge);
            member.addProperty("list_id", parts[3]);
            synchronized (members) {
                if (members.containsKey(key)) {
                    TournamentServer.send(ex, 400, "application/json", error("Member Exists", 400, email + " is already a list member."));
                    return;
                }
                members.put(key, member);
            }
            TournamentServer.send(ex, 200, "application/json", member.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    List<JsonObject> members() {
        synchronized (members) {
            List<JsonObject> copy = new ArrayList<>();
            for (JsonObject m : members.values()) {
                copy.add(m.deepCopy());
            }
            return copy;
        }
    }

    private static byte[] error(String title, int status, String detail) {
        JsonObject e = new JsonObject();
        e.addProperty("title", title);
        e.addProperty("status", status);
        e.addProperty("detail", detail);
        return e.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
