// Stand-in for the hosted Parse REST API, which can't be had here: installations with their push
// channels and cloud functions, as the parse-android 1.13 SDK calls them under /1/.
package io.companionapp.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class ParseStub extends StubServer {
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    private final Map<String, Map<String, Object>> installations = new LinkedHashMap<>();
    private final List<Map<String, Object>> reports = new ArrayList<>();

    /** Copies of the stored installations (objectId, installationId, deviceToken, channels ...). */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> installations() {
        return (List<Map<String, Object>>) parseJson(json(installations.values()));
    }

    /** Copies of the params of each storeLocationData call, oldest first. */
    @SuppressWarnings("unchecked")
    public synchronized List<Map<String, Object>> reports() {
        return (List<Map<String, Object>>) parseJson(json(reports));
    }

    @Override
    @SuppressWarnings("unchecked")
    void serve(HttpExchange ex) throws Exception {
        // Application id and key headers are not checked; the hosted API answers 401 unauthorized
        // without valid ones.
        String b = body(ex), method = ex.getRequestMethod(), path = String.join("/", segments(ex));
        Map<String, Object> in;
        try {
            in = b.isBlank() ? new LinkedHashMap<>() : (Map<String, Object>) parseJson(b);
        } catch (RuntimeException e) {
            reply(ex, 400, json(obj("code", 107, "error", "invalid JSON")));
            return;
        }
        Object m = in.remove("_method");
        if (m != null && method.equals("POST")) method = m.toString().toUpperCase();
        Answer a;
        synchronized (this) {
            a = answer(method, path, in);
        }
        reply(ex, a.code(), json(a.body()));
    }

    private Answer answer(String method, String path, Map<String, Object> in) {
        String now = DATE.format(Instant.now()), name = path.substring(path.lastIndexOf('/') + 1);
        boolean post = method.equals("POST") && path.equals("1/classes/_Installation");
        Map<String, Object> inst = path.equals("1/classes/_Installation/" + name) ? installations.get(name) : null;
        // Like the hosted API, a POST with a known installationId updates that installation.
        if (post) for (Map<String, Object> i : installations.values()) if (i.get("installationId") != null && i.get("installationId").equals(in.get("installationId"))) inst = i;
        boolean fresh = post && inst == null;
        if (fresh) inst = obj("objectId", UUID.randomUUID().toString().replace("-", "").substring(0, 10), "createdAt", now);
        if (inst != null && (post || method.equals("PUT"))) {
            Map<String, Object> next = new LinkedHashMap<>(inst);
            String bad = apply(next, in);
            if (bad != null) return new Answer(400, obj("code", 111, "error", bad));
            next.put("updatedAt", now);
            installations.put((String) next.get("objectId"), next);
            if (fresh) return new Answer(201, obj("objectId", next.get("objectId"), "createdAt", now));
            return new Answer(200, post ? obj("objectId", next.get("objectId"), "createdAt", next.get("createdAt"), "updatedAt", now) : obj("updatedAt", now));
        }
        if (inst != null && method.equals("GET")) return new Answer(200, inst);
        if (inst != null && method.equals("DELETE")) {
            installations.remove(name);
            return new Answer(200, obj());
        }
        // Analytics events are accepted and dropped; the hosted API recorded them.
        if (method.equals("POST") && path.startsWith("1/events/")) return new Answer(200, obj());
        if (method.equals("POST") && path.equals("1/functions/" + name)) {
            // Only storeLocationData exists, and it just keeps its params; the hosted API runs the
            // deployed cloud code.
            if (!name.equals("storeLocationData")) return new Answer(400, obj("code", 141, "error", "Invalid function: \"" + name + "\""));
            reports.add(in);
            return new Answer(200, obj("result", obj("stored", reports.size())));
        }
        // Queries on whole classes, which the hosted API serves, fall through to this 404.
        return new Answer(404, obj("code", 101, "error", "not found"));
    }

    /** Applies plain values and the __op operations to target; returns an error text, or null. */
    private static String apply(Map<String, Object> target, Map<String, Object> changes) {
        for (Map.Entry<String, Object> e : changes.entrySet()) {
            String k = e.getKey();
            if (k.equals("objectId") || k.equals("createdAt") || k.equals("updatedAt")) continue;
            if (!(e.getValue() instanceof Map<?, ?> op) || !op.containsKey("__op")) {
                target.put(k, e.getValue());
                continue;
            }
            List<Object> list = target.get(k) instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
            List<?> objects = op.get("objects") instanceof List<?> l ? l : List.of();
            switch (String.valueOf(op.get("__op"))) {
                case "Delete" -> {
                    target.remove(k);
                    continue;
                }
                case "Add" -> list.addAll(objects);
                case "AddUnique" -> objects.forEach(o -> {
                    if (!list.contains(o)) list.add(o);
                });
                case "Remove" -> list.removeAll(objects);
                // Increment, Batch and the relation operations, which the hosted API supports, are
                // refused here.
                default -> {
                    return "unsupported operation " + op.get("__op");
                }
            }
            target.put(k, list);
        }
        return null;
    }
}
