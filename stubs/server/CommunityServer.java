// Stand-in for the app's community server (the PHP scripts under community.example, api.example,
// jokes.example and stories.example, with and without the DeutscheWitze/ prefix), which can't be
// had. Run with the JDK alone:  java stubs/server/CommunityServer.java <port>
// It routes on the script's file name (the last path segment), keeps all data in memory (the
// community starts empty) and reads the jokes of the day from witze_des_tages.tsv beside this file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Each endpoint's reply is a map that json() writes as the response body, and every reply carries
 * success (1 or 0) and message first; all shared data below lives only in static fields and is
 * guarded by the CommunityServer.class monitor.
 */
public class CommunityServer {
    /**
     * Page n covers list indexes n*10 to n*10+9, so with 25 entries page 2 gives entries 20 to 24
     * and page 3 gives an empty list.
     */
    static final int PAGE_SIZE = 10;

    /**
     * passHash is the SHA-256 hex of "name:password"; blocked holds user ids whose jokes and
     * comments this user no longer sees.
     */
    static class User { String id, name, passHash; final Set<String> blocked = new HashSet<>(); }
    /**
     * likes holds user ids, so each user counts once; imgId stays null for text jokes and is a key
     * into images for picture jokes.
     */
    static class Joke { String id, userId, title, text, share, imgId, lang; final Set<String> likes = new HashSet<>(); }
    /**
     * parentId "-1" marks a top-level comment; any other value is the id of a comment on the same
     * joke.
     */
    static class Comment { String id, jokeId, parentId, userId, text; }

    /**
     * The three maps share the same User objects: by name for login, by id for lookups, and by
     * session token; login only adds tokens, so earlier tokens of a user stay valid.
     */
    static final Map<String, User> usersByName = new HashMap<>(), usersById = new HashMap<>(), tokens = new HashMap<>();
    /**
     * Jokes and comments are only ever appended, so an id is the 1-based position in its list.
     */
    static final List<Joke> jokes = new ArrayList<>();          // oldest first
    static final List<Comment> comments = new ArrayList<>();    // oldest first
    /**
     * Keyed by imgId without the ".jpg" suffix; handle serves them under /img/<imgId>.jpg.
     */
    static final Map<String, byte[]> images = new HashMap<>();
    /**
     * Each report is kept as one descriptive line, for example "comment 4 type 2 by user 1".
     */
    static final List<String> reports = new ArrayList<>();
    /**
     * Filled once by main from the seed file, in file order.
     */
    static final List<String[]> jokesOfTheDay = new ArrayList<>(); // {lang, title, text}, newest first

    /**
     * Handlers may throw; handle turns any exception into a failure reply.
     */
    interface Handler { Map<String, Object> handle(Req r) throws Exception; }

    /**
     * Routing uses only the last path segment, so "/x/y/login.php" and "/login.php" reach the same
     * handler; both report scripts share report(), which tells them apart by comment_id.
     */
    static final Map<String, Handler> ROUTES = Map.ofEntries(
            Map.entry("login.php", CommunityServer::login),
            Map.entry("get_community_witze.php", CommunityServer::communityJokes),
            Map.entry("get_community_witz_details.php", CommunityServer::details),
            Map.entry("get_community_profile.php", CommunityServer::profile),
            Map.entry("add_comment.php", CommunityServer::addComment),
            Map.entry("like_witz.php", CommunityServer::like),
            Map.entry("add_report.php", CommunityServer::report),
            Map.entry("add_report_comment.php", CommunityServer::report),
            Map.entry("block_user.php", CommunityServer::block),
            Map.entry("add_witz.php", CommunityServer::addJoke),
            Map.entry("getAllWitzeDesTages.php", CommunityServer::jokesOfTheDay),
            Map.entry("getGeschichte.php", CommunityServer::story));

