/*
 * Exercises the game-circle screens against the test server's store with helpers imported from
 * EventJobsTest: the circle list, one circle's posts, joining, liking, the filter for the god's
 * posts, post links, posting with a photo and replying. circle(posts) is the shared entry point:
 * it opens FindActivity, clicks the first circle and starts FindDetailActivity with the intent
 * that click produced, returning once the given number of posts shows. Several tests change store
 * rows and then call circle again, so the new screen loads the changed data.
 */
package com.zenvora.market2;

import static com.zenvora.market2.EventJobsTest.count;
import static com.zenvora.market2.EventJobsTest.list;
import static com.zenvora.market2.EventJobsTest.next;
import static com.zenvora.market2.EventJobsTest.photo;
import static com.zenvora.market2.EventJobsTest.row;
import static com.zenvora.market2.EventJobsTest.start;
import static com.zenvora.market2.EventJobsTest.started;
import static com.zenvora.market2.EventJobsTest.tap;
import static com.zenvora.market2.EventJobsTest.text;
import static com.zenvora.market2.EventJobsTest.toast;
import static com.zenvora.market2.EventJobsTest.type;
import static com.zenvora.market2.EventJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.zenvora.market2.model.User;
import com.zenvora.market2.ui.CollectsDetailActivity;
import com.zenvora.market2.ui.CommentImageActivity;
import com.zenvora.market2.ui.EventsDetailsActivity;
import com.zenvora.market2.ui.ExchangeCenterActivity;
import com.zenvora.market2.ui.FindActivity;
import com.zenvora.market2.ui.FindDetailActivity;
import com.zenvora.market2.ui.GameDetailActivity;
import com.zenvora.market2.ui.GiftBagDetailActivity;
import com.zenvora.market2.ui.LoginActivity;
import com.zenvora.market2.ui.LuckyDraw;
import com.zenvora.market2.ui.ReplyFindCommentsActivity;
import com.zenvora.market2.ui.WebActivity;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Issue 18: game circles — browse, join, read and like posts, post with a photo, reply. */
public class CircleJobsTest extends ServerTest {

    /** The row view at adapter position i (its click listeners are bound). */
    static View rowView(ListView l, int i) {
        // A null convertView inflates a new row, so its click listeners can be fired without
        // laying out the list.
        return l.getAdapter().getView(i, null, l);
    }

    /** FindDetailActivity as FindActivity starts it for circle 1, once its posts are shown. */
    static FindDetailActivity circle(int posts) {
        FindActivity find = start(FindActivity.class, new Intent());
        ListView circles = list(find);
        until(() -> count(circles) == 2);
        // Position 1 is the first circle, as browseCircles reads it with row(l, 1, …); the null
        // view is enough for the item click listener.
        circles.performItemClick(null, 1, 1);
        FindDetailActivity d = start(FindDetailActivity.class, next(find));
        until(() -> count(list(d)) == posts);
        return d;
    }

    @Test
    public void browseCircles() {
        FindActivity a = start(FindActivity.class, new Intent());
        ListView l = list(a);
        until(() -> count(l) == 2);
        assertEquals("【王者战场圈】", row(l, 1, R.id.tv_name));
        assertEquals("成员总数超过2人", row(l, 1, R.id.tv_count));
        assertEquals("玩家二", row(l, 2, R.id.tv_username));
        // The second circle's click starts the detail screen with its GodInfo as a Serializable
        // extra.
        l.performItemClick(null, 2, 2);
        Intent i = started(a, FindDetailActivity.class);
        assertNotNull(i.getSerializableExtra("GodInfo"));
        // the banner (pos 7) links to a game
        ViewPager banner = a.findViewById(R.id.view_pager);
        // Banner pages are added after its answer arrives, so the test waits for a child before
        // clicking the first page.
        until(() -> banner.getChildCount() > 0);
        banner.getChildAt(0).performClick();
        i = started(a, GameDetailActivity.class);
        assertEquals("1", i.getStringExtra("id"));
    }

