/*
 * Tests the provider list that a logged-in user opens from the search screen's provider button:
 * its parsed rows, the category and type filters, the call button, and the product list of one
 * provider or publisher. Filtering reuses ProductSearchTest.pick, and each confirmed pick opens a
 * new list that the test follows with next.
 */
package cn.norvofen.gira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import cn.norvofen.gira.act.ProductSearchListAct;
import cn.norvofen.gira.act.ProviderSearchListAct;
import cn.norvofen.gira.act.SearchProductAct;
import cn.norvofen.gira.asynctask.SearchProductTask;

import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;

public class ProviderTest extends AppTestBase {

    static ProviderSearchListAct openProviders() {
        login("1");
        SearchProductAct act = Robolectric.buildActivity(SearchProductAct.class).setup().get();
        act.findViewById(R.id.btnProvider).performClick();
        return next(act, ProviderSearchListAct.class);
    }

    @Test
    public void providerListShowsParsedProps() {
        ProviderSearchListAct list = openProviders();
        assertEquals("共4条结果", ProductSearchTest.text(list, R.id.tvResultCount));
        assertEquals("京华旅行社", OrderTest.rowText(list, 0, R.id.tvBriefName));
        assertEquals("北京京华国际旅行社有限公司", OrderTest.rowText(list, 0, R.id.tvFullName));
        assertEquals("王经理", OrderTest.rowText(list, 0, R.id.tvContactPerson));
        assertEquals("010-65001234", OrderTest.rowText(list, 0, R.id.tvTelephone));
        assertEquals("12345678", OrderTest.rowText(list, 0, R.id.tvQQ));
    }

    @Test
    public void categoryAndTypeFiltersNarrowTheList() {
        ProviderSearchListAct list = openProviders();
        // Category option 0 keeps the 2 domestic providers.
        ProductSearchTest.pick(list, R.id.rlCategoryFilter, 0, true);
        ProviderSearchListAct domestic = next(list, ProviderSearchListAct.class);
        assertEquals("国内游", ProductSearchTest.text(domestic, R.id.tvByCategory));
        assertEquals("共2条结果", ProductSearchTest.text(domestic, R.id.tvResultCount));

        // Adding type option 1 leaves no provider; category option 3 then sets the type label and
        // gives 2.
        ProductSearchTest.pick(domestic, R.id.rlTypeFilter, 1, true);
        ProviderSearchListAct none = next(domestic, ProviderSearchListAct.class);
        assertEquals("共0条结果", ProductSearchTest.text(none, R.id.tvResultCount));

        ProductSearchTest.pick(none, R.id.rlCategoryFilter, 3, true);
        ProviderSearchListAct groups = next(none, ProviderSearchListAct.class);
        assertEquals("组团社", ProductSearchTest.text(groups, R.id.tvByType));
        assertEquals("共2条结果", ProductSearchTest.text(groups, R.id.tvResultCount));
    }

    @Test
    public void callButtonDialsOnlyARowWithAPhone() {
        ProviderSearchListAct list = openProviders();
        ProductSearchTest.row(list, 0).findViewById(R.id.btnCall).performClick();
        // A row with a phone starts ACTION_CALL with a tel: URI of its number.
        Intent call = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:010-65001234", call.getDataString());

        // Row 3 has an empty phone, so its call button must start nothing.
        View noPhone = ProductSearchTest.row(list, 3);
        assertEquals("", OrderTest.rowText(list, 3, R.id.tvTelephone));
        noPhone.findViewById(R.id.btnCall).performClick();
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    @Test
    public void providerRowListsItsProductsWithoutFilterTabs() {
        ProviderSearchListAct list = openProviders();
        ProductSearchTest.row(list, 0).performClick();
        ProductSearchListAct products = next(list, ProductSearchListAct.class);
        // Opened from a provider row, the product list hides its filter tabs and holds only that
        // provider's 2 products.
        assertEquals(View.GONE, products.findViewById(R.id.rlTabs).getVisibility());
        assertEquals("共2条结果", ProductSearchTest.text(products, R.id.tvResultCount));
        assertEquals("北京故宫长城五日游", OrderTest.rowText(products, 0, R.id.tvName));
        assertEquals("京华旅行社", OrderTest.rowText(products, 1, R.id.tvProvider));
    }

    @Test
    public void publisherListLoadsMoreOfThatPublisherOnly() {
        ProviderSearchListAct list = openProviders();
        // A server that gives this publisher's products three at a time.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("u", "1");
        map.put("psc", "{publisher:\"环球之旅\",index:0,size:3}");
        // The task is built here rather than by a row tap, so the search can ask for pages of 3;
        // the publisher name is its last argument.
        new SearchProductTask(list).execute(map, null, null, null, null, "环球之旅");
        ProductSearchListAct products = next(list, ProductSearchListAct.class);
        // Building row 3, the footer after the first 3 products, loads the next 3: all 6 belong to
        // the publisher, and the footer makes 7.
        ProductSearchTest.row(products, 3);
        idle();
        assertEquals("共6条结果", ProductSearchTest.text(products, R.id.tvResultCount));
        assertEquals(7, ProductSearchTest.list(products).getAdapter().getCount());
        for (int i = 0; i < 6; i++) {
            assertEquals("环球之旅", OrderTest.rowText(products, i, R.id.tvProvider));
        }
    }
}