    /**
     * Without an argument the server listens on port 8080.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // The Java source launcher sets jdk.launcher.sourcefile to the file it runs, so the seed
        // file is found beside this source; otherwise the relative default is resolved against the
        // working directory.
        Path dir = Path.of(System.getProperty("jdk.launcher.sourcefile", "stubs/server/CommunityServer.java")).toAbsolutePath().getParent();
        // A missing seed file makes readAllLines throw, so main fails before the server starts.
        for (String line : Files.readAllLines(dir.resolve("witze_des_tages.tsv"), UTF_8)) {
            String[] cols = line.split("\t");
            // Lines starting with # and lines without exactly three tab-separated columns are
            // skipped.
            if (!line.startsWith("#") && cols.length == 3) jokesOfTheDay.add(cols);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // A single context for "/" sends every path to handle, which does its own routing.
        server.createContext("/", CommunityServer::handle);
        server.setExecutor(Executors.newCachedThreadPool()); // a stalled client blocks no one; the data is locked below
        server.start();
        System.out.println("CommunityServer listening on port " + port);
    }

    /**
     * Requests are answered in two ways: picture downloads straight from images, and scripts
     * through ROUTES, with the reply logged and written as one JSON line.
     */
    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String script = path.substring(path.lastIndexOf('/') + 1);
        try {
            // For example "/img/3.jpg" looks up key "3"; an unknown key gives 404 with an empty
            // body.
            if (path.contains("/img/") && script.endsWith(".jpg")) {
                byte[] img;
                synchronized (CommunityServer.class) { img = images.get(script.substring(0, script.length() - 4)); }
                send(ex, img == null ? 404 : 200, "image/jpeg", img == null ? new byte[0] : img);
                return;
            }
            // Req is built only for a known script, so the request body of an unknown script is
            // never parsed; that case gets status 404 with a failure JSON.
            Handler handler = ROUTES.get(script);
            Req req = handler == null ? null : new Req(ex);
            Map<String, Object> reply;
            // Handlers run under the class monitor, so only one request at a time reads or changes
            // the data; body parsing in Req happens before, outside it, except for the token
            // lookup.
            synchronized (CommunityServer.class) { reply = handler == null ? fail("Unbekanntes Skript: " + script) : handler.handle(req); }
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + reply.get("success") + " " + reply.get("message"));
            send(ex, handler == null ? 404 : 200, "application/json; charset=utf-8", (json(reply) + "\n").getBytes(UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json; charset=utf-8", (json(fail("Serverfehler: " + e)) + "\n").getBytes(UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        // A length of -1 tells HttpServer that no body follows, which is used for the empty 404
        // picture reply.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    /** One request: its fields (query, url-encoded or multipart body), the uploaded picture and the caller. */
    static class Req {
        /**
         * Query fields are read first and body fields after, so a body field replaces a query
         * field of the same name.
         */
        final Map<String, String> fields = new HashMap<>();
        byte[] image;
        /**
         * The base URL for picture links, taken from the Host header so links point back to the
         * address the client used.
         */
        final String base;
        final User me;

        Req(HttpExchange ex) throws IOException {
            String host = ex.getRequestHeaders().getFirst("Host");
            base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
            form(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            // String.valueOf turns a missing Content-Type into "null", so such a body is parsed as
            // url-encoded.
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.startsWith("multipart/form-data")) multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            else form(new String(body, UTF_8));
            synchronized (CommunityServer.class) {
                // Token and name may come as community_token/community_username or as
                // token/username; me is set only when the token is known and belongs to that same
                // name, otherwise it stays null and protected endpoints answer notLoggedIn.
                User u = tokens.get(fields.getOrDefault("community_token", get("token")));
                me = u != null && u.name.equals(fields.getOrDefault("community_username", get("username"))) ? u : null;
            }
        }

        /**
         * Missing fields read as an empty string, so handlers test isEmpty rather than null.
         */
        String get(String key) { return fields.getOrDefault(key, ""); }

        /** "de" for German or no language, else "en" (the languages the seed file has). */
        String lang(String key) { String l = get(key); return l.isEmpty() || l.equals("novalue") || l.equals("de") ? "de" : "en"; }

        /**
         * Uses the lang rule on user_lang, so for example "fr" or "en" gives the English text.
         */
        String t(String de, String en) { return lang("user_lang").equals("de") ? de : en; }

        /**
         * A pair without '=' becomes a key with an empty value, so "a&b=1" gives a="" and b="1";
         * decoding runs after splitting, so an encoded %26 stays inside its value.
         */
        void form(String s) {
            if (s == null || s.isEmpty()) return;
            for (String pair : s.split("&")) {
                int eq = pair.indexOf('=');
                fields.put(decode(eq < 0 ? pair : pair.substring(0, eq)), decode(eq < 0 ? "" : pair.substring(eq + 1)));
            }
        }

        /** Parts open with --boundary CRLF; a part ends at the next boundary, the closing --boundary-- or the end. */
        void multipart(byte[] b, String boundary) {
            // next starts with CRLF, so a part's value ends before the line break that precedes
            // the following boundary.
            byte[] delim = ("--" + boundary).getBytes(ISO_8859_1), next = ("\r\n--" + boundary).getBytes(ISO_8859_1);
            int pos = indexOf(b, delim, 0);
            while (pos >= 0) {
                // For the closing "--boundary--" the two bytes skipped here are "--", which the
                // check below catches through b[start - 2].
                int start = pos + delim.length + 2;                       // skip the CRLF after the boundary
                int headEnd = indexOf(b, "\r\n\r\n".getBytes(ISO_8859_1), start);
                // start > b.length covers a boundary at the very end of the body; indexOf already
                // returns -1 for such a start.
                if (start > b.length || b[start - 2] == '-' || headEnd < 0) break; // "--boundary--" or no more parts
                // A part with no later boundary runs to the end of the body.
                int end = indexOf(b, next, headEnd + 4);
                String head = new String(b, start, headEnd - start, ISO_8859_1);
                // The name is the text between name=" and the next quote in the part headers, e.g.
                // name="witzTitle" gives witzTitle.
                int n = head.indexOf("name=\"") + 6;
                String name = head.substring(n, head.indexOf('"', n));
                byte[] value = Arrays.copyOfRange(b, headEnd + 4, end < 0 ? b.length : end);
                // Text parts come through DataOutputStream.writeBytes (one byte a char): ISO-8859-1 undoes that.
                if (name.equals("image_file[]")) image = value; else fields.put(name, new String(value, ISO_8859_1));
                // end + 2 skips the CRLF, so pos lands on the "--" of the next boundary and
                // matches delim.
                pos = end < 0 ? -1 : end + 2;
            }
        }
    }

    /**
     * Returns the first index at or after from where every byte of what matches, or -1; a negative
     * from counts as 0, and a from past the end returns -1 because the loop never runs.
     */
    static int indexOf(byte[] b, byte[] what, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= b.length - what.length; i++) {
            for (int k = 0; k < what.length; k++) if (b[i + k] != what[k]) continue outer;
            return i;
        }
        return -1;
    }

    /**
     * URLDecoder turns '+' into a space; a malformed escape such as "%zz" throws
     * IllegalArgumentException, and then the raw text is kept.
     */
    static String decode(String s) {
        try { return URLDecoder.decode(s, UTF_8); } catch (IllegalArgumentException e) { return s; }
    }

    // ---- tiny JSON writer: one object on one line, non-ASCII as \\uXXXX so any reader charset works ----

    static String json(Object o) { StringBuilder sb = new StringBuilder(); write(sb, o); return sb.toString(); }

    /**
     * Maps and lists recurse, numbers are written bare, and everything else, including null and
     * Booleans, becomes a quoted string, so null is written as "null" in quotes.
     */
    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map<?, ?> m) {
            String sep = "{";
            for (Map.Entry<?, ?> e : m.entrySet()) { sb.append(sep); write(sb, String.valueOf(e.getKey())); sb.append(':'); write(sb, e.getValue()); sep = ","; }
            // For an empty map the opening "{" was never appended, so the whole "{}" is added
            // here.
            sb.append(m.isEmpty() ? "{}" : "}");
        } else if (o instanceof List<?> l) {
            String sep = "[";
            for (Object e : l) { sb.append(sep); write(sb, e); sep = ","; }
            sb.append(l.isEmpty() ? "[]" : "]");
        } else if (o instanceof Number) {
            sb.append(o);
        } else {
            sb.append('"');
            for (char c : String.valueOf(o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20 || c > 0x7e) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        }
    }

