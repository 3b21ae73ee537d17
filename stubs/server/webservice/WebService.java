/*
 * Each call runs on one of HttpServer's cached daemon threads. api parses its Request outside the
 * lock, then runs dispatch and Json.write while holding this instance's monitor, as the public
 * test methods do, so the in-memory maps, lists and counters change one call at a time. Tracks and
 * posts draw ids from the single counter nextItem, so a post_id names either kind without
 * clashing; rows, comments and activities share nextRow. Seed tracks and texts come from
 * seed.properties, found by searching upward from the working directory. Stored uploads are
 * removed when stop deletes the temporary directory.
 */
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import static webservice.Json.a;
import static webservice.Json.o;

/**
 * Stand-in for the app's webservice: a small working replacement of its backend server, for tests
 * and local runs. It answers the app's form posts (field {@code num} selects the operation) at
 * /webservice, /multiplatform and /gcm, keeps its state in memory, stores uploads in a temporary
 * directory and serves them, with the seed media of stubs/server/seed/media, at /files/NAME.
 * Replies follow the app's format: status 200, one-line JSON, raw UTF-8, no backslash.
 */
public final class WebService {
    static final int PAGE = 20;
    static final DateTimeFormatter DATE =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static boolean log;

    static final class User {
        int id, level;
        String email, passwordHash, firstName, viewName, status = "", image = "";
        String birthday = "", gender = "", province = "-1", city = "0";
    }

    static final class Track {
        int id, downloads;
        String title, content, singer, high, text, paid, category, image;
    }

    static final class Post {
        int id, userId, downloads, specialTier;
        String title, origName, content, category, audio, image;
        long date, highlightUntil, specialUntil;
    }

    /** A like (a = user, b = post or track), profile like (a = liker, b = owner) or follow (a follows b). */
    static final class Row {
        int id, a, b;
    }

    static final class Comment {
        int id, postId, author, parent, replyTo;
        String content;
        long date;
    }

    static final class Activity {
        int id, recipient, actor, mode, targetRow, postId;
        String content = "";
        long date;
        boolean seen;
    }

    static final class Reset {
        String identifier, code, email;
        int userId;
        long expires;
    }

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Track> tracks = new LinkedHashMap<>();
    private final Map<Integer, Post> posts = new LinkedHashMap<>();
    private final List<Row> likes = new ArrayList<>(), profileLikes = new ArrayList<>(), follows = new ArrayList<>();
    private final List<Comment> comments = new ArrayList<>();
    private final List<Activity> activities = new ArrayList<>();
    private final List<String[]> reports = new ArrayList<>(), purchases = new ArrayList<>();
    private final Map<String, String> purchaseTokens = new HashMap<>();
    private final Map<String, Reset> resets = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final List<String> regIds = new ArrayList<>();
    private int nextUser = 1, nextItem = 1, nextRow = 1;

    private final SecureRandom random = new SecureRandom();
    private final Properties seed = new Properties();
    private final Path mediaDir, dataDir;
    private final String base;
    private final HttpServer server;
    private final ExecutorService executor;

