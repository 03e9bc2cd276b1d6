/*
 * Stand-in for the app's PHP backend, which is not part of this repository: the scripts under
 * BASE_URL, answering from the in-memory state that earlier calls made, and the push transport's
 * outbox, where each push waits for the token's device as Firebase Cloud Messaging would carry it.
 */
package zensatec.datesmart.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BackendStandIn {

    private static final String CONFIRMED = "Confirmed";
    private static final String UNKNOWN_USER = "This user does not exist";

    /** One request as it arrived: the script's name and its parameters. */
    public static class Request {
        public final String script;
        public final Map<String, String> params;

        Request(String script, Map<String, String> params) {
            this.script = script;
            this.params = params;
        }
    }

    /** One push: the token it goes to and its data. */
    public static class Push {
        public final String token;
        public final Map<String, String> data;

        Push(String token, Map<String, String> data) {
            this.token = token;
            this.data = data;
        }
    }

    private static class User {
        String password, token, room;
        int gender, orientation = -1, discoverability = -1, profilePicture = 128513;
        final Set<String> blocked = new LinkedHashSet<>(), matched = new LinkedHashSet<>();
    }

    private static class Topic {
        final String name;
        final long time;
        int upcount, downcount;
        String lastMessage = "";
        final JSONArray messages = new JSONArray();

        Topic(String name, long time) {
            this.name = name;
            this.time = time;
        }
    }

    private final HttpServer mServer;
    private final Map<String, User> mUsers = new HashMap<>();
    private final Map<String, Topic> mTopics = new LinkedHashMap<>();
    private final List<Push> mOutbox = new ArrayList<>();
    private final List<Request> mRequests = new ArrayList<>();

    /** Starts the stand-in on the host, port and path that baseUrl names. */
    public static BackendStandIn start(String baseUrl) throws IOException {
        return new BackendStandIn(URI.create(baseUrl));
    }

    private BackendStandIn(URI baseUrl) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(baseUrl.getHost(), baseUrl.getPort()), 0);
        final String path = baseUrl.getPath();
        mServer.createContext(path, exchange -> handle(exchange, exchange.getRequestURI().getPath().substring(path.length())));
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public synchronized List<Request> requests() {
        return new ArrayList<>(mRequests);
    }

    /** Takes the pushes waiting for the token out of the outbox, oldest first. */
    public synchronized List<Push> takePushes(String token) {
        List<Push> pushes = new ArrayList<>();
        for (Push push : new ArrayList<>(mOutbox)) {
            if (push.token.equals(token)) {
                mOutbox.remove(push);
                pushes.add(push);
            }
        }
        return pushes;
    }

    private void handle(HttpExchange exchange, String script) throws IOException {
        int status = 200;
        String body;
        try {
            body = answer(script, parse(exchange.getRequestURI().getRawQuery()));
        } catch (Exception e) {
            status = 500;
            body = e.toString();
        }
        if (body == null) {
            status = 404;
            body = "No such script: " + script;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                String name = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
            }
        }
        return params;
    }

    private synchronized String answer(String script, Map<String, String> p) throws JSONException {
        mRequests.add(new Request(script, p));
        String username = p.get("username");
        User user = mUsers.get(username);
        switch (script) {
            case "RegisterUser.php":
                if (user != null) {
                    return "The username " + username + " is already taken";
                }
                user = new User();
                user.password = p.get("password");
                user.token = p.get("token");
                user.gender = Integer.parseInt(p.get("gender"));
                mUsers.put(username, user);
                return CONFIRMED;
            case "AuthenticateUser.php":
                if (user == null || !user.password.equals(p.get("password"))) {
                    return "The username or the password is wrong";
                }
                user.token = p.get("token");
                return CONFIRMED;
            case "UpdateFCMToken.php":
                if (user == null) {
                    return UNKNOWN_USER;
                }
                user.token = p.get("token");
                return CONFIRMED;
            case "GetProfileInfo.php":
                JSONArray profile = new JSONArray();
                if (user != null) {
                    profile.put(new JSONObject().put("username", username).put("gender", user.gender)
                            .put("orientation", user.orientation).put("discoverability", user.discoverability)
                            .put("profilePicture", user.profilePicture)
                            .put("blocked_users", String.join(",", user.blocked))
                            .put("matched_users", String.join(",", user.matched)));
                }
                return result(profile);
            case "UpdateProfileInfo.php":
                if (user == null) {
                    return UNKNOWN_USER;
                }
                user.gender = Integer.parseInt(p.get("gender"));
                user.orientation = Integer.parseInt(p.get("orientation"));
                user.discoverability = Integer.parseInt(p.get("discoverability"));
                user.profilePicture = Integer.parseInt(p.get("profilePicture"));
                return CONFIRMED;
            case "BlockUser.php":
            case "UnblockUser.php":
                if (user == null) {
                    return UNKNOWN_USER;
                }
                String other = p.get("blocked_user");
                if (script.startsWith("Block")) {
                    user.blocked.add(other);
                } else {
                    user.blocked.remove(other);
                }
                return other;
            case "GetUpcoming.php":
                return upcoming();
            case "SetUpcoming.php":
                String name = p.get("topic_name");
                Topic topic = mTopics.get(name);
                if (topic == null) {
                    topic = new Topic(name, Long.parseLong(p.get("time")));
                    mTopics.put(name, topic);
                }
                int step = "1".equals(p.get("decrement")) ? -1 : 1;
                if ("downcount".equals(p.get("countType"))) {
                    topic.downcount += step;
                } else if ("upcount".equals(p.get("countType"))) {
                    topic.upcount += step;
                }
                return upcoming();
            case "GetTrending.php":
                List<Topic> trending = new ArrayList<>(mTopics.values());
                trending.sort((a, b) -> Integer.compare(b.upcount - b.downcount, a.upcount - a.downcount));
                JSONArray rows = new JSONArray();
                for (Topic t : trending) {
                    rows.put(new JSONObject().put("topic_name", t.name).put("last_message", t.lastMessage)
                            .put("upcount", t.upcount).put("downcount", t.downcount));
                }
                return result(rows);
            case "SetTopicNameForUser.php":
                for (User u : mUsers.values()) {
                    if (u.token != null && u.token.equals(p.get("fcm_token"))) {
                        u.room = p.get("topic_name");
                    }
                }
                topic = mTopics.get(p.get("topic_name"));
                return result(topic == null ? new JSONArray() : topic.messages);
            case "SendMessage.php":
                topic = mTopics.get(p.get("topic_name"));
                if (topic == null) {
                    return "No such topic";
                }
                topic.messages.put(new JSONObject().put("message", p.get("message")).put("username", username)
                        .put("currentTime", p.get("currentTime")).put("profilePicture", p.get("profilePicture")));
                topic.lastMessage = p.get("last_message");
                for (User u : mUsers.values()) {
                    if (topic.name.equals(u.room)) {
                        push(u.token, topic.name, username + ": " + p.get("message"), p.get("profilePicture"));
                    }
                }
                return CONFIRMED;
            case "SendPersonalMessage.php":
                String recipientName = p.get("recipentUsername");
                User recipient = mUsers.get(recipientName);
                if (user == null || recipient == null) {
                    return UNKNOWN_USER;
                }
                user.matched.add(recipientName);
                recipient.matched.add(username);
                if (!recipient.blocked.contains(username)) {
                    push(recipient.token, "Date Smart", "(Private Message) " + username + ": " + p.get("message"), p.get("profilePicture"));
                }
                return CONFIRMED;
            default:
                return null;
        }
    }

    private String upcoming() throws JSONException {
        List<Topic> newestFirst = new ArrayList<>(mTopics.values());
        Collections.reverse(newestFirst);
        newestFirst.sort((a, b) -> Long.compare(b.time, a.time));
        JSONArray rows = new JSONArray();
        for (Topic t : newestFirst) {
            rows.put(new JSONObject().put("topic_name", t.name).put("upcount", t.upcount).put("downcount", t.downcount));
        }
        return result(rows);
    }

    private static String result(JSONArray rows) throws JSONException {
        return new JSONObject().put("result", rows).toString();
    }

    private void push(String token, String title, String body, String icon) throws JSONException {
        Map<String, String> data = new HashMap<>();
        data.put("notification", new JSONObject().put("title", title).put("body", body).put("icon", icon).toString());
        mOutbox.add(new Push(token, data));
    }
}