    @Test
    public void joinACircleReadAndLikeItsPosts() throws Exception {
        // A post by uid 1 with zan 0 gives circle 1 two posts, this one newest.
        server.store.add("posts", "qid", "1", "fid", "", "uid", "1", "username", "demo", "hpic", "", "content", "新手求带", "pubdate", "2024-05-03 10:00",
                "img", "", "zan", 0, "omega", "0", "href", "", "flag", "");
        FindDetailActivity d = circle(2);
        assertEquals("王者战场圈", text(d, R.id.tv_name));
        assertEquals("2名成员", text(d, R.id.tv_count));
        assertEquals(View.VISIBLE, d.findViewById(R.id.tv_join).getVisibility());
        // Before login the join button leads to the login screen.
        tap(d, R.id.tv_join);
        started(d, LoginActivity.class);

        login("demo", "123456");
        FindDetailActivity c = circle(2);
        // A new screen is built after login; the wait confirms uid 1 is not yet a member and the
        // join button is showing.
        until(() -> server.store.find("members", "qid", "1", "uid", "1") == null && c.findViewById(R.id.tv_join).getVisibility() == View.VISIBLE);
        tap(c, R.id.tv_join);
        // Joining adds the member row, raises the stored mcount to the String "3", and hides the
        // button with INVISIBLE.
        until(() -> "加入成功".equals(toast()));
        assertNotNull(server.store.find("members", "qid", "1", "uid", "1"));
        assertEquals("3", server.store.find("circles", "id", "1").get("mcount"));
        assertEquals(View.INVISIBLE, c.findViewById(R.id.tv_join).getVisibility());

        // newest first: demo's post, then the god's post with its reply count
        ListView posts = list(c);
        assertEquals("新手求带", row(posts, 0, R.id.tv_content));
        assertEquals("大神攻略：开局先升级主城", row(posts, 1, R.id.tv_content));
        assertEquals("1", row(posts, 1, R.id.tv_reply));
        // Liking row 1 raises its count to 4 in both the row and the store; a freshly inflated row
        // shows the like disabled, so that state comes from the adapter's data.
        rowView(posts, 1).findViewById(R.id.v_like).performClick();
        until(() -> row(posts, 1, R.id.tv_like).equals("4"));
        assertEquals(4, ((Number) server.store.find("posts", "id", "1").get("zan")).intValue());
        assertFalse(rowView(posts, 1).findViewById(R.id.v_like).isEnabled());

        // only the god's posts
        tap(c, R.id.v_right);
        // v_right switches to the god's posts only, leaving one post.
        until(() -> count(posts) == 1);
        assertEquals("大神攻略：开局先升级主城", row(posts, 0, R.id.tv_content));
        // a second like of the same post is refused by the server (a new screen lets the user try)
        FindDetailActivity again = circle(2);
        rowView(list(again), 1).findViewById(R.id.v_like).performClick();
        until(() -> "您已经赞过了".equals(toast()));
        assertEquals(1, server.store.where("zans", "tid", "1").size());
    }

    /** An event links to a circle by id alone: its head and list come with the circle's answer. */
    @Test
    public void circleOpenedByIdBeforeItsAnswer() throws Exception {
        // Only create() runs, so the screen knows just the qid; the filter tap and the user change
        // happen before start and resume.
        ActivityController<FindDetailActivity> c = Robolectric.buildActivity(FindDetailActivity.class, new Intent().putExtra("qid", "1")).create();
        FindDetailActivity d = c.get();
        tap(d, R.id.v_right); // only the god's posts
        login("demo", "123456");
        // onUserChanged is called directly with the logged-in user.
        d.onUserChanged(User.getInstance()); // as the login broadcast reaches it
        c.start().resume().visible();
        // The head and the filtered list both come with the circle's answer; join stays VISIBLE
        // because demo is not a member.
        until(() -> count(list(d)) == 1 && d.findViewById(R.id.tv_join).getVisibility() == View.VISIBLE);
        assertEquals("王者战场圈", text(d, R.id.tv_name));
        assertEquals("大神攻略：开局先升级主城", row(list(d), 0, R.id.tv_content));
    }

