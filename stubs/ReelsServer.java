// ReelsServer: a small working stand-in for the app's own API server, which can't be had.
// It answers the app's calls from in-memory state (users, statuses, likes, views, downloads, follows,
// favourites, comments, reels) in the shapes the app's callers parse, and serves the media it names.
// Protocol: every call is a POST whose form field "data" is Base64 (UTF-8) of a JSON object that names
// the call in "method_name"; replies are {"data": {...}} or {"data": [...]}, errors are
// {"error": .., "status": .., "message": ..} (status "-2" = session ended); add_status_comment answers at
// the top level. Media: GET /media/NAME (NAME-WxH.png, NAME-WxH.gif, NAME.mp4), made in memory.
// Run: java stubs/ReelsServer.java [port]   (default 8080). In-process: ReelsServer.start(0).port(), stop().
// JDK only (com.sun.net.httpserver, ImageIO); no libraries.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReelsServer {
    static final int PAGE_SIZE = 10;
    static final String QUOTE_FONT = "quote_font.ttf";
    static final String SESSION_ENDED = "Your session has ended, please sign in again";
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd MMM yyyy, hh:mm a", Locale.ENGLISH);

    static class User {
        String id, name, username, email, password, code;
        boolean verified, sessionEnded;
        final Set<String> followers = new LinkedHashSet<>();
    }

    static class Status {
        String id, type, layout, catId, title, ownerId, quoteBg;
        int views, downloads;
        final Set<String> likes = new LinkedHashSet<>(), favourites = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>(); // newest first
    }

    static class Comment {
        String id, userId, text, date;
    }

    static class Reel {
        String id, userId, music;
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> categories = new LinkedHashMap<>();
    private final Map<String, Status> statuses = new LinkedHashMap<>();
    private final List<Reel> reels = new ArrayList<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private int nextCommentId = 1;
    private HttpServer server;
    private ExecutorService executor;

    // ---------------------------------------------------------------- start / stop

    public static void main(String[] args) throws IOException {
        ReelsServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("ReelsServer listening on " + s.port());
    }

    /** Starts a server on the port (0 = a free port) and returns it running. */
    public static ReelsServer start(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        ReelsServer s = new ReelsServer();
        s.seed();
        s.server = HttpServer.create(new InetSocketAddress(port), 0);
        s.executor = Executors.newFixedThreadPool(4);
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    // ---------------------------------------------------------------- seed data

    private User addUser(String id, String name, String username, String email, String password, boolean verified) {
        User u = new User();
        u.id = id; u.name = name; u.username = username; u.email = email; u.password = password;
        u.verified = verified; u.code = "RS" + (4100 + Integer.parseInt(id) * 37);
        users.put(id, u);
        return u;
    }

    private void seed() {
        addUser("1", "Demo User", "demo.user", "demo@example.com", "demo123", false);
        addUser("2", "Ava Stone", "ava.stone", "ava@example.com", "ava123", true);
        addUser("3", "Old Session", "old.session", "expired@example.com", "expired123", false).sessionEnded = true;
        addUser("4", "Leo Park", "leo.park", "leo@example.com", "leo123", false);
        users.get("4").followers.add("1");
        users.get("2").followers.add("4");
        categories.put("1", "Love");
        categories.put("2", "Nature");

        String[] types = {"image", "gif", "quote", "video"};
        String[] typeNames = {"Photo", "GIF", "Quote", "Clip"};
        String[] quotes = {"Love is the bridge between two hearts", "Every love story is beautiful",
                "You are my today and all of my tomorrows", "Home is wherever you are",
                "Together is a wonderful place to be", "In your smile I see something beautiful",
                "Look deep into nature and you will understand everything better", "The earth has music for those who listen",
                "Adopt the pace of nature: patience", "Keep close to nature's heart",
                "In every walk with nature one receives far more than he seeks", "Study nature, love nature, stay close to nature"};
        String[] colours = {"#E91E63", "#9C27B0", "#3F51B5", "#009688", "#FF9800", "#795548"};
        int id = 0, quote = 0;
        for (String cat : categories.keySet()) {
            for (String layout : new String[]{"Portrait", "Landscape"}) {
                for (int n = 1; n <= 3; n++) {
                    for (int t = 0; t < types.length; t++) {
                        Status s = new Status();
                        s.id = String.valueOf(++id);
                        s.type = types[t];
                        s.layout = layout;
                        s.catId = cat;
                        s.title = types[t].equals("quote") ? quotes[quote++]
                                : categories.get(cat) + " " + layout + " " + typeNames[t] + " " + n;
                        s.quoteBg = types[t].equals("quote") ? colours[id % colours.length] : "";
                        s.ownerId = id % 6 == 0 ? "4" : id % 10 == 7 ? "1" : "2";
                        s.views = 20 + (id * 37) % 480;
                        s.downloads = (id * 13) % 90;
                        if (id % 3 == 0 && !s.ownerId.equals("4")) s.likes.add("4");
                        if (id % 4 == 0 && !s.ownerId.equals("2")) s.likes.add("2");
                        if (id % 5 == 0 && !s.ownerId.equals("1")) s.likes.add("1");
                        statuses.put(s.id, s);
                    }
                }
            }
        }
        statuses.get("2").favourites.add("1");
        statuses.get("5").favourites.add("1");

        String[] texts = {"Beautiful!", "Love this one", "So calm", "Wow, great shot", "Sharing this with friends",
                "Made my day", "Amazing colours", "Pure magic", "This is so true", "Can't stop watching"};
        String[] commenters = {"2", "4", "1"};
        LocalDateTime base = LocalDateTime.now().minusDays(3);
        for (Status s : statuses.values()) {
            int count = s.id.equals("1") ? 23 : Integer.parseInt(s.id) % 5 == 2 ? 2 : 0;
            for (int k = 0; k < count; k++) {
                // added oldest first, each new one goes to the front (newest first)
                addComment(s, commenters[k % 3], texts[k % texts.length] + (count > 3 ? " #" + (k + 1) : ""),
                        base.plusMinutes(37L * k));
            }
        }

        String[] music = {"Golden Hour - JVKE", "Sunflower - Post Malone", "Levitating - Dua Lipa",
                "Heat Waves - Glass Animals", "Blinding Lights - The Weeknd", "Stay - The Kid LAROI",
                "As It Was - Harry Styles", "Calm Down - Rema"};
        String[] owners = {"2", "4", "1", "2", "4"};
        for (int r = 1; r <= 25; r++) {
            Reel reel = new Reel();
            reel.id = String.valueOf(r);
            reel.userId = owners[r % owners.length];
            reel.music = music[r % music.length];
            reels.add(reel);
        }
    }

    private Comment addComment(Status s, String userId, String text, LocalDateTime when) {
        Comment c = new Comment();
        c.id = String.valueOf(nextCommentId++);
        c.userId = userId; c.text = text; c.date = DATE.format(when);
        s.comments.add(0, c);
        return c;
    }

    // ---------------------------------------------------------------- HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.startsWith("/media/")) {
                serveMedia(ex, path.substring("/media/".length()));
                return;
            }
            String host = ex.getRequestHeaders().getFirst("Host");
            String base = "http://" + (host != null ? host : "localhost:" + port()) + "/media/";
            Map<String, String> form = readForm(ex);
            Map<String, String> req = decodeData(form.get("data"));
            Object reply = req == null ? error("0", "Invalid request: missing or unreadable \"data\"") : dispatch(req, base);
            send(ex, 200, "application/json; charset=utf-8", toJson(reply).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "application/json; charset=utf-8",
                    toJson(error("0", "Server error: " + e)).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** Form fields from the query string and the body (urlencoded or multipart/form-data). */
    private static Map<String, String> readForm(HttpExchange ex) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data") && b.find()) {
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
                int split = part.indexOf("\r\n\r\n");
                Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(split < 0 ? "" : part.substring(0, split));
                if (!name.find()) continue;
                String value = part.substring(split + 4);
                if (value.endsWith("\r\n")) value = value.substring(0, value.length() - 2);
                form.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        } else {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8), form);
        }
        return form;
    }

    private static void parseUrlEncoded(String s, Map<String, String> form) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            try {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                // a malformed %-escape: the field is skipped
            }
        }
    }

    /** Reverses Crypto.encrypt: Base64 of the UTF-8 JSON. All values come back as strings. */
    static Map<String, String> decodeData(String data) {
        if (data == null) return null;
        String b64 = data.trim().replace(' ', '+').replaceAll("[\\r\\n]", "");
        byte[] raw;
        try {
            raw = Base64.getDecoder().decode(b64);
        } catch (IllegalArgumentException e) {
            try {
                raw = Base64.getUrlDecoder().decode(b64);
            } catch (IllegalArgumentException e2) {
                return null;
            }
        }
        Object json;
        try {
            json = parseJson(new String(raw, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            return null;
        }
        if (!(json instanceof Map)) return null;
        Map<String, String> req = new LinkedHashMap<>();
        ((Map<?, ?>) json).forEach((k, v) -> req.put((String) k, v == null ? "" : v instanceof String ? (String) v : toJson(v)));
        return req;
    }

    // ---------------------------------------------------------------- dispatch

    synchronized Object dispatch(Map<String, String> r, String base) {
        String method = r.getOrDefault("method_name", "");
        // The acting user: the follower for user_follow, else user_id.
        User actor = users.get(r.get(method.equals("user_follow") ? "follower_id" : "user_id"));
        if (actor != null && actor.sessionEnded) return error("-2", SESSION_ENDED);
        switch (method) {
            case "reels_status": return reelsStatus(r, base);
            case "single_status": return singleStatus(r, base);
            case "related_status": return relatedStatus(r, base);
            case "search_status": return searchStatus(r, base);
            case "user_status_like": return like(r);
            case "single_status_view_count": return viewCount(r);
            case "single_status_download": return download(r);
            case "user_follow": return follow(r);
            case "user_favourite": return favourite(r);
            case "add_status_comment": return addStatusComment(r, base);
            case "delete_status_comment": return deleteStatusComment(r);
            case "get_all_comments": return allComments(r, base);
            case "user_login": return login(r, base);
            case "user_profile": return profile(r, base);
            case "": return error("0", "method_name is missing");
            default: return error("0", "Unknown method_name: " + method);
        }
    }

    private Object reelsStatus(Map<String, String> r, String base) {
        List<Object> out = new ArrayList<>();
        for (Reel reel : page(reels, r)) {
            User u = users.get(reel.userId);
            out.add(obj("id", reel.id,
                    "user", obj("username", u.username, "profile_pic", userImage(u, base)),
                    "music_title", reel.music,
                    "thumbnail", base + "reel" + reel.id + "-360x640.png",
                    "video_url", base + "reel" + reel.id + ".mp4"));
        }
        return obj("data", out);
    }

    private Object singleStatus(Map<String, String> r, String base) {
        Status s = statuses.get(r.get("status_id"));
        if (s == null) return data("success", "0", "msg", "Status not found");
        String uid = r.getOrDefault("user_id", "");
        User owner = users.get(s.ownerId);
        Map<String, Object> d = obj("success", "1", "msg", "Status found");
        d.putAll(item(s, uid, base));
        d.put("already_follow", String.valueOf(owner.followers.contains(uid)));
        d.put("is_verified", String.valueOf(owner.verified));
        d.put("watermark_image", base + "watermark-160x48.png");
        boolean flagged = s.id.equals("13") || s.id.equals("16"); // watermark and ad flags on here, for the tests
        d.put("watermark_on_off", String.valueOf(flagged));
        for (String ad : new String[]{"video_views_status_ad", "like_video_status_ad", "download_video_status_ad",
                "like_image_status_ad", "download_image_status_ad", "like_gif_points_status_ad",
                "download_gif_status_ad", "like_quotes_status_ad"}) {
            d.put(ad, String.valueOf(flagged || ad.equals("like_video_status_ad")));
        }
        List<Object> related = new ArrayList<>();
        for (Status o : statuses.values()) {
            if (related.size() < PAGE_SIZE && o != s && o.catId.equals(s.catId) && o.layout.equals(s.layout)) {
                related.add(item(o, uid, base));
            }
        }
        d.put("related", related);
        List<Object> comments = new ArrayList<>();
        for (Comment c : s.comments.subList(0, Math.min(3, s.comments.size()))) comments.add(comment(c, s, base));
        d.put("user_comments", comments);
        return obj("data", d);
    }

    private Object relatedStatus(Map<String, String> r, String base) {
        Status post = statuses.get(r.get("post_id"));
        String cat = r.getOrDefault("cat_id", "");
        if (cat.isEmpty() && post != null) cat = post.catId;
        String layout = r.getOrDefault("filter_value", "");
        List<Status> found = new ArrayList<>();
        for (Status s : statuses.values()) {
            if (s != post && s.catId.equals(cat) && (!layout.matches("Portrait|Landscape") || s.layout.equals(layout))) {
                found.add(s);
            }
        }
        return statusList(page(found, r), r.getOrDefault("user_id", ""), base);
    }

    private Object searchStatus(Map<String, String> r, String base) {
        String text = r.getOrDefault("search_text", "").trim().toLowerCase(Locale.ROOT);
        List<Status> found = new ArrayList<>();
        for (Status s : statuses.values()) {
            if (!text.isEmpty() && s.title.toLowerCase(Locale.ROOT).contains(text)) found.add(s);
        }
        return statusList(page(found, r), r.getOrDefault("user_id", ""), base);
    }

    private Object like(Map<String, String> r) {
        Status s = statuses.get(r.get("post_id"));
        User u = users.get(r.get("user_id"));
        if (s == null) return data("success", "0", "msg", "Status not found");
        if (u == null) return data("success", "0", "msg", "Please sign in to like");
        if (u.id.equals(s.ownerId)) return data("success", "0", "msg", "You can't like your own status");
        boolean liked = s.likes.add(u.id) || !s.likes.remove(u.id);
        return data("success", "1", "msg", liked ? "You liked this status" : "You unliked this status",
                "activity_status", liked ? "1" : "0", "total_likes", String.valueOf(s.likes.size()));
    }

    private Object viewCount(Map<String, String> r) {
        Status s = statuses.get(r.get("post_id"));
        if (s == null) return data("success", "0", "msg", "Status not found");
        s.views++;
        return data("success", "1", "msg", "View recorded", "total_viewer", String.valueOf(s.views));
    }

    private Object download(Map<String, String> r) {
        Status s = statuses.get(r.get("post_id"));
        if (s == null) return data("success", "0", "msg", "Status not found");
        s.downloads++;
        return data("success", "1", "msg", "Download recorded", "total_download", String.valueOf(s.downloads));
    }

    private Object follow(Map<String, String> r) {
        User target = users.get(r.get("user_id")), follower = users.get(r.get("follower_id"));
        if (follower == null) return data("success", "0", "msg", "Please sign in to follow");
        if (target == null) return data("success", "0", "msg", "User not found");
        if (target == follower) return data("success", "0", "msg", "You can't follow yourself");
        boolean now = target.followers.add(follower.id) || !target.followers.remove(follower.id);
        return data("success", "1", "msg", (now ? "You follow " : "You unfollowed ") + target.name,
                "activity_status", now ? "1" : "0", "total_followers", String.valueOf(target.followers.size()));
    }

    private Object favourite(Map<String, String> r) {
        Status s = statuses.get(r.get("post_id"));
        User u = users.get(r.get("user_id"));
        if (s == null) return data("success", "0", "msg", "Status not found");
        if (u == null) return data("success", "0", "msg", "Please sign in to add favourites");
        boolean fav = s.favourites.add(u.id) || !s.favourites.remove(u.id);
        return data("success", "1", "msg", fav ? "Added to favourites" : "Removed from favourites",
                "is_favourite", String.valueOf(fav));
    }

    /** Answers at the top level (no "data" wrapper), as both callers read it. */
    private Object addStatusComment(Map<String, String> r, String base) {
        Status s = statuses.get(r.get("post_id"));
        User u = users.get(r.get("user_id"));
        String text = r.getOrDefault("comment_text", "").trim();
        if (s == null) return obj("success", "0", "msg", "Status not found");
        if (u == null) return obj("success", "0", "msg", "Please sign in to comment");
        if (text.isEmpty()) return obj("success", "0", "msg", "Please enter a comment");
        Comment c = addComment(s, u.id, text, LocalDateTime.now());
        Map<String, Object> out = obj("success", "1", "msg", "Comment added", "total_comment", String.valueOf(s.comments.size()));
        out.putAll(comment(c, s, base));
        return out;
    }

    private Object deleteStatusComment(Map<String, String> r) {
        Status s = statuses.get(r.get("post_id"));
        if (s == null) return data("success", "0", "msg", "Status not found", "total_comment", "0");
        String total = String.valueOf(s.comments.size());
        Comment c = s.comments.stream().filter(x -> x.id.equals(r.get("comment_id"))).findFirst().orElse(null);
        if (c == null) return data("success", "0", "msg", "Comment not found", "total_comment", total);
        if (!c.userId.equals(r.get("user_id"))) {
            return data("success", "0", "msg", "You can delete only your own comments", "total_comment", total);
        }
        s.comments.remove(c);
        return data("success", "1", "msg", "Comment deleted", "total_comment", String.valueOf(s.comments.size()));
    }

    private Object allComments(Map<String, String> r, String base) {
        Status s = statuses.get(r.get("post_id"));
        List<Object> out = new ArrayList<>();
        if (s != null) for (Comment c : page(s.comments, r)) out.add(comment(c, s, base));
        return obj("data", out);
    }

    private Object login(Map<String, String> r, String base) {
        String email = r.getOrDefault("email", "").trim();
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email) && u.password.equals(r.get("password"))) {
                return data("success", "1", "msg", "Welcome back, " + u.name, "user_id", u.id, "name", u.name,
                        "email", u.email, "user_image", userImage(u, base));
            }
        }
        return data("success", "0", "msg", "Wrong email or password");
    }

    private Object profile(Map<String, String> r, String base) {
        User u = users.get(r.get("user_id"));
        if (u == null) return data("success", "0", "msg", "User not found");
        String viewer = r.getOrDefault("login_user_id", "");
        List<Status> own = new ArrayList<>();
        int following = 0;
        for (Status s : statuses.values()) if (s.ownerId.equals(u.id)) own.add(s);
        for (User o : users.values()) if (o.followers.contains(u.id)) following++;
        Map<String, Object> d = obj("success", "1", "msg", "Profile found", "user_id", u.id, "name", u.name,
                "user_name", u.username, "email", u.email, "user_image", userImage(u, base), "user_code", u.code,
                "is_verified", String.valueOf(u.verified), "total_status", String.valueOf(own.size()),
                "total_followers", String.valueOf(u.followers.size()), "total_following", String.valueOf(following),
                "already_follow", String.valueOf(u.followers.contains(viewer)));
        d.put("user_status", ((Map<?, ?>) statusList(own, viewer, base)).get("data"));
        return obj("data", d);
    }

    // ---------------------------------------------------------------- reply pieces

    /** One status as list items carry it (related_status, search_status, single_status's "related"). */
    private Map<String, Object> item(Status s, String uid, String base) {
        User owner = users.get(s.ownerId);
        boolean portrait = s.layout.equals("Portrait"), quote = s.type.equals("quote");
        String ext = s.type.equals("gif") ? ".gif" : ".png";
        String big = quote ? "" : base + "status" + s.id + "-" + (portrait ? "360x640" : "640x360") + ext;
        String small = quote ? "" : base + "status" + s.id + "s-" + (portrait ? "180x320" : "320x180") + ext;
        return obj("id", s.id, "status_type", s.type, "status_title", s.title, "status_layout", s.layout,
                "cat_id", s.catId, "category_name", categories.get(s.catId),
                "status_thumbnail_b", big, "status_thumbnail_s", small,
                "video_url", s.type.equals("video") ? base + "status" + s.id + ".mp4" : "",
                "total_likes", String.valueOf(s.likes.size()), "total_viewer", String.valueOf(s.views),
                "total_download", String.valueOf(s.downloads), "total_comment", String.valueOf(s.comments.size()),
                "already_like", String.valueOf(s.likes.contains(uid)), "is_favourite", String.valueOf(s.favourites.contains(uid)),
                "quote_bg", s.quoteBg, "quote_font", quote ? QUOTE_FONT : "",
                "user_id", owner.id, "user_name", owner.name, "user_image", userImage(owner, base));
    }

    private Object statusList(List<Status> list, String uid, String base) {
        List<Object> out = new ArrayList<>();
        for (Status s : list) out.add(item(s, uid, base));
        return obj("data", out);
    }

    private Map<String, Object> comment(Comment c, Status s, String base) {
        User u = users.get(c.userId);
        return obj("comment_id", c.id, "user_id", u.id, "user_name", u.name, "user_image", userImage(u, base),
                "post_id", s.id, "status_type", s.type, "comment_text", c.text, "comment_date", c.date);
    }

    private static String userImage(User u, String base) {
        return base + "user" + u.id + "-200x200.png";
    }

    /** One page (size PAGE_SIZE) by the request's "page" (1-based; default 1); past the end: empty. */
    private static <T> List<T> page(List<T> all, Map<String, String> r) {
        int page;
        try {
            page = Math.max(1, (int) Double.parseDouble(r.getOrDefault("page", "1")));
        } catch (NumberFormatException e) {
            page = 1;
        }
        int from = Math.min(all.size(), (page - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> data(Object... kv) {
        return obj("data", obj(kv));
    }

    static Map<String, Object> error(String status, String message) {
        return obj("error", status.equals("-2") ? "session_ended" : "request_failed", "status", status, "message", message);
    }

    // ---------------------------------------------------------------- media

    private static final Pattern IMAGE = Pattern.compile("([A-Za-z0-9_]+)-(\\d{1,4})x(\\d{1,4})\\.(png|gif)");
    private static final Pattern VIDEO = Pattern.compile("[A-Za-z0-9_]+\\.mp4");

    private void serveMedia(HttpExchange ex, String name) throws IOException {
        Matcher m = IMAGE.matcher(name);
        byte[] body;
        String type;
        if (m.matches() && Integer.parseInt(m.group(2)) <= 2048 && Integer.parseInt(m.group(3)) <= 2048) {
            type = "image/" + m.group(4);
            body = media.computeIfAbsent(name, n -> image(m.group(1), Integer.parseInt(m.group(2)),
                    Integer.parseInt(m.group(3)), m.group(4)));
        } else if (VIDEO.matcher(name).matches()) {
            type = "video/mp4";
            body = media.computeIfAbsent("mp4", n -> mp4());
        } else {
            send(ex, 404, "text/plain", ("No such media: " + name).getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(ex, 200, type, body);
    }

    /** A solid image in a colour picked from the key, with a lighter band across its middle. */
    private static byte[] image(String key, int w, int h, String format) {
        Color colour = Color.getHSBColor(Math.floorMod(key.hashCode(), 360) / 360f, 0.55f, 0.85f);
        BufferedImage img = new BufferedImage(Math.max(1, w), Math.max(1, h), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(colour);
        g.fillRect(0, 0, w, h);
        g.setColor(colour.brighter());
        g.fillRect(0, h * 2 / 5, w, h / 5);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            if (!ImageIO.write(img, format, out)) throw new IOException("no ImageIO writer for " + format);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    /** A minimal MP4: an ftyp box and a moov box holding only a movie header (no tracks, 1 s). */
    private static byte[] mp4() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(24); out.writeBytes("ftypisom"); out.writeInt(0x200); out.writeBytes("isommp41");
            out.writeInt(8 + 108); out.writeBytes("moov");
            out.writeInt(108); out.writeBytes("mvhd");
            out.writeInt(0);                      // version 0, flags
            out.writeInt(0); out.writeInt(0);     // creation, modification time
            out.writeInt(1000); out.writeInt(1000); // timescale, duration (1 s)
            out.writeInt(0x00010000); out.writeShort(0x0100); out.write(new byte[10]); // rate, volume, reserved
            int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int v : matrix) out.writeInt(v);
            out.write(new byte[24]);              // pre_defined
            out.writeInt(1);                      // next track id
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- JSON (objects, arrays, strings;
    // numbers, true and false come back as their text; null as null)

    static Object parseJson(String text) {
        JsonReader r = new JsonReader(text);
        Object v = r.value();
        r.skipSpace();
        if (r.i != text.length()) throw r.fail("trailing text");
        return v;
    }

    static final class JsonReader {
        final String s;
        int i;

        JsonReader(String s) { this.s = s; }

        void skipSpace() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        RuntimeException fail(String why) { return new IllegalArgumentException("JSON: " + why + " at " + i); }

        char next() {
            skipSpace();
            if (i >= s.length()) throw fail("unexpected end");
            return s.charAt(i);
        }

        void expect(char c) {
            if (next() != c) throw fail("expected '" + c + "'");
            i++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') { i++; return m; }
                while (true) {
                    if (next() != '"') throw fail("expected a key");
                    String k = string();
                    expect(':');
                    m.put(k, value());
                    if (next() != ',') break;
                    i++;
                }
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') { i++; return l; }
                while (true) {
                    l.add(value());
                    if (next() != ',') break;
                    i++;
                }
                expect(']');
                return l;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && "+-.0123456789eEtrufalsn".indexOf(s.charAt(i)) >= 0) i++;
            String word = s.substring(start, i);
            if (word.isEmpty()) throw fail("unexpected '" + c + "'");
            if (word.equals("null")) return null;
            if (!word.matches("true|false|-?\\d+(\\.\\d+)?([eE][+-]?\\d+)?")) throw fail("bad literal " + word);
            return word;
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++; // opening quote
            while (true) {
                if (i >= s.length()) throw fail("unterminated string");
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') { b.append(c); continue; }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e); // \" \\ \/
                }
            }
        }
    }

    static String toJson(Object v) {
        StringBuilder b = new StringBuilder();
        writeJson(v, b);
        return b.toString();
    }

    private static void writeJson(Object v, StringBuilder b) {
        if (v == null) {
            b.append("null");
        } else if (v instanceof Map) {
            b.append('{');
            String sep = "";
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                b.append(sep);
                writeJson(String.valueOf(e.getKey()), b);
                b.append(':');
                writeJson(e.getValue(), b);
                sep = ",";
            }
            b.append('}');
        } else if (v instanceof List) {
            b.append('[');
            String sep = "";
            for (Object o : (List<?>) v) {
                b.append(sep);
                writeJson(o, b);
                sep = ",";
            }
            b.append(']');
        } else if (v instanceof Number || v instanceof Boolean) {
            b.append(v);
        } else {
            b.append('"');
            for (char c : v.toString().toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c == '\n') b.append("\\n");
                else if (c == '\r') b.append("\\r");
                else if (c == '\t') b.append("\\t");
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            b.append('"');
        }
    }
}
