// Part of the market server stand-in: one handler per endpoint group of the app's API (old index.php API
// here, the newer app/... and app_api/... one in AppApi), with the helpers they share.
package com.zenvora.market2.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Predicate;
import javax.imageio.ImageIO;

import com.zenvora.market2.server.MarketServer.Req;

final class Handlers {
    /** Rows per page; T.isLoadMore expects more pages only after a full one. */
    static final int PAGE_SIZE = 10;
    static final Random RANDOM = new Random();
    static Store db;

    private Handlers() {
    }

    static void register(MarketServer s) {
        db = s.store;
        s.on("image", Handlers::image);
        s.on("apk", r -> new byte[]{'P', 'K', 5, 6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        s.on("page", r -> "<html><head><title>market</title></head><body><p>" + r.path + "</p></body></html>");
        s.on("upgrade", Handlers::upgrade);
        s.on("newlogin", Handlers::login);
        s.on("newregister", Handlers::register);
        s.on("index_new", Handlers::index);
        s.on("activity", r -> ok(map(db.table("events"), e -> m("bimg", e.get("apic"), "bname", e.get("aname"), "lid", e.get("id"), "linkto", "7"))));
        s.on("banner", r -> ok(db.where("banners", "pos", r.get("pos"))));
        s.on("gift3", Handlers::gift);
        s.on("attention", Handlers::attention);
        s.on("exchange", Handlers::exchange);
        s.on("game3", Handlers::game);
        s.on("comment", Handlers::comment);
        s.on("search", Handlers::search);
        s.on("gameset", Handlers::gameset);
        s.on("gamezt", Handlers::gamezt);
        s.on("collect", Handlers::collect);
        s.on("jgts", Handlers::jgts);
        s.on("checkin", Handlers::checkin);
        s.on("lottery", Handlers::lottery);
        s.on("actinfo", Handlers::actinfo);
        s.on("quan", Handlers::quan);
        s.on("personCen", Handlers::personCen);
        s.on("article", Handlers::article);
        s.on("feedback", Handlers::feedback);
        s.on("install", Handlers::install);
        AppApi.register(s);
    }

    // ---- shared helpers ----

    static Map<String, Object> m(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put(String.valueOf(pairs[i]), pairs[i + 1]);
        }
        return map;
    }

    static Map<String, Object> ok(Object info) {
        return m("status", 1, "msg", "", "info", info);
    }

    static Map<String, Object> done(String msg) {
        return m("status", 1, "msg", msg);
    }

    static Map<String, Object> fail(String msg) {
        return m("status", 0, "msg", msg);
    }

    static Map<String, Object> login() {
        return fail("请先登录");
    }

    /** The requested page (param page, from 1) of rows, with the page number BaseBean reads. */
    static Map<String, Object> page(Req r, List<?> rows) {
        int p = Math.max(1, num(r.get("page") == null ? "1" : r.get("page")));
        int from = Math.min(rows.size(), (p - 1) * PAGE_SIZE);
        return m("status", 1, "msg", "", "page", p, "info", new ArrayList<>(rows.subList(from, Math.min(rows.size(), from + PAGE_SIZE))));
    }

    static int num(Object o) {
        try {
            return o == null ? 0 : (int) Double.parseDouble(String.valueOf(o));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }

    static String today() {
        return LocalDate.now().toString();
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    static List<Map<String, Object>> filter(List<Map<String, Object>> rows, Predicate<Map<String, Object>> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var row : rows) {
            if (p.test(row)) out.add(row);
        }
        return out;
    }

    static List<Map<String, Object>> map(List<Map<String, Object>> rows, java.util.function.Function<Map<String, Object>, Map<String, Object>> f) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var row : rows) {
            out.add(f.apply(row));
        }
        return out;
    }

    /** Newest first (highest id first). */
    static List<Map<String, Object>> newest(List<Map<String, Object>> rows) {
        rows = new ArrayList<>(rows);
        rows.sort(Comparator.comparingInt((Map<String, Object> row) -> num(row.get("id"))).reversed());
        return rows;
    }

    /** A copy of the row with extra name/value pairs put over it. */
    static Map<String, Object> with(Map<String, Object> row, Object... pairs) {
        Map<String, Object> copy = new LinkedHashMap<>(row);
        copy.putAll(m(pairs));
        return copy;
    }

