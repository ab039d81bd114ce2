// Stand-in for the app's own backend, which can't be had here: sign-in by a texted one-time code,
// contacts, routes and their watchers, as DatabaseManager calls them (form posts, JSON replies).
package io.companionapp.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class BackendStub extends StubServer {
    public static final class User {
        public final int id;
        public final String phone;
        public String countryCode, name, gender, pushToken, deviceType, latitude, longitude;
        private String code;
        private boolean codeUsed;

        User(int id, String phone) {
            this.id = id;
            this.phone = phone;
        }

        Map<String, Object> json() {
            return obj("id", id, "phone_number", phone, "country_code", countryCode, "name", name, "gender", gender,
                    "push_token", pushToken, "device_type", deviceType, "latitude", latitude, "longitude", longitude);
        }
    }

    public record Contact(int id, User owner, String name, String phone) {
        Map<String, Object> json() {
            return obj("id", id, "name", name, "phone_number", phone);
        }
    }

    public static final class Route {
        public final int id;
        public final User owner;
        public final String slug;
        public final List<Contact> contacts;
        /** The route[...] fields as last sent (e.g. "latitude_end", "complete"), plus "state" from broadcasts. */
        public final Map<String, String> fields = new LinkedHashMap<>();
        /** Ids of watchers who confirmed. */
        public final Set<Integer> confirmed = new HashSet<>();

        Route(int id, User owner, String slug, List<Contact> contacts) {
            this.id = id;
            this.owner = owner;
            this.slug = slug;
            this.contacts = contacts;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>(fields);
            m.put("id", id);
            m.put("slug", slug);
            m.put("user", obj("name", owner.name, "phone_number", owner.phone));
            return m;
        }
    }

    /** A request as received: path without leading or trailing slashes, form fields in order. */
    public record Request(String method, String path, Map<String, List<String>> form) {
        public String param(String key) {
            return first(form, key, null);
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<Integer, Contact> contacts = new HashMap<>();
    private final Map<Integer, Route> routes = new LinkedHashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private int ids;

    /** The registered user with this phone number (same digits), or null. */
    public synchronized User user(String phone) {
        for (User u : users) if (digits(u.phone).equals(digits(phone))) return u;
        return null;
    }

    public synchronized Route route(int id) {
        return routes.get(id);
    }

    /** The access code last texted to this phone number, or null. */
    public synchronized String lastCode(String phone) {
        User u = user(phone);
        return u == null ? null : u.code;
    }

    /** The latest request whose path starts with pathPrefix (e.g. "routes/"), or null. */
    public synchronized Request lastRequest(String pathPrefix) {
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).path.startsWith(pathPrefix)) return requests.get(i);
        return null;
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        Request q = new Request(ex.getRequestMethod(), String.join("/", segments(ex)), form(body(ex)));
        Answer a;
        synchronized (this) {
            requests.add(q);
            a = answer(q, ex.getRequestHeaders().getFirst("Authorization"));
        }
        reply(ex, a.code(), json(a.body()));
    }

    private Answer answer(Request q, String auth) {
        Map<String, List<String>> f = q.form;
        String key = q.method + " " + q.path.replaceAll("(^|/)\\d{1,9}(?=/|$)", "$1#");
        if (key.equals("POST sessions/login")) return login(f);
        if (key.equals("POST sessions/access_code")) return checkCode(f);
        User me = auth == null ? null : tokens.get(auth.replaceFirst("^Token token=\"?([^\"]*)\"?$", "$1"));
        if (me == null) return new Answer(401, obj("error", "unauthorized"));
        String[] s = q.path.split("/");
        Route r = key.startsWith(q.method + " routes/#") ? routes.get(Integer.parseInt(s[1])) : null;
        if (key.startsWith(q.method + " routes/#") && r == null) return new Answer(404, obj("error", "no such route"));
        if ((key.equals("PUT routes/#") || key.equals("POST routes/#/broadcast")) && r.owner != me
                || key.equals("PUT users/#") && Integer.parseInt(s[1]) != me.id) {
            return new Answer(403, obj("error", "forbidden"));
        }
        switch (key) {
            case "POST contacts" -> {
                List<String> names = f.getOrDefault("contacts[][name]", List.of());
                List<String> phones = f.getOrDefault("contacts[][phone_number]", List.of());
                if (names.size() != phones.size()) return new Answer(422, obj("error", "each contact needs a name and a phone number"));
                List<Object> out = new ArrayList<>();
                for (int i = 0; i < names.size(); i++) {
                    Contact c = new Contact(++ids, me, names.get(i), phones.get(i));
                    contacts.put(c.id, c);
                    out.add(c.json());
                }
                return ok(out);
            }
            case "POST routes" -> {
                List<Contact> cs = new ArrayList<>();
                for (String id : f.getOrDefault("contacts[][id]", List.of())) {
                    Contact c = id.matches("\\d{1,9}") ? contacts.get(Integer.parseInt(id)) : null;
                    if (c == null || c.owner != me) return new Answer(422, obj("error", "unknown contact " + id));
                    cs.add(c);
                }
                byte[] b = new byte[24];
                random.nextBytes(b);
                Route n = new Route(++ids, me, Base64.getUrlEncoder().withoutPadding().encodeToString(b), cs);
                setFields(n, f);
                routes.put(n.id, n);
                return ok(obj("id", n.id, "slug", n.slug));
            }
            case "GET routes/watching" -> {
                List<Object> out = new ArrayList<>();
                for (Route w : routes.values()) {
                    if (w.owner != me && !"true".equals(w.fields.get("complete")) && watches(me, w)) out.add(w.json());
                }
                return ok(out);
            }
            case "GET routes/#" -> {
                return ok(r.json());
            }
            case "PUT routes/#" -> {
                setFields(r, f);
                return ok(r.json());
            }
            case "POST routes/#/broadcast" -> {
                String type = first(f, "type", null);
                if (type == null) return new Answer(422, obj("error", "type required"));
                r.fields.put("state", type);
                return ok(r.json());
            }
            case "POST routes/#/watchers" -> {
                String uid = first(f, "user_id", String.valueOf(me.id));
                if (!uid.equals(String.valueOf(me.id)) || !watches(me, r)) return new Answer(403, obj("error", "not a companion of this trip"));
                r.confirmed.add(me.id);
                return ok(watcher(r, me));
            }
            case "GET routes/#/watchers" -> {
                List<Object> out = new ArrayList<>();
                for (User u : users) if (watches(u, r)) out.add(watcher(r, u));
                return ok(out);
            }
            case "PUT users/#" -> {
                me.name = first(f, "user[name]", me.name);
                me.gender = first(f, "user[gender]", me.gender);
                return ok(me.json());
            }
            case "POST users/push_token" -> {
                me.pushToken = first(f, "user[push_token]", me.pushToken);
                me.deviceType = first(f, "user[device_type]", me.deviceType);
                return ok(me.json());
            }
            case "PUT users/location" -> {
                me.latitude = first(f, "latitude", me.latitude);
                me.longitude = first(f, "longitude", me.longitude);
                return ok(me.json());
            }
            default -> {
                return new Answer(404, obj("error", "not found"));
            }
        }
    }

    private Answer login(Map<String, List<String>> f) {
        String phone = first(f, "user[phone_number]", "");
        if (digits(phone).isEmpty()) return new Answer(422, obj("error", "phone number required"));
        User u = user(phone);
        if (u == null) users.add(u = new User(++ids, phone));
        u.countryCode = first(f, "user[country_code]", u.countryCode);
        u.code = String.valueOf(100000 + random.nextInt(900000));
        u.codeUsed = false;
        // The access code is only printed to standard output and no text message is sent, unlike
        // the texted sign-in the app's backend uses.
        System.out.println("SMS to " + phone + ": your access code is " + u.code);
        return ok(obj("id", u.id));
    }

    private Answer checkCode(Map<String, List<String>> f) {
        User u = user(first(f, "user[phone_number]", ""));
        if (u == null || u.code == null || u.codeUsed || !u.code.equals(first(f, "user[access_code]", "").trim())) {
            return ok(obj("error", "invalid access code"));
        }
        u.codeUsed = true;
        byte[] b = new byte[24];
        random.nextBytes(b);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        tokens.put(token, u);
        return ok(obj("token", token));
    }

    private static Answer ok(Object body) {
        return new Answer(200, body);
    }

    private static void setFields(Route r, Map<String, List<String>> f) {
        f.forEach((k, v) -> {
            if (k.matches("route\\[\\w+]")) r.fields.put(k.substring(6, k.length() - 1), v.get(0));
        });
    }

    private static Map<String, Object> watcher(Route r, User u) {
        return obj("route_id", r.id, "user_id", u.id, "name", u.name, "phone_number", u.phone, "confirmed", r.confirmed.contains(u.id));
    }

    /** A user watches a route when one of its contacts has the user's phone number. */
    private static boolean watches(User u, Route r) {
        for (Contact c : r.contacts) if (samePhone(c.phone, u.phone)) return true;
        return false;
    }

    /** Same number, one side maybe lacking the country code or trunk zero: equal last digits, 7 at least. */
    private static boolean samePhone(String a, String b) {
        String x = digits(a).replaceFirst("^0+", ""), y = digits(b).replaceFirst("^0+", "");
        if (x.length() > y.length()) {
            String t = x;
            x = y;
            y = t;
        }
        return x.length() >= 7 && y.endsWith(x);
    }

    private static String digits(String s) {
        return s == null ? "" : s.replaceAll("\\D", "");
    }

    private static String first(Map<String, List<String>> f, String key, String fallback) {
        List<String> v = f.get(key);
        return v == null || v.isEmpty() ? fallback : v.get(0);
    }
}
