/*
 * A small working replacement for the app's HTTP server: every /api/<endpoint> the app calls, with in-memory accounts,
 * cookie sessions, bookshelves, read histories and gift codes, and a catalogue read from stubs/server/data.
 * Start: java -cp <classes> stubserver.StubServer [port] (default 18080, or -Dstubserver.port; data folder -Dstubserver.data,
 * default stubs/server/data); tests call StubServer.start(port) and stop(). It prints the mails it would send and contact messages.
 * Every account is unpaid with no free tickets and no gift code exists; only tests change that, via markPaid, giveTickets, addGiftCode.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

public class StubServer {

    static final int PAGE_SIZE = 4;
    private static final long DAY = 24 * 3600;

    static class Account {
        int id;
        String uuid, email, password, fbUid, fbName, payKind;
        long paidUntil; // epoch seconds
        int tickets;
        Map<String, long[]> codes = new LinkedHashMap<String, long[]>(); // code -> {start, end} once used, null before
        Map<Long, long[]> shelf = new LinkedHashMap<Long, long[]>(); // book id -> {active 0/1, seq, update s}
        List<long[]> reads = new ArrayList<long[]>(); // {book id, read_at s}
    }

    private static HttpServer sServer;
    private static Catalogue sCatalogue;
    private static final List<Account> sAccounts = new ArrayList<Account>();
    private static final Map<String, Account> sSessions = new HashMap<String, Account>();
    private static final Map<String, String[]> sGiftCodes = new HashMap<String, String[]>(); // code -> {days, term, limit}
    private static final Map<String, Account> sResetCodes = new HashMap<String, Account>();
    private static final Map<String, Account> sActivationCodes = new HashMap<String, Account>();
    private static final Map<Long, Integer> sReadCounts = new HashMap<Long, Integer>();
    private static final List<String> sOutput = new ArrayList<String>();
    private static final List<Map<String, String>> sNotifications = new ArrayList<Map<String, String>>();
    private static final Map<String, String> sAnswers = new HashMap<String, String>();
    private static final Random sRandom = new Random();
    private static int sLastId;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stubserver.port", 18080));
        System.out.println("Listening on http://127.0.0.1:" + sServer.getAddress().getPort());
    }

    /** Starts with empty state and the catalogue from the data folder. */
    public static synchronized void start(int port) throws IOException {
        stop();
        sCatalogue = new Catalogue(new File(System.getProperty("stubserver.data", "stubs/server/data")));
        sAccounts.clear();
        sLastId = 0;
        sSessions.clear();
        sGiftCodes.clear();
        sResetCodes.clear();
        sActivationCodes.clear();
        sReadCounts.clear();
        sOutput.clear();
        sNotifications.clear();
        sAnswers.clear();
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        sServer.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    serve(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, Json.m("cond", false, "success", false, "msg", "サーバーエラー"));
                } finally {
                    exchange.close();
                }
            }
        });
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
        }
    }

    // ---- Test hooks: nothing outside the tests calls these.

    /** Marks the account with this credential as paying (e.g. "creditcard", "googleplay") for 30 days. */
    public static synchronized void markPaid(String uuid, String payKind) {
        Account a = byUuid(uuid);
        a.payKind = payKind;
        a.paidUntil = now() + 30 * DAY;
    }

    public static synchronized void giveTickets(String uuid, int count) {
        byUuid(uuid).tickets = count;
    }

    /** Puts a gift code worth this many days into the store. */
    public static synchronized void addGiftCode(String code, int days) {
        sGiftCodes.put(code, new String[] { String.valueOf(days), days + "日間", day(now() + 365 * DAY) });
    }

    /** The next call of this endpoint gets this body (status 200) in place of the server's own answer. */
    public static synchronized void answerOnce(String endpoint, String body) {
        sAnswers.put(endpoint, body);
    }

    /** Everything the server printed: the mails it would send and the contact messages it received. */
    public static synchronized List<String> output() {
        return new ArrayList<String>(sOutput);
    }

    // ---- Dispatch

    private static synchronized void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String host = ex.getRequestHeaders().getFirst("Host");
        String base = "http://" + (host != null ? host : "127.0.0.1:" + sServer.getAddress().getPort());
        byte[] body = readAll(ex.getRequestBody());
        Map<String, String> p = new HashMap<String, String>();
        parseForm(ex.getRequestURI().getRawQuery(), p);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, "UTF-8"), p);
        }
        String[] parts = path.split("/");
        if (path.startsWith("/img/") || path.startsWith("/audio/")) {
            media(ex, parts);
            return;
        }
        if (parts.length < 3 || !parts[1].equals("api")) {
            send(ex, 404, Json.m("cond", false, "msg", "not found"));
            return;
        }
        String endpoint = parts[2];
        if (sAnswers.containsKey(endpoint)) {
            sendText(ex, 200, sAnswers.remove(endpoint));
            return;
        }
        Account a = session(ex);
        Catalogue c = sCatalogue;

        // Endpoints that need no session
        if (endpoint.equals("create_user")) {
            Account n = newAccount();
            login(ex, n);
            send(ex, 200, auth(n, "success", true));
        } else if (endpoint.equals("credential_login")) {
            Account n = byUuid(p.get("uuid"));
            if (n == null) {
                send(ex, 200, Json.m("success", false, "msg", "アカウントが見つかりません。"));
            } else {
                login(ex, n);
                send(ex, 200, auth(n, "success", true));
            }
        } else if (endpoint.equals("password_login")) {
            String email = norm(p.get("email"));
            Account owner = byEmail(email);
            boolean right = owner != null && owner.password.equals(p.get("password"));
            if (a == null || owner != null) {
                if (right && (a == null || owner == a)) {
                    login(ex, owner);
                    send(ex, 200, loginReply(owner, "ログインしました。"));
                } else if (right) {
                    send(ex, 200, refusal("このメールアドレスは別のアカウントで使われています。そのアカウントに切り替えますか？", true, "yes"));
                } else {
                    send(ex, 200, refusal(owner == null ? "このメールアドレスは登録されていません。" : "パスワードが違います。", owner != null, "no"));
                }
            } else if (a.email != null || empty(email) || empty(p.get("password"))) {
                send(ex, 200, refusal(a.email != null ? "このアカウントには別のメールアドレスが登録されています。" : "メールアドレスとパスワードを入力してください。", false, "no"));
            } else {
                a.email = email;
                a.password = p.get("password");
                login(ex, a);
                send(ex, 200, loginReply(a, "メールアドレスを登録しました。"));
            }
        } else if (endpoint.equals("facebook_login")) {
            String uid = p.get("uid");
            Account owner = byFacebook(uid);
            if (empty(uid)) {
                send(ex, 200, refusal("Facebookの情報がありません。", false, "no"));
            } else if (owner != null && a != null && owner != a) {
                send(ex, 200, refusal("このFacebookアカウントは別のアカウントで使われています。そのアカウントに切り替えますか？", true, "yes"));
            } else if (owner == null && a != null && a.fbUid != null) {
                send(ex, 200, refusal("このアカウントには別のFacebookアカウントが連携されています。", false, "no"));
            } else {
                Account n = owner != null ? owner : a != null ? a : newAccount();
                n.fbUid = uid;
                n.fbName = p.get("username") != null ? p.get("username") : n.fbName;
                login(ex, n);
                send(ex, 200, loginReply(n, owner != null ? "ログインしました。" : "Facebookアカウントを登録しました。"));
            }
        } else if (endpoint.equals("password_login_v2") || endpoint.equals("facebook_login_v2")) {
            boolean mail = endpoint.equals("password_login_v2");
            Account n = mail ? byEmail(norm(p.get("email"))) : byFacebook(p.get("uid"));
            if (n == null || (mail && !n.password.equals(p.get("password")))) {
                send(ex, 200, Json.m("cond", false, "success", false, "msg", "ログインできませんでした。"));
            } else {
                login(ex, n);
                send(ex, 200, loginReply(n, "ログインしました。"));
            }
        } else if (endpoint.equals("sign_up")) {
            String email = norm(p.get("email"));
            if (empty(email) || empty(p.get("password"))) {
                send(ex, 200, Json.m("cond", false, "msg", "メールアドレスとパスワードを入力してください。"));
            } else if (byEmail(email) != null) {
                send(ex, 200, Json.m("cond", false, "msg", "このメールアドレスは既に登録されています。"));
            } else {
                Account n = newAccount();
                n.email = email;
                n.password = p.get("password");
                String code = code();
                sActivationCodes.put(code, n);
                print("To: " + email + "\nSubject: ご登録ありがとうございます\n\n確認コード: " + code);
                send(ex, 200, Json.m("cond", true, "msg", "登録しました。ログインしてください。"));
            }
        } else if (endpoint.equals("activate_user")) {
            boolean ok = sActivationCodes.remove(p.get("code")) != null;
            send(ex, 200, Json.m("cond", ok, "success", ok, "msg", ok ? "確認しました。" : "確認コードが違います。"));
        } else if (endpoint.equals("send_reset_password_instruction")) {
            Account n = byEmail(norm(p.get("email")));
            if (n == null) {
                send(ex, 200, Json.m("cond", false, "msg", "このメールアドレスは登録されていません。"));
            } else {
                String code = code();
                sResetCodes.put(code, n);
                print("To: " + n.email + "\nSubject: パスワードの再設定\n\n再設定: intent://reset_password#Intent;scheme=jalsanor;package=jp.jalsanor;S.resetCode=" + code + ";end");
                send(ex, 200, Json.m("cond", true, "msg", "メールを送信しました。"));
            }
        } else if (endpoint.equals("reset_password")) {
            Account n = p.get("resetCode") == null ? null : sResetCodes.get(p.get("resetCode"));
            if (n == null || empty(p.get("password"))) {
                send(ex, 200, Json.m("cond", false, "msg", n == null ? "再設定コードが違います。" : "パスワードを入力してください。"));
            } else {
                sResetCodes.remove(p.get("resetCode"));
                n.password = p.get("password");
                send(ex, 200, Json.m("cond", true, "msg", "パスワードを変更しました。"));
            }
        } else if (endpoint.equals("switch_account_with_email") || endpoint.equals("switch_account_with_facebook")) {
            Account n = endpoint.equals("switch_account_with_email") ? byEmail(norm(p.get("email"))) : byFacebook(p.get("uid"));
            if (n != null && (endpoint.equals("switch_account_with_facebook") || n.password.equals(p.get("password")))) {
                login(ex, n);
                send(ex, 200, auth(n, "success", true, "msg", "アカウントを切り替えました。"));
            } else {
                // The client applies this reply as an auth message before checking success.
                Map<String, Object> r = a != null ? auth(a) : Json.m();
                r.put("success", false);
                r.put("msg", "アカウントを切り替えられませんでした。");
                send(ex, 200, r);
            }
        } else if (endpoint.equals("contact_admin")) {
            print("Contact from " + p.get("name") + " <" + p.get("email") + ">: " + p.get("title") + "\n" + p.get("inquiry")
                    + "\n(" + p.get("device") + ", " + p.get("os") + ", version " + p.get("version") + ")");
            send(ex, 200, Json.m("cond", true, "success", true, "msg", "お問い合わせを受け付けました。"));
        } else if (endpoint.equals("get_book_list") && !"history".equals(p.get("type"))) {
            bookList(ex, p, base);
        } else if (endpoint.equals("get_total_number_of_books")) {
            int n = c.books.size();
            send(ex, 200, Json.m("round", n >= 10 ? n / 10 * 10 : n));
        } else if (endpoint.equals("get_author_list")) {
            if ("detail".equals(p.get("type"))) {
                String[] author = c.author(p.get("author_id"));
                send(ex, author == null ? 404 : 200, author == null ? Json.m("msg", "not found") : c.authorJSON(author, base));
            } else {
                List<Object> list = new ArrayList<Object>();
                for (String[] author : c.authors) {
                    if (empty(p.get("capital")) || author[2].equals(p.get("capital"))) {
                        list.add(c.authorJSON(author, base));
                    }
                }
                send(ex, 200, list);
            }
        } else if (endpoint.equals("get_book_info")) {
            Catalogue.Book b = c.book(number(p.get("book_id")));
            send(ex, b == null ? 404 : 200, b == null ? Json.m("msg", "not found")
                    : Json.m("book_id", b.id, "title", b.title, "tn", Catalogue.thumbnailURL(b, base), "ver", b.ver));
        } else if (endpoint.equals("get_recommendations")) {
            send(ex, 200, recommendations(c.book(number(p.get("book_id"))), base));
        } else if (endpoint.equals("get_dashboard_menu_list")) {
            send(ex, 200, c.dashboardList());
        } else if (endpoint.equals("get_menu_list")) {
            send(ex, 200, c.menuList(base));
        } else if (a == null) {
            // Every other endpoint belongs to a session: 422 makes the client log in again and retry.
            send(ex, 422, Json.m("cond", false, "success", false, "msg", "ログインしてください。"));
        } else {
            sessionEndpoint(ex, endpoint, parts, p, body, a, base);
        }
    }

    private static void sessionEndpoint(HttpExchange ex, String endpoint, String[] parts, Map<String, String> p, byte[] body,
                                        Account a, String base) throws IOException {
        Catalogue c = sCatalogue;
        if (endpoint.equals("get_user_status") || endpoint.equals("create_session")) {
            send(ex, 200, auth(a, "cond", true, "success", true));
        } else if (endpoint.equals("get_account_information")) {
            List<Object> types = new ArrayList<Object>();
            if (a.email != null) {
                // The type the client tests for an e-mail account (Account.canConnectToSNS)
                types.add("pibo");
            }
            if (a.fbUid != null) {
                types.add("facebook");
            }
            boolean paid = a.paidUntil > now();
            long until = expires(a);
            String status = paid ? "有料会員（" + day(until) + "まで）" : until > now() ? "ギフトコード利用中（" + day(until) + "まで）" : "無料会員";
            send(ex, 200, Json.m("type", types, "id", String.format("%08d", a.id), "status_info", status,
                    "account_info", a.email != null ? a.email : a.fbName != null ? a.fbName : "未登録",
                    "status", paid ? "nice" : "free", "can_stop_payment", paid,
                    "can_remove_account", a.email != null || a.fbUid != null, "can_change_password", a.email != null,
                    "payment_type", paid ? a.payKind : ""));
        } else if (endpoint.equals("connect_to_facebook")) {
            Account owner = byFacebook(p.get("uid"));
            if (empty(p.get("uid")) || (owner != null && owner != a)) {
                send(ex, 200, Json.m("cond", false, "msg", "このFacebookアカウントは連携できません。"));
            } else {
                a.fbUid = p.get("uid");
                a.fbName = p.get("username");
                send(ex, 200, Json.m("cond", true, "msg", "Facebookと連携しました。"));
            }
        } else if (endpoint.equals("disconnect_facebook")) {
            boolean ok = a.fbUid != null;
            a.fbUid = null;
            a.fbName = null;
            send(ex, 200, Json.m("cond", ok, "msg", ok ? "Facebookとの連携を解除しました。" : "Facebookと連携していません。"));
        } else if (endpoint.equals("change_password")) {
            boolean ok = a.email != null && !empty(p.get("new_password"));
            if (ok) {
                a.password = p.get("new_password");
            }
            send(ex, 200, Json.m("cond", ok, "success", ok, "msg", ok ? "パスワードを変更しました。" : "パスワードを変更できません。"));
        } else if (endpoint.equals("unsubscribe_paid_subscription")) {
            boolean ok = a.paidUntil > now() && "creditcard".equals(a.payKind);
            if (ok) {
                a.paidUntil = 0;
                a.payKind = null;
            }
            send(ex, 200, Json.m("msg", ok ? "定期購入を停止しました。" : "停止できる定期購入はありません。", "success", ok));
        } else if (endpoint.equals("delete_account")) {
            sAccounts.remove(a);
            sSessions.values().removeAll(Collections.singleton(a));
            Account n = newAccount();
            login(ex, n);
            send(ex, 200, auth(n, "success", true, "msg", "アカウントを削除しました。"));
        } else if (endpoint.equals("notify_google_play_subscription")) {
            sNotifications.add(p);
            send(ex, 200, Json.m("msg", "購入を確認できませんでした。", "success", false));
        } else if (endpoint.equals("make_subscription_payment_with_credit_card")) {
            send(ex, 200, Json.m("msg", "クレジットカードでのお支払いは受け付けていません。", "success", false));
        } else if (endpoint.equals("get_free_tickets_count") || endpoint.equals("consume_free_ticket")) {
            boolean consume = endpoint.equals("consume_free_ticket");
            boolean ok = !consume || a.tickets > 0;
            if (consume && ok) {
                a.tickets--;
            }
            send(ex, 200, Json.m("success", ok, "free", Json.m("count", a.tickets), "msg", ok ? null : "チケットがありません。"));
        } else if (endpoint.equals("register_gift_code")) {
            String code = p.get("giftcd");
            boolean taken = false;
            for (Account o : sAccounts) {
                taken |= o.codes.containsKey(code);
            }
            if (code == null || !sGiftCodes.containsKey(code) || taken) {
                send(ex, 200, Json.m("cond", false, "msg", taken ? "このギフトコードは登録済みです。" : "ギフトコードが正しくありません。"));
            } else {
                a.codes.put(code, null);
                send(ex, 200, Json.m("cond", true, "msg", "ギフトコードを登録しました。"));
            }
        } else if (endpoint.equals("use_registered_gift_code")) {
            String code = p.get("giftcd");
            if (code == null || !a.codes.containsKey(code) || a.codes.get(code) != null) {
                send(ex, 200, Json.m("cond", false, "msg", "このギフトコードは使えません。"));
            } else {
                // A code used during access starts when that access ends: it is "reserved" until then.
                long start = Math.max(now(), expires(a));
                a.codes.put(code, new long[] { start, start + Integer.parseInt(sGiftCodes.get(code)[0]) * DAY });
                send(ex, 200, Json.m("cond", true, "msg", "ギフトコードを使いました。"));
            }
        } else if (endpoint.equals("get_registered_gift_codes")) {
            List<Object> unused = new ArrayList<Object>(), used = new ArrayList<Object>();
            for (Map.Entry<String, long[]> e : a.codes.entrySet()) {
                String[] g = sGiftCodes.get(e.getKey());
                long[] t = e.getValue();
                if (t == null) {
                    unused.add(Json.m("code", e.getKey(), "term", g[1], "limit", g[2]));
                } else {
                    used.add(Json.m("code", e.getKey(), "term", g[1], "limit", g[2], "start_at", day(t[0]), "end_at", day(t[1]),
                            "status", now() < t[0] ? "reserved" : now() < t[1] ? "using" : "used"));
                }
            }
            send(ex, 200, Json.m("unused", unused, "used", used));
        } else if (endpoint.equals("get_book_content_urls") || endpoint.equals("get_audio_files_list")) {
            // Pages are not gated on readability: free-ticket readers get them before the ticket is used.
            boolean audio = endpoint.equals("get_audio_files_list");
            Catalogue.Book b = c.book(number(audio ? (parts.length > 3 ? parts[3] : null) : p.get("book_id")));
            if (b == null) {
                send(ex, 404, Json.m("msg", "not found"));
                return;
            }
            Map<String, Object> urls = new LinkedHashMap<String, Object>();
            for (int i = 0; i < b.pageColours.length; i++) {
                urls.put(String.valueOf(i), !audio ? base + "/img/page/" + b.id + "/" + i + ".png"
                        : b.audio[i] ? base + "/audio/page/" + b.id + "/" + i + ".mp3" : "");
            }
            send(ex, 200, audio ? urls : Json.m("cond", true, "url", urls));
        } else if (endpoint.equals("update_order_in_bookshelves")) {
            for (Object o : (List<?>) Json.parse(new String(body, "UTF-8"))) {
                Map<?, ?> e = (Map<?, ?>) o;
                long id = number(e.get("book_id"));
                if (c.book(id) != null) {
                    a.shelf.put(id, new long[] { Boolean.FALSE.equals(e.get("active")) ? 0 : 1, number(e.get("seq")),
                            number(e.get("update")) });
                }
            }
            send(ex, 200, Json.m("cond", true));
        } else if (endpoint.equals("get_latest_order_in_bookshelves") || endpoint.equals("get_books_in_bookshelf")) {
            // Only entries updated at or after the client's "update" (seconds) go back; 0 gives the whole shelf.
            List<Object> shelves = new ArrayList<Object>();
            final Map<Long, Long> lastRead = lastReads(a);
            List<Long> ids = new ArrayList<Long>(a.shelf.keySet());
            if (endpoint.equals("get_books_in_bookshelf")) {
                Collections.sort(ids, new Comparator<Long>() {
                    public int compare(Long x, Long y) {
                        return Long.compare(read(lastRead, y), read(lastRead, x));
                    }
                });
            }
            for (Long id : ids) {
                long[] s = a.shelf.get(id);
                if (endpoint.equals("get_latest_order_in_bookshelves")) {
                    if (s[2] < number(p.get("update"))) {
                        continue;
                    }
                    shelves.add(Json.m("book_id", id, "active", s[0] == 1, "seq", s[1], "update", s[2],
                            "read", read(lastRead, id), "ver", c.book(id).ver));
                } else if (s[0] == 1 && shelves.size() < number(p.get("limit"))) {
                    shelves.add(Json.m("book_id", id, "read_at", read(lastRead, id)));
                }
            }
            send(ex, 200, endpoint.equals("get_books_in_bookshelf") ? shelves : Json.m("cond", true, "shelves", shelves));
        } else if (endpoint.equals("update_reading_histories") || endpoint.equals("create_reading_history")) {
            List<?> entries = endpoint.equals("create_reading_history")
                    ? Collections.singletonList(Json.m("book_id", p.get("book_id"), "read_at", now()))
                    : (List<?>) Json.parse(new String(body, "ISO-8859-1"));
            for (Object o : entries) {
                Map<?, ?> e = (Map<?, ?>) o;
                long id = number(e.get("book_id"));
                if (c.book(id) != null) {
                    a.reads.add(new long[] { id, number(e.get("read_at")) });
                    sReadCounts.put(id, readCount(id) + 1);
                }
            }
            send(ex, 200, Json.m("cond", true, "success", true));
        } else if (endpoint.equals("get_book_list")) { // type=history
            final Map<Long, Long> lastRead = lastReads(a);
            List<Long> ids = new ArrayList<Long>(lastRead.keySet());
            Collections.sort(ids, new Comparator<Long>() {
                public int compare(Long x, Long y) {
                    return Long.compare(lastRead.get(y), lastRead.get(x));
                }
            });
            List<Object> items = new ArrayList<Object>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            for (Long id : ids) {
                int count = 0;
                for (long[] r : a.reads) {
                    count += r[0] == id ? 1 : 0;
                }
                items.add(c.description(c.book(id), base, format.format(new Date(lastRead.get(id) * 1000)), count));
            }
            send(ex, 200, page(items, p.get("page")));
        } else {
            send(ex, 404, Json.m("cond", false, "success", false, "msg", "not found"));
        }
    }

    // ---- Catalogue queries

    private static void bookList(HttpExchange ex, Map<String, String> p, String base) throws IOException {
        Catalogue c = sCatalogue;
        String type = p.get("type");
        String thema = p.get("thema");
        boolean search = "search".equals(type) && (thema != null || p.containsKey("age") || p.containsKey("sort") || p.containsKey("page"));
        if (("thema".equals(type) && thema == null) || ("search".equals(type) && !search)) {
            send(ex, 200, c.themeList());
            return;
        }
        if ("detail".equals(type)) {
            Catalogue.Book b = c.book(number(p.get("book_id")));
            send(ex, b == null ? 404 : 200, b == null ? Json.m("msg", "not found") : c.description(b, base, null, readCount(b.id)));
            return;
        }
        int age = "age".equals(type) || search ? (int) number(p.get("age")) : 0;
        String sort = search ? p.get("sort") : type;
        List<Catalogue.Book> books = new ArrayList<Catalogue.Book>();
        for (Catalogue.Book b : c.books) {
            boolean themeOk = !"thema".equals(type) && (!search || thema == null || thema.equals("all")) || b.themes.contains(thema);
            boolean listOk = "thema".equals(type) || "age".equals(type) || search || "new".equals(type) || "ranking".equals(type);
            if (listOk && themeOk && (age == 0 || (b.ageMin <= age && age <= b.ageMax))) {
                books.add(b);
            }
        }
        if ("new".equals(sort)) {
            Collections.sort(books, new Comparator<Catalogue.Book>() {
                public int compare(Catalogue.Book x, Catalogue.Book y) {
                    return y.date.compareTo(x.date);
                }
            });
        } else if ("ranking".equals(sort)) {
            Collections.sort(books, new Comparator<Catalogue.Book>() {
                public int compare(Catalogue.Book x, Catalogue.Book y) {
                    return readCount(y.id) - readCount(x.id);
                }
            });
        }
        List<Object> items = new ArrayList<Object>();
        for (Catalogue.Book b : books) {
            items.add(c.description(b, base, null, readCount(b.id)));
        }
        send(ex, 200, search ? page(items, p.get("page")) : items);
    }

    /** Pages are 1-based; the client asks for page 0 first. */
    static Map<String, Object> page(List<Object> items, String requested) {
        int total = Math.max(1, (items.size() + PAGE_SIZE - 1) / PAGE_SIZE);
        int current = (int) Math.min(total, Math.max(1, number(requested)));
        List<Object> data = items.subList(Math.min(items.size(), (current - 1) * PAGE_SIZE), Math.min(items.size(), current * PAGE_SIZE));
        return Json.m("data", new ArrayList<Object>(data), "page", Json.m("current", current, "total", total));
    }

    /** Books sharing the most authors and themes with this one, newest first among equals; at most 3. */
    private static List<Object> recommendations(final Catalogue.Book book, String base) {
        List<Object> list = new ArrayList<Object>();
        if (book == null) {
            return list;
        }
        final Map<Catalogue.Book, Integer> score = new HashMap<Catalogue.Book, Integer>();
        for (Catalogue.Book b : sCatalogue.books) {
            int s = 0;
            for (String t : b.themes) {
                s += book.themes.contains(t) ? 1 : 0;
            }
            for (String[] x : b.authors) {
                for (String[] y : book.authors) {
                    s += x[0].equals(y[0]) ? 1 : 0;
                }
            }
            if (b != book && s > 0) {
                score.put(b, s);
            }
        }
        List<Catalogue.Book> books = new ArrayList<Catalogue.Book>(score.keySet());
        Collections.sort(books, new Comparator<Catalogue.Book>() {
            public int compare(Catalogue.Book x, Catalogue.Book y) {
                int d = score.get(y) - score.get(x);
                return d != 0 ? d : y.date.compareTo(x.date);
            }
        });
        for (Catalogue.Book b : books.subList(0, Math.min(3, books.size()))) {
            list.add(Json.m("book_id", b.id, "tn", Catalogue.thumbnailURL(b, base)));
        }
        return list;
    }

    /** /img/author/<id>.png, /img/tn/<book>.png, /img/page/<book>/<n>.png, /audio/page/<book>/<n>.mp3 */
    private static void media(HttpExchange ex, String[] parts) throws IOException {
        String kind = parts.length > 3 ? parts[1] + "/" + parts[2] : "";
        String id = parts.length > 3 ? parts[3].replace(".png", "") : "";
        Catalogue.Book b = sCatalogue.book(number(id));
        int page = parts.length > 4 ? (int) number(parts[4].replaceAll("\\..*", "")) : -1;
        byte[] data = null;
        if (kind.equals("img/author") && sCatalogue.author(id) != null) {
            data = Catalogue.png(64, 64, Catalogue.colour(sCatalogue.author(id)[3]));
        } else if (kind.equals("img/tn") && b != null) {
            data = Catalogue.png(60, 80, b.pageColours[0]);
        } else if (kind.equals("img/page") && b != null && page >= 0 && page < b.pageColours.length) {
            data = Catalogue.png(96, 72, b.pageColours[page]);
        } else if (kind.equals("audio/page") && b != null && page >= 0 && page < b.audio.length && b.audio[page]) {
            data = Catalogue.mp3();
        }
        if (data == null) {
            send(ex, 404, Json.m("msg", "not found"));
            return;
        }
        // Exactly these types: the client's binary handler matches the whole Content-Type.
        ex.getResponseHeaders().set("Content-Type", kind.startsWith("audio") ? "audio/mpeg" : "image/png");
        ex.sendResponseHeaders(200, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }

    // ---- Accounts and sessions

    private static Account newAccount() {
        Account a = new Account();
        a.id = ++sLastId;
        a.uuid = UUID.randomUUID().toString();
        sAccounts.add(a);
        return a;
    }

    private static Account byUuid(String uuid) {
        for (Account a : sAccounts) {
            if (a.uuid.equals(uuid)) {
                return a;
            }
        }
        return null;
    }

    private static Account byEmail(String email) {
        for (Account a : sAccounts) {
            if (a.email != null && a.email.equals(email)) {
                return a;
            }
        }
        return null;
    }

    private static Account byFacebook(String uid) {
        for (Account a : sAccounts) {
            if (a.fbUid != null && a.fbUid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    private static Account session(HttpExchange ex) {
        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String cookie : cookies.split(";")) {
                String[] kv = cookie.trim().split("=", 2);
                if (kv[0].equals("sid") && kv.length == 2 && sSessions.containsKey(kv[1])) {
                    return sSessions.get(kv[1]);
                }
            }
        }
        return null;
    }

    private static void login(HttpExchange ex, Account a) {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sSessions.put(sid, a);
        ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; Max-Age=31536000");
    }

    /** Paid time or gift-code time running now, until the end of the last code in a row; 0 when none runs. */
    private static long expires(Account a) {
        long until = a.paidUntil > now() ? a.paidUntil : 0;
        for (long[] t : a.codes.values()) {
            if (t != null && t[0] <= now() && now() < t[1]) {
                until = Math.max(until, t[1]);
            }
        }
        for (long[] t : a.codes.values()) {
            if (t != null && until > 0 && t[0] <= until) {
                until = Math.max(until, t[1]);
            }
        }
        return until;
    }

    /** The auth message (user_id, uuid, expires, readable, pay_kind only when paid, status), plus the given pairs. */
    private static Map<String, Object> auth(Account a, Object... more) {
        long expires = expires(a);
        boolean paid = a.paidUntil > now();
        Map<String, Object> r = Json.m("user_id", a.id, "uuid", a.uuid, "expires", expires, "readable", expires > now(),
                "pay_kind", paid ? a.payKind : null, "status", paid ? "nice" : "free");
        r.putAll(Json.m(more));
        return r;
    }

    /** A login reply both kinds of caller read: cond and success, user_id, and the auth message. */
    private static Map<String, Object> loginReply(Account a, String msg) {
        return auth(a, "cond", true, "success", true, "msg", msg, "account_exist", true, "switchable_status", "no");
    }

    private static Map<String, Object> refusal(String msg, boolean accountExists, String switchable) {
        return Json.m("cond", false, "success", false, "msg", msg, "account_exist", accountExists, "switchable_status", switchable);
    }

    private static Map<Long, Long> lastReads(Account a) {
        Map<Long, Long> last = new HashMap<Long, Long>();
        for (long[] r : a.reads) {
            last.put(r[0], Math.max(read(last, r[0]), r[1]));
        }
        return last;
    }

    private static long read(Map<Long, Long> lastRead, long id) {
        Long t = lastRead.get(id);
        return t == null ? 0 : t;
    }

    private static int readCount(long id) {
        Integer n = sReadCounts.get(id);
        return n == null ? 0 : n;
    }

    // ---- Helpers

    private static void print(String text) {
        System.out.println(text);
        sOutput.add(text);
    }

    private static String code() {
        return String.format("%06d", sRandom.nextInt(1000000));
    }

    private static long now() {
        return System.currentTimeMillis() / 1000;
    }

    private static String day(long seconds) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(seconds * 1000));
    }

    private static String norm(String email) {
        return email == null ? null : email.trim().toLowerCase();
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** A number from JSON or text; 0 for anything else. */
    static long number(Object o) {
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        try {
            return Long.parseLong(String.valueOf(o).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static void parseForm(String text, Map<String, String> into) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            into.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange ex, int status, Object json) throws IOException {
        sendText(ex, status, Json.write(json));
    }

    private static void sendText(HttpExchange ex, int status, String json) throws IOException {
        byte[] data = json.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, data.length);
        OutputStream out = ex.getResponseBody();
        out.write(data);
        out.close();
    }
}