    /**
     * The user the request is made for: the uid param names an existing user and, when the request
     * carries a token (new API), it is that user's current token. Null otherwise.
     */
    static Map<String, Object> user(Req r) {
        var u = db.find("users", "uid", r.get("uid"));
        if (u == null || r.get("token") != null && !r.get("token").equals(u.get("token"))) return null;
        return u;
    }

    /** What the app may see of a user (UserBean.UserInfo): everything but the password and token. */
    static Map<String, Object> pub(Map<String, Object> u) {
        Map<String, Object> copy = new LinkedHashMap<>(u);
        copy.remove("pwd");
        copy.remove("token");
        copy.remove("markId");
        return copy;
    }

    /** Changes a user's gold and writes it to the account history (app_api/user_account). */
    static void gold(Map<String, Object> u, int delta, String task) {
        synchronized (db) {
            u.put("score", num(u.get("score")) + delta);
        }
        db.add("accounts", "uid", u.get("uid"), "createtime", now(), "task", task, "account", String.valueOf(delta));
    }

    /** Logs the user in: a fresh token, handed back in msg (BaseBean: "a short value on success"). */
    static Map<String, Object> loggedIn(Map<String, Object> u) {
        u.put("token", Long.toHexString(RANDOM.nextLong()));
        return m("status", 1, "msg", u.get("token"), "info", pub(u));
    }

    /** Issues a 6-digit phone code (the test reads it from the "phonecodes" table). */
    static Map<String, Object> sendCode(String phone) {
        if (phone == null || !phone.matches("1\\d{10}")) return fail("手机号码不正确");
        db.table("phonecodes").removeAll(db.where("phonecodes", "phone", phone));
        db.add("phonecodes", "phone", phone, "code", String.format("%06d", RANDOM.nextInt(1000000)));
        return done("验证码已发送");
    }

    /** The phone a code was issued for (used up by this check), or null. */
    static String checkCode(String phone, String code) {
        var row = phone == null ? db.find("phonecodes", "code", code) : db.find("phonecodes", "phone", phone, "code", code);
        if (row == null) return null;
        db.table("phonecodes").remove(row);
        return str(row.get("phone"));
    }

    static String decode(String s) throws Exception {
        return s == null ? null : URLDecoder.decode(s, "UTF-8");
    }

    private static byte[] png;

    /** An uploaded file by its URL path, or else a small solid PNG. */
    static Object image(Req r) throws Exception {
        var file = db.find("files", "path", r.path);
        if (file != null) return file.get("data");
        if (png == null) {
            BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
            for (int i = 0; i < 16; i++) img.setRGB(i % 4, i / 4, 0xF08A24);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            png = out.toByteArray();
        }
        return png;
    }

    // ---- endpoint groups ----

    /** "1" when the app's ver is current, else the newest row of table upgrade (UpdateBean). */
    static Object upgrade(Req r) {
        Map<String, Object> best = null;
        for (var u : db.table("upgrade")) {
            if (newer(str(u.get("ver")), best == null ? str(r.get("ver")) : str(best.get("ver")))) best = u;
        }
        return best == null ? "1" : with(best, "status", 1);
    }

