/*
 * Stand-in for the app's backend, for tests and the local start (not shipped in the app).
 * The in-memory store and every route the app calls. Each reply is computed from what earlier
 * requests stored; the reply shapes follow the app's parsing code.
 */
package com.cysalix.stub.server;

import static com.cysalix.stub.server.Json.obj;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Store {
    static final int PAGE = 10;
    /** Every media file is handed out under this one host (plain http, like the app's own URL). */
    static final String MEDIA = "http://api.voicefeed.example/media/";
    private static final List<String> RESERVED = Arrays.asList("i", "o", "orb", "auth", "api",
            "discover", "search", "autocomplete", "instrumentals", "people_nearby", "followers",
            "following", "play", "settings", "uchannel", "media", "store");
    private static final List<String> SIGNED_IN = Arrays.asList("/i/home_timeline", "/autocomplete",
            "/i/fav", "/i/follow", "/i/notifications", "/i/update_gps_info", "/people_nearby", "/settings/general",
            "/settings/profile_banner", "/uchannel/Android");
    private static final Pattern MENTION = Pattern.compile("@([A-Za-z0-9_]+)");
    private static final Pattern HASHTAG = Pattern.compile("#([A-Za-z0-9_]+)");

    static final class User {
        String id, username, email = "", first = "", last = "", screen = "", phone = "", country = "",
                location = "", dob, gender = "", twitterId = "", banner;
        Double lat, lng;
        long seenSeq;
    }

    static final class Orb {
        long seq, time;
        String id, slug, type, orbType = "orb", text = "", voice, photo, instrumental;
        int duration, plays;
        boolean priv;
        User author;
        Orb replied, ask, original;
        final Set<User> favs = new LinkedHashSet<User>();
        final List<Orb> reorbs = new ArrayList<Orb>();

        Orb content() { return original != null ? original : this; }
    }

    static final class Note {
        long seq, time;
        String type;
        User to, from;
        Orb orb;
    }

    static final class Req {
        String method = "GET", path = "/", host = "";
        Map<String, String> q = new HashMap<String, String>(), form = new HashMap<String, String>();
        String cookie;
        User as;
    }

    static final class Resp {
        int code = 200;
        String type = "application/json; charset=utf-8", setCookie;
        byte[] body;
    }

    private long seq;
    String storeVersion = "1.0";
    private final File dir;
    final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final List<Orb> orbs = new ArrayList<Orb>();
    private final List<User[]> follows = new ArrayList<User[]>();
    private final List<Note> notes = new ArrayList<Note>();
    private final Map<String, byte[]> media = new HashMap<String, byte[]>();
    final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> flags = new ArrayList<Map<String, String>>();
    final List<Map<String, String>> feedback = new ArrayList<Map<String, String>>();
    private final List<Map<String, Object>> beats = new ArrayList<Map<String, Object>>();

    Store(File dir) {
        this.dir = dir;
        File tsv = new File(dir, "beats/beats.tsv");
        if (!tsv.isFile()) return;
        try {
            for (String line : Files.readAllLines(tsv.toPath(), StandardCharsets.UTF_8)) {
                String[] c = line.split("\t");
                if (line.startsWith("#") || c.length < 6) continue;
                byte[] audio = Files.readAllBytes(new File(dir, "beats/" + c[5]).toPath());
                beats.add(obj("_id", c[0], "song_title", c[1], "artist_name", c[2], "category", c[3],
                        "country", c[4], "duration", Media.durationMs(audio), "url", MEDIA + "beats/" + c[5]));
            }
        } catch (IOException e) {
            throw new IllegalStateException("cannot read the beat catalogue " + tsv, e);
        }
    }

    // ---------------------------------------------------------------- routes

    Resp handle(Req r) {
        User me = r.as != null ? r.as : sessions.get(r.cookie);
        String p = r.path.length() > 1 && r.path.endsWith("/") ? r.path.substring(0, r.path.length() - 1) : r.path;
        String[] s = p.split("/");
        boolean post = r.method.equals("POST");
        if (r.host.startsWith("play.google.com") && p.equals("/store/apps/details")) return storePage(r);
        if (p.startsWith("/media/")) return media(p.substring(7));
        switch (p) {
            case "/": return text("Stand-in backend for the app; see stubs/server.");
            case "/auth/twitter": return twitter(r);
            case "/api/v1/user": return post ? signUp(r) : err("Unknown route");
            case "/i/get_user": return getUser(r, me);
            case "/discover": return discover(me);
            case "/search": return search(param(r, "q").trim(), me);
            case "/instrumentals": return instrumentals(param(r, "q").trim().toLowerCase(Locale.ROOT));
            case "/i/send_feedback": return post ? feedback(r, me) : flag(r, me);
            case "/i/upload_status": return uploadStatus(param(r, "id"));
            default:
        }
        if (s.length == 3 && (s[1].equals("followers") || s[1].equals("following"))) {
            return people(s[1].equals("followers"), user(s[2]), param(r, "before"), me);
        }
        if (s.length == 3 && s[1].equals("o")) return single(find(s[2]), me);
        if (s.length == 3 && s[1].equals("play")) return play(find(s[2]));
        if (s.length == 2 && !RESERVED.contains(s[1])) return profile(user(s[1]), param(r, "before"), me);
        if (me == null && (SIGNED_IN.contains(p) || s.length > 2 && s[1].equals("orb"))) {
            return p.equals("/orb/new") ? orbErr("Please sign in first") : err("Please sign in first");
        }
        switch (p) {
            case "/i/home_timeline": return homeTimeline(param(r, "before"), me);
            case "/autocomplete": return autocomplete(param(r, "q"), me);
            case "/orb/new": return newOrb(r, me);
            case "/i/fav": return fav(find(param(r, "id")), param(r, "q"), me);
            case "/i/follow": return follow(user(param(r, "username")), param(r, "q"), me);
            case "/i/notifications": return notifications(me);
            case "/i/update_gps_info": return gps(r, me);
            case "/people_nearby": return nearby(param(r, "gender"), me);
            case "/settings/general": return settings(r, me);
            case "/settings/profile_banner": return banner(r, me);
            case "/uchannel/Android": return push(r, me);
            default:
        }
        if (s.length == 4 && s[1].equals("orb") && s[2].equals("del")) return delete(find(s[3]), me);
        if (s.length == 3 && s[1].equals("orb")) return reorb(find(s[2]), param(r, "q"), me);
        return notFound("No such route: " + p);
    }

    private Resp twitter(Req r) {
        String tid = form(r, "user_id").trim(), name = form(r, "screen_name").trim();
        User u = null;
        for (User x : users.values()) if (!tid.isEmpty() && tid.equals(x.twitterId)) u = x;
        if (u == null) {
            String bad = checkNew(name, form(r, "email").trim());
            if (bad != null) return err(bad);
            u = newUser(name, form(r, "email").trim());
            u.twitterId = tid;
            u.screen = name;
            u.first = name;
            u.country = form(r, "country").trim();
        }
        return signedIn(u, "Signed in with Twitter");
    }

    /** OrbiApi.signUp: the JSON body is the app's User pojo, serialized by Gson (camelCase names). */
    private Resp signUp(Req r) {
        String name = form(r, "username").trim(), email = form(r, "email").trim();
        String bad = checkNew(name, email);
        if (bad != null) return err(bad);
        User u = newUser(name, email);
        u.first = form(r, "firstName");
        u.last = form(r, "lastName");
        u.screen = r.form.containsKey("screenName") ? form(r, "screenName") : name;
        u.country = form(r, "country");
        u.phone = form(r, "phone");
        u.location = form(r, "location");
        u.gender = form(r, "gender");
        u.dob = r.form.get("dob");
        return signedIn(u, "Account created");
    }

    private Resp signedIn(User u, String message) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, u);
        Map<String, Object> user = full(u, u);
        Resp res = json(obj("status", "success", "message", message, "user", user, "data", user));
        res.setCookie = "sid=" + token + "; Path=/; HttpOnly";
        return res;
    }

    private Resp getUser(Req r, User me) {
        User u = null;
        if (r.q.containsKey("email")) {
            String email = param(r, "email").trim();
            for (User x : users.values()) if (!email.isEmpty() && x.email.equalsIgnoreCase(email)) u = x;
        } else {
            u = user(param(r, "username"));
        }
        return u == null ? err("No such user") : ok("User found", "data", full(u, me));
    }

    private Resp homeTimeline(String before, final User me) {
        List<Orb> all = select(o -> o.author == me || follows(me, o.author));
        return ok("", "data", orbList(page(all, before, o -> o.id), me));
    }

    /** A profile: its public orbs by pages; the owner's private orbs whole, as the app asks for no more of them. */
    private Resp profile(final User u, String before, User me) {
        if (u == null) return notFound("No such user");
        List<Orb> pub = select(o -> o.author == u);
        List<Orb> vault = new ArrayList<Orb>();
        if (u == me) {
            for (Orb o : orbs) if (o.author == u && o.priv) vault.add(0, o);
        }
        return ok("", "timeline_user", full(u, me), "follower", yn(follows(u, me)), "following", yn(follows(me, u)),
                "data", orbList(page(pub, before, o -> o.id), me),
                "private_orbs", orbList(vault, me));
    }

    private Resp single(Orb o, User me) {
        if (o == null || (o.priv && o.author != me)) return notFound("No such orb");
        final Orb c = o.content();
        List<Object> responses = new ArrayList<Object>();
        for (Orb x : orbs) if (!x.priv && (x.replied == c || x.ask == c)) responses.add(orbJson(x, me));
        Map<String, Object> m = orbJson(o, me);
        m.put("responses", responses);
        return ok("", "data", m);
    }

    private Resp discover(User me) {
        List<Orb> top = select(o -> o.original == null);
        Collections.sort(top, Comparator.comparingInt((Orb o) -> -(o.favs.size() + o.reorbs.size() + o.plays)));
        List<Object> tops = new ArrayList<Object>();
        for (User u : byScore(me)) tops.add(full(u, me));
        return ok("", "data", obj("top_orbs", orbList(top.subList(0, Math.min(20, top.size())), me),
                "top_users", tops.subList(0, Math.min(20, tops.size()))));
    }

    private Resp search(String q, User me) {
        final boolean tagOnly = q.startsWith("#");
        final String term = q.replaceFirst("^[#@]+", "").toLowerCase(Locale.ROOT);
        List<Object> found = new ArrayList<Object>();
        for (User u : users.values()) {
            String names = (u.username + " " + u.first + " " + u.last + " " + u.screen).toLowerCase(Locale.ROOT);
            if (!term.isEmpty() && !tagOnly && names.contains(term)) found.add(full(u, me));
        }
        List<Orb> hits = select(o -> o.original == null && !term.isEmpty() && (tags(o.text).contains(term)
                || !tagOnly && o.text.toLowerCase(Locale.ROOT).contains(term)));
        // The app shows its no-match texts only where "users" or "orbs" is absent: empty lists are left out.
        Map<String, Object> m = obj("status", "success", "message", found.size() + hits.size() + " results");
        if (!found.isEmpty()) m.put("users", found);
        if (!hits.isEmpty()) m.put("orbs", orbList(hits, me));
        return json(m);
    }

    /** The mention list: with q=connections, the people one follows or is followed by. */
    private Resp autocomplete(String q, User me) {
        Set<User> set = new LinkedHashSet<User>();
        for (User[] f : follows) {
            if (q.equals("connections") && f[0] == me) set.add(f[1]);
            if (q.equals("connections") && f[1] == me) set.add(f[0]);
        }
        for (User u : users.values()) {
            if (!q.equals("connections") && !q.isEmpty() && u.username.toLowerCase(Locale.ROOT).startsWith(q.toLowerCase(Locale.ROOT))) set.add(u);
        }
        List<Object> data = new ArrayList<Object>();
        for (User u : set) data.add(brief(u, me));
        return ok("", "data", data);
    }

    /** Groups of beats, one group per category; the app always sends q=group, meaning all. */
    private Resp instrumentals(String q) {
        Map<String, List<Object>> groups = new TreeMap<String, List<Object>>();
        for (Map<String, Object> b : beats) {
            String hay = (b.get("song_title") + " " + b.get("artist_name")).toLowerCase(Locale.ROOT);
            if (!q.isEmpty() && !q.equals("group") && !hay.contains(q)) continue;
            String cat = (String) b.get("category");
            if (!groups.containsKey(cat)) groups.put(cat, new ArrayList<Object>());
            groups.get(cat).add(b);
        }
        return ok("", "data", new ArrayList<Object>(groups.values()));
    }

    private Resp newOrb(Req r, User me) {
        String type = form(r, "type");
        Orb o = new Orb();
        o.author = me;
        o.type = type;
        o.text = form(r, "text").trim();
        o.priv = "1".equals(form(r, "private"));
        byte[] voice = Media.decode(r.form.get("voice_orb")), photo = null;
        if (type.equals("ask_orb")) {
            o.text = form(r, "ask_text").trim();
            if (o.text.isEmpty()) return orbErr("The question is empty");
        } else if (type.equals("reply_orb")) {
            Orb to = find(form(r, "replied_orb"));
            if (to == null || to.priv) return orbErr("The orb you reply to does not exist");
            o.replied = to.content();
            boolean text = form(r, "reply_type").equals("text");
            if (text ? o.text.isEmpty() : voice == null) return orbErr(text ? "The reply is empty" : "The voice recording is missing");
            if (text) voice = null;
        } else if (type.equals("ask_reply")) {
            Orb ask = find(form(r, "ask_id"));
            if (ask == null || !ask.content().type.equals("ask_orb")) return orbErr("The question does not exist");
            o.ask = ask.content();
            if (voice == null) return orbErr("The voice recording is missing");
        } else if (type.equals("voice_orb") || type.equals("photo_orb")) {
            if (voice == null) return orbErr("The voice recording is missing");
            if (type.equals("photo_orb") && (photo = Media.decode(r.form.get("photo_orb"))) == null) return orbErr("The photo is missing");
            String beat = form(r, "instrumental_id");
            if (!beat.isEmpty()) {
                boolean known = false;
                for (Map<String, Object> b : beats) known |= b.get("_id").equals(beat);
                if (!known) return orbErr("No such instrumental: " + beat);
                o.orbType = "karaoke";
                o.instrumental = beat;
            }
        } else {
            return orbErr("Unknown orb type: " + type);
        }
        add(o);
        if (voice != null) {
            o.voice = o.id + "." + Media.ext(voice);
            media.put(o.voice, voice);
            o.duration = Media.durationMs(voice);
        }
        if (photo != null) {
            o.photo = o.id + "-photo." + Media.ext(photo);
            media.put(o.photo, photo);
        }
        if (o.replied != null) note("reply", o.replied.author, me, o);
        if (o.ask != null) note("ask_reply", o.ask.author, me, o);
        Matcher m = MENTION.matcher(o.text);
        while (m.find() && !o.priv) note(type.equals("ask_orb") ? "ask" : "mention", user(m.group(1)), me, o);
        Map<String, Object> data = orbJson(o, me);
        data.put("video_orb", o.voice == null ? "" : MEDIA + o.voice);
        return ok("Orb posted", "data", data);
    }

    private Resp fav(Orb o, String q, User me) {
        if (o == null || (o.priv && o.author != me)) return err("No such orb");
        Orb c = o.content();
        if (q.equals("fav")) {
            if (c.favs.add(me)) note("fav", c.author, me, c);
        } else if (q.equals("unfav")) {
            c.favs.remove(me);
            unnote("fav", me, c);
        } else {
            return err("Unknown action: " + q);
        }
        return ok(q.equals("fav") ? "Liked" : "Like removed", "fav_count", c.favs.size());
    }

    private Resp reorb(Orb o, String q, User me) {
        if (o == null || o.priv) return err("No such orb");
        Orb c = o.content();
        if (!q.equals("reorb")) return err("Unknown action: " + q);
        if (c.author == me) return err("You cannot reorb your own orb");
        if (reorbed(c, me)) return err("You already reorbed this orb");
        Orb e = new Orb();
        e.author = me;
        e.original = c;
        e.type = c.type;
        e.orbType = "reorb";
        add(e);
        e.slug = c.slug;
        c.reorbs.add(e);
        note("re_orb", c.author, me, c);
        return ok("Reorbed", "data", orbJson(e, me));
    }

    private Resp delete(Orb o, User me) {
        if (o == null) return err("No such orb");
        if (o.author != me) return err("You can only delete your own orbs");
        List<Orb> gone = new ArrayList<Orb>(o.reorbs);
        gone.add(o);
        if (o.original != null) o.original.reorbs.remove(o);
        orbs.removeAll(gone);
        for (int k = notes.size() - 1; k >= 0; k--) if (gone.contains(notes.get(k).orb)) notes.remove(k);
        return ok("Orb deleted");
    }

    private Resp play(Orb o) {
        if (o == null) return err("No such orb");
        return ok("Play counted", "plays", ++o.content().plays);
    }

    private Resp feedback(Req r, User me) {
        String text = form(r, "text").trim();
        if (text.isEmpty()) return err("Please write some feedback first");
        feedback.add(record("username", me == null ? "" : me.username, "text", text));
        return ok("Thank you for your feedback");
    }

    /** The flag form: action=content_flag&_id=orb id. */
    private Resp flag(Req r, User me) {
        Orb o = find(param(r, "_id"));
        if (o == null) return err("No such orb");
        flags.add(record("username", me == null ? "" : me.username, "action", param(r, "action"), "_id", o.id));
        return ok("Thank you, the orb was flagged");
    }

    private Resp uploadStatus(String id) {
        Orb o = find(id);
        return o == null ? err("No such orb") : ok("Uploaded", "data", obj("_id", o.id, "slug", o.slug, "status", "done"));
    }

    private Resp follow(User u, String q, User me) {
        if (u == null) return err("No such user");
        if (u == me) return err("You cannot follow yourself");
        boolean now = follows(me, u);
        if (q.equals("follow") && !now) {
            follows.add(new User[] {me, u});
            note("follow", u, me, null);
        } else if (q.equals("unfollow") && now) {
            for (int k = follows.size() - 1; k >= 0; k--) if (follows.get(k)[0] == me && follows.get(k)[1] == u) follows.remove(k);
            unnote("follow", me, null);
        } else if (!q.equals("follow") && !q.equals("unfollow")) {
            return err("Unknown action: " + q);
        }
        return ok(q.equals("follow") ? "Now following " + u.username : "Unfollowed " + u.username);
    }

    private Resp people(boolean followers, User u, String before, User me) {
        if (u == null) return notFound("No such user");
        List<User> list = new ArrayList<User>();
        for (User[] f : follows) {
            if (f[followers ? 1 : 0] == u) list.add(0, f[followers ? 0 : 1]);
        }
        List<Object> rows = new ArrayList<Object>();
        for (User x : page(list, before, x -> x.id)) rows.add(brief(x, me));
        return ok("", "data", rows);
    }

    private Resp notifications(User me) {
        List<Object> data = new ArrayList<Object>();
        for (Note n : notes) {
            if (n.to != me) continue;
            data.add(0, obj("_id", n.orb != null ? n.orb.id : n.from.id, "type", n.type, "timestamp", ts(n.time),
                    "sender", brief(n.from, me)));
        }
        // The app shows its empty text only where "data" is absent: with none, it is left out.
        Resp res = data.isEmpty() ? ok("", "user_object", obj("stats", stats(me)))
                : ok("", "data", data, "user_object", obj("stats", stats(me)));
        me.seenSeq = seq;
        return res;
    }

    private Resp gps(Req r, User me) {
        try {
            double lat = Double.parseDouble(param(r, "lat"));
            double lng = Double.parseDouble(r.q.containsKey("long") ? param(r, "long") : param(r, "lng"));
            if (Math.abs(lat) > 90 || Math.abs(lng) > 180 || lat == 0 && lng == 0) return err("No usable position");
            me.lat = lat;
            me.lng = lng;
            return ok("Position saved");
        } catch (NumberFormatException e) {
            return err("lat and long must be numbers");
        }
    }

    private Resp nearby(String gender, final User me) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) {
            if (u != me && u.lat != null && me.lat != null && (gender.isEmpty() || gender.equalsIgnoreCase(u.gender))) list.add(u);
        }
        Collections.sort(list, Comparator.comparingDouble((User u) -> distance(me, u)));
        List<Object> data = new ArrayList<Object>();
        for (User u : list) {
            Map<String, Object> m = full(u, me);
            m.put("distance", Math.round(distance(me, u) * 10) / 10.0);
            data.add(m);
        }
        return ok("", "data", data);
    }

    private Resp settings(Req r, User me) {
        String name = form(r, "name").trim();
        if (!name.isEmpty()) {
            me.first = name.split(" ", 2)[0];
            me.last = name.contains(" ") ? name.split(" ", 2)[1] : "";
        }
        if (r.form.containsKey("first_name")) me.first = form(r, "first_name").trim();
        if (r.form.containsKey("last_name")) me.last = form(r, "last_name").trim();
        if (r.form.containsKey("screen_name")) me.screen = form(r, "screen_name").trim();
        if (r.form.containsKey("dob")) me.dob = form(r, "dob").trim();
        if (r.form.containsKey("gender")) me.gender = form(r, "gender").trim();
        if (r.form.containsKey("location")) me.location = form(r, "location").trim();
        if (r.form.containsKey("country")) me.country = form(r, "country").trim();
        if (r.form.containsKey("phone_no")) me.phone = form(r, "phone_no").trim();
        if (r.form.containsKey("phone")) me.phone = form(r, "phone").trim();
        return ok("Settings saved", "data", full(me, me));
    }

    private Resp banner(Req r, User me) {
        byte[] photo = Media.decode(r.form.get("photo"));
        if (photo == null) return err("The photo is missing");
        me.banner = "banner-" + me.id + "-" + (++seq) + "." + Media.ext(photo);
        media.put(me.banner, photo);
        return ok("Banner updated", "data", full(me, me));
    }

    private Resp push(Req r, User me) {
        String id = form(r, "reg_id").trim();
        if (id.isEmpty()) return err("reg_id is missing");
        for (int k = pushes.size() - 1; k >= 0; k--) if (pushes.get(k).get("reg_id").equals(id)) pushes.remove(k);
        if (!form(r, "action").equals("unregister")) {
            pushes.add(record("username", me.username, "reg_id", id, "action", form(r, "action"), "timezone", form(r, "timezone")));
        }
        return ok("Registration saved");
    }

    private Resp storePage(Req r) {
        String id = param(r, "id").replace("&", "&amp;").replace("<", "&lt;");
        Resp res = text("<!DOCTYPE html><html><head><title>" + id + " - Apps on Google Play</title></head>"
                + "<body><h1>" + id + "</h1><div class=\"meta-info\"><div class=\"title\">Current Version</div>"
                + "<div class=\"content\" itemprop=\"softwareVersion\">" + storeVersion + "</div></div></body></html>");
        res.type = "text/html; charset=utf-8";
        return res;
    }

    private Resp media(String name) {
        Resp res = new Resp();
        res.type = Media.contentType(name);
        String[] part = name.split("/");
        User u = part.length == 2 ? user(part[1].replaceFirst("\\.png$", "")) : null;
        if (part.length == 2 && part[0].equals("beats") && !part[1].startsWith(".")) {
            try {
                res.body = Files.readAllBytes(new File(dir, "beats/" + part[1]).toPath());
            } catch (IOException e) {
                return notFound("No such file");
            }
        } else if (u != null && part[0].equals("avatar")) {
            res.body = Media.placeholderPng(u.username, 96, 96);
        } else if (u != null && part[0].equals("cover")) {
            res.body = Media.placeholderPng(u.username + "-cover", 320, 120);
        } else {
            res.body = media.get(name);
        }
        return res.body == null ? notFound("No such file") : res;
    }

    // ---------------------------------------------------------------- helpers for tests

    User sessionUser(String username, boolean create) {
        User u = user(username);
        if (u == null && create) {
            String bad = checkNew(username, "");
            if (bad != null) throw new IllegalArgumentException(bad);
            u = newUser(username, username.toLowerCase(Locale.ROOT) + "@mail.example");
            u.first = username;
            u.screen = username;
        }
        if (u == null) throw new IllegalArgumentException("no such user: " + username);
        return u;
    }

    String newSession(User u) {
        return signedIn(u, "").setCookie;
    }

    // ---------------------------------------------------------------- JSON shapes

    private Map<String, Object> brief(User u, User v) {
        return obj("_id", u.id, "username", u.username, "first_name", u.first, "last_name", u.last,
                "screen_name", u.screen, "profile_image_normal", MEDIA + "avatar/" + u.username + ".png",
                "profile_cover", cover(u), "profile_banner", cover(u),
                "following", yn(follows(v, u)), "follows_me", yn(follows(u, v)));
    }

    private static String cover(User u) {
        return MEDIA + (u.banner != null ? u.banner : "cover/" + u.username + ".png");
    }

    private Map<String, Object> full(User u, User v) {
        Map<String, Object> m = brief(u, v);
        m.putAll(obj("email", u == v ? u.email : "", "phone", u.phone, "phone_no", u.phone, "country", u.country,
                "location", u.location, "dob", u.dob, "gender", u.gender, "age", age(u.dob), "stats", stats(u)));
        return m;
    }

    private Map<String, Object> stats(User u) {
        int orbCount = 0, followers = 0, following = 0, unseen = 0;
        for (Orb o : orbs) if (o.author == u && !o.priv && o.original == null) orbCount++;
        for (User[] f : follows) {
            if (f[1] == u) followers++;
            if (f[0] == u) following++;
        }
        for (Note n : notes) if (n.to == u && n.seq > u.seenSeq) unseen++;
        return obj("orbs_count", orbCount, "followers_count", followers, "following_count", following,
                "notifications", unseen, "user_score", score(u));
    }

    /** Likes and reorbs one's orbs earned, plus one's followers. */
    private int score(User u) {
        int s = 0;
        for (Orb o : orbs) if (o.author == u && o.original == null) s += o.favs.size() + o.reorbs.size();
        for (User[] f : follows) if (f[1] == u) s++;
        return s;
    }

    /**
     * A reorb is its own entry (author: who reorbed, reorbed_orb_author: the original author)
     * showing the original's content and counts.
     */
    private Map<String, Object> orbJson(Orb o, User v) {
        Orb c = o.content();
        Map<String, Object> m = obj("_id", o.id, "slug", o.slug, "type", c.type,
                "orb_type", o.original != null ? "reorb" : c.orbType, "text", c.text, "timestamp", ts(o.time),
                "duration", c.duration, "fav_count", c.favs.size(), "reorb_count", c.reorbs.size(),
                "faved", c.favs.contains(v) ? 1 : 0, "reorbed", reorbed(c, v) ? 1 : 0,
                "voice_orb", c.voice == null ? null : MEDIA + c.voice, "photo_orb", c.photo == null ? null : MEDIA + c.photo,
                "url", null, "private", c.priv ? 1 : 0, "plays", c.plays, "author", brief(o.author, v));
        if (c.instrumental != null) m.put("instrumental_id", c.instrumental);
        if (c.replied != null) m.put("replied_orb_author", brief(c.replied.author, v));
        if (c.ask != null) m.put("ask_orb_author", brief(c.ask.author, v));
        if (o.original != null) m.put("reorbed_orb_author", brief(c.author, v));
        return m;
    }

    private List<Object> orbList(List<Orb> list, User v) {
        List<Object> out = new ArrayList<Object>();
        for (Orb o : list) out.add(orbJson(o, v));
        return out;
    }

    // ---------------------------------------------------------------- store helpers

    private User newUser(String username, String email) {
        User u = new User();
        u.id = String.format("%024x", ++seq);
        u.username = username;
        u.email = email;
        users.put(username.toLowerCase(Locale.ROOT), u);
        return u;
    }

    private String checkNew(String username, String email) {
        if (!username.matches("[A-Za-z0-9_]{1,30}")) return "A username needs 1 to 30 letters, digits or _";
        if (RESERVED.contains(username.toLowerCase(Locale.ROOT)) || user(username) != null) return "The username " + username + " is taken";
        for (User x : users.values()) if (!email.isEmpty() && x.email.equalsIgnoreCase(email)) return "The email " + email + " is already registered";
        return null;
    }

    private void add(Orb o) {
        o.seq = ++seq;
        o.id = String.format("%024x", o.seq);
        o.slug = "s" + Long.toString(o.seq * 7919, 36);
        o.time = System.currentTimeMillis();
        orbs.add(o);
    }

    private User user(String username) {
        return username == null ? null : users.get(username.toLowerCase(Locale.ROOT));
    }

    /** By _id, or by slug for an original orb. */
    private Orb find(String idOrSlug) {
        for (Orb o : orbs) if (o.id.equals(idOrSlug)) return o;
        for (Orb o : orbs) if (o.original == null && o.slug.equals(idOrSlug)) return o;
        return null;
    }

    /** Public orbs matching the test, newest first. */
    private List<Orb> select(Predicate<Orb> test) {
        List<Orb> out = new ArrayList<Orb>();
        for (int k = orbs.size() - 1; k >= 0; k--) if (!orbs.get(k).priv && test.test(orbs.get(k))) out.add(orbs.get(k));
        return out;
    }

    private List<User> byScore(User me) {
        List<User> list = new ArrayList<User>();
        for (User u : users.values()) if (u != me) list.add(u);
        Collections.sort(list, Comparator.comparingInt((User u) -> -score(u)));
        return list;
    }

    private boolean follows(User a, User b) {
        for (User[] f : follows) if (f[0] == a && f[1] == b) return true;
        return false;
    }

    private boolean reorbed(Orb c, User v) {
        for (Orb e : c.reorbs) if (e.author == v) return true;
        return false;
    }

    private void note(String type, User to, User from, Orb orb) {
        if (to == null || to == from) return;
        for (Note x : notes) {
            if (x.to == to && x.from == from && x.orb == orb && (x.type.equals(type) || type.equals("mention"))) return;
        }
        Note n = new Note();
        n.seq = ++seq;
        n.time = System.currentTimeMillis();
        n.type = type;
        n.to = to;
        n.from = from;
        n.orb = orb;
        notes.add(n);
    }

    private void unnote(String type, User from, Orb orb) {
        for (int k = notes.size() - 1; k >= 0; k--) {
            Note n = notes.get(k);
            if (n.type.equals(type) && n.from == from && n.orb == orb) notes.remove(k);
        }
    }

    /** The items after the one whose id is before (the first page when before is absent). */
    private static <T> List<T> page(List<T> all, String before, Function<T, String> id) {
        int from = 0;
        if (!before.isEmpty()) {
            from = all.size();
            for (int k = 0; k < all.size(); k++) if (id.apply(all.get(k)).equals(before)) from = k + 1;
        }
        return new ArrayList<T>(all.subList(from, Math.min(all.size(), from + PAGE)));
    }

    private static Set<String> tags(String text) {
        Set<String> out = new LinkedHashSet<String>();
        Matcher m = HASHTAG.matcher(text);
        while (m.find()) out.add(m.group(1).toLowerCase(Locale.ROOT));
        return out;
    }

    /** Haversine distance in metres. */
    private static double distance(User a, User b) {
        double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
        double h = Math.pow(Math.sin((p2 - p1) / 2), 2)
                + Math.cos(p1) * Math.cos(p2) * Math.pow(Math.sin(Math.toRadians(b.lng - a.lng) / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    /** Whole years since a date of birth written d/M/yyyy (the app's picker) or yyyy-MM-dd. */
    private static String age(String dob) {
        for (String f : new String[] {"d/M/yyyy", "yyyy-MM-dd"}) {
            SimpleDateFormat fmt = new SimpleDateFormat(f, Locale.ROOT);
            fmt.setLenient(false);
            try {
                Calendar born = Calendar.getInstance(), now = Calendar.getInstance();
                born.setTime(fmt.parse(dob.trim()));
                int years = now.get(Calendar.YEAR) - born.get(Calendar.YEAR);
                if (now.get(Calendar.DAY_OF_YEAR) < born.get(Calendar.DAY_OF_YEAR)) years--;
                return String.valueOf(years);
            } catch (ParseException | NullPointerException e) {
                // try the next form
            }
        }
        return "";
    }

    /** The app's timestamp form, in local time, with the six fraction digits (kept at zero) that the app reads past. */
    private static String ts(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss'.000000'", Locale.ROOT).format(new Date(time));
    }

    private static String yn(boolean b) {
        return b ? "yes" : "no";
    }

    private static Map<String, String> record(String... kv) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        for (int k = 0; k < kv.length; k += 2) m.put(kv[k], kv[k + 1]);
        return m;
    }

    private static String param(Req r, String key) {
        String v = r.q.get(key);
        return v == null ? "" : v;
    }

    private static String form(Req r, String key) {
        String v = r.form.get(key);
        return v == null ? "" : v;
    }

    /** Decodes a query string or a form body (application/x-www-form-urlencoded). */
    static Map<String, String> params(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return m;
        try {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                if (eq < 0) m.put(URLDecoder.decode(pair, "UTF-8"), "");
                else m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // a broken pair ends the decoding; what was read so far stays
        }
        return m;
    }

    /** A JSON object body (Retrofit's @Body maps and the User pojo) as flat text values. */
    static Map<String, String> jsonParams(String raw) {
        Map<String, String> m = new HashMap<String, String>();
        Object v = Json.parse(raw);
        if (!(v instanceof Map)) return m;
        for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
            Object x = e.getValue();
            if (x instanceof Double && (Double) x == Math.rint((Double) x)) x = ((Double) x).longValue();
            if (x != null) m.put(String.valueOf(e.getKey()), x instanceof String ? (String) x : Json.write(x));
        }
        return m;
    }

    /** The session token: the value of the first name=value pair of a cookie header. */
    static String cookieValue(String header) {
        if (header == null) return null;
        String first = header.split(";")[0].trim();
        return first.substring(first.indexOf('=') + 1);
    }

    private static Resp json(Object o) {
        Resp res = new Resp();
        res.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
        return res;
    }

    private static Resp ok(String message, Object... kv) {
        Map<String, Object> m = obj("status", "success", "message", message);
        m.putAll(obj(kv));
        return json(m);
    }

    private static Resp err(String message) {
        return json(obj("status", "error", "message", message));
    }

    /** /orb/new callers read data.slug and data.video_orb before the status, so errors carry them too. */
    private static Resp orbErr(String message) {
        return json(obj("status", "error", "message", message, "data", obj("slug", "", "video_orb", "")));
    }

    private static Resp notFound(String message) {
        Resp res = err(message);
        res.code = 404;
        return res;
    }

    private static Resp text(String s) {
        Resp res = new Resp();
        res.type = "text/plain; charset=utf-8";
        res.body = s.getBytes(StandardCharsets.UTF_8);
        return res;
    }
}
