// Part of the market server stand-in: the newer API generation (POST .../app/<area>/<action>/ and
// .../app_api/<action>/, logged-in calls carry uid and token), the upload script and the H5 mini-game site.
package com.zenvora.market2.server;

import static com.zenvora.market2.server.Handlers.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import com.zenvora.market2.server.MarketServer.Req;

final class AppApi {
    private AppApi() {
    }

    static void register(MarketServer s) {
        s.on("app/blv_upload.php", AppApi::upload);
        s.on("app/common/banner_info", r -> ok(db.where("banners", "pos", r.get("pos"))));
        s.on("app/common/share_log", r -> asUser(r, u -> db.add("shares", "uid", u.get("uid"), "platform", r.get("platform"), "pubdate", now())));
        s.on("app/task/check_task", AppApi::checkTask);
        s.on("app/activity/activity_list", r -> {
            var u = user(r);
            return page(r, map(filter(db.table("events"), e -> r.get("is_join") == null || u == null
                    || (db.find("signups", "actid", e.get("id"), "uid", u.get("uid")) != null) == "1".equals(r.get("is_join"))), AppApi::activity));
        });
        s.on("app/activity/activity_info", r -> {
            var e = db.find("events", "id", r.get("id"));
            return e == null ? fail("活动不存在") : ok(with(activity(e), "content", e.get("content"), "expimg", e.get("expimg"), "isimg", e.get("isimg"),
                    "writer", e.get("writer"), "pubdate", e.get("pubdate"), "comment_total", String.valueOf(floors(r.get("id")).size())));
        });
        s.on("app/activity/activity_comment_info", r -> ok(m("win", filter(floors(r.get("id")), c -> "1".equals(str(c.get("win")))))));
        s.on("app/activity/activity_comment_list", r -> page(r, newest(floors(r.get("id"))))); // newest floor first
        s.on("app/activity/get_one_comment", r -> {
            var all = floors(r.get("id"));
            int floor = num(r.get("floor"));
            return floor < 1 || floor > all.size() ? fail("该楼层不存在") : ok(all.get(floor - 1));
        });
        s.on("app/activity/activity_comment", r -> {
            if (db.find("events", "id", r.get("id")) == null) return fail("活动不存在");
            return asUser(r, u -> db.add("comments", "actid", r.get("id"), "uid", u.get("uid"), "username", u.get("username"), "nickname", u.get("nickname"),
                    "hpic", u.get("hpic"), "content", r.get("content"), "img", str(r.get("img")), "commentTime", now(), "pubdate", now(), "good", 0));
        });
        s.on("app/gift/gift_info", r -> {
            var g = db.find("gifts", "id", r.get("id"));
            var u = user(r);
            var game = g == null ? null : db.find("games", "id", g.get("gameid"));
            return g == null ? fail("礼包不存在") : ok(with(giftFor(g, u == null ? null : u.get("uid")), "game_name", g.get("gamename"), "game_id", g.get("gameid"),
                    "total", db.where("giftcodes", "giftid", g.get("id")).size(), "platform", num(g.get("gifttype")),
                    "game_type", game == null ? "" : str(game.get("type")), "size", game == null ? "" : game.get("size")));
        });
        s.on("app/gift/get_gift", r -> user(r) == null ? getFail("请先登录") : claim(db.find("gifts", "id", r.get("id")), user(r)));
        s.on("app/gift/get_used_gift", r -> {
            var used = filter(db.where("giftcodes", "giftid", r.get("id")), c -> c.get("uid") != null);
            if (user(r) == null) return login();
            return used.isEmpty() ? fail("暂时没有可淘的号") : ok(m("number", used.get(RANDOM.nextInt(used.size())).get("number")));
        });
        s.on("app/user/user_gift", r -> {
            var u = user(r);
            if (u == null) return login();
            return page(r, map(filter(db.table("gifts"), g -> db.find("giftcodes", "giftid", g.get("id"), "uid", u.get("uid")) != null
                    && (r.get("gifttype") == null || str(g.get("gifttype")).equals(r.get("gifttype")))), g -> giftFor(g, u.get("uid"))));
        });
        s.on("app/user/user_activity", r -> {
            var u = user(r);
            return u == null ? login() : page(r, map(filter(db.table("events"), e -> db.find("signups", "actid", e.get("id"), "uid", u.get("uid")) != null), AppApi::activity));
        });
        s.on("app/user/user_task", AppApi::userTask);
        s.on("app/user/u_center", AppApi::center);
        s.on("app_api/user_info", AppApi::center);
        s.on("app/user/edit_address", r -> asUser(r, u -> set(u, r, "name", "receiver", "address", "detail_address", "phone", "phone", "qq", "qq")));
        s.on("app_api/edit_user_info", r -> asUser(r, u -> set(u, r, "nickname", "nickname", "name", "receiver", "sex", "sex", "address", "detail_address", "qq", "qq")));
        s.on("app_api/edit_photo", r -> asUser(r, u -> set(u, r, "hpic", "hpic", "hpic", "headpic")));
        s.on("app/game/game_comment_list", r -> page(r, map(newest(db.where("comments", "gameid", r.get("id"))), Handlers::commentFor)));
        s.on("app/game/game_list", r -> page(r, filter(db.table("games"), g -> num(g.get("integral")) > 0)));
        s.on("app_api/reset_password", AppApi::password);
        s.on("app_api/check_user", AppApi::checkUser);
        s.on("app_api/login_account", r -> {
            var u = db.find("users", "username", r.get("username"));
            if (u == null || !str(u.get("pwd")).equals(base64(r.get("pwd")))) return fail("用户名或密码错误");
            u.put("app_uid", r.get("app_uid")); // the older account (app_uid) is bound to this one
            return done("绑定成功");
        });
        s.on("app_api/user_account", r -> {
            var u = user(r);
            return u == null ? login() : page(r, newest(db.where("accounts", "uid", u.get("uid"))));
        });
        s.on("app_api/prize_list", r -> {
            var prizes = new ArrayList<>(db.table("prizes"));
            prizes.sort(Comparator.comparingInt((Map<String, Object> p) -> -num(p.get("2".equals(r.get("type")) ? "hot" : "id"))));
            return page(r, prizes);
        });
        s.on("app_api/prize_info", r -> {
            var p = db.find("prizes", "id", r.get("id"));
            return p == null ? fail("奖品不存在") : ok(p);
        });
        s.on("app_api/get_prize", AppApi::getPrize);
        s.on("app_api/user_prize", r -> {
            var u = user(r);
            return u == null ? login() : page(r, newest(db.where("prizeorders", "uid", u.get("uid"))));
        });
        s.on("app_api/user_message_info", r -> {
            var u = user(r);
            var msg = u == null ? null : db.find("messages", "id", r.get("id"), "uid", u.get("uid"));
            return u == null ? login() : msg == null ? fail("消息不存在") : ok(msg);
        });
        s.on("ajax/app_game_list", r -> page(r, db.table("minigames")));
        s.on("ajax/hot_game", r -> ok(db.where("minigames", "hot", 1)));
        s.on("ajax/hd_game", r -> ok(map(db.where("minigames", "hot", 1), g -> m("image", g.get("icon"), "link", g.get("h5src"), "name", g.get("name")))));
    }

