// Stand-in for the app's backend (http://mobile.audiobooks.example and http://app.service.example):
// the app reaches it through the JVM proxy setting (http.proxyHost/http.proxyPort), so requests
// arrive with absolute URLs. It answers the .aspx paths the app calls in the app's plist-style XML,
// from a catalogue in stubs/server/data and the state it keeps, and serves covers, audio and the epub.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.stream.Collectors;

public class StubServer implements HttpHandler {
    static final String HOST = "http://mobile.audiobooks.example";
    static final int TOKEN_TIMEOUT = 3600;
    static final int PAGE_SIZE = 10;
    static final String TOKEN_ERROR = "שגיאה בזיהוי טוקן";
    static final String WRONG_LOGIN = "מייל או סיסמא שגויים";
    static final String EMAIL_EXISTS = "מייל זה קיים במערכת";
    static final String FREE = "חינם";
    static final Path FORBIDDEN = Paths.get("forbidden");
    /** Paths that take the user from the Token the app sends (UserDetailsTask). */
    static final Set<String> TOKEN_PATHS = Set.of("bookadduserfavorite", "bookdeleteuserfavorite",
            "bookaddtouserlibrary", "bookmovefromuserlibrary", "bookaddlistencounter", "bookupdatelistencounter",
            "addnewpurchase", "bookgetchapterinfo", "bookgetchapterurls", "bookgetchapters",
            "bookgetlastplaceinbook", "bookgetuserfavorites", "bookgetuserlibrary");

    static class Book {
        String id, name, writer, narrator, year, price, productId, status, added, ebook, description;
        List<String> genres;
        int sales;
        boolean recommended;
        final List<Chapter> chapters = new ArrayList<>();
    }

    static class Chapter {
        String id, name, duration, file;
        Book book;
    }

    static class User {
        String id, email, pass, uuid;
        boolean subscriber;
        final Set<String> owned = new HashSet<>();
        final Set<String> coupons = new HashSet<>();
        final Map<String, Long> library = new LinkedHashMap<>();
        final Map<String, Long> favorites = new LinkedHashMap<>();
        final Map<String, long[]> borrows = new HashMap<>();
        final Map<String, String[]> lastPlace = new HashMap<>();
    }

    final Path mData;
    final Map<String, String> mGenres = new LinkedHashMap<>();
    final Map<String, Book> mBooks = new LinkedHashMap<>();
    final Map<String, Chapter> mChapters = new LinkedHashMap<>();
    final Map<String, String[]> mSubscriptions = new LinkedHashMap<>();
    final Map<String, String[]> mCoupons = new HashMap<>();
    String[] mOffer;

    final Map<String, User> mUsers = new HashMap<>();
    final Map<String, Object[]> mTokens = new HashMap<>();
    final Map<String, String[]> mListenAudits = new HashMap<>();
    final Map<String, Map<String, String>> mEbookAudits = new HashMap<>();
    final Map<String, String[]> mMobileTokens = new HashMap<>();
    final List<String[]> mMails = new ArrayList<>();
    final Set<String> mOfferTakers = new HashSet<>();
    int mNextId = 1000;

