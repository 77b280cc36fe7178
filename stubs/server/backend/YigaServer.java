// Stand-in for the app's backend, which is not in the project: a small in-memory HTTP server that
// answers every call the app makes (see ServerUtils), seeded from data.json beside it. Expiry dates
// in the data are days from the server's start. Start it on its own with a port as the argument.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YigaServer {
    private final HttpServer http;
    private final LocalDate today = LocalDate.now();
    private final JSONObject data;
    private final List<JSONObject> users = new ArrayList<>();
    private final Map<String, Integer> tokens = new HashMap<>();
    private final Set<String> buddies = new HashSet<>();   // "a-b" with a < b
    private final Set<String> requests = new HashSet<>();  // "from-to"
    private final Map<Integer, Set<Integer>> uses = new HashMap<>(); // item id -> user ids
    private final Map<String, byte[]> images = new HashMap<>();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        new YigaServer(port);
        System.out.println("Yiga stand-in server on http://localhost:" + port + "/");
    }

    public YigaServer(int port) throws IOException, JSONException {
        data = new JSONObject(new String(read(YigaServer.class.getResourceAsStream("data.json")), StandardCharsets.UTF_8));
        JSONArray seeded = data.getJSONArray("users");
        for (int i = 0; i < seeded.length(); i++) {
            JSONObject user = seeded.getJSONObject(i);
            users.add(user);
            if (user.has("picture")) {
                images.put(pictureOf(user.getInt("id")), read(YigaServer.class.getResourceAsStream("images/" + user.getString("picture"))));
            }
        }
        for (JSONArray pair : arrays(data.getJSONArray("buddies"))) {
            buddies.add(pair(pair.getInt(0), pair.getInt(1)));
        }
        for (JSONArray pair : arrays(data.getJSONArray("requests"))) {
            requests.add(pair.getInt(0) + "-" + pair.getInt(1));
        }
        for (JSONObject item : objects(data.getJSONArray("items"))) {
            Set<Integer> ids = new HashSet<>();
            JSONArray seededUses = item.optJSONArray(item.getString("type").equals("event") ? "attending" : "using");
            for (int i = 0; seededUses != null && i < seededUses.length(); i++) {
                ids.add(seededUses.getInt(i));
            }
            uses.put(item.getInt("id"), ids);
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (path.startsWith("/images/")) {
                String name = path.substring("/images/".length());
                byte[] image = images.get(name);
                if (image == null && !name.contains("..")) {
                    InputStream in = YigaServer.class.getResourceAsStream("images/" + name);
                    image = in == null ? null : read(in);
                }
                send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
                return;
            }
            Map<String, String> form = parse(new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8));
            JSONObject answer = answer(path.startsWith("/api/") ? path.substring(5) : path, form);
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject answer(String call, Map<String, String> form) throws JSONException {
        switch (call) {
            case "login": {
                JSONObject user = userByEmail(form.get("email"));
                if (user == null || !user.getString("password").equals(form.get("password"))) {
                    return fail("Wrong email or password");
                }
                return signedIn(user);
            }
            case "register": {
                if (blank(form.get("email")) || blank(form.get("password")) || blank(form.get("first_name")) || blank(form.get("last_name"))) {
                    return fail("Please fill in all fields");
                }
                if (userByEmail(form.get("email")) != null) {
                    return fail("This email is already registered");
                }
                int id = users.size() + 1;
                JSONObject user = new JSONObject().put("id", id).put("email", form.get("email"))
                        .put("password", form.get("password")).put("first_name", form.get("first_name"))
                        .put("last_name", form.get("last_name")).put("dob", form.get("dob")).put("gender", form.get("gender"))
                        .put("island_id", Integer.parseInt(form.get("island"))).put("yiga_number", "YG-" + (1000 + id));
                users.add(user);
                return signedIn(user);
            }
            case "forgot":
                return userByEmail(form.get("email")) == null ? fail("No account with that email") : ok();
        }

        Integer me = tokens.get(form.get("token"));
        if (me == null || !String.valueOf(me).equals(form.get("user"))) {
            return fail("Invalid token");
        }
        String id = form.get("id");
        switch (call) {
            case "categories": {
                LocalDate date = form.containsKey("date") ? LocalDate.parse(form.get("date")) : null;
                JSONArray categories = new JSONArray();
                for (JSONObject category : objects(data.getJSONArray("categories"))) {
                    int count = 0;
                    for (JSONObject item : objects(data.getJSONArray("items"))) {
                        if (item.getInt("category") == category.getInt("id") && listed(item, date)) {
                            count++;
                        }
                    }
                    categories.put(new JSONObject().put("id", category.getInt("id")).put("name", category.getString("name")).put("count", count));
                }
                int onToday = 0;
                for (JSONObject item : objects(data.getJSONArray("items"))) {
                    if (item.getString("type").equals("event") && expiry(item).equals(today)) {
                        onToday++;
                    }
                }
                return ok().put("categories", categories).put("pending_requests", requestsTo(me).size()).put("events_on_today", onToday);
            }
            case "events": {
                int category = Integer.parseInt(form.get("category"));
                LocalDate date = category == -2 ? today : form.containsKey("date") ? LocalDate.parse(form.get("date")) : null;
                String search = form.containsKey("search") ? form.get("search").toLowerCase() : null;
                JSONArray items = new JSONArray();
                for (JSONObject item : objects(data.getJSONArray("items"))) {
                    if (item.getString("type").equals(form.get("type")) && listed(item, date)
                            && (category < 0 || item.getInt("category") == category)
                            && (search == null || item.getString("title").toLowerCase().contains(search)
                            || business(item.getInt("business")).getString("company_name").toLowerCase().contains(search))) {
                        items.put(item(item, me, true));
                    }
                }
                if (items.length() > 0) {
                    for (JSONObject ad : objects(data.getJSONArray("ads"))) {
                        items.put(new JSONObject().put("type", "ad").put("id", ad.getInt("id"))
                                .put("image", ad.getString("image")).put("hyperlink", ad.getString("hyperlink")));
                    }
                }
                return ok().put("items", items);
            }
            case "attending": {
                JSONArray items = new JSONArray();
                for (JSONObject item : objects(data.getJSONArray("items"))) {
                    if (listed(item, null) && uses.get(item.getInt("id")).contains(Integer.parseInt(id))) {
                        items.put(item(item, me, true));
                    }
                }
                return ok().put("items", items);
            }
            case "event/buddies":
            case "offer/buddies": {
                JSONArray list = new JSONArray();
                for (int user : uses.getOrDefault(Integer.parseInt(id), new HashSet<Integer>())) {
                    if (buddies.contains(pair(me, user))) {
                        list.put(user(user, me));
                    }
                }
                return ok().put(call.startsWith("event") ? "attending" : "using", list);
            }
            case "event/use":
            case "offer/use": {
                JSONObject item = itemById(Integer.parseInt(id));
                if (item == null || !call.startsWith(item.getString("type")) || !listed(item, null)) {
                    return fail("This is no longer available");
                }
                Set<Integer> using = uses.get(item.getInt("id"));
                if (!using.remove(me)) {
                    using.add(me);
                }
                return ok();
            }
            case "buddies":
            case "requests": {
                JSONArray list = new JSONArray();
                for (JSONObject user : users) {
                    int other = user.getInt("id");
                    if (call.equals("buddies") ? other != me && buddies.contains(pair(me, other)) : requestsTo(me).contains(other)) {
                        list.put(user(other, me));
                    }
                }
                return ok().put("buddies", list);
            }
            case "users/search": {
                String query = form.getOrDefault("query", "").toLowerCase();
                JSONArray list = new JSONArray();
                for (JSONObject user : users) {
                    String name = user.getString("first_name") + " " + user.getString("last_name");
                    if (user.getInt("id") != me && name.toLowerCase().contains(query)) {
                        list.put(user(user.getInt("id"), me));
                    }
                }
                return ok().put("users", list);
            }
            case "buddy/request": {
                int other = Integer.parseInt(id);
                if (other == me || userById(other) == null) {
                    return fail("User not found");
                }
                if (buddies.contains(pair(me, other))) {
                    return fail("You are already buddies");
                }
                if (requests.contains(me + "-" + other) || requests.contains(other + "-" + me)) {
                    return fail("A request has already been sent");
                }
                requests.add(me + "-" + other);
                return ok();
            }
            case "buddy/accept":
            case "buddy/reject":
                if (!requests.remove(id + "-" + me)) {
                    return fail("No such request");
                }
                if (call.equals("buddy/accept")) {
                    buddies.add(pair(me, Integer.parseInt(id)));
                }
                return ok();
            case "buddy/remove":
                return buddies.remove(pair(me, Integer.parseInt(id))) ? ok() : fail("You are not buddies");
            case "island/categories":
                return ok().put("categories", data.getJSONArray("island_categories"));
            case "island/businesses": {
                int category = Integer.parseInt(form.get("category"));
                JSONArray list = new JSONArray();
                for (JSONObject business : objects(data.getJSONArray("businesses"))) {
                    if (business.getInt("island_category") == category) {
                        list.put(business(business, me));
                    }
                }
                for (JSONObject ad : objects(data.getJSONArray("ads"))) {
                    if (ad.optInt("island_category") == category) {
                        list.put(new JSONObject().put("type", "ad").put("image", ad.getString("image"))
                                .put("company_web_address", ad.getString("hyperlink")));
                    }
                }
                return ok().put("businesses", list);
            }
            case "picture":
                try {
                    images.put(pictureOf(me), Base64.getDecoder().decode(form.getOrDefault("image", "")));
                } catch (IllegalArgumentException e) {
                    return fail("Not a picture");
                }
                return ok();
            case "geocode": {
                JSONArray results = new JSONArray();
                String address = form.getOrDefault("address", "").toLowerCase();
                for (JSONObject place : objects(data.getJSONArray("places"))) {
                    if (results.length() == 0 && address.contains(place.getString("name").toLowerCase())) {
                        results.put(new JSONObject().put("geometry", new JSONObject().put("location",
                                new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng")))));
                    }
                }
                return ok().put("results", results);
            }
            default:
                return fail("Unknown call " + call);
        }
    }

    private JSONObject signedIn(JSONObject user) throws JSONException {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.getInt("id"));
        JSONObject island = null;
        for (JSONObject candidate : objects(data.getJSONArray("islands"))) {
            if (candidate.getInt("id") == user.getInt("island_id")) {
                island = candidate;
            }
        }
        return ok().put("user", user.getInt("id")).put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name")).put("island", island == null ? "" : island.getString("name"))
                .put("island_id", user.getInt("island_id")).put("yiga_number", user.getString("yiga_number")).put("token", token);
    }

    /** Not past its expiry; with a date, events of that day and offers still valid on it. */
    private boolean listed(JSONObject item, LocalDate date) throws JSONException {
        LocalDate expiry = expiry(item);
        if (expiry.isBefore(today)) {
            return false;
        }
        if (date == null) {
            return true;
        }
        return item.getString("type").equals("event") ? expiry.equals(date) : !expiry.isBefore(date);
    }

    private LocalDate expiry(JSONObject item) throws JSONException {
        return today.plusDays(item.getInt("expires"));
    }

    private JSONObject item(JSONObject item, int me, boolean withOwner) throws JSONException {
        JSONObject business = business(item.getInt("business"));
        String category = "";
        for (JSONObject candidate : objects(data.getJSONArray("categories"))) {
            if (candidate.getInt("id") == item.getInt("category")) {
                category = candidate.getString("name");
            }
        }
        boolean used = uses.get(item.getInt("id")).contains(me);
        JSONObject json = new JSONObject().put("type", item.getString("type")).put("id", item.getInt("id"))
                .put("title", item.getString("title")).put("expiry_date", expiry(item).toString()).put("category", category)
                .put("description", item.getString("description")).put("terms_conditions", item.getString("terms_conditions"))
                .put("image", business.getString("image"));
        if (item.getString("type").equals("event")) {
            json.put("attending", used);
        } else {
            json.put("using", used).put("limited_time", item.getBoolean("limited_time"));
        }
        if (withOwner) {
            json.put("owner", business(business, me));
        }
        return json;
    }

    private JSONObject business(JSONObject business, int me) throws JSONException {
        JSONObject json = new JSONObject(business.toString()).put("type", "vendor");
        JSONArray events = new JSONArray();
        JSONArray offers = new JSONArray();
        for (JSONObject item : objects(data.getJSONArray("items"))) {
            if (item.getInt("business") == business.getInt("id") && listed(item, null)) {
                (item.getString("type").equals("event") ? events : offers).put(item(item, me, false));
            }
        }
        return json.put("vendor_events", events).put("vendor_offers", offers);
    }

    private JSONObject user(int id, int me) throws JSONException {
        JSONObject user = userById(id);
        int eventUses = 0;
        int offerUses = 0;
        for (JSONObject item : objects(data.getJSONArray("items"))) {
            if (uses.get(item.getInt("id")).contains(id)) {
                if (item.getString("type").equals("event")) {
                    eventUses++;
                } else {
                    offerUses++;
                }
            }
        }
        int count = 0;
        for (JSONObject other : users) {
            if (buddies.contains(pair(id, other.getInt("id")))) {
                count++;
            }
        }
        return new JSONObject().put("id", id).put("first_name", user.getString("first_name"))
                .put("last_name", user.getString("last_name")).put("image", pictureOf(id))
                .put("offer_uses", offerUses).put("event_uses", eventUses).put("buddies", count)
                .put("are_buddies", buddies.contains(pair(me, id)));
    }

    private Set<Integer> requestsTo(int me) {
        Set<Integer> from = new HashSet<>();
        for (String request : requests) {
            String[] ids = request.split("-");
            if (Integer.parseInt(ids[1]) == me) {
                from.add(Integer.parseInt(ids[0]));
            }
        }
        return from;
    }

    private JSONObject userByEmail(String email) throws JSONException {
        for (JSONObject user : users) {
            if (user.getString("email").equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private JSONObject userById(int id) throws JSONException {
        for (JSONObject user : users) {
            if (user.getInt("id") == id) {
                return user;
            }
        }
        return null;
    }

    private JSONObject itemById(int id) throws JSONException {
        for (JSONObject item : objects(data.getJSONArray("items"))) {
            if (item.getInt("id") == id) {
                return item;
            }
        }
        return null;
    }

    private JSONObject business(int id) throws JSONException {
        for (JSONObject business : objects(data.getJSONArray("businesses"))) {
            if (business.getInt("id") == id) {
                return business;
            }
        }
        return null;
    }

    private static String pictureOf(int user) {
        return "user/" + user + "/profile.png";
    }

    private static String pair(int a, int b) {
        return Math.min(a, b) + "-" + Math.max(a, b);
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("success", true);
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message);
    }

    private static List<JSONObject> objects(JSONArray array) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONObject(i));
        }
        return list;
    }

    private static List<JSONArray> arrays(JSONArray array) throws JSONException {
        List<JSONArray> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getJSONArray(i));
        }
        return list;
    }

    private static Map<String, String> parse(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        in.close();
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
