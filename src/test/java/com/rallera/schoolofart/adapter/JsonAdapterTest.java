/*
 * Checks JsonAdapter inside a real RecyclerView in a Robolectric activity: rows bind in list order
 * with their positions, a tap reports the tapped object and its position, add appends after the
 * existing rows, and set with a null array empties the list.
 */
package com.rallera.schoolofart.adapter;

import static org.junit.Assert.assertEquals;

import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rallera.schoolofart.R;
import com.rallera.schoolofart.Wait;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.app.Activity;

@RunWith(RobolectricTestRunner.class)
public class JsonAdapterTest {

    @Test public void bindsRowsInOrderReportsClicksAndAppends() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView rv = new RecyclerView(a, null);
        rv.setLayoutManager(new LinearLayoutManager(a));
        // Match-parent layout params give the RecyclerView a size, without which it lays out no
        // child rows.
        a.setContentView(rv, new FrameLayout.LayoutParams(-1, -1));
        List<String> clicks = new ArrayList<>();
        JsonAdapter ad = new JsonAdapter(R.layout.item_check,
                (v, o, p) -> ((TextView) v.findViewById(R.id.text)).setText(p + ":" + o.optString("t")))
                .onClick((o, p) -> clicks.add(o.optString("t") + "@" + p));
        rv.setAdapter(ad);
        ad.set(new JSONArray("[{\"t\":\"a\"},{\"t\":\"b\"}]"));
        // Rows appear only after layout passes run on the main looper, so the test waits for them.
        Wait.until(() -> rv.getChildCount() == 2);
        assertEquals("[0:a, 1:b]", Wait.texts(rv).toString());

        // The second child is position 1, so the click log should read b@1.
        rv.getChildAt(1).performClick();
        assertEquals("[b@1]", clicks.toString());

        ad.add(new JSONArray().put(new JSONObject().put("t", "c")));
        Wait.until(() -> rv.getChildCount() == 3);
        assertEquals("[0:a, 1:b, 2:c]", Wait.texts(rv).toString());
        assertEquals(3, ad.items().size());

        // The cast picks the JSONArray overload of set; a bare null would fit both overloads and
        // not compile.
        ad.set((JSONArray) null);
        Wait.until(() -> rv.getChildCount() == 0);
        assertEquals(0, ad.getItemCount());
    }
}
