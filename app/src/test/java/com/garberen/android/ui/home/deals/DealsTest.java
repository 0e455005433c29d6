/*
 * Robolectric tests of deals against the API stub. One test opens a deal by id and checks its
 * fields once they load. The other fetches deals and categories through DealsRequest and feeds
 * them to a DealsAdapter wrapped by a CategoryFilterAdapter. It then clicks category rows in the
 * header and checks the item count, the filtered ids and how many change notifications fire.
 */
package com.garberen.android.ui.home.deals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.garberen.android.ApiStubRule;
import com.garberen.android.Application;
import com.garberen.android.deals.DealsRequest;
import com.garberen.android.model.Deal;
import com.garberen.android.model.DealCategory;
import com.garberen.canvas.R;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DealsTest {
  @Rule public ApiStubRule api = new ApiStubRule();

  @Test
  public void aDealOpensByItsId() {
    DealActivity deal = Robolectric.buildActivity(DealActivity.class,
        DealActivity.Companion.createIntent(Application.getAppContext(), "d2")).setup().get();
    TextView company = deal.findViewById(R.id.dealCompany);
    // The fields are filled only after the deal loads, so the test waits for a non-empty company
    // name.
    ApiStubRule.await(() -> company.getText().length() > 0);
    assertEquals("Happy Paws", company.getText().toString());
    assertEquals("Pets", ((TextView) deal.findViewById(R.id.dealCategory)).getText().toString());
    assertTrue(((TextView) deal.findViewById(R.id.dealDetails)).getText().toString().contains("Book online"));
  }

  @Test
  public void aCategoryShowsOnlyItsDealsAndAllShowsEveryOne() {
    List<Deal> deals = new ArrayList<>();
    List<DealCategory> categories = new ArrayList<>();
    // Both callbacks must return a value, so they return null. The error callback ignores its
    // arguments, so a failed fetch leaves deals empty.
    DealsRequest.Companion.fetchDeals((d, c) -> {
      deals.addAll(d);
      categories.addAll(c);
      return null;
    }, (status, message, request, json) -> null);
    ApiStubRule.await(() -> !deals.isEmpty());

    // A bare activity serves only as the context for the views the filter inflates.
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    DealsAdapter dealsAdapter = new DealsAdapter(deal -> null);
    dealsAdapter.setDeals(deals);
    CategoryFilterAdapter filter = new CategoryFilterAdapter(dealsAdapter, categories, activity);
    // A one-element array lets the anonymous observer count calls, since a local int could not be
    // changed from inside it.
    int[] changes = {0};
    filter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onChanged() {
        changes[0]++;
      }
    });
    // The header holder is created for the view type of position 0, inside a throwaway FrameLayout
    // parent.
    ViewGroup header = (ViewGroup) filter.onCreateViewHolder(new FrameLayout(activity), filter.getItemViewType(0)).itemView;
    LinearLayout rows = header.findViewById(R.id.categoriesLayout);
    assertEquals(3, rows.getChildCount());
    assertEquals(3, filter.getItemCount());

    // Row 2 is Pets. After this click the count drops from 3 to 2, and only deal d2 remains.
    rows.getChildAt(2).performClick();
    assertEquals("Pets", ((TextView) rows.getChildAt(2).findViewById(R.id.categoryName)).getText().toString());
    assertEquals(2, filter.getItemCount());
    assertEquals(java.util.Collections.singletonList("d2"), dealsAdapter.getFilteredDeals().stream().map(Deal::getId).collect(Collectors.toList()));
    // Clicking row 0 brings the count back to 3.
    rows.getChildAt(0).performClick();
    assertEquals(3, filter.getItemCount());
    // The count is one notification per click.
    assertEquals(2, changes[0]);
  }
}