    StubServer(Path data) throws IOException {
        mData = data;
        for (String line : Files.readAllLines(data.resolve("catalogue.tsv"), StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\t", -1);
            switch (f[0]) {
                case "genre": mGenres.put(f[1], f[2]); break;
                case "book": {
                    Book b = new Book();
                    b.id = f[1]; b.name = f[2]; b.writer = f[3]; b.narrator = f[4]; b.year = f[5]; b.price = f[6];
                    b.productId = f[7]; b.genres = Arrays.asList(f[8].split(",")); b.status = f[9];
                    b.sales = Integer.parseInt(f[10]); b.added = f[11]; b.recommended = f[12].equals("1");
                    b.ebook = f[13]; b.description = f[14];
                    mBooks.put(b.id, b);
                    break;
                }
                case "chapter": {
                    Chapter c = new Chapter();
                    c.id = f[1]; c.book = mBooks.get(f[2]); c.name = f[3]; c.duration = f[4]; c.file = f[5];
                    c.book.chapters.add(c);
                    mChapters.put(c.id, c);
                    break;
                }
                case "subscription": mSubscriptions.put(f[1], new String[]{f[1], f[2], f[3], f[4]}); break;
                case "offer": mOffer = new String[]{f[1], f[2]}; break;
                case "coupon": mCoupons.put(f[1], new String[]{f[2], f[3], f[4], f[5]}); break;
                default: throw new IOException("bad catalogue line: " + line);
            }
        }
    }

    public static HttpServer start(int port) throws IOException {
        return start(port, Paths.get("stubs/server/data"));
    }

    public static HttpServer start(int port, Path data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StubServer(data));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("StubServer on port " + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> p = params(ex);
            String path = ex.getRequestURI().getPath();
            if (path.toLowerCase().endsWith(".aspx")) {
                String name = path.substring(path.lastIndexOf('/') + 1, path.length() - 5).toLowerCase();
                String xml;
                synchronized (this) {
                    xml = answer(name, p);
                }
                if (xml == null) send(ex, 404, "text/plain", new byte[0]);
                else send(ex, 200, "text/xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else {
                Path file;
                synchronized (this) {
                    file = file(path, p);
                }
                if (file == null) send(ex, 404, "text/plain", new byte[0]);
                else if (file == FORBIDDEN) send(ex, 403, "text/plain", new byte[0]);
                else send(ex, 200, contentType(file), Files.readAllBytes(file));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", new byte[0]);
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static String contentType(Path f) {
        String n = f.toString();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".wav") ? "audio/wav" : "application/epub+zip";
    }

    /** Query and form body together, keys case-insensitive (the app sends both "bookid" and "BookID"). */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        String query = ex.getRequestURI().getRawQuery();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            int eq = part.indexOf('=');
            if (eq <= 0) continue;
            String v = decode(part.substring(eq + 1));
            if (!v.equals("null")) p.put(decode(part.substring(0, eq)), v);
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    Path file(String path, Map<String, String> p) {
        String[] parts = path.split("/");
        if (parts.length != 3) return null;
        String id = parts[2].replaceFirst("\\.[a-z]+$", "");
        Book b = mBooks.get(id);
        switch (parts[1]) {
            case "covers":
                return b == null ? null : mData.resolve("covers/" + b.id + ".png");
            case "samples":
                return b == null ? null : mData.resolve("audio/" + b.chapters.get(0).file);
            case "epub":
                return b == null || b.ebook.isEmpty() ? null : mData.resolve("epub/" + b.ebook);
            case "audio": {
                Chapter c = mChapters.get(id);
                if (c == null) return null;
                User u = p.containsKey("Token") ? sessionUser(p.get("Token")) : mUsers.get(p.get("UserID"));
                return canPlay(u, c.book) ? mData.resolve("audio/" + c.file) : FORBIDDEN;
            }
            default:
                return null;
        }
    }

    String answer(String name, Map<String, String> p) {
        User u = mUsers.get(p.get("UserID"));
        if (TOKEN_PATHS.contains(name)) {
            u = sessionUser(p.get("Token"));
            if (u == null) return fail(TOKEN_ERROR);
        }
        Book b = mBooks.get(p.getOrDefault("BookID", ""));
        switch (name) {
            case "bookcreateuser": return createUser(p);
            case "bookuserlogin": {
                User found = byEmail(p.get("Email"));
                if (found == null || !found.pass.equals(p.get("Pass"))) return fail(0, WRONG_LOGIN);
                if (p.containsKey("UUID")) found.uuid = p.get("UUID");
                return login(found);
            }
            case "bookgetdefaultuser": {
                String uuid = p.getOrDefault("UUID", "unknown");
                User anon = mUsers.values().stream().filter(x -> x.email == null && uuid.equals(x.uuid)).findFirst()
                        .orElseGet(() -> newUser(null, null, uuid));
                return login(anon);
            }
            case "bookforgotpass": {
                User found = byEmail(p.get("UserMail"));
                if (found == null) return fail("מייל זה אינו קיים במערכת");
                mMails.add(new String[]{found.email, "שחזור סיסמא", found.pass});
                return ok("הסיסמא נשלחה למייל");
            }
            case "bookgetbestsellers":
                return list(sorted(mBooks.values(), Comparator.comparingInt((Book x) -> x.sales).reversed()), u, p, true);
            case "bookgetnew":
                return list(sorted(mBooks.values(), Comparator.comparing((Book x) -> x.added).reversed()), u, p, true);
            case "bookgetrecommended":
                return list(filter(x -> x.recommended), u, p, true);
            case "bookgetbycategory":
                return list(filter(x -> x.genres.contains(p.get("CategoryID"))), u, p, true);
            case "booksearch": {
                String q = p.getOrDefault("SearchText", "").trim().toLowerCase();
                return list(filter(x -> !q.isEmpty() && (x.name.toLowerCase().contains(q) || x.writer.toLowerCase().contains(q))), u, p, true);
            }
            case "bookgetuserlibrary": return list(byDate(u.library), u, p, false);
            case "bookgetuserfavorites": return list(byDate(u.favorites), u, p, false);
            case "bookotherbuys": return otherBuys(mBooks.get(p.getOrDefault("ProductID", "")));
            case "getshopcategories": return shop();
            case "bookadduserfavorite":
                if (b == null) return fail("ספר לא נמצא");
                u.favorites.put(b.id, System.nanoTime());
                return ok("");
            case "bookdeleteuserfavorite":
                return u.favorites.remove(p.getOrDefault("BookID", "")) == null ? fail("הספר אינו ברשימה") : ok("");
            case "bookaddtouserlibrary":
                if (b == null) return fail("ספר לא נמצא");
                u.library.putIfAbsent(b.id, System.nanoTime());
                return ok("");
            case "bookmovefromuserlibrary":
                return u.library.remove(p.getOrDefault("BookID", "")) == null ? fail("הספר אינו בספריה") : ok("");
            case "addnewpurchase": return purchase(u, p);
            case "addnewcuponpurchase": return coupon(u, p);
            case "bookcheckdownloads":
                if (b == null || u == null) return fail("אין הרשאה להורדת הספר");
                return !b.status.equals("9") && (owns(u, b) || borrowValid(u, b)) ? ok("") : fail("אין הרשאה להורדת הספר");
            case "bookgetbookinfo": {
                Book info = mBooks.get(p.getOrDefault("bookid", ""));
                if (info == null) return fail("ספר לא נמצא");
                return new Xml().dict(bookPairs(info, u, true).toArray()).done();
            }
            case "bookgetchapters": return chapters(b, u, Integer.parseInt(p.getOrDefault("PageNum", "0")), PAGE_SIZE);
            case "bookgetchapterurls": return chapters(b, u, 0, Integer.MAX_VALUE);
            case "bookgetchapterinfo": return chapterInfo(mChapters.get(p.getOrDefault("ChapterID", "")), u);
            case "bookgetlastplaceinbook": {
                if (b == null) return fail("ספר לא נמצא");
                String[] place = lastPlace(u, b);
                return new Xml().dict("Success", "1", "Description", "", "BookmarkProductID", place[0], "CurrentTime", place[1]).done();
            }
            case "bookaddlistencounter": {
                Chapter c = mChapters.get(p.getOrDefault("ChapterID", ""));
                if (b == null || c == null || c.book != b) return fail("פרק לא נמצא");
                String auditId = String.valueOf(mListenAudits.size() + 1);
                mListenAudits.put(auditId, new String[]{u.id, b.id, c.id, "0"});
                String[] old = u.lastPlace.get(b.id);
                u.lastPlace.put(b.id, new String[]{c.id, old != null && old[0].equals(c.id) ? old[1] : "0"});
                u.library.putIfAbsent(b.id, System.nanoTime());
                return new Xml().dict("Success", "1", "Description", "", "AuditID", auditId).done();
            }
            case "bookupdatelistencounter": {
                String[] audit = mListenAudits.get(p.getOrDefault("AuditID", ""));
                if (audit == null || !audit[0].equals(u.id)) return fail("רישום האזנה לא נמצא");
                audit[3] = String.valueOf(Integer.parseInt(p.getOrDefault("TimeSpan", "0")) / 1000);
                u.lastPlace.put(audit[1], new String[]{audit[2], audit[3]});
                return ok("");
            }
            case "booksupdatemobiletoken":
                mMobileTokens.put(p.getOrDefault("DEVICEUID", ""), new String[]{p.get("USERID"), p.get("DeviceToken")});
                return ok("");
            case "specialsubscription":
                return new Xml().dict("isEligible", mOfferTakers.contains(p.getOrDefault("UUID", "")) ? "0" : "1",
                        "productId", mOffer[0]).done();
            case "bookgetsubscriptiontypes": {
                Xml x = new Xml().dict("Success", "1", "Description", "");
                for (String[] s : mSubscriptions.values())
                    x.dict("SubscriptionID", s[0], "AppStoreProductID", s[1], "Price", s[2], "Description", s[3]);
                return x.done();
            }
            case "sendemail2admin":
                mMails.add(new String[]{"admin", p.get("Subject"), p.get("Body")});
                return ok("");
            case "getebookuseraudit": {
                Map<String, String> a = mEbookAudits.get(p.get("UserID") + "/" + p.get("IcastBookID"));
                if (a == null) return fail("לא נמצא מיקום קריאה");
                return new Xml().dict("Success", "1", "Description", "", "BookID", a.get("BookID"), "ChapterHref",
                        a.get("ChapterHref"), "UsingId", a.get("UsingId"), "Value", a.get("value"), "AuditDate", a.get("AuditDate")).done();
            }
            case "addebookuseraudit":
                mEbookAudits.put(p.get("UserID") + "/" + p.get("IcastBookID"), ebookAudit(p));
                return ok("");
            case "updateebookuseraudit": {
                String key = mEbookAudits.keySet().stream().filter(k -> k.equals(p.get("UserID") + "/" + p.get("IcastBookID"))
                        || k.startsWith(p.get("UserID") + "/") && p.getOrDefault("IcastBookID", "").equals(mEbookAudits.get(k).get("BookID")))
                        .findFirst().orElse(null);
                if (key == null) return fail("לא נמצא מיקום קריאה");
                mEbookAudits.put(key, ebookAudit(p));
                return ok("");
            }
            default:
                return null;
        }
    }

    String createUser(Map<String, String> p) {
        String email = p.getOrDefault("Email", "").trim(), pass = p.getOrDefault("Pass", "");
        if (email.isEmpty() || pass.isEmpty()) return fail(0, "יש למלא מייל וסיסמא");
        User found = byEmail(email);
        if (found == null) return login(newUser(email, pass, p.get("UUID")));
        if (found.pass.equals(pass)) return login(found);
        return fail(-1, EMAIL_EXISTS);
    }

    User newUser(String email, String pass, String uuid) {
        User u = new User();
        u.id = String.valueOf(++mNextId);
        u.email = email;
        u.pass = pass;
        u.uuid = uuid;
        mUsers.put(u.id, u);
        return u;
    }

    User byEmail(String email) {
        return email == null ? null : mUsers.values().stream()
                .filter(x -> x.email != null && x.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    String login(User u) {
        String token = UUID.randomUUID().toString();
        mTokens.put(token, new Object[]{u.id, System.currentTimeMillis() + TOKEN_TIMEOUT * 1000L});
        return new Xml().dict("Success", "1", "Description", "", "UserID", u.id, "Token", token,
                "TOKENTIMEOUT", String.valueOf(TOKEN_TIMEOUT), "isSubscription", u.subscriber ? "1" : "0").done();
    }

    User sessionUser(String token) {
        Object[] s = token == null ? null : mTokens.get(token);
        return s == null || (Long) s[1] < System.currentTimeMillis() ? null : mUsers.get((String) s[0]);
    }

    String purchase(User u, Map<String, String> p) {
        String product = p.getOrDefault("AppStoreProductID", "");
        if ("3".equals(p.get("ItemType"))) {
            Book b = mBooks.values().stream().filter(x -> x.productId.equals(product)).findFirst().orElse(null);
            if (b == null) return fail("מוצר לא נמצא");
            if (u.owned.add(b.id)) b.sales++;
            u.library.putIfAbsent(b.id, System.nanoTime());
            return ok("הרכישה נקלטה");
        }
        boolean offer = product.equals(mOffer[0]);
        if (!offer && mSubscriptions.values().stream().noneMatch(s -> s[1].equals(product))) return fail("מוצר לא נמצא");
        if (offer) mOfferTakers.add(p.getOrDefault("DEVICEUUID", ""));
        u.subscriber = true;
        return ok("המנוי הופעל");
    }

    String coupon(User u, Map<String, String> p) {
        String code = p.getOrDefault("CuponCode", "").trim();
        String[] c = mCoupons.get(code);
        if (u == null || u.email == null) return fail("יש להתחבר כדי לממש קופון");
        if (c == null) return fail("קוד הקופון אינו תקין");
        if (!u.coupons.add(code)) return fail("הקופון כבר מומש");
        Xml x = new Xml();
        switch (c[0]) {
            case "book":
                u.owned.add(c[1]);
                u.library.putIfAbsent(c[1], System.nanoTime());
                return x.dict("Success", "1", "Description", c[3], "ProductContainerID", c[1], "ProductType", "3").done();
            case "borrow": {
                long now = System.currentTimeMillis();
                long[] borrow = {now, now + Long.parseLong(c[2]) * 24 * 3600 * 1000};
                u.borrows.put(c[1], borrow);
                u.library.putIfAbsent(c[1], System.nanoTime());
                return x.dict("Success", "1", "Description", c[3], "ProductContainerID", c[1], "ProductType", "8",
                        "ValidTo", date(borrow[1])).done();
            }
            default:
                u.subscriber = true;
                return x.dict("Success", "1", "Description", c[3], "ProductType", "4").done();
        }
    }

    boolean owns(User u, Book b) {
        return b.price.equals(FREE) || u != null && u.owned.contains(b.id);
    }

    boolean borrowValid(User u, Book b) {
        long[] borrow = u == null ? null : u.borrows.get(b.id);
        return borrow != null && borrow[1] > System.currentTimeMillis();
    }

    boolean canPlay(User u, Book b) {
        return owns(u, b) || borrowValid(u, b) || u != null && u.subscriber && !b.status.equals("1");
    }

    String[] lastPlace(User u, Book b) {
        String[] place = u == null ? null : u.lastPlace.get(b.id);
        return place != null ? place : new String[]{b.chapters.get(0).id, "0"};
    }

    static String date(long millis) {
        return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(millis));
    }

    Map<String, String> ebookAudit(Map<String, String> p) {
        Map<String, String> a = new HashMap<>(p);
        a.put("AuditDate", date(System.currentTimeMillis()));
        return a;
    }

    List<Book> filter(java.util.function.Predicate<Book> f) {
        return mBooks.values().stream().filter(f).collect(Collectors.toList());
    }

    static List<Book> sorted(java.util.Collection<Book> books, Comparator<Book> c) {
        return books.stream().sorted(c).collect(Collectors.toList());
    }

    /** A user's list, newest first. */
    List<Book> byDate(Map<String, Long> added) {
        return added.entrySet().stream().sorted(Map.Entry.<String, Long>comparingByValue().reversed())
                .map(e -> mBooks.get(e.getKey())).collect(Collectors.toList());
    }

    /** SortCode 1 keeps the list's own order; 2 name, 3 writer, 4 narrator, 5 year, 6 sales. SortDir 1 ascending, 0 descending. */
    String list(List<Book> books, User u, Map<String, String> p, boolean paged) {
        boolean asc = "1".equals(p.get("SortDir"));
        Function<Book, String> key = null;
        switch (p.getOrDefault("SortCode", "1")) {
            case "2": key = x -> x.name; break;
            case "3": key = x -> x.writer; break;
            case "4": key = x -> x.narrator; break;
            case "5": key = x -> x.year; break;
            case "6": key = x -> String.format("%09d", x.sales); break;
        }
        books = new ArrayList<>(books);
        if (key != null) books.sort(asc ? Comparator.comparing(key) : Comparator.comparing(key).reversed());
        else if (asc) java.util.Collections.reverse(books);
        int page = paged ? Integer.parseInt(p.getOrDefault("PageNum", "0")) : 0;
        int size = paged ? PAGE_SIZE : Integer.MAX_VALUE;
        int from = (int) Math.min((long) page * size, books.size()), to = (int) Math.min((long) from + size, books.size());
        Xml x = new Xml().dict("Success", "1", "Description", "").dict("isNextPage", to < books.size() ? "1" : "0");
        for (Book b : books.subList(from, to)) x.dict(bookPairs(b, u, false).toArray());
        return x.done();
    }

    List<String> bookPairs(Book b, User u, boolean info) {
        List<String> kv = new ArrayList<>(Arrays.asList("ProductID", b.id, "Name", b.name, "WriterName", b.writer,
                "NarinatorName", b.narrator, "PublishYear", b.year, "Price", b.price, "Picture", HOST + "/covers/" + b.id + ".png",
                "Description", b.description, "Categories", b.genres.stream().map(mGenres::get).collect(Collectors.joining(", ")),
                "AppStoreProductID", owns(u, b) ? "" : b.productId, "UsingStatus", b.status,
                "UsingStatusDesc", b.price.equals(FREE) ? "ספרים חינם" : b.status.equals("1") ? "לרכישה בלבד" : b.status.equals("9") ? "להאזנה בלבד" : "כלול במנוי",
                "WholeBookDuration", duration(b), "ChapterID", b.chapters.get(0).id, "SampleFileName", HOST + "/samples/" + b.id + ".wav",
                "EBookFileName", b.ebook.isEmpty() ? "" : HOST + "/epub/" + b.ebook, "EBookIsOwned", !b.ebook.isEmpty() && owns(u, b) ? "1" : "0",
                "AudioBookIsOwned", owns(u, b) ? "1" : "0",
                "inLibrary", u != null && u.library.containsKey(b.id) ? "1" : "0",
                "inWishList", u != null && u.favorites.containsKey(b.id) ? "1" : "0"));
        if (!b.ebook.isEmpty()) kv.addAll(List.of("epubPurchaseLink", "http://www.vendor.example/site/ebook/" + b.id));
        long[] borrow = u == null ? null : u.borrows.get(b.id);
        if (borrow != null) kv.addAll(List.of("ProductType", "8", "CreateDate", date(borrow[0]), "ValidTo", date(borrow[1])));
        else kv.addAll(List.of("CreateDate", "", "ValidTo", ""));
        if (info) {
            String[] place = lastPlace(u, b);
            kv.addAll(List.of("isSubscription", u != null && u.subscriber ? "1" : "0",
                    "BookmarkProductID", place[0], "CurrentTime", place[1], "Success", "1"));
        }
        return kv;
    }

    static String duration(Book b) {
        int s = 0;
        for (Chapter c : b.chapters) {
            String[] t = c.duration.split(":");
            s += Integer.parseInt(t[0]) * 3600 + Integer.parseInt(t[1]) * 60 + Integer.parseInt(t[2]);
        }
        return String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
    }

    String otherBuys(Book b) {
        if (b == null) return fail("ספר לא נמצא");
        Map<String, Integer> counts = new HashMap<>();
        for (User other : mUsers.values())
            if (other.owned.contains(b.id))
                for (String id : other.owned) if (!id.equals(b.id)) counts.merge(id, 1, Integer::sum);
        List<Book> result = sorted(filter(x -> counts.containsKey(x.id)), Comparator.comparingInt((Book x) -> counts.get(x.id)).reversed());
        for (Book x : mBooks.values())
            if (x != b && !result.contains(x) && x.genres.stream().anyMatch(b.genres::contains)) result.add(x);
        Xml xml = new Xml().dict("Success", "1", "Description", "");
        for (Book x : result.subList(0, Math.min(3, result.size()))) xml.dict(bookPairs(x, null, false).toArray());
        return xml.done();
    }

    String shop() {
        Xml x = new Xml().dict("Success", "1", "Description", "");
        for (Map.Entry<String, String> g : mGenres.entrySet()) {
            x.sb.append("<dict>");
            x.pairs("id", g.getKey(), "Name", g.getValue());
            x.sb.append("<books>");
            for (Book b : filter(y -> y.genres.contains(g.getKey()))) {
                x.sb.append("<book>");
                x.pairs("BookID", b.id, "Name", b.name, "Picture", HOST + "/covers/" + b.id + ".png");
                x.sb.append("</book>");
            }
            x.sb.append("</books></dict>");
        }
        return x.done();
    }

    String chapters(Book b, User u, int page, int size) {
        if (b == null) return fail("ספר לא נמצא");
        int from = (int) Math.min((long) page * size, b.chapters.size()), to = (int) Math.min((long) from + size, b.chapters.size());
        Xml x = new Xml().dict("Success", "1", "Description", "").dict("isNextPage", to < b.chapters.size() ? "1" : "0");
        for (int i = from; i < to; i++) {
            List<String> kv = chapterPairs(b.chapters.get(i));
            kv.set(kv.indexOf("FileSize"), "File Size");
            kv.addAll(List.of("AutoRow", String.valueOf(i + 1)));
            x.dict(kv.toArray());
        }
        return x.done();
    }

    String chapterInfo(Chapter c, User u) {
        if (c == null) return fail("פרק לא נמצא");
        List<String> kv = chapterPairs(c);
        boolean bySubscription = u != null && u.subscriber && !owns(u, c.book);
        kv.addAll(List.of("IsChapterAllowed2Play", canPlay(u, c.book) ? "1" : "0",
                "SubscriptionUsageMessageID", bySubscription ? "1" : "0",
                "SubscriptionUsageMessage", bySubscription ? "הספר מושמע במסגרת המנוי" : "",
                "LandingPageUrl", "", "Success", "1", "Description", ""));
        return new Xml().dict(kv.toArray()).done();
    }

    List<String> chapterPairs(Chapter c) {
        List<Chapter> all = c.book.chapters;
        int i = all.indexOf(c);
        List<String> kv = new ArrayList<>(Arrays.asList("ProductID", c.book.id, "ChapterID", c.id, "ChapterName", c.name,
                "Name", c.book.name, "Picture", HOST + "/covers/" + c.book.id + ".png", "Duration", c.duration,
                "FileName", HOST + "/audio/" + c.id + ".wav?BookID=" + c.book.id,
                "FileSize", String.format(Locale.ROOT, "%.6f", mData.resolve("audio/" + c.file).toFile().length() / 1048576.0),
                "WriterName", c.book.writer));
        if (i > 0) kv.addAll(List.of("PrevChapterID", all.get(i - 1).id));
        if (i < all.size() - 1) kv.addAll(List.of("NextChapterID", all.get(i + 1).id));
        return kv;
    }

    static String ok(String desc) {
        return new Xml().dict("Success", "1", "Description", desc).done();
    }

    static String fail(String desc) {
        return fail(0, desc);
    }

    static String fail(int code, String desc) {
        return new Xml().dict("Success", String.valueOf(code), "Description", desc).done();
    }

    /** Replies as the parsers read them: every "dict" holds key/value nodes in pairs, no whitespace between elements. */
    static class Xml {
        final StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><plist version=\"1.0\"><array>");

        Xml dict(Object... kv) {
            sb.append("<dict>");
            pairs(kv);
            sb.append("</dict>");
            return this;
        }

        void pairs(Object... kv) {
            for (int i = 0; i < kv.length; i += 2)
                sb.append("<key>").append(esc(kv[i])).append("</key><string>").append(esc(kv[i + 1])).append("</string>");
        }

        String done() {
            return sb.append("</array></plist>").toString();
        }

        /** Non-ASCII goes out as character references, so the reply reads the same whatever charset the client assumes. */
        static String esc(Object o) {
            StringBuilder out = new StringBuilder();
            for (char ch : String.valueOf(o == null ? "" : o).toCharArray()) {
                if (ch == '&') out.append("&amp;");
                else if (ch == '<') out.append("&lt;");
                else if (ch == '>') out.append("&gt;");
                else if (ch > 127) out.append("&#").append((int) ch).append(';');
                else out.append(ch);
            }
            return out.toString();
        }
    }
}
