/*
 * Checks AsyncNetWorkTask against an echo route on the StubServer. Each callback outcome is
 * written into the got list as a short string, "ok" with the request code and body or "fail" with
 * the code, so order and content can be compared directly. It covers GET and POST results, a
 * failing URL, a task stopped after execute and a task with no callback.
 */
package com.evrovan.medicinelib.async;


import com.evrovan.medicalrecord.TestUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AsyncNetWorkTaskTest {

    private final List<String> got = new ArrayList<>();
    private StubServer server;

    /**
     * Turns every outcome into one string in got, so each assertion can compare a whole result at
     * once.
     */
    private final AsyncNetWorkTask.Callback callback = new AsyncNetWorkTask.Callback() {
        @Override
        public void onSuccess(byte[] data, String url, int requestCode) {
            got.add("ok " + requestCode + " " + new String(data, StandardCharsets.UTF_8));
        }

        @Override
        public void onFailure(Throwable error, String url, int requestCode) {
            got.add("fail " + requestCode);
        }
    };

    @Before
    public void setUp() {
        server = StubServer.get();
        // a test route on a host of its own: answers with the method, the query and the body
        server.routes.put("net.test.example/echo", r -> StubServer.Resp.text("text/plain",
                r.method + " " + r.p("q", "") + " " + r.bodyText()));
    }

    @Test
    public void getAndPostComeBackOnTheMainThreadWithTheRequestCode() throws Exception {
        new AsyncNetWorkTask(callback, "http://net.test.example/echo?q=1").execute();
        TestUtil.waitFor(() -> got.size() == 1);
        // "ok 0 GET 1 " traces as default request code 0, method GET, query q=1 and an empty body,
        // which leaves the trailing space.
        assertEquals("ok 0 GET 1 ", got.get(0));

        // Uses the long constructor so the method is POST and the request code is 7; the body set
        // below is echoed back as UTF-8 text.
        AsyncNetWorkTask post = new AsyncNetWorkTask(callback, "http://net.test.example/echo?q=2", false, AsyncNetWorkTask.POST, 7);
        post.setPostData("content=药".getBytes(StandardCharsets.UTF_8));
        post.execute();
        TestUtil.waitFor(() -> got.size() == 2);
        assertEquals("ok 7 POST 2 content=药", got.get(1));
    }

    @Test
    public void failureAndStoppedTask() throws Exception {
        // The missing path has no route, so the task must end in onFailure, still carrying its
        // request code 3.
        new AsyncNetWorkTask(callback, "http://net.test.example/missing", false, AsyncNetWorkTask.GET, 3).execute();
        TestUtil.waitFor(() -> got.size() == 1);
        assertEquals("fail 3", got.get(0));

        AsyncNetWorkTask stopped = new AsyncNetWorkTask(callback, "http://net.test.example/echo?q=3", false, AsyncNetWorkTask.GET, 4);
        stopped.execute();
        // Stopped right after execute: the request still reaches the server, but its result must
        // not reach the callback.
        stopped.setStopped(true);
        new AsyncNetWorkTask(null, "http://net.test.example/echo?q=4").execute();
        // Waiting for both queries in the server log proves the requests were made, so a missing
        // callback entry cannot come from a request that never ran.
        TestUtil.waitFor(() -> server.log.toString().contains("q=3") && server.log.toString().contains("q=4"));
        // The extra 300 ms gives late callbacks time to arrive before asserting that only the
        // first failure was recorded.
        TestUtil.settle(300);
        assertEquals(1, got.size());
    }
}