    @Test
    public void godPostLinksOpenTheirScreens() {
        Map<String, Object> post = server.store.find("posts", "id", "1");
        // Each row holds an href code, its flag, the screen it must open, and the String extra
        // whose value must end with the flag, or null when no extra is checked.
        Object[][] codes = {{"1", "1", GameDetailActivity.class, "id"}, {"2", "1", GiftBagDetailActivity.class, "id"}, {"3", "1", WebActivity.class, "url"},
            {"4", "1", EventsDetailsActivity.class, "id"}, {"5", "1", CollectsDetailActivity.class, "id"}, {"6", "", LuckyDraw.class, null},
            {"7", "", ExchangeCenterActivity.class, null}, {"8", "http://h5.example/a", WebActivity.class, "webUrl"}};
        for (Object[] code : codes) {
            // The stored post is changed before each circle(1), so each new screen reads that href
            // and flag; endsWith allows the screen to put a prefix before the flag.
            post.put("href", code[0]);
            post.put("flag", code[1]);
            FindDetailActivity d = circle(1);
            rowView(list(d), 0).findViewById(R.id.tv_content).performClick();
            Intent i = started(d, (Class<?>) code[2]);
            if (code[3] != null) assertTrue(i.getStringExtra((String) code[3]).endsWith((String) code[1]));
            if (code[0].equals("5")) start(CollectsDetailActivity.class, i); // the album screen opens with the link's extras
        }
    }

    @Test
    public void postATopicWithAPhoto() throws Exception {
        login("demo", "123456");
        FindDetailActivity d = circle(1);
        // Posting needs membership: without it the bottom button only shows a toast.
        tap(d, R.id.bottom_tv);
        assertEquals("您还没加入该圈子！", toast());
        // The membership is added straight into the store, and a new screen hides the join button.
        server.store.add("members", "qid", "1", "uid", "1");
        FindDetailActivity c = circle(1);
        until(() -> c.findViewById(R.id.tv_join).getVisibility() == View.INVISIBLE);
        tap(c, R.id.bottom_tv);
        Intent i = started(c, CommentImageActivity.class);
        assertEquals("1", i.getStringExtra("id"));
        CommentImageActivity post = start(CommentImageActivity.class, i);
        // Submitting with nothing entered shows a toast and keeps the screen open.
        tap(post, R.id.tv_submit);
        assertEquals("你什么都没说呢，要不随便讲两句？", toast());
        tap(post, R.id.iv_img);
        // The local-photo choice starts a picker; receiveResult hands a file Uri back for
        // next(post), the intent the screen started.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_local).performClick();
        shadowOf(post).receiveResult(next(post), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo())));
        type(post, R.id.edt_input, "我的战绩");
        tap(post, R.id.tv_submit);
        // The screen finishes once the post is accepted.
        until(post::isFinishing);
        assertEquals("发布成功", toast());
        Map<String, Object> p = server.store.find("posts", "qid", "1", "content", "我的战绩");
        // The stored img must be an upload address on one of two hosts with a numeric file name.
        assertTrue(String.valueOf(p.get("img")).matches("http://i[35]\\.gamestore\\.example/upload/\\d+\\.png"));
        // An empty fid marks a new topic rather than a reply.
        assertEquals("", p.get("fid"));
        // back in the circle the list reloads with the new post on top
        shadowOf(c).receiveResult(i, Activity.RESULT_OK, null);
        // Handing RESULT_OK back to the circle screen reloads its list, now two posts with the new
        // one first.
        until(() -> count(list(c)) == 2);
        assertEquals("我的战绩", row(list(c), 0, R.id.tv_content));
    }

    @Test
    public void replyToAPost() throws Exception {
        FindDetailActivity d = circle(1);
        // v_reply on the only post opens its replies with one existing reply.
        rowView(list(d), 0).findViewById(R.id.v_reply).performClick();
        Intent i = started(d, ReplyFindCommentsActivity.class);
        ReplyFindCommentsActivity r = start(ReplyFindCommentsActivity.class, i);
        ListView replies = list(r);
        until(() -> count(replies) == 1);
        assertEquals("学到了", row(replies, 0, R.id.tv_content));
        // The first submit, before login, goes to the login screen; after login an empty one gives
        // a toast.
        tap(r, R.id.tv_submit);
        started(r, LoginActivity.class);
        login("demo", "123456");
        tap(r, R.id.tv_submit);
        assertEquals("内容不能为空", toast());
        type(r, R.id.edt_comment, "感谢分享");
        tap(r, R.id.tv_submit);
        // The new reply is added at the top, stored with fid 1 under circle 1 for uid 1, and the
        // screen sets RESULT_OK for its caller.
        until(() -> count(replies) == 2);
        assertEquals("感谢分享", row(replies, 0, R.id.tv_content));
        assertEquals("发布成功", toast());
        assertNotNull(server.store.find("posts", "qid", "1", "fid", "1", "uid", "1", "content", "感谢分享"));
        assertEquals(Activity.RESULT_OK, shadowOf(r).getResultCode());
    }
}