    interface Action {
        void run(Map<String, Object> user);
    }

    /** Runs the action for the logged-in user (uid and token checked) and answers success. */
    static Map<String, Object> asUser(Req r, Action action) {
        var u = user(r);
        if (u == null) return login();
        action.run(u);
        return done("操作成功");
    }

    /** Copies the given request params (param, field pairs) into the user's fields. */
    static void set(Map<String, Object> u, Req r, String... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            if (r.get(pairs[i]) != null) u.put(pairs[i + 1], r.get(pairs[i]));
        }
    }

    static String base64(String s) {
        try {
            return s == null ? null : new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** The user centre (UserBean): the user plus today's check-in and message count. */
    static Object center(Req r) {
        var u = user(r);
        return u == null ? login() : ok(with(pub(u), "is_sign", db.find("checkins", "uid", u.get("uid"), "checktime", today()) == null ? 0 : 1,
                "message", db.where("messages", "uid", u.get("uid")).size()));
    }

    /** An event in the new API's shape (ActivityBean.ActivityInfo). */
    static Map<String, Object> activity(Map<String, Object> e) {
        return m("id", e.get("id"), "aname", e.get("aname"), "hotpic", e.get("hotpic"), "shortname", e.get("shortname"),
                "total_join_user", String.valueOf(e.get("total")), "status", e.get("state"));
    }

    /** An event's comments oldest first, numbered by floor (ActivityCommentBean.ActivityCommentInfo). */
    static List<Map<String, Object>> floors(Object actid) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (var c : db.where("comments", "actid", actid)) {
            out.add(with(c, "floor", String.valueOf(out.size() + 1), "litpic", c.get("img")));
        }
        return out;
    }

    /** Stores an uploaded file and answers its URL (UploadBean). */
    static Object upload(Req r) {
        if (r.files.isEmpty()) return fail("没有上传文件");
        var f = db.add("files", "uid", r.get("uid"));
        f.put("path", "/upload/" + f.get("id") + ".png");
        f.put("data", r.files.values().iterator().next());
        return m("status", 1, "msg", "上传成功", "url", "http://" + r.host + f.get("path"));
    }

    /** Gold for a task done (task_object/task_type from table tasks), up to times_day a day. */
    static Object checkTask(Req r) {
        var u = user(r);
        var t = db.find("tasks", "task_object", r.get("task_object"), "task_type", r.get("task_type"));
        if (u == null) return login();
        if (t == null) return fail("任务不存在");
        synchronized (db) {
            if (db.where("taskdone", "uid", u.get("uid"), "taskid", t.get("id"), "date", today()).size() >= num(t.get("times_day"))) return fail("今日任务已完成");
            db.add("taskdone", "uid", u.get("uid"), "taskid", t.get("id"), "date", today(), "objid", r.get("id"));
            gold(u, num(t.get("reward")), str(t.get("task_name")));
        }
        return done("任务完成");
    }

    static Object userTask(Req r) {
        var u = user(r);
        if (u == null) return login();
        int downs = db.where("installs", "uid", u.get("uid")).size();
        var special = map(db.table("tasks"), t -> {
            int done = db.where("taskdone", "uid", u.get("uid"), "taskid", t.get("id"), "date", today()).size();
            return with(t, "complete_times", done, "is_complete", done >= num(t.get("times_day")) ? 1 : 0);
        });
        return ok(m("common", m("games", db.table("games").size(), "today_down", downs, "sign_score", "10",
                "is_sign", db.find("checkins", "uid", u.get("uid"), "checktime", today()) == null ? 0 : 1), "special", special));
    }

    /** op send issues a code, check_code checks it (and lets op edit set the password once). */
    static Object password(Req r) {
        switch (str(r.get("op"))) {
            case "send":
                return sendCode(r.get("phone"));
            case "check_code":
                if (checkCode(r.get("phone"), r.get("code")) == null) return fail("验证码错误");
                db.add("verified", "phone", r.get("phone"));
                return done("验证成功");
            case "edit": {
                var v = db.find("verified", "phone", r.get("phone"));
                var u = db.find("users", "phone", r.get("phone"));
                if (v == null) return fail("请先验证手机");
                if (u == null) return fail("该手机号未注册");
                db.table("verified").remove(v);
                u.put("pwd", base64(r.get("pwd")));
                return done("密码修改成功");
            }
        }
        return fail("未知操作");
    }

    /** Binding a legacy account to a new one: op send, check (name free?), checkcode (creates it, msg = token). */
    static Object checkUser(Req r) {
        switch (str(r.get("op"))) {
            case "send":
                return sendCode(r.get("phone"));
            case "check":
                return db.find("users", "username", r.get("username")) != null ? fail("用户名已存在") : done("");
            case "checkcode": {
                if (db.find("users", "username", r.get("username")) != null) return fail("用户名已存在");
                if (checkCode(r.get("phone"), r.get("code")) == null) return fail("验证码错误");
                var u = db.add("users", "username", r.get("username"), "nickname", r.get("username"), "pwd", base64(r.get("pwd")),
                        "phone", r.get("phone"), "level", "vip1", "score", 0, "app_uid", r.get("app_uid"));
                u.put("uid", u.get("id"));
                return Handlers.loggedIn(u);
            }
        }
        return fail("未知操作");
    }

    /** A score-shop prize for gold: refused without enough gold or stock; the address may be saved. */
    static Object getPrize(Req r) {
        var u = user(r);
        var p = db.find("prizes", "id", r.get("id"));
        if (u == null) return login();
        if (p == null) return fail("奖品不存在");
        var res = buy(u, p, "prizeorders", "uid", u.get("uid"), "goods_name", p.get("name"), "createtime", now(), "app_pic", p.get("icon"), "is_verify", "审核中",
                "receiver", r.get("name"), "phone", r.get("phone"), "qq", r.get("qq"), "address", r.get("address"));
        if (res.get("status").equals(0)) return res;
        if ("1".equals(r.get("is_save"))) set(u, r, "name", "receiver", "address", "detail_address", "phone", "phone", "qq", "qq");
        return res;
    }
}