    static boolean newer(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(i < x.length ? x[i] : "0") - num(i < y.length ? y[i] : "0");
            if (d != 0) return d > 0;
        }
        return false;
    }

    static Object login(Req r) throws Exception {
        switch (str(r.get("op"))) {
            case "login": {
                if (r.get("markId") != null) { // QQ (type 2) or Weibo (type 3)
                    var u = db.find("users", "markId", r.get("type") + ":" + r.get("markId"));
                    if (u == null) {
                        u = db.add("users", "markId", r.get("type") + ":" + r.get("markId"), "username", r.get("nickname"), "nickname", r.get("nickname"), "level", "vip1", "score", 0);
                        u.put("uid", u.get("id"));
                    }
                    return loggedIn(u);
                }
                String account = decode(r.get("account"));
                var u = db.find("users", "username", account);
                if (u == null) u = db.find("users", "phone", account);
                if (u == null || !str(u.get("pwd")).equals(r.get("pwd"))) return fail("用户名或密码错误");
                if (str(u.get("phone")).isEmpty()) {
                    db.table("pending").clear();
                    db.add("pending", "uid", u.get("uid"));
                    return m("status", 3, "msg", "请先绑定手机号");
                }
                return loggedIn(u);
            }
            case "logbind":
                return bind(checkCode(null, r.get("vercode")));
        }
        return fail("未知操作");
    }

    /** Binds the phone to the account waiting for it (registered or refused at login) and logs it in. */
    static Object bind(String phone) {
        var p = db.find("pending");
        var u = p == null ? null : db.find("users", "uid", p.get("uid"));
        if (phone == null) return fail("验证码错误");
        if (u == null) return fail("请先注册或登录");
        u.put("phone", phone);
        db.table("pending").clear();
        return loggedIn(u);
    }

    static Object register(Req r) throws Exception {
        switch (str(r.get("op"))) {
            case "register": {
                String name = decode(r.get("name"));
                if (db.find("users", "username", name) != null) return fail("用户名已存在");
                var u = db.add("users", "username", name, "pwd", r.get("pwd"), "nickname", name, "level", "vip1", "score", 0, "phone", "");
                u.put("uid", u.get("id"));
                db.table("pending").clear();
                db.add("pending", "uid", u.get("uid"));
                return done("注册成功");
            }
            case "getPhoneCode":
                return sendCode(r.get("phone"));
            case "verPhoneCode":
                return bind(checkCode(null, r.get("code")));
        }
        return fail("未知操作");
    }

    static Object index(Req r) {
        switch (str(r.get("op"))) {
            case "recommand":
                return ok(db.table("recommends"));
            case "banner":
                return ok(db.where("banners", "pos", "home"));
            case "jifen":
                return page(r, db.where("games", "integral", r.get("point")));
        }
        return fail("未知操作");
    }

    /** A gift as the user sees it: btn_status 6 with the code once claimed, 7 once reserved. */
    static Map<String, Object> giftFor(Map<String, Object> g, Object uid) {
        var code = uid == null ? null : db.find("giftcodes", "giftid", g.get("id"), "uid", uid);
        int status = code != null ? 6 : db.find("attentions", "giftid", g.get("id"), "uid", uid) != null ? 7 : num(g.get("btn_status"));
        return with(g, "remain", db.where("giftcodes", "giftid", g.get("id"), "uid", null).size(), "btn_status", status,
                "number", code == null ? null : code.get("number"), "giftid", g.get("id"), "isget", code == null ? 0 : 1);
    }

    static Object gift(Req r) throws Exception {
        var u = user(r);
        Object uid = u == null ? null : u.get("uid");
        switch (str(r.get("op"))) {
            case "hot":
                return ok(map(db.where("gifts", "hot", 1), g -> m("id", g.get("id"), "name", g.get("name"), "icon", g.get("icon"))));
            case "virlist":
                return page(r, map(filter(db.table("gifts"), g -> ("1".equals(r.get("gifttype")) || str(g.get("gifttype")).equals(r.get("gifttype")))
                        && (r.get("gameid") == null || str(g.get("gameid")).equals(r.get("gameid")))), g -> giftFor(g, uid)));
            case "detail": {
                var g = db.find("gifts", "id", r.get("giftid"));
                return g == null ? fail("礼包不存在") : with(giftFor(g, uid), "status", 1);
            }
            case "getgift":
                if (u == null) return getFail("请先登录");
                return "2".equals(r.get("gtype")) ? exchangeGoods(r, u) : claim(db.find("gifts", "id", r.get("giftid")), u);
            case "rock": {
                var code = db.find("giftcodes", "giftid", r.get("giftid"), "uid", null);
                if (code == null) return getFail("礼包已被抢光");
                code.put("uid", "shake");
                return ok(m("number", code.get("number"), "etime", db.find("gifts", "id", r.get("giftid")).get("etime")));
            }
            case "myvir_gift":
                if (u == null) return login();
                return page(r, map(filter(db.table("gifts"), g -> db.find("giftcodes", "giftid", g.get("id"), "uid", uid) != null), g -> giftFor(g, uid)));
            case "attened":
                if (u == null) return login();
                return page(r, map(filter(db.table("gifts"), g -> db.find("attentions", "giftid", g.get("id"), "uid", uid) != null), g -> giftFor(g, uid)));
            case "goodsList":
                return page(r, map(db.table("goods"), g -> with(g, "isget", db.find("exchanges", "goodsid", g.get("id"), "uid", uid) == null ? 0 : 1)));
            case "setUI": {
                var g = db.find("goods", "id", r.get("id"));
                return g == null ? fail("礼品不存在") : ok(g.get("fields"));
            }
            case "now":
                return String.valueOf(System.currentTimeMillis() / 1000);
        }
        return fail("未知操作");
    }

    /** A failed GetGiftBean: GiftBagDetailActivity reads the reason from info.msg. */
    static Map<String, Object> getFail(String msg) {
        return m("status", 0, "msg", msg, "info", m("msg", msg, "number", ""));
    }

    /** Hands the user the next free code of the gift for its gold; each code goes out once. */
    static Map<String, Object> claim(Map<String, Object> g, Map<String, Object> u) {
        synchronized (db) {
            if (g == null) return getFail("礼包不存在");
            if (db.find("giftcodes", "giftid", g.get("id"), "uid", u.get("uid")) != null) return getFail("您已经领取过该礼包");
            var code = db.find("giftcodes", "giftid", g.get("id"), "uid", null);
            if (code == null) return m("status", 1, "msg", "礼包已领完", "info", m("number", "", "etime", g.get("etime"), "msg", "礼包已领完")); // none left: an empty code
            if (num(u.get("score")) < num(g.get("consume"))) return getFail("金币不足");
            if (num(g.get("consume")) > 0) gold(u, -num(g.get("consume")), "领取礼包");
            code.put("uid", u.get("uid"));
            return ok(m("number", code.get("number"), "etime", g.get("etime"), "msg", ""));
        }
    }

    /** Physical goods for gold (gift3 getgift gtype=2), once per user. */
    static Map<String, Object> exchangeGoods(Req r, Map<String, Object> u) {
        var g = db.find("goods", "id", r.get("giftid"));
        if (g == null) return fail("礼品不存在");
        if (db.find("exchanges", "goodsid", g.get("id"), "uid", u.get("uid")) != null) return fail("您已经兑换过该礼品");
        return buy(u, g, "exchanges", "goodsid", g.get("id"), "uid", u.get("uid"), "content", r.get("content"), "createtime", now());
    }

    /** Sells goods or a prize for gold (taken once): refused when sold out or with too little gold. */
    static Map<String, Object> buy(Map<String, Object> u, Map<String, Object> item, String table, Object... record) {
        synchronized (db) {
            if (num(item.get("remain")) <= 0) return fail("已经兑完了");
            if (num(u.get("score")) < num(item.get("consume"))) return fail("金币不足");
            gold(u, -num(item.get("consume")), "兑换" + item.get("name"));
            item.put("remain", num(item.get("remain")) - 1);
            db.add(table, record);
            return done("兑换成功");
        }
    }

    static Object attention(Req r) {
        if (user(r) == null) return login();
        if (db.find("attentions", "giftid", r.get("giftid"), "uid", r.get("uid")) != null) return fail("您已经预约该礼包");
        db.add("attentions", "giftid", r.get("giftid"), "uid", r.get("uid"));
        return done("预约成功");
    }

    static Object exchange(Req r) {
        if ("exchanged".equals(r.get("op"))) {
            return page(r, map(filter(db.table("goods"), g -> db.find("exchanges", "goodsid", g.get("id"), "uid", r.get("uid")) != null), g -> with(g, "isget", 1)));
        }
        return ok(db.table("goods").subList(0, Math.min(3, db.table("goods").size()))); // indexRecom
    }

    /** A game with the user's collect flag (GameBean.GameInfo). */
    static Map<String, Object> gameFor(Map<String, Object> g, Object uid) {
        return with(g, "collect", db.find("collects", "subtype", "1", "subid", g.get("id"), "uid", uid) != null);
    }

    static Object game(Req r) {
        var g = db.find("games", "id", r.get("id"));
        switch (str(r.get("op"))) {
            case "classify": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (int t = 0; t <= 5; t++) {
                    int type = t;
                    var games = filter(db.table("games"), x -> type == 0 || num(x.get("type")) == type);
                    out.add(m("type", t, "total", games.size(), "icon", games.isEmpty() ? "" : games.get(0).get("icon")));
                }
                return ok(out);
            }
            case "newlist": {
                var games = filter(db.table("games"), x -> num(r.get("type")) == 0 || str(x.get("type")).equals(r.get("type")));
                String order = "mdown".equals(r.get("order")) ? "mdown" : "integral".equals(r.get("order")) ? "integral" : "score";
                games.sort(Comparator.comparingDouble((Map<String, Object> x) -> Double.parseDouble(str(x.get(order)))).reversed());
                return page(r, games);
            }
            case "detail":
                if (g == null) return fail("游戏不存在");
                return m("status", 1, "msg", "", "detail", with(gameFor(g, r.get("uid")),
                        "strategy", ok(db.where("articles", "gameid", g.get("id"), "kind", "strategy")),
                        "newsNotice", ok(db.where("articles", "gameid", g.get("id"), "kind", "news"))));
            case "gb_qan":
                return g == null ? fail("游戏不存在") : ok(m("good", num(g.get("good")), "bad", num(g.get("bad"))));
            case "gcomment": {
                if (g == null) return fail("游戏不存在");
                String key = "1".equals(r.get("type")) ? "good" : "bad";
                g.put(key, num(g.get(key)) + 1);
                return done("评价成功");
            }
        }
        return fail("未知操作");
    }

    /** Game comments (gameid) and event comments (actid) share the table; count is the reply count. */
    static Map<String, Object> commentFor(Map<String, Object> c) {
        return with(c, "count", String.valueOf(db.where("replies", "pid", c.get("id")).size()));
    }

    static Map<String, Object> addComment(Req r, String key, Object value) {
        var u = user(r);
        if (u == null) return login();
        if (str(r.get("content")).trim().isEmpty()) return fail("评论内容不能为空");
        db.add("comments", key, value, "uid", u.get("uid"), "username", u.get("username"), "nickname", u.get("nickname"), "hpic", u.get("hpic"),
                "content", r.get("content"), "commentTime", now(), "pubdate", now(), "model", r.get("model"), "good", 0, "type", "0");
        return done("发布成功");
    }

    static Object comment(Req r) {
        var c = db.find("comments", "id", r.get("id"));
        switch (str(r.get("op"))) {
            case "list":
                return page(r, map(newest(db.where("comments", "gameid", r.get("id"))), Handlers::commentFor));
            case "wcomment":
                return addComment(r, "gameid", r.get("id"));
            case "good":
                if (c == null) return fail("评论不存在");
                c.put("good", num(c.get("good")) + 1);
                return done("点赞成功");
            case "detail": {
                if (c == null) return fail("评论不存在");
                var p = page(r, newest(db.where("replies", "pid", c.get("id"))));
                p.put("info", m("question", with(commentFor(c), "ansCount", commentFor(c).get("count")), "answer", p.get("info")));
                return p;
            }
            case "replay": {
                var u = user(r);
                if (u == null) return login();
                if (db.find("comments", "id", r.get("pid")) == null) return fail("评论不存在");
                db.add("replies", "pid", r.get("pid"), "uid", u.get("uid"), "username", u.get("username"), "nickname", u.get("nickname"),
                        "hpic", u.get("hpic"), "content", r.get("content"), "commentTime", now(), "pubdate", now(), "good", 0, "type", "1");
                return done("回复成功");
            }
        }
        return fail("未知操作");
    }

    static Object search(Req r) throws Exception {
        if ("srecom".equals(r.get("op"))) return ok(db.where("games", "hot", 1));
        String name = decode(str(r.get("name")));
        Predicate<Map<String, Object>> match = x -> str(x.get("name")).contains(name);
        if ("2".equals(r.get("listType"))) return page(r, map(filter(db.table("gifts"), match), g -> giftFor(g, r.get("uid"))));
        return page(r, filter(db.table("games"), match));
    }

    static List<Map<String, Object>> gamesOf(Map<String, Object> set, Object uid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Object id : (List<?>) set.get("games")) {
            var g = db.find("games", "id", id);
            if (g != null) out.add(gameFor(g, uid));
        }
        return out;
    }

    /** Game sets (专题, SubjectBean); the detail pages through the set's games. */
    static Object gameset(Req r) {
        if ("list".equals(r.get("op"))) {
            return page(r, map(db.where("sets", "kind", "gameset"), s -> with(s, "ginset", map(gamesOf(s, null), g -> m("icon", g.get("icon"))))));
        }
        var s = db.find("sets", "id", r.get("id"));
        if (s == null) return fail("专题不存在");
        var p = page(r, gamesOf(s, r.get("uid")));
        p.put("info", List.of(with(s, "game", p.get("info"))));
        return p;
    }

    /** Albums (合集, CollectsDetailBean) with the user's collect flag. */
    static Object gamezt(Req r) {
        var s = db.find("sets", "id", r.get("ztid"));
        if (s == null) return fail("合集不存在");
        boolean sub = db.find("collects", "subtype", "2", "subid", s.get("id"), "uid", r.get("uid")) != null;
        return ok(List.of(with(s, "ztname", s.get("name"), "description", s.get("intro"), "issub", sub ? "1" : "0", "list", gamesOf(s, r.get("uid")))));
    }

    /** Push tags (极光标签) of what a user collected or joined: op=collect adds cname, op=uncollect removes it. */
    static Object jgts(Req r) throws Exception {
        var u = user(r);
        if (u == null) return login();
        String name = decode(r.get("cname"));
        var t = db.find("jpushtags", "uid", u.get("uid"), "cname", name);
        if ("uncollect".equals(r.get("op"))) {
            if (t != null) db.table("jpushtags").remove(t);
        } else if (t == null) {
            db.add("jpushtags", "uid", u.get("uid"), "cname", name, "ctype", r.get("ctype"));
        }
        return done("");
    }

    static Object collect(Req r) {
        var u = user(r);
        if (u == null) return login();
        var c = db.find("collects", "subtype", r.get("subtype"), "subid", r.get("subid"), "uid", u.get("uid"));
        switch (str(r.get("op"))) {
            case "collect":
                if (c != null) return fail("已经收藏过了");
                db.add("collects", "subtype", r.get("subtype"), "subid", r.get("subid"), "uid", u.get("uid"), "pubdate", today());
                return done("收藏成功");
            case "cancel":
                if (c == null) return fail("还没有收藏");
                db.table("collects").remove(c);
                return done("已取消收藏");
            case "mycollect": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (var x : db.where("collects", "subtype", r.get("type"), "uid", u.get("uid"))) {
                    var o = db.find("1".equals(r.get("type")) ? "games" : "sets", "id", x.get("subid"));
                    if (o != null) out.add(m("id", o.get("id"), "name", o.get("name"), "icon", o.get("icon"), "banner", o.get("icon"),
                            "type", r.get("type"), "issub", "1", "pubdate", x.get("pubdate"), "count", String.valueOf(db.where("collects", "subtype", r.get("type"), "subid", x.get("subid")).size())));
                }
                return page(r, out);
            }
        }
        return fail("未知操作");
    }

    /** Days checked in a row up to (and including) the given day. */
    static int streak(Object uid, LocalDate day) {
        int n = 0;
        while (db.find("checkins", "uid", uid, "checktime", day.minusDays(n).toString()) != null) n++;
        return n;
    }

    static Object checkin(Req r) {
        var u = user(r);
        if (u == null) return login();
        boolean checked = db.find("checkins", "uid", u.get("uid"), "checktime", today()) != null;
        switch (str(r.get("op"))) {
            case "extrastatus": {
                int days = streak(u.get("uid"), checked ? LocalDate.now() : LocalDate.now().minusDays(1));
                String month = today().substring(0, 7);
                return ok(List.of(m("seven", String.valueOf(days % 7), "thirty",
                        String.valueOf(filter(db.where("checkins", "uid", u.get("uid")), c -> str(c.get("checktime")).startsWith(month)).size()))));
            }
            case "ischeck":
                return m("status", 1, "msg", "", "info", checked ? "disabled" : "enable");
            case "userdata":
                return ok(db.where("checkins", "uid", u.get("uid")));
            case "checkin": {
                synchronized (db) {
                    if (db.find("checkins", "uid", u.get("uid"), "checktime", today()) != null) {
                        return m("status", 0, "msg", "今天已经签到过了", "state", "fail");
                    }
                    db.add("checkins", "uid", u.get("uid"), "checktime", today());
                    int add = streak(u.get("uid"), LocalDate.now()) % 7 == 0 ? 60 : 10; // 连续7天额外50金币
                    gold(u, add, "签到");
                    return m("status", 1, "msg", "签到成功", "state", "success", "addscore", add);
                }
            }
        }
        return fail("未知操作");
    }

    /** One free draw a day, then 50 gold a draw; prizes from table lotprizes (pid 10..17, the wheel's cells clockwise). */
    static Object lottery(Req r) {
        var u = user(r);
        switch (str(r.get("op"))) {
            case "lotpic":
                return ok(db.table("lotprizes"));
            case "lotinfo":
                return ok(newest(db.where("lotdraws")));
            case "todaytimes":
                return u == null ? login() : ok(List.of(m("times", String.valueOf(freeDraws(u)))));
            case "setprize": {
                if (u == null) return login();
                synchronized (db) {
                    boolean free = freeDraws(u) > 0;
                    if (!free && num(u.get("score")) < 50) return fail("金币不足");
                    if (!free) gold(u, -50, "抽奖");
                    var prizes = db.table("lotprizes"); // drawn by weight "rate"
                    int total = 0;
                    for (var x : prizes) total += num(x.get("rate"));
                    int roll = RANDOM.nextInt(Math.max(1, total));
                    var p = prizes.get(prizes.size() - 1);
                    for (var x : prizes) {
                        if ((roll -= num(x.get("rate"))) < 0) {
                            p = x;
                            break;
                        }
                    }
                    if (num(p.get("gold")) > 0) gold(u, num(p.get("gold")), "抽奖中奖");
                    db.add("lotdraws", "uid", u.get("uid"), "username", u.get("username"), "action", "抽中" + p.get("name"),
                            "pubdate", now(), "date", today(), "pid", p.get("id"), "free", free);
                    return ok(m("times", String.valueOf(freeDraws(u)), "pid", p.get("id")));
                }
            }
            case "insTel": {
                List<Map<String, Object>> mine = u == null ? List.of() : newest(db.where("lotdraws", "uid", u.get("uid")));
                if (mine.isEmpty()) return fail("没有中奖记录");
                mine.get(0).put("telphone", r.get("telphone"));
                return done("提交成功");
            }
        }
        return fail("未知操作");
    }

    static int freeDraws(Map<String, Object> u) {
        return db.where("lotdraws", "uid", u.get("uid"), "date", today(), "free", true).isEmpty() ? 1 : 0;
    }

    /** An event as the user sees it: isact "1" once signed up or voted. */
    static Map<String, Object> eventFor(Map<String, Object> e, Object uid) {
        return with(e, "isact", db.find("signups", "actid", e.get("id"), "uid", uid) != null ? "1" : "0", "fields", null);
    }

    static Object actinfo(Req r) {
        var u = user(r);
        Object uid = u == null ? null : u.get("uid");
        var e = db.find("events", "id", r.get("actid"));
        var events = map(db.table("events"), x -> eventFor(x, uid));
        switch (str(r.get("op"))) {
            case "actlist":
                return page(r, events);
            case "uactlist":
                return page(r, filter(events, x -> "coming".equals(r.get("info")) ? "1".equals(x.get("isact")) && "进行中".equals(x.get("state")) : "0".equals(x.get("isact"))));
            case "myact":
                return page(r, filter(events, x -> "1".equals(x.get("isact"))));
            case "actcon":
                if (e == null) return fail("活动不存在");
                return m("status", 1, "msg", "", "info", List.of(eventFor(e, uid)), "tpinfo", db.where("votes", "actid", e.get("id")));
            case "relact": {
                var others = filter(events, x -> !str(x.get("actorder")).equals(r.get("actorder")));
                if (others.isEmpty()) others = events;
                return ok(List.of(others.get(RANDOM.nextInt(others.size()))));
            }
            case "comment":
                return page(r, map(newest(db.where("comments", "actid", r.get("actid"))), Handlers::commentFor));
            case "wcomment":
                return e == null ? fail("活动不存在") : addComment(r, "actid", e.get("id"));
            case "campaign":
                if (u == null) return login();
                if (e == null) return fail("活动不存在");
                if (db.find("signups", "actid", e.get("id"), "uid", uid) != null) return fail("您已经报名了");
                return ok(map(e.get("fields") == null ? List.of() : (List<Map<String, Object>>) e.get("fields"), f -> with(f, "actid", e.get("id"))));
            case "subact":
            case "vote": {
                if (u == null) return login();
                if (e == null) return fail("活动不存在");
                synchronized (db) {
                    if (db.find("signups", "actid", e.get("id"), "uid", uid) != null) return fail("vote".equals(r.get("op")) ? "您已经投过票了" : "您已经报名了");
                    var option = db.find("votes", "actid", e.get("id"), "id", r.get("tpid"));
                    if ("vote".equals(r.get("op"))) {
                        if (option == null) return fail("投票选项不存在");
                        option.put("count", String.valueOf(num(option.get("count")) + 1));
                    }
                    db.add("signups", "actid", e.get("id"), "uid", uid, "content", r.get("content"), "urls", r.get("urls"), "tpid", r.get("tpid"));
                    e.put("total", num(e.get("total")) + 1);
                    return m("status", 1, "msg", "vote".equals(r.get("op")) ? "投票成功" : "报名成功");
                }
            }
            case "winner": {
                List<Map<String, Object>> out = new ArrayList<>();
                for (var w : db.where("winners", "actid", r.get("actid"))) {
                    out.add(m("prize", w.get("prize"), "userinfo", map(filter(db.where("users"), x -> ((List<?>) w.get("uids")).contains(x.get("uid"))), Handlers::pub)));
                }
                return ok(out);
            }
        }
        return fail("未知操作");
    }

    /** Game circles (大神圈): members, posts (fid empty) and their replies (fid = post id). */
    static Object quan(Req r) {
        var u = user(r);
        switch (str(r.get("op"))) {
            case "qinfo":
                return page(r, db.table("circles"));
            case "oneinfo":
                return ok(db.where("circles", "id", r.get("qid")));
            case "checkquan":
                return u == null ? login() : m("status", 1, "msg", db.find("members", "qid", r.get("qid"), "uid", u.get("uid")) != null ? "1" : "0");
            case "addquan": {
                var q = db.find("circles", "id", r.get("qid"));
                if (u == null) return login();
                if (q == null) return fail("圈子不存在");
                if (db.find("members", "qid", q.get("id"), "uid", u.get("uid")) != null) return fail("您已经加入该圈子");
                db.add("members", "qid", q.get("id"), "uid", u.get("uid"));
                q.put("mcount", String.valueOf(num(q.get("mcount")) + 1));
                return done("加入成功");
            }
            case "con":
                return page(r, map(newest(filter(db.where("posts", "qid", r.get("id")), p -> str(p.get("fid")).isEmpty()
                        && (r.get("omega") == null || "1".equals(p.get("omega"))))), p -> with(p, "pls", String.valueOf(db.where("posts", "fid", p.get("id")).size()))));
            case "zan": {
                var p = db.find("posts", "id", r.get("tid"));
                if (u == null) return login();
                if (p == null) return fail("帖子不存在");
                if (db.find("zans", "tid", p.get("id"), "uid", u.get("uid")) != null) return fail("您已经赞过了");
                db.add("zans", "tid", p.get("id"), "uid", u.get("uid"));
                p.put("zan", num(p.get("zan")) + 1);
                return done("点赞成功");
            }
            case "reply":
                return page(r, db.where("posts", "fid", r.get("id")));
            case "setp": {
                var q = db.find("circles", "id", r.get("qid"));
                if (u == null) return login();
                if (q == null) return fail("圈子不存在");
                if (str(r.get("content")).trim().isEmpty()) return fail("内容不能为空");
                db.add("posts", "qid", q.get("id"), "fid", str(r.get("fid")), "uid", u.get("uid"), "username", u.get("username"), "hpic", u.get("hpic"),
                        "content", r.get("content"), "pubdate", now(), "img", str(r.get("img")), "zan", 0, "omega", str(u.get("uid")).equals(q.get("goduid")) ? "1" : "0", "href", "", "flag", "");
                return done("发布成功");
            }
        }
        return fail("未知操作");
    }

    static Object personCen(Req r) {
        var u = user(r);
        if (u == null) return login();
        if ("headpic".equals(r.get("op"))) {
            u.put("headpic", r.get("url"));
            u.put("hpic", r.get("url"));
            return done("上传成功");
        }
        return ok(pub(u)); // userscore
    }

    static Object article(Req r) {
        if ("glList".equals(r.get("op"))) return page(r, db.where("articles", "gameid", r.get("gameid"), "kind", "strategy"));
        var a = db.find("articles", "id", r.get("aid"));
        return a == null ? fail("文章不存在") : with(a, "status", 1, "msg", "");
    }

    /** Gold for installing a game (its integral), once per user and game. */
    static Object install(Req r) {
        var u = user(r);
        var g = db.find("games", "id", r.get("gameid"));
        if (u == null || g == null) return fail("参数错误");
        if (db.find("installs", "uid", u.get("uid"), "gameid", g.get("id")) != null) return fail("已经获得过该游戏的金币");
        db.add("installs", "uid", u.get("uid"), "gameid", g.get("id"));
        gold(u, num(g.get("integral")), "安装" + g.get("name"));
        return done("加分成功");
    }

    static Object feedback(Req r) {
        if (user(r) == null) return login();
        if (str(r.get("content")).trim().isEmpty()) return fail("反馈内容不能为空");
        db.add("feedback", "uid", r.get("uid"), "content", r.get("content"), "lxfs", r.get("lxfs"), "pubdate", now());
        return done("感谢您的反馈");
    }
}
