// Stand-in for the hosted PubNub service, which can't be had here: publish, long-poll subscribe,
// history, time and presence leave, as the pubnub-android 3.7 client asks for them (all GET).
package io.companionapp.stubs;

import com.sun.net.httpserver.HttpExchange;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.StringJoiner;

public final class PubnubStub extends StubServer {
    /**
     * Long polls end after 10 seconds here; the hosted service holds an idle subscribe for several
     * minutes.
     */
    private static final long POLL_MILLIS = 10_000;

    private record Message(long tt, String channel, String json) { }

    private final List<Message> log = new ArrayList<>();
    private long tt;

    /** The messages published on a channel as raw JSON, oldest first. */
    public synchronized List<String> messages(String channel) {
        List<String> l = new ArrayList<>();
        for (Message m : log) if (m.channel.equals(channel)) l.add(m.json);
        return l;
    }

    /** A 17-digit time token above every one given before. */
    private long nextTt() {
        return tt = Math.max(System.currentTimeMillis() * 10_000, tt + 1);
    }

    @Override
    void serve(HttpExchange ex) throws Exception {
        List<String> s = segments(ex);
        String kind = s.isEmpty() ? "" : s.get(0), out;
        // Publish and subscribe keys in the path are never checked; the hosted service refuses
        // unknown keys.
        if (kind.equals("publish") && s.size() >= 7) {
            String msg = String.join("/", s.subList(6, s.size()));
            try {
                parseJson(msg);
            } catch (RuntimeException e) {
                reply(ex, 400, "[0,\"Invalid JSON\"]");
                return;
            }
            synchronized (this) {
                long t = nextTt();
                log.add(new Message(t, s.get(4), msg));
                notifyAll();
                out = "[1,\"Sent\",\"" + t + "\"]";
            }
        } else if (kind.equals("subscribe") && s.size() >= 3) {
            out = subscribe(Set.copyOf(List.of(s.get(2).split(","))), s.size() > 4 ? Long.parseLong(s.get(4)) : 0);
        } else if (kind.equals("time")) {
            synchronized (this) {
                out = "[" + nextTt() + "]";
            }
        } else if (s.size() >= 6 && s.get(0).equals("v2") && s.get(1).equals("history")) {
            List<String> c = form(ex.getRequestURI().getRawQuery()).getOrDefault("count", List.of("100"));
            out = history(s.get(5), Math.max(0, Math.min(100, Integer.parseInt(c.get(0)))));
        } else if (s.size() >= 2 && s.get(0).equals("v2") && s.get(1).equals("presence")) {
            // A leave is only acknowledged; the hosted service also publishes a leave event on the
            // channel's -pnpres channel.
            String action = s.get(s.size() - 1).equals("leave") ? "\"action\":\"leave\"," : "";
            out = "{\"status\":200," + action + "\"message\":\"OK\",\"service\":\"Presence\"}";
        } else {
            reply(ex, 404, "[0,\"Not Found\"]");
            return;
        }
        reply(ex, 200, out);
    }

    /** tt 0 answers the current token; else waits (bounded) for newer messages on the channels. */
    private synchronized String subscribe(Set<String> channels, long since) throws InterruptedException {
        if (since == 0) return "[[],\"" + nextTt() + "\"]";
        long end = System.currentTimeMillis() + POLL_MILLIS;
        List<Message> got = new ArrayList<>();
        while (true) {
            for (Message m : log) if (m.tt > since && channels.contains(m.channel)) got.add(m);
            long left = end - System.currentTimeMillis();
            if (!got.isEmpty() || left <= 0) break;
            wait(left);
        }
        if (got.isEmpty()) return "[[],\"" + since + "\"]";
        StringJoiner msgs = new StringJoiner(",", "[", "]"), names = new StringJoiner(",");
        for (Message m : got) {
            msgs.add(m.json);
            names.add(m.channel);
        }
        String tail = channels.size() > 1 ? ",\"" + names + "\"" : "";
        return "[" + msgs + ",\"" + got.get(got.size() - 1).tt + "\"" + tail + "]";
    }

    /** The last count messages of the channel, oldest first, with their first and last time tokens. */
    private synchronized String history(String channel, int count) {
        List<Message> all = new ArrayList<>();
        for (Message m : log) if (m.channel.equals(channel)) all.add(m);
        List<Message> h = all.subList(all.size() - Math.min(count, all.size()), all.size());
        StringJoiner msgs = new StringJoiner(",", "[", "]");
        for (Message m : h) msgs.add(m.json);
        return "[" + msgs + "," + (h.isEmpty() ? 0 : h.get(0).tt) + "," + (h.isEmpty() ? 0 : h.get(h.size() - 1).tt) + "]";
    }
}