    private WebService(int port) throws IOException {
        Path seedDir = findSeedDir();
        try (Reader r = new InputStreamReader(Files.newInputStream(seedDir.resolve("seed.properties")), StandardCharsets.UTF_8)) {
            seed.load(r);
        }
        mediaDir = seedDir.resolve("media");
        dataDir = Files.createTempDirectory("webservice-files-");
        base = "http://127.0.0.1:" + port;
        for (int i = 1; seed.containsKey("track." + i + ".title"); i++) {
            Track t = new Track();
            t.id = nextItem++;
            t.title = s("track." + i + ".title");
            t.singer = s("track." + i + ".singer");
            t.content = s("track." + i + ".content");
            t.high = media("track." + i + ".audio");
            t.text = media("track." + i + ".lyric");
            t.paid = s("track." + i + ".paid");
            t.category = s("track." + i + ".category");
            t.image = media("track." + i + ".image");
            tracks.put(t.id, t);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/webservice", ex -> api(ex, "webservice"));
        server.createContext("/multiplatform", ex -> api(ex, "multiplatform"));
        server.createContext("/gcm", ex -> api(ex, "gcm"));
        server.createContext("/files/", this::file);
        executor = Executors.newCachedThreadPool(run -> {
            Thread t = new Thread(run, "webservice");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    // ---- public API for tests ----

    /** Starts the server on 127.0.0.1:port (the app's URLs use 8720). */
    public static WebService start(int port) throws IOException {
        return new WebService(port);
    }

    public static void main(String[] args) throws IOException {
        log = true;
        WebService ws = start(args.length > 0 ? Integer.parseInt(args[0]) : 8720);
        System.out.println("webservice stand-in listening on " + ws.baseUrl()
                + " (/webservice, /multiplatform, /gcm, /files/), uploads in " + ws.dataDir);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
        try (var files = Files.list(dataDir)) {
            for (Path p : (Iterable<Path>) files::iterator) Files.deleteIfExists(p);
            Files.deleteIfExists(dataDir);
        } catch (IOException ignored) {
        }
    }

    /** http://127.0.0.1:PORT */
    public String baseUrl() {
        return base;
    }

    /** Makes one purchase token valid, once, for the given SKU (bronze, silver, goold; highlightpost, specialpost, specialpost2, specialpost3). */
    public synchronized void registerPurchaseToken(String token, String sku) {
        purchaseTokens.put(token, sku);
    }

    /** The last reset code num 10036 issued for this e-mail, or null. */
    public synchronized String resetCode(String email) {
        return lastCodes.get(email.trim().toLowerCase());
    }

    /** Sets the start-up gate (10030) that seed.properties gives: allowLogin, message, link. */
    public synchronized void setGate(boolean allowLogin, String message, String link) {
        seed.setProperty("gate.allowLogin", String.valueOf(allowLogin));
        seed.setProperty("gate.message", message);
        seed.setProperty("gate.link", link);
    }

    /** The reports stored by 18 and 9102, oldest first: kind (post, comment), id, reporter, title, text, date. */
    public synchronized List<String[]> reports() {
        return new ArrayList<>(reports);
    }

    /** Creates a level-0 account (as num 3 would, without a photo) and returns its user id. */
    public synchronized int addUser(String email, String password, String viewName) {
        User u = new User();
        u.id = nextUser++;
        u.email = email.trim().toLowerCase();
        u.passwordHash = hash(password);
        u.firstName = viewName;
        u.viewName = viewName;
        users.put(u.id, u);
        return u.id;
    }

    /** Creates a published post of userId singing track trackId (its audio a copy of the track's) and returns its id. */
    public synchronized int addPost(int userId, int trackId, String content) throws IOException {
        Track t = tracks.get(trackId);
        String audio = t.high.substring(t.high.lastIndexOf('/') + 1);
        return newPost(userId, t, t.title, t.singer, t.category, content, store(userId, audio, Files.readAllBytes(mediaDir.resolve(audio))));
    }

    // ---- HTTP ----

    private void api(HttpExchange ex, String path) throws IOException {
        String body;
        try {
            Request r = new Request(ex.getRequestURI().getRawQuery(), ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody());
            synchronized (this) {
                body = Json.write(dispatch(path, r));
            }
            if (log) System.out.println(path + " num=" + r.get("num") + " -> " + (body.length() > 300 ? body.substring(0, 300) + "..." : body));
        } catch (Exception e) {
            e.printStackTrace();
            body = Json.write(a(o("result", "false", "error", "server error")));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-");

    private void file(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/files/".length());
        Path f = null;
        if (name.matches("[A-Za-z0-9_-][A-Za-z0-9._-]*")) {
            f = Files.isRegularFile(dataDir.resolve(name)) ? dataDir.resolve(name) : mediaDir.resolve(name);
        }
        if (f == null || !Files.isRegularFile(f)) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        byte[] data = Files.readAllBytes(f);
        int from = 0, status = 200;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        // Only an open-ended range of the form bytes=N- is honoured; any other Range header, such
        // as bytes=0-99 or a list of ranges, fails the match and gets the whole file with status
        // 200.
        if (m != null && m.matches()) {
            from = Integer.parseInt(m.group(1));
            if (from >= data.length) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                ex.sendResponseHeaders(416, -1);
                ex.close();
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        ex.getResponseHeaders().set("Content-Type", contentType(name));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        ex.sendResponseHeaders(status, data.length - from);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data, from, data.length - from);
        }
    }

    private static String contentType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "mp3": return "audio/mpeg";
            case "m4a": case "aac": case "mp4": return "audio/mp4";
            case "wav": return "audio/wav";
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "lmp": case "txt": return "text/plain; charset=utf-8";
            default: return "application/octet-stream";
        }
    }

    // ---- operations ----

    private Object dispatch(String path, Request r) throws IOException {
        int num = r.num("num");
        if (path.equals("gcm")) {
            String id = r.get("regId");
            if (!id.isEmpty() && !regIds.contains(id)) regIds.add(id);
            return a(o("result", "true", "message", "multiplatformgcmregister"));
        }
        if (path.equals("multiplatform")) return num == 1 ? developer() : fail("unknown num");
        int actor = r.has("user_id_cr") ? r.num("user_id_cr") : r.num("user_id");
        int subject = Request.toInt(r.first("user_id"));
        switch (num) {
            case 1: return a(o("content", s("rules")));
            case 2: return login(r);
            case 3: return register(r);
            case 6: {
                User u = users.get(subject);
                if (u == null) return fail("no such user");
                Map<String, Object> m = o("result", "true");
                m.putAll(profile(u, String.valueOf(u.level)));
                return a(m);
            }
            case 7: return timeline(subject, actor, r.num("post_id"));
            case 8: return a(o("result", "true", "users", userList(likes, r.num("post_id"), r.num("id_num"))));
            case 800: return a(o("result", "true", "users", userList(profileLikes, actor, r.num("id_num"))));
            case 9: return a(o("result", "true", "comments", page(commentsInOrder(r.num("post_id")), r.num("page") * PAGE)
                    .stream().map(this::commentJson).collect(Collectors.toList())));
            case 10: return addComment(r, actor);
            case 9101: return deleteComment(r.num("comment_id"), actor);
            case 9102: {
                Comment c = comment(r.num("comment_id"));
                if (c == null) return o("result", "false", "message", s("msg.comment_missing"));
                reports.add(new String[]{"comment", "" + c.id, "" + actor, "", c.content, now()});
                return o("result", "true", "message", s("msg.comment_reported"));
            }
            case 12: case 40: return like(num == 12, r.num("post_id"), actor);
            case 13: {
                int id = r.num("post_id");
                if (posts.containsKey(id)) posts.get(id).downloads++;
                else if (tracks.containsKey(id)) tracks.get(id).downloads++;
                return ok();
            }
            case 14: case 34: case 35: case 36: return explorer(num, r.num("post_id"), actor);
            case 15: return upload(r, actor);
            case 16: case 17: case 18: return postAction(num, r, actor);
            case 19: case 22: return trackList(num == 22 ? r.get("title").trim() : "", "", r.num("page"), actor);
            // the sing page's category menu: 26 pop, 25 traditional, 27 spoken (the menu items' titles)
            case 25: case 26: case 27: return trackList("", s("category." + (num == 26 ? 2 : num == 25 ? 3 : 4)), r.num("page"), actor);
            case 23: return ranking(actor);
            case 32: {
                List<Object> list = new ArrayList<>();
                for (int i = 1; seed.containsKey("faq." + i + ".title"); i++)
                    list.add(o("title", s("faq." + i + ".title"), "content", s("faq." + i + ".content")));
                return a(o("result", "true", "posts", list));
            }
            case 33: return a(o("result", "true", "content", s("about.content"), "social_link_1", s("about.social1"),
                    "social_link_2", s("about.social2"), "social_link_3", s("about.social3"), "domain_address", s("about.domain")));
            case 41: {
                Map<String, Object> m = o("result", "true");
                for (int i = 1; i <= 10; i++) m.put("opt" + i, s("opt" + i));
                return a(m);
            }
            case 1001: case 1002: return profileLike(num == 1001, subject, actor);
            case 1395: return levelPurchase(r, actor);
            case 1396: {
                List<Object> plans = new ArrayList<>();
                for (int i = 1; i <= 3; i++) {
                    Map<String, Object> p = o("title", s("plan." + i + ".title"), "content", s("plan." + i + ".content"), "price", s("plan." + i + ".price"));
                    if (i == 3) p.put("link_banner", media("plan.3.banner"));
                    plans.add(p);
                }
                return a(o("result", "true", "posts", plans));
            }
            case 10030: return startup(actor);
            case 10031: {
                Post p = posts.get(r.num("post_id"));
                long now = System.currentTimeMillis();
                boolean special = p != null && p.specialUntil > now;
                return o("is_highlight", p != null && p.highlightUntil > now, "is_special1", special && p.specialTier == 1,
                        "is_special2", special && p.specialTier == 2, "is_special3", special && p.specialTier == 3);
            }
            case 10032: return boostPurchase(r);
            case 10033: case 10034: return follow(num == 10033, actor, r.num("target_user_id"));
            case 10035: return feed(actor, r.num("post_id"));
            case 10036: return resetStart(r.get("email"));
            case 10037: return resetFinish(r);
            case 10038: return activityList(actor, r.num("page"));
            case 10039: return followList(r.get("mode"), r.num("target_user_id"), actor, r.num("page"));
            default: return fail("unknown num");
        }
    }

    private Object developer() {
        List<Object> pages = new ArrayList<>();
        for (int i = 1; i <= 6 && seed.containsKey("dev.page." + i + ".text1"); i++) {
            String k = "dev.page." + i + ".";
            pages.add(o("text1", s(k + "text1"), "text2", s(k + "text2"), "link", media(k + "image"), "url", s(k + "url")));
        }
        return a(o("content", s("dev.content"), "email", s("dev.email"), "tel", s("dev.tel"), "logo", media("dev.logo"), "image", pages));
    }

    private Object login(Request r) {
        User u = byEmail(r.get("email"));
        if (u == null || !u.passwordHash.equals(hash(r.get("password").trim()))) return fail("wrong e-mail or password");
        Map<String, Object> m = o("result", "true");
        m.putAll(profile(u, u.level));
        return a(m);
    }

    private Object register(Request r) throws IOException {
        String email = r.get("email").trim();
        if (email.isEmpty() || r.get("password").trim().isEmpty()) return fail("e-mail and password are required");
        if (byEmail(email) != null) return fail("user exists");
        int id = addUser(email, r.get("password").trim(), r.get("view_name").isEmpty() ? r.get("first_name") : r.get("view_name"));
        User u = users.get(id);
        u.firstName = r.get("first_name");
        u.province = r.get("province");
        u.city = r.get("city");
        u.gender = r.get("gender");
        u.birthday = r.get("birthday");
        Request.FilePart img = r.files.get("image");
        if (img != null) {
            if (img.data.length == 0) return a(o("result", "false", "error", "image upload failed", "user_id", "" + id));
            u.image = store(id, img.fileName, img.data);
        }
        return a(o("result", "true", "image_link", u.image, "user_id", "" + id));
    }

    private Object timeline(int ownerId, int viewer, int cursor) {
        User u = users.get(ownerId);
        List<Object> singer = new ArrayList<>();
        if (u != null) {
            List<Post> list = posts.values().stream()
                    .filter(p -> p.userId == ownerId)
                    .filter(p -> cursor == 0 || p.id < cursor)
                    .sorted(Comparator.comparingInt((Post p) -> p.id).reversed()).collect(Collectors.toList());
            if (cursor != 0) list = page(list, 0);
            for (Post p : list) singer.add(postJson(p, viewer));
        }
        return a(o("result", "true", "view_name_app", u == null ? "" : u.viewName,
                "profile_like_app", u == null ? "0" : "" + count(profileLikes, -1, ownerId),
                "music_type_price", u == null ? "0" : "" + u.level,
                "followers_count", count(follows, -1, ownerId), "followings_count", count(follows, ownerId, -1),
                "status_app", u == null ? "" : u.status, "birthday_app", u == null ? "" : u.birthday,
                "gender_app", u == null ? "" : u.gender, "first_name_app", u == null ? "" : u.firstName,
                "image_user_app", u == null ? "" : u.image, "is_followed", count(follows, viewer, ownerId) > 0,
                "user_liked_profile", count(profileLikes, viewer, ownerId) > 0 ? "1" : "0", "singer", singer));
    }

    private List<Object> userList(List<Row> rows, int target, int offset) {
        List<Row> list = rows.stream().filter(x -> x.b == target && users.containsKey(x.a))
                .sorted(Comparator.comparingInt((Row x) -> x.id).reversed()).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Row x : page(list, offset)) {
            User u = users.get(x.a);
            out.add(o("image_user_app", u.image, "view_name_app", u.viewName, "status_app", u.status,
                    "user_id", "" + u.id, "music_type_price", "" + u.level));
        }
        return out;
    }

    private List<Comment> commentsInOrder(int postId) {
        List<Comment> out = new ArrayList<>();
        for (Comment root : comments) {
            if (root.postId != postId || root.parent != 0) continue;
            out.add(root);
            for (Comment c : comments) if (c.parent == root.id) out.add(c);
        }
        return out;
    }

    private Object commentJson(Comment c) {
        User u = users.get(c.author), to = users.get(c.replyTo);
        return o("comment_ID", "" + c.id, "comment_author_id", "" + c.author, "comment_author_image", u == null ? "" : u.image,
                "comment_author_name", u == null ? "" : u.viewName, "comment_content", c.content, "comment_date", date(c.date),
                "music_type_price", u == null ? "0" : "" + u.level, "comment_parent_id", "" + c.parent,
                "replayed_to", "" + c.replyTo, "replayed_to_name", to == null ? "" : to.viewName);
    }

    private Object addComment(Request r, int actor) {
        int postId = r.num("post_id");
        String text = r.get("comment_content").trim();
        if (!users.containsKey(actor) || (!posts.containsKey(postId) && !tracks.containsKey(postId)) || text.isEmpty())
            return fail("cannot comment");
        Comment c = new Comment();
        c.id = nextRow++;
        c.postId = postId;
        c.author = actor;
        c.content = text;
        c.date = System.currentTimeMillis();
        Comment parent = comment(r.num("comment_parent"));
        c.parent = parent == null ? 0 : (parent.parent == 0 ? parent.id : parent.parent);
        c.replyTo = users.containsKey(r.num("replay_to")) ? r.num("replay_to") : 0;
        comments.add(c);
        Post p = posts.get(postId);
        if (p != null && p.userId != actor) activity(p.userId, actor, 3, c.id, postId, text);
        if (c.replyTo != 0 && c.replyTo != actor) activity(c.replyTo, actor, 4, c.id, postId, text);
        return ok();
    }

    private Object deleteComment(int id, int actor) {
        Comment c = comment(id);
        Post p = c == null ? null : posts.get(c.postId);
        if (c == null || (c.author != actor && (p == null || p.userId != actor))) return fail("not allowed");
        comments.removeIf(x -> x.id == id || x.parent == id);
        activities.removeIf(x -> (x.mode == 3 || x.mode == 4) && comment(x.targetRow) == null);
        return ok();
    }

    private Object like(boolean add, int itemId, int actor) {
        if (!users.containsKey(actor) || (!posts.containsKey(itemId) && !tracks.containsKey(itemId))) return fail("cannot like");
        Row existing = find(likes, actor, itemId);
        if (add && existing == null) {
            Row x = row(likes, actor, itemId);
            Post p = posts.get(itemId);
            if (p != null && p.userId != actor) activity(p.userId, actor, 1, x.id, itemId, "");
        } else if (!add && existing != null) {
            likes.remove(existing);
            activities.removeIf(x -> x.mode == 1 && x.targetRow == existing.id);
        }
        return ok();
    }

    private Object explorer(int num, int cursor, int viewer) {
        List<Post> list = new ArrayList<>(posts.values());
        Comparator<Post> newest = Comparator.comparingInt((Post p) -> p.id).reversed();
        if (num == 14) {
            list = page(list.stream().filter(p -> cursor == 0 || p.id < cursor).sorted(newest).collect(Collectors.toList()), 0);
        } else {
            Comparator<Post> by = num == 34 ? Comparator.comparingInt((Post p) -> count(likes, -1, p.id))
                    : num == 35 ? Comparator.comparingInt((Post p) -> p.downloads)
                    : Comparator.comparingInt((Post p) -> (int) comments.stream().filter(c -> c.postId == p.id).count());
            list.sort(by.reversed().thenComparing(newest));
            list = page(list, cursor);
        }
        if (list.isEmpty() && cursor == 0) return fail("no posts");
        return a(o("result", "true", "posts", list.stream().map(p -> postJson(p, viewer)).collect(Collectors.toList())));
    }

    private Object upload(Request r, int actor) throws IOException {
        Request.FilePart file = r.files.get("music_file");
        if (!users.containsKey(actor) || file == null || file.data.length == 0) return fail("upload failed");
        Track t = tracks.get(r.num("music_orginal_id"));
        String cat = r.get("post_category").trim();
        if (seed.containsKey("category." + cat)) cat = s("category." + cat);
        if (cat.isEmpty() && t != null) cat = t.category;
        newPost(actor, t, r.get("music_orginal_name"), r.get("music_singer_name"), cat, r.get("content"), store(actor, file.fileName, file.data));
        return ok();
    }

    private Object postAction(int num, Request r, int actor) {
        int id = r.num("post_id");
        Post p = posts.get(id);
        if (num == 18) {
            if (p == null && !tracks.containsKey(id)) return fail("no such post");
            reports.add(new String[]{"post", "" + id, "" + actor, r.get("title"), r.get("content"), now()});
            return ok();
        }
        if (p == null || p.userId != actor) return fail("not allowed");
        if (num == 16) {
            p.content = r.get("content");
        } else {
            posts.remove(id);
            likes.removeIf(x -> x.b == id);
            comments.removeIf(c -> c.postId == id);
            activities.removeIf(x -> x.postId == id);
        }
        return ok();
    }

    private Object trackList(String query, String category, int pageNo, int viewer) {
        String q = query.toLowerCase();
        List<Track> list = tracks.values().stream()
                .filter(t -> q.isEmpty() || t.title.toLowerCase().contains(q) || t.singer.toLowerCase().contains(q))
                .filter(t -> category.isEmpty() || t.category.equals(category))
                .collect(Collectors.toList());
        list = page(list, pageNo * PAGE);
        if (list.isEmpty() && pageNo == 0) return fail("no tracks");
        List<Object> items = new ArrayList<>();
        for (Track t : list) {
            items.add(o("post_id", "" + t.id, "title", t.title, "content", t.content, "singer_name", t.singer,
                    "music_high_link", t.high, "music_low_link", t.high, "music_text_link", t.text, "music_type_price", t.paid,
                    "music_download_counter", "" + t.downloads, "music_like_counter", "" + count(likes, -1, t.id),
                    "comments_count", "" + comments.stream().filter(c -> c.postId == t.id).count(), "category_name", t.category,
                    "image1", t.image, "image2", t.image, "thumbnail", t.image, "user_liked", count(likes, viewer, t.id) > 0 ? "1" : "0"));
        }
        User u = users.get(viewer);
        return a(o("result", "true", "banner", media("sing.banner"), "banner_url", s("sing.banner_url"),
                "music_type_price", u == null ? "0" : "" + u.level, "posts", items));
    }

    private Object ranking(int viewer) {
        List<User> list = new ArrayList<>(users.values());
        list.sort(Comparator.comparingInt((User u) -> -score(u.id)).thenComparingInt(u -> u.id));
        List<Object> top = new ArrayList<>();
        for (User u : page(list, 0))
            top.add(o("user_id", "" + u.id, "score", "" + score(u.id), "view_name_app", u.viewName, "status_app", u.status,
                    "image_user_app", u.image, "music_type_price", "" + u.level));
        User v = users.get(viewer);
        return a(o("result", "true", "score_cr", "" + (v == null ? 0 : score(v.id)), "level_cr", v == null ? "0" : "" + v.level,
                "view_name_app_cr", v == null ? "" : v.viewName, "status_app_cr", v == null ? "" : v.status,
                "image_user_app_cr", v == null ? "" : v.image, "top_users", top));
    }

    private Object profileLike(boolean add, int owner, int actor) {
        if (!users.containsKey(owner) || !users.containsKey(actor)) return fail("no such user");
        Row existing = find(profileLikes, actor, owner);
        if (add && existing == null) row(profileLikes, actor, owner);
        if (!add && existing != null) profileLikes.remove(existing);
        return a(o("result", "true", "profile_like_app", "" + count(profileLikes, -1, owner)));
    }

    private Object levelPurchase(Request r, int actor) {
        String token = r.get("token"), sku = purchaseTokens.get(token);
        int level = r.num("music_type_price");
        Map<String, Integer> levels = Map.of("bronze", 1, "silver", 2, "goold", 3);
        User u = users.get(actor);
        if (u == null || sku == null || levels.get(sku) == null || levels.get(sku) != level) return fail("purchase not verified");
        purchaseTokens.remove(token);
        u.level = level;
        purchases.add(new String[]{"" + actor, r.get("market_id"), sku, token, "0", now()});
        return ok();
    }

    private Object boostPurchase(Request r) {
        String token = r.get("token"), sku = r.get("sku");
        Post p = posts.get(r.num("post_id"));
        Map<String, Integer> hours = Map.of("highlightpost", 24, "specialpost", 6, "specialpost2", 12, "specialpost3", 24);
        if (p == null) return o("result", false, "message", s("msg.post_missing"));
        if (!sku.equals(purchaseTokens.get(token)) || !hours.containsKey(sku)) return o("result", false, "message", s("msg.purchase_not_verified"));
        purchaseTokens.remove(token);
        long now = System.currentTimeMillis(), span = hours.get(sku) * 3600_000L;
        if (sku.equals("highlightpost")) {
            p.highlightUntil = Math.max(now, p.highlightUntil) + span;
        } else {
            int tier = sku.equals("specialpost") ? 1 : sku.equals("specialpost2") ? 2 : 3;
            p.specialUntil = (p.specialTier == tier ? Math.max(now, p.specialUntil) : now) + span;
            p.specialTier = tier;
        }
        purchases.add(new String[]{r.get("user_id"), r.get("market_id"), sku, token, "" + p.id, now()});
        return o("result", true, "message", "");
    }

    private Object startup(int userId) {
        User u = users.get(userId);
        return a(o("purchase_count", (int) purchases.stream().filter(p -> p[0].equals("" + userId)).count(),
                "is_have_new_activity", activities.stream().anyMatch(x -> x.recipient == userId && !x.seen),
                "music_type_price", u == null ? 0 : u.level, "allowLogin", Boolean.parseBoolean(s("gate.allowLogin")),
                "message", s("gate.message"), "link", s("gate.link"), "extra", o("welcome", o("title", s("welcome.title"),
                "description", s("welcome.description"), "link", s("welcome.link"),
                "counter", Integer.parseInt(s("welcome.counter")))), "result", "true"));
    }

    private Object follow(boolean add, int actor, int target) {
        if (!users.containsKey(actor) || !users.containsKey(target) || actor == target) return o("result", false);
        Row existing = find(follows, actor, target);
        if (add && existing == null) {
            Row x = row(follows, actor, target);
            activity(target, actor, 2, x.id, 0, "");
        } else if (!add && existing != null) {
            follows.remove(existing);
            activities.removeIf(x -> x.mode == 2 && x.targetRow == existing.id);
        }
        return o("result", true);
    }

    private Object feed(int actor, int cursor) {
        if (count(follows, actor, -1) == 0) return fail("you follow nobody");
        List<Post> list = posts.values().stream()
                .filter(p -> find(follows, actor, p.userId) != null)
                .filter(p -> cursor == 0 || p.id < cursor)
                .sorted(Comparator.comparingInt((Post p) -> p.id).reversed()).collect(Collectors.toList());
        return a(o("result", "true", "posts", page(list, 0).stream().map(p -> postJson(p, actor)).collect(Collectors.toList())));
    }

    private Object resetStart(String email) {
        User u = byEmail(email);
        if (u == null) return o("result", false, "message", s("msg.email_unknown"), "identifier", "", "userId", "");
        Reset x = new Reset();
        x.identifier = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        x.code = String.valueOf(100000 + random.nextInt(900000));
        x.email = u.email;
        x.userId = u.id;
        x.expires = System.currentTimeMillis() + 3600_000L;
        resets.put(x.identifier, x);
        lastCodes.put(u.email, x.code);
        if (log) System.out.println("reset code for " + u.email + ": " + x.code);
        return o("result", true, "message", s("msg.code_sent"), "identifier", x.identifier, "userId", "" + u.id);
    }

    private Object resetFinish(Request r) {
        Reset x = resets.get(r.get("identifier"));
        String password = r.get("password").trim();
        if (x == null || x.expires < System.currentTimeMillis() || !x.email.equals(r.get("email").trim().toLowerCase())
                || x.userId != r.num("user_id") || !x.code.equals(r.get("code").trim()) || password.isEmpty())
            return o("result", false, "message", s("msg.code_wrong"));
        users.get(x.userId).passwordHash = hash(password);
        resets.remove(x.identifier);
        return o("result", true, "message", s("msg.password_changed"));
    }

    private Object activityList(int userId, int pageNo) {
        List<Activity> list = activities.stream().filter(x -> x.recipient == userId)
                .sorted(Comparator.comparingInt((Activity x) -> x.id).reversed()).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Activity x : page(list, pageNo * PAGE)) {
            User u = users.get(x.actor);
            Post p = posts.get(x.postId);
            Track t = tracks.get(x.postId);
            out.add(o("id", x.id, "user", u == null ? "" : u.viewName, "user_image", u == null ? "" : u.image,
                    "user_id", "" + x.actor, "date", date(x.date), "mode", x.mode, "target_row_id", x.targetRow,
                    "content", x.content, "post_title", p != null ? p.title : t != null ? t.title : "",
                    "post_id", "" + x.postId, "is_seen", x.seen));
            x.seen = true;
        }
        return out;
    }

    private Object followList(String mode, int target, int viewer, int pageNo) {
        boolean followers = mode.trim().equals("followers");
        List<Row> list = follows.stream().filter(x -> followers ? x.b == target : x.a == target)
                .sorted(Comparator.comparingInt((Row x) -> x.id).reversed()).collect(Collectors.toList());
        List<Object> out = new ArrayList<>();
        for (Row x : page(list, pageNo * PAGE)) {
            User u = users.get(followers ? x.a : x.b);
            if (u != null) out.add(o("id", x.id, "user", u.viewName, "user_id", "" + u.id, "user_image", u.image,
                    "is_followed", find(follows, viewer, u.id) != null));
        }
        return out;
    }

    // ---- helpers ----

    private Map<String, Object> profile(User u, Object level) {
        int posted = (int) posts.values().stream().filter(p -> p.userId == u.id).count();
        return o("image_user_app", u.image, "music_type_price", level, "first_name_app", u.firstName,
                "view_name_app", u.viewName, "status_app", u.status, "birthday_app", u.birthday, "province_app", u.province,
                "city_app", u.city, "gender_app", u.gender, "singer_counter_app", "" + posted,
                "profile_like_app", "" + count(profileLikes, -1, u.id), "singer_like_app", "" + score(u.id), "user_id", "" + u.id);
    }

    private Map<String, Object> postJson(Post p, int viewer) {
        User u = users.get(p.userId);
        long now = System.currentTimeMillis();
        return o("post_id", "" + p.id, "post_type", "remix", "title", p.title, "music_orginal_name", p.origName,
                "content", p.content, "user_id", "" + p.userId, "user_name", u == null ? "" : u.viewName,
                "thumbnail", u == null ? "" : u.image, "image1", p.image, "image2", p.image, "user_music_link", p.audio,
                "date_upload", date(p.date), "category_name", p.category,
                "comments_count", "" + comments.stream().filter(c -> c.postId == p.id).count(),
                "music_like_counter", "" + count(likes, -1, p.id), "music_download_counter", "" + p.downloads,
                "user_liked", count(likes, viewer, p.id) > 0 ? "1" : "0", "music_type_price", u == null ? "0" : "" + u.level,
                "post_status", "publish", "is_highlight", p.highlightUntil > now, "is_special", p.specialUntil > now,
                "is_followed", find(follows, viewer, p.userId) != null);
    }

    private int newPost(int userId, Track t, String title, String origName, String category, String content, String audio) {
        Post p = new Post();
        p.id = nextItem++;
        p.userId = userId;
        p.title = title;
        p.origName = origName;
        p.category = category;
        p.content = content;
        p.audio = audio;
        p.image = t == null ? "" : t.image;
        p.date = System.currentTimeMillis();
        posts.put(p.id, p);
        return p.id;
    }

    /** Likes received on the user's posts: the ranking score and singer_like_app. */
    private int score(int userId) {
        return (int) likes.stream().filter(x -> posts.containsKey(x.b) && posts.get(x.b).userId == userId).count();
    }

    /** Rows matching a and b (-1 = any). */
    private static int count(List<Row> rows, int a, int b) {
        return (int) rows.stream().filter(x -> (a == -1 || x.a == a) && (b == -1 || x.b == b)).count();
    }

    private static Row find(List<Row> rows, int a, int b) {
        return rows.stream().filter(x -> x.a == a && x.b == b).findFirst().orElse(null);
    }

    private Row row(List<Row> rows, int a, int b) {
        Row x = new Row();
        x.id = nextRow++;
        x.a = a;
        x.b = b;
        rows.add(x);
        return x;
    }

    private void activity(int recipient, int actor, int mode, int targetRow, int postId, String content) {
        Activity x = new Activity();
        x.id = nextRow++;
        x.recipient = recipient;
        x.actor = actor;
        x.mode = mode;
        x.targetRow = targetRow;
        x.postId = postId;
        x.content = content;
        x.date = System.currentTimeMillis();
        activities.add(x);
    }

    private Comment comment(int id) {
        return comments.stream().filter(c -> c.id == id).findFirst().orElse(null);
    }

    private User byEmail(String email) {
        String e = email.trim().toLowerCase();
        return users.values().stream().filter(u -> u.email.equals(e)).findFirst().orElse(null);
    }

    private static <T> List<T> page(List<T> list, int offset) {
        int from = Math.max(0, Math.min(offset, list.size()));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + PAGE)));
    }

    /** Stores an upload as USER-RANDOM.EXT in the data directory and returns its URL. */
    private String store(int userId, String clientName, byte[] data) throws IOException {
        String ext = clientName == null || clientName.lastIndexOf('.') < 0 ? ""
                : clientName.substring(clientName.lastIndexOf('.') + 1).toLowerCase().replaceAll("[^a-z0-9]", "");
        String name = userId + "-" + Long.toHexString(random.nextLong() & Long.MAX_VALUE) + "." + (ext.isEmpty() ? "bin" : ext);
        Files.write(dataDir.resolve(name), data);
        return base + "/files/" + name;
    }

    private static Object fail(String error) {
        return a(o("result", "false", "error", error));
    }

    private static Object ok() {
        return a(o("result", "true"));
    }

    private String s(String key) {
        return seed.getProperty(key, "");
    }

    /** URL of a seed media file named by a seed key, or "" when the key is empty. */
    private String media(String key) {
        return s(key).isEmpty() ? "" : base + "/files/" + s(key);
    }

    private static String date(long millis) {
        return DATE.format(Instant.ofEpochMilli(millis).atZone(ZoneId.systemDefault()));
    }

    private static String now() {
        return date(System.currentTimeMillis());
    }

    private static String hash(String password) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** stubs/server/seed, searched upward from the working directory. */
    private static Path findSeedDir() {
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            if (Files.isRegularFile(d.resolve("stubs/server/seed/seed.properties"))) return d.resolve("stubs/server/seed");
        }
        throw new IllegalStateException("seed directory stubs/server/seed not found");
    }
}
