/*
 * Tests two pieces of Api: how url turns a route and key/value params into query parameters, and
 * that a post to a server that cannot be reached reports its error to the callback on the main
 * thread.
 */
package com.rallera.schoolofart.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Looper;

import com.rallera.schoolofart.Wait;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Backend;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {

    @Test public void urlCarriesTheRouteAndLeavesNullValuesOut() {
        // Params are given as key and value in turn: type has a null value and per has no value at
        // all, and both should be left out, while the route travels as the r parameter.
        Uri u = Uri.parse(Api.url("notices", Api.params("page", "2", "type", null, "per")));
        assertEquals("notices", u.getQueryParameter("r"));
        assertEquals("2", u.getQueryParameter("page"));
        assertFalse(u.getQueryParameterNames().contains("type"));
        assertFalse(u.getQueryParameterNames().contains("per"));
    }

    @Test public void anUnreachableServerReachesOnErrorOnTheMainThread() {
        // With the backend stopped, the post cannot connect.
        Backend.stop();
        AtomicReference<String> error = new AtomicReference<>();
        AtomicReference<Thread> thread = new AtomicReference<>();
        Api.post("contact", new JSONObject(), new Api.Callback() {
            // The success path also sets error, so the wait ends either way and the assertion
            // message shows the unexpected success.
            @Override public void onSuccess(JSONObject data, boolean fromCache) { error.set("success?"); }
            @Override public void onError(String message) { error.set(message); thread.set(Thread.currentThread()); }
        });
        Wait.until(() -> error.get() != null);
        assertTrue(error.get(), error.get().startsWith("Could not reach the server"));
        // The callback must run on the main looper's thread, not on the request's worker thread.
        assertSame(Looper.getMainLooper().getThread(), thread.get());
    }
}