    /**
     * Takes alternating keys and values; the LinkedHashMap keeps them in call order in the JSON,
     * and an odd count throws ArrayIndexOutOfBoundsException on the missing value.
     */
    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    /**
     * The extra pairs follow success and message, so they appear after those two keys.
     */
    static Map<String, Object> ok(String message, Object... kv) { Map<String, Object> m = obj("success", 1, "message", message); m.putAll(obj(kv)); return m; }

    static Map<String, Object> fail(String message) { return obj("success", 0, "message", message); }

    /**
     * Used by every endpoint that needs a caller, answered in the caller's language.
     */
    static Map<String, Object> notLoggedIn(Req r) { return fail(r.t("Bitte melde dich zuerst in der Community an.", "Please log in to the community first.")); }

    // ---- helpers over the data ----

    static String sha256(String s) throws Exception { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(s.getBytes(UTF_8))); }

    /**
     * Always false for a caller who is not logged in.
     */
    static boolean blocked(Req r, String userId) { return r.me != null && r.me.blocked.contains(userId); }

    /**
     * The caller's own id is reported as "me", the same value profile() accepts for the caller's
     * own profile.
     */
    static String uid(Req r, String userId) { return r.me != null && r.me.id.equals(userId) ? "me" : userId; }

    /** The jokes the caller may see, newest first. */
    static List<Joke> visibleJokes(Req r) {
        List<Joke> list = new ArrayList<>();
        // Walking from the end yields newest first; an anonymous caller sees every joke.
        for (int i = jokes.size() - 1; i >= 0; i--) if (!blocked(r, jokes.get(i).userId)) list.add(jokes.get(i));
        return list;
    }

    /**
     * Because it searches only visible jokes, a joke by a user the caller blocked is treated as
     * not existing by every endpoint that uses it.
     */
    static Joke findJoke(Req r) {
        for (Joke j : visibleJokes(r)) if (j.id.equals(r.get("witz_id"))) return j;
        return null;
    }

    /**
     * A missing or non-numeric page gives 0; surrounding spaces are trimmed first.
     */
    static int pageNo(Req r) {
        try { return Integer.parseInt(r.get("page").trim()); } catch (NumberFormatException e) { return 0; }
    }

    /**
     * Returns a fresh list, not a subList view, so callers such as details may insert into it; a
     * negative page gives an empty list.
     */
    static <T> List<T> page(List<T> all, Req r) {
        int n = pageNo(r), from = n * PAGE_SIZE;
        return n < 0 || from >= all.size() ? new ArrayList<>() : new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    /**
     * likesCount and totalCommentsCount are sent as strings while showTxt and iLike are numbers;
     * the comment count walks the whole visible thread, so comments by blocked users are not
     * counted.
     */
    static Map<String, Object> item(Joke j, Req r) {
        return obj("id", j.id, "imgurl", j.imgId == null ? "" : r.base + "/img/" + j.imgId + ".jpg", "title", j.title,
                "witz", j.text, "share", j.share, "showTxt", j.text.isEmpty() ? 0 : 1,
                "txtUnderContent", r.t("von ", "by ") + usersById.get(j.userId).name, "user_created_id", uid(r, j.userId),
                "likesCount", String.valueOf(j.likes.size()), "iLike", r.me != null && j.likes.contains(r.me.id) ? 1 : 0,
                "totalCommentsCount", String.valueOf(thread(j, r).size()));
    }

    static List<Object> items(List<Joke> list, Req r) {
        List<Object> out = new ArrayList<>();
        for (Joke j : list) out.add(item(j, r));
        return out;
    }

    /** The comments the caller may see, in thread pre-order (a reply right under its parent), newest first among siblings. */
    static List<Object> thread(Joke j, Req r) { List<Object> out = new ArrayList<>(); replies(j.id, "-1", 0, r, out); return out; }

    /**
     * Depth-first, newest sibling first: with comment 1 (top), 2 (reply to 1) and 3 (top), the
     * order is 3 at depth 0, 1 at depth 0, 2 at depth 1.
     */
    static void replies(String jokeId, String parentId, int depth, Req r, List<Object> out) {
        for (int i = comments.size() - 1; i >= 0; i--) {
            Comment c = comments.get(i);
            // Replies under a hidden comment vanish too, since the recursion only starts from
            // comments that were shown.
            if (!c.jokeId.equals(jokeId) || !c.parentId.equals(parentId) || blocked(r, c.userId)) continue;
            out.add(obj("comment_id", c.id, "comment_txt", c.text, "comment_username", usersById.get(c.userId).name,
                    "comment_user_created_id", uid(r, c.userId), "comment_depth", String.valueOf(depth)));
            replies(jokeId, c.id, depth + 1, r, out);
        }
    }

    // ---- endpoints ----

    static Map<String, Object> login(Req r) throws Exception {
        // The name is trimmed but the password is not, so a password with spaces must be typed
        // with them.
        String name = r.get("username").trim(), password = r.get("password");
        if (name.isEmpty() || password.isEmpty()) return fail(r.t("Bitte gib Benutzername und Passwort ein.", "Please enter user name and password."));
        User u = usersByName.get(name);
        // An unknown name registers a new account with the given password; a known name must match
        // its stored hash.
        boolean isNew = u == null;
        if (isNew) {
            u = new User();
            // User ids count up from 1, since no user is ever removed.
            u.id = String.valueOf(usersById.size() + 1);
            u.name = name;
            u.passHash = sha256(name + ":" + password);
            usersByName.put(name, u);
            usersById.put(u.id, u);
        } else if (!u.passHash.equals(sha256(name + ":" + password))) {
            return fail(r.t("Falsches Passwort.", "Wrong password."));
        }
        // A UUID string without its four dashes gives a random 32-character hex token.
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, u);
        return ok(isNew ? r.t("Willkommen, " + name + "! Dein Konto wurde angelegt.", "Welcome, " + name + "! Your account has been created.")
                        : r.t("Willkommen zurück, " + name + "!", "Welcome back, " + name + "!"),
                "community_token", token, "community_username", u.name);
    }

    /**
     * "Beliebteste" orders by like count, highest first; "Warteschlange" keeps only jokes nobody
     * likes yet; any other category gives all visible jokes, newest first.
     */
    static Map<String, Object> communityJokes(Req r) {
        List<Joke> list = visibleJokes(r);
        if (r.get("category").equals("Beliebteste")) list.sort(Comparator.comparingInt(j -> -j.likes.size())); // stable: newest first on ties
        if (r.get("category").equals("Warteschlange")) list.removeIf(j -> !j.likes.isEmpty());
        return ok("", "bilder", items(page(list, r), r));
    }

    /**
     * Page 0 holds the joke itself followed by up to 10 comments; later pages hold comments only.
     */
    static Map<String, Object> details(Req r) {
        Joke j = findJoke(r);
        if (j == null) return fail(r.t("Diesen Witz gibt es nicht.", "This joke doesn't exist."));
        List<Object> out = page(thread(j, r), r);
        if (pageNo(r) == 0) {
            Map<String, Object> head = item(j, r);
            // Removing and re-adding in the LinkedHashMap renames id to witz_id and moves that key
            // to the end.
            head.put("witz_id", head.remove("id"));
            out.add(0, head);
        }
        return ok("", "bilder", out);
    }

    static Map<String, Object> profile(Req r) {
        String id = r.get("user_id");
        // "me" needs a logged-in caller; any other id works anonymously.
        if (id.equals("me") && r.me == null) return notLoggedIn(r);
        User u = id.equals("me") ? r.me : usersById.get(id);
        if (u == null) return fail(r.t("Diesen Benutzer gibt es nicht.", "This user doesn't exist."));
        List<Joke> list = visibleJokes(r);
        // The list starts from visibleJokes, so the profile of a blocked user shows the name but
        // no jokes.
        list.removeIf(j -> !j.userId.equals(u.id));
        return ok("", "username", u.name, "bilder", items(page(list, r), r));
    }

    static Map<String, Object> addComment(Req r) {
        if (r.me == null) return notLoggedIn(r);
        Joke j = findJoke(r);
        if (j == null) return fail(r.t("Diesen Witz gibt es nicht.", "This joke doesn't exist."));
        // A missing parent_comment_id makes a top-level comment.
        String text = r.get("comment").trim(), parent = r.get("parent_comment_id").isEmpty() ? "-1" : r.get("parent_comment_id");
        if (text.isEmpty()) return fail(r.t("Bitte schreib einen Kommentar.", "Please write a comment."));
        // The parent must be a comment on this same joke; the check does not look at blocking.
        if (!parent.equals("-1") && comments.stream().noneMatch(c -> c.id.equals(parent) && c.jokeId.equals(j.id)))
            return fail(r.t("Diesen Kommentar gibt es nicht.", "This comment doesn't exist."));
        Comment c = new Comment();
        c.id = String.valueOf(comments.size() + 1);
        c.jokeId = j.id;
        c.parentId = parent;
        c.userId = r.me.id;
        c.text = text;
        comments.add(c);
        return ok(r.t("Dein Kommentar wurde gespeichert.", "Your comment has been saved."),
                "comment_id", c.id, "comment_txt", c.text, "comment_username", r.me.name, "comment_user_created_id", "me");
    }

    /**
     * Each call flips the caller's like and returns the new state with the new count.
     */
    static Map<String, Object> like(Req r) {
        if (r.me == null) return notLoggedIn(r);
        Joke j = findJoke(r);
        if (j == null) return fail(r.t("Diesen Witz gibt es nicht.", "This joke doesn't exist."));
        boolean liked = !j.likes.remove(r.me.id); // toggles: a second like takes the first back
        if (liked) j.likes.add(r.me.id);
        return ok(liked ? r.t("Dir gefällt dieser Witz.", "You like this joke.") : r.t("Dir gefällt dieser Witz nicht mehr.", "You no longer like this joke."),
                "iLike", liked ? 1 : 0, "likesCount", String.valueOf(j.likes.size()));
    }

    /** add_report.php (witz_id) and add_report_comment.php (comment_id). */
    static Map<String, Object> report(Req r) {
        if (r.me == null) return notLoggedIn(r);
        String commentId = r.get("comment_id");
        // With comment_id set, that comment must exist on any joke; without it, witz_id must name
        // a joke visible to the caller.
        boolean known = commentId.isEmpty() ? findJoke(r) != null : comments.stream().anyMatch(c -> c.id.equals(commentId));
        if (!known) return fail(r.t("Das gemeldete Element gibt es nicht.", "The reported item doesn't exist."));
        if (r.get("report_type").isEmpty()) return fail(r.t("Bitte wähle einen Grund für die Meldung.", "Please choose a reason for the report."));
        reports.add((commentId.isEmpty() ? "witz " + r.get("witz_id") : "comment " + commentId) + " type " + r.get("report_type") + " by user " + r.me.id);
        return ok(r.t("Danke für deine Meldung! Wir sehen sie uns an.", "Thank you for your report! We will look into it."));
    }

    static Map<String, Object> block(Req r) {
        // Blocking the same user twice changes nothing, since blocked is a set.
        if (r.me == null) return notLoggedIn(r);
        String id = r.get("user_to_block_id");
        // Both "me" and the caller's own numeric id count as self.
        if (id.equals("me") || id.equals(r.me.id)) return fail(r.t("Du kannst dich nicht selbst blockieren.", "You can't block yourself."));
        User u = usersById.get(id);
        if (u == null) return fail(r.t("Diesen Benutzer gibt es nicht.", "This user doesn't exist."));
        r.me.blocked.add(u.id);
        return ok(r.t(u.name + " ist jetzt blockiert.", u.name + " is now blocked."));
    }

    /** Text joke (activeTab "1", fields URL-encoded twice by the app) or picture joke (activeTab "2", multipart, encoded once). */
    static Map<String, Object> addJoke(Req r) {
        if (r.me == null) return notLoggedIn(r);
        boolean picture = r.get("activeTab").equals("2");
        // Req already decoded once, so this second decode finishes text jokes ("%2520" becomes
        // "%20", then " ") and does the only decode for multipart fields, which Req leaves raw.
        String title = decode(r.get("witzTitle")).trim(), text = decode(r.get("witzTxt")).trim();
        if (title.isEmpty()) return fail(r.t("Bitte gib einen Titel ein.", "Please enter a title."));
        // A picture joke needs a non-empty upload but may have empty text; a text joke needs text.
        if (picture && (r.image == null || r.image.length == 0)) return fail(r.t("Bitte wähle ein Bild aus.", "Please choose a picture."));
        if (!picture && text.isEmpty()) return fail(r.t("Bitte gib deinen Witz ein.", "Please enter your joke."));
        Joke j = new Joke();
        j.id = String.valueOf(jokes.size() + 1);
        j.userId = r.me.id;
        j.title = title;
        j.text = text;
        j.lang = r.lang("user_lang");
        j.share = picture ? "bild" : "text";
        // Picture ids count separately from joke ids, so joke 5 may carry picture 2.
        if (picture) { j.imgId = String.valueOf(images.size() + 1); images.put(j.imgId, r.image); }
        // A new joke has no likes, so it shows under "Warteschlange" until someone likes it.
        jokes.add(j);
        return ok(r.t("Danke! Dein Witz ist jetzt in der Warteschlange.", "Thank you! Your joke is now in the queue."), "witz_id", j.id);
    }

    static Map<String, Object> jokesOfTheDay(Req r) {
        // cat_lang goes through the same lang rule, so anything but empty, "novalue" or "de"
        // selects the English rows.
        String lang = r.lang("cat_lang");
        List<Object> list = new ArrayList<>();
        for (int i = 0; i < jokesOfTheDay.size(); i++) {
            String[] j = jokesOfTheDay.get(i);
            // The id is the row's 1-based position across all rows, so with rows de, en, de the
            // German jokes get ids 1 and 3.
            if (j[0].equals(lang)) list.add(obj("id", String.valueOf(i + 1), "imgurl", "", "title", j[1], "witz", j[2], "share", "text",
                    "showTxt", 1, "txtUnderContent", lang.equals("de") ? "Witz des Tages" : "Joke of the day"));
        }
        return ok("", "bilder", page(list, r));
    }

    /** A short story from the given names, place and item; the title comes from name1Txt. */
    static Map<String, Object> story(Req r) {
        // Only the first name is required; the second and third are optional.
        String n1 = r.get("name1Txt").trim(), n2 = r.get("name2Txt").trim(), n3 = r.get("name3Txt").trim();
        if (n1.isEmpty()) return fail(r.t("Bitte gib mindestens den ersten Namen ein.", "Please enter at least the first name."));
        boolean de = r.lang("user_lang").equals("de");
        String place = r.get("locationTxt").trim(), thing = r.get("itemTxt").trim();
        if (place.isEmpty()) place = de ? "einer kleinen Stadt" : "a small town";
        if (thing.isEmpty()) thing = de ? "ein alter Regenschirm" : "an old umbrella";
        List<String> names = new ArrayList<>(List.of(n1));
        if (!n2.isEmpty()) names.add(n2);
        if (!n3.isEmpty()) names.add(n3);
        // Three names A, B, C give "A, B and C", two give "A and B", one gives just the first
        // name.
        String who = names.size() == 1 ? n1 : String.join(", ", names.subList(0, names.size() - 1)) + (de ? " und " : " and ") + names.get(names.size() - 1);
        StringBuilder s = new StringBuilder();
        if (de) {
            s.append(n1).append(" lebte in ").append(place).append(" und fand eines Morgens vor der Haustür etwas Seltsames: ").append(thing).append(". ");
            if (!n2.isEmpty()) s.append(n2).append(" kam vorbei, staunte und rief: „So etwas hat es in ").append(place).append(" noch nie gegeben!“ ");
            if (!n3.isEmpty()) s.append("Auch ").append(n3).append(" wollte sofort wissen, was es damit auf sich hatte. ");
            // The German verb is singular for one name and plural for more.
            s.append("Den ganzen Tag ").append(names.size() == 1 ? "rätselte " : "rätselten ").append(who).append(", wozu das wohl gut sein könnte. ");
            s.append("Am Abend stand fest: Es war das lustigste Fundstück, das man in ").append(place).append(" je gesehen hatte – und ")
                    .append(n1).append(" erzählt die Geschichte bis heute jedem, der sie hören will.");
        } else {
            s.append(n1).append(" lived in ").append(place).append(" and one morning found something strange outside the front door: ").append(thing).append(". ");
            if (!n2.isEmpty()) s.append(n2).append(" came by, stared at it and cried: \"Nothing like this has ever happened in ").append(place).append("!\" ");
            if (!n3.isEmpty()) s.append(n3).append(" wanted to know at once what it was all about. ");
            s.append("All day long ").append(who).append(" wondered what it could possibly be good for. ");
            s.append("By the evening it was clear: it was the funniest find anyone in ").append(place).append(" had ever seen – and ")
                    .append(n1).append(" still tells the story to anyone who will listen.");
        }
        // Always a list with one story and an empty message.
        return ok("", "stories", List.of(obj("title", (de ? "Die Geschichte von " : "The story of ") + n1, "story_txt", s.toString())));
    }
}
