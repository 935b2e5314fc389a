/*
 * Drives RequestWrapper through an anonymous IAsync whose onResponse records each answer by its
 * tag and whose allRequestFinished raises a flag. Each test queues requests, calls request(), and
 * then uses the inherited await to run the main looper until that flag is set. The first test
 * checks that a GET and a form POST both come back on the main looper and that the GET's answer is
 * stored in Cache under its URL. The second repeats a GET and checks that a reply with status 2
 * still yields the first answer's content.
 */
package com.zenvora.market2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lidroid.xutils.http.RequestParams;
import com.zenvora.market2.model.UserBean;
import com.zenvora.market2.ui.IAsync;
import com.zenvora.market2.util.Cache;
import com.zenvora.market2.util.New;
import com.zenvora.market2.util.RequestWrapper;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The request path every screen uses: RequestWrapper → Request → HttpUtils, the answers cached in the database. */
public class RequestTest extends ServerTest {
    static final String UPDATE = "http://api.market.example/index.php?tp=andv4/upgrade&op=android&ver=1.0";
    static final String HOT = "http://api.market.example/index.php?tp=andv4/gift3&op=hot";

    /**
     * Filled by onResponse and keyed by the tag given to addRequest or addRequestPost; the tests
     * read it only after await has returned.
     */
    final Map<Object, IAsync.ResponseData> answers = new HashMap<>();
    /**
     * Set only by allRequestFinished and never cleared by the wrapper, so a test that sends a
     * second batch must reset it by hand.
     */
    boolean allFinished;

    RequestWrapper wrapper() {
        return new RequestWrapper(new IAsync() {
            public void allRequestFinished(Map<Object, ResponseData> requestData) {
                allFinished = true;
            }

            public void request() {
            }

            public IAsync addRequest(com.zenvora.market2.model.RequestModel model, Object tag, boolean cache) {
                return this;
            }

            public void onResponse(ResponseData data) {
                // Fails the test if any answer is delivered off the main looper, which is how the
                // first test's claim about threads is checked.
                assertEquals(Looper.getMainLooper(), Looper.myLooper());
                answers.put(data.getTag(), data);
            }

            public void performRequestFinished() {
            }
        });
    }

    @Test
    public void getAndPostComeBackOnTheMainThreadAndAreCached() {
        RequestParams params = new RequestParams();
        params.addBodyParameter("op", "login");
        params.addBodyParameter("account", "demo");
        params.addBodyParameter("pwd", "123456");
        params.addBodyParameter("type", "1");
        RequestWrapper w = wrapper();
        w.addRequest(UPDATE, "get");
        // The POST's model comes from Cache.getRequestModel for the login URL, and its answer is
        // stored under the tag "post"; the two false flags are passed to addRequestPost as they
        // are.
        w.addRequestPost(Cache.getRequestModel("http://api.market.example/index.php?tp=andv4/newlogin"), params, "post", false, false);
        w.request();
        // Polls for up to 15 s, idling the main looper every 10 ms, until both answers have been
        // delivered.
        await(() -> allFinished);

        assertEquals("1", answers.get("get").getContent());
        // The POST body is parsed into a UserBean, so a successful login of account demo proves
        // the form fields reached the server.
        UserBean user = New.parse(answers.get("post").getContent(), UserBean.class);
        assertTrue(user.isSuccess());
        assertEquals("demo", user.getInfo().getUsername());
        // The answer is kept in the database by URL, with its md5.
        assertEquals("1", Cache.getRequestModel(UPDATE).getContent());
    }

    @Test
    public void unchangedAnswerIsServedFromTheCache() {
        RequestWrapper w = wrapper();
        w.addRequest(HOT, "first");
        w.request();
        await(() -> allFinished);
        String first = answers.get("first").getContent();

        // Without this reset the second await would return at once on the flag left by the first
        // batch.
        allFinished = false;
        w.addRequest(HOT, "again");
        w.request(); // sends compare=<md5 of the cached answer>; the stand-in answers status 2
        await(() -> allFinished);
        // The content matches the first answer while the raw reply only holds status 2, so
        // getContent must come from the stored copy, not the reply body.
        assertEquals(first, answers.get("again").getContent());
        assertTrue(answers.get("again").getResponseInfo().result.contains("\"status\":2"));
    }
}
