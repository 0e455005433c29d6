/*
 * A Robolectric test that builds a Tileset in memory, with one tile for each destination type plus
 * one that has none. It opens TileItemsActivity on that tileset, clicks every row, and checks the
 * intent each click starts. No API stub is involved, because the tiles travel in the intent.
 */
package com.garberen.android.ui.home.myunit.buildingtiles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import com.garberen.android.Application;
import com.garberen.android.model.Tileset;
import com.garberen.android.ui.events.EventsListActivity;
import com.garberen.canvas.R;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TileItemsTest {

  @Test
  public void eachKindOfTileOpensItsDestinationAndATileWithoutOneOpensNothing() throws Exception {
    // org.json accepts the single-quoted strings used here. The nested tileset ts2 is given
    // inline, with no tiles.
    Tileset tileset = new Tileset(new JSONObject("{'id':'ts1','name':'FAQ','building_tiles':["
        + "{'id':'t1','title':'Events','destination_type':'event_calendar','event_calendar_id':'b1'},"
        + "{'id':'t2','title':'Guide','destination_type':'tileset','tileset':{'id':'ts2','name':'Guide','building_tiles':[]}},"
        + "{'id':'t3','title':'Web','destination_type':'web_page','url':'https://example.com/faq'},"
        + "{'id':'t4','title':'Gym','destination_type':'app','android_package':'com.example.gym'},"
        + "{'id':'t5','title':'Nothing'}]}"));
    TileItemsActivity activity = Robolectric.buildActivity(TileItemsActivity.class,
        TileItemsActivity.Companion.createIntent(Application.getAppContext(), tileset)).setup().get();
    RecyclerView recycler = activity.findViewById(R.id.tileItemsRecycler);
    // A manual layout, tall enough for all five rows, makes them exist as children so they can be
    // clicked.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 3000);
    assertEquals(5, recycler.getChildCount());

    Intent[] started = new Intent[5];
    for (int i = 0; i < 5; i++) {
      recycler.getChildAt(i).performClick();
      // getNextStartedActivity consumes the recorded intent. Each slot therefore holds only what
      // its own click started, or null when nothing was started.
      started[i] = shadowOf(activity).getNextStartedActivity();
    }
    assertEquals(EventsListActivity.class.getName(), started[0].getComponent().getClassName());
    assertEquals("b1", started[0].getStringExtra("md.extras.event_calendar_id"));
    assertEquals(TileItemsActivity.class.getName(), started[1].getComponent().getClassName());
    assertEquals("ts2", ((Tileset) started[1].getSerializableExtra("md.extras.tileset")).getId());
    assertEquals("https://example.com/faq", started[2].getDataString());
    // An app tile starts an intent whose data is a market details URI built from its
    // android_package.
    assertEquals("market://details?id=com.example.gym", started[3].getDataString());
    // Tile t5 has no destination_type, so its click starts nothing.
    assertNull(started[4]);
  }
}
