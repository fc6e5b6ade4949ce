/*
 * Tests product search: the search screen's tab cells (region, price, time), keyword search,
 * paging of the result list, and the filter pickers. Its static helpers are shared with the order,
 * product and provider tests. Each search opens a new ProductSearchListAct. The first page shows
 * 25 products and a footer row, and building the footer's view asks for the next page. Filter tabs
 * start an OptionsAct for a result; Robolectric only records that start, so pick builds the picker
 * itself and hands its answer back to the list.
 */
package cn.norvofen.gira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.gira.act.OptionsAct;
import cn.norvofen.gira.act.ProductSearchListAct;
import cn.norvofen.gira.act.SearchProductAct;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProductSearchTest extends AppTestBase {

    /** Taps a cell of the search screen's tab, and opens the list that the search brings. */
    static ProductSearchListAct tapCell(int tab, int position) {
        SearchProductAct act = Robolectric.buildActivity(SearchProductAct.class).setup().get();
        // The tab button first switches gvItems to that tab's cells, and only then is the cell at
        // the given position tapped.
        act.findViewById(tab).performClick();
        ((GridView) act.findViewById(R.id.gvItems)).performItemClick(null, position, position);
        return next(act, ProductSearchListAct.class);
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    static ListView list(Activity act) {
        return (ListView) act.findViewById(R.id.lvItems);
    }

    static View row(Activity act, int position) {
        ListView lv = list(act);
        // Rows are built from the adapter, not taken from the laid-out children, so any position
        // can be read, the footer included. Building the footer also starts the next page load.
        return lv.getAdapter().getView(position, null, lv);
    }

    @Test
    public void regionCellListsItsProducts() {
        ProductSearchListAct act = tapCell(R.id.btnRegion, 2);
        assertEquals("云南", text(act, R.id.tvByRegion));
        assertEquals("共28条结果", text(act, R.id.tvResultCount));
        assertEquals(26, list(act).getAdapter().getCount());
        View first = row(act, 0);
        assertEquals("云南昆明2日游", ((TextView) first.findViewById(R.id.tvName)).getText().toString());
        // Without login, the price and provider fields show the login hint instead of values.
        assertEquals(act.getString(R.string.login_hint), ((TextView) first.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(act.getString(R.string.login_hint), ((TextView) first.findViewById(R.id.tvProvider)).getText().toString());
        // The thumbnail arrives after the row is built; idling lets its image reach the view.
        idle();
        assertNotNull(((ImageView) first.findViewById(R.id.ivThumbnail)).getDrawable());
    }

    @Test
    public void priceAndTimeCellsSearchTheirRanges() {
        login("1");
        ProductSearchListAct act = tapCell(R.id.btnPrice, 1);
        assertEquals("1000-2000元", text(act, R.id.tvByPrice));
        assertEquals("共8条结果", text(act, R.id.tvResultCount));
        for (int i = 0; i < 8; i++) {
            // Each item is a map whose price must lie between 1000 and 2000, both ends included.
            double price = Double.parseDouble(((Map<?, ?>) list(act).getAdapter().getItem(i)).get("price").toString());
            assertEquals(true, price >= 1000 && price <= 2000);
        }
        // Once logged in, the price shows with a ¥ sign and two decimals.
        assertEquals("¥1980.00", ((TextView) row(act, 0).findViewById(R.id.tvPrice)).getText().toString());

        act = tapCell(R.id.btnTime, 2);
        assertEquals("3天", text(act, R.id.tvByTime));
        assertEquals("共8条结果", text(act, R.id.tvResultCount));
        assertEquals("3", ((TextView) row(act, 7).findViewById(R.id.journey_days)).getText().toString());
    }

    @Test
    public void keywordSearchListsNamesHoldingIt() {
        SearchProductAct act = Robolectric.buildActivity(SearchProductAct.class).setup().get();
        // An empty keyword must start no search.
        act.onSearch(null);
        idle();
        assertNull(shadowOf(act).getNextStartedActivity());

        ((EditText) act.findViewById(R.id.etSearchInput)).setText("迪士尼");
        act.onSearch(null);
        ProductSearchListAct list = next(act, ProductSearchListAct.class);
        assertEquals("共1条结果(迪士尼)", text(list, R.id.tvResultCount));
        assertEquals("香港迪士尼三日游", ((TextView) row(list, 0).findViewById(R.id.tvName)).getText().toString());
        // One product and no more: the footer says so and asks for nothing.
        assertEquals(list.getString(R.string.no_more_resultset),
                ((TextView) row(list, 1).findViewById(R.id.tvGetMore)).getText().toString());
    }

    @Test
    public void footerLoadsNextPageThenStops() {
        ProductSearchListAct act = tapCell(R.id.btnRegion, 2);
        TextView footer = (TextView) row(act, 25).findViewById(R.id.tvGetMore);
        assertEquals(act.getString(R.string.loading), footer.getText().toString());
        idle();
        // The second page adds the last 3 products: 28 plus the footer make 29, and the footer now
        // says there are no more.
        assertEquals(29, list(act).getAdapter().getCount());
        assertEquals("云南泸沽湖5日游", ((Map<?, ?>) list(act).getAdapter().getItem(27)).get("name"));
        footer = (TextView) row(act, 28).findViewById(R.id.tvGetMore);
        assertEquals(act.getString(R.string.no_more_resultset), footer.getText().toString());
    }

    @Test
    public void failedPageShowsErrorAndLoadsNoMore() {
        ProductSearchListAct act = tapCell(R.id.btnRegion, 2);
        // With the server stopped, building the footer asks for a page that fails. That shows
        // error_data_parse as a toast and stops loading, leaving 26 rows.
        server.stop();
        row(act, 25);
        idle();
        assertEquals(act.getString(R.string.error_data_parse), ShadowToast.getTextOfLatestToast());
        assertEquals(26, list(act).getAdapter().getCount());
        TextView footer = (TextView) row(act, 25).findViewById(R.id.tvGetMore);
        assertEquals(act.getString(R.string.no_more_resultset), footer.getText().toString());
    }

    /** Taps a filter tab and gives the request for the picker that it opens. */
    static Intent openPicker(Activity list, int filter) {
        list.findViewById(filter).performClick();
        // The same start is also queued as a plain started activity; taking it off here keeps a
        // later next() from reading the picker's intent.
        Intent request = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).getNextStartedActivity();
        return request;
    }

    /** Opens the picker from a filter tab, picks an option and hands the answer back. */
    static void pick(Activity list, int filter, int position, boolean confirm) {
        Intent request = openPicker(list, filter);
        OptionsAct picker = Robolectric.buildActivity(OptionsAct.class, request).setup().get();
        ListView options = (ListView) picker.findViewById(R.id.lvOptions);
        // The tap marks the option as chosen, and confirm or cancel then sets the picker's result.
        options.performItemClick(null, position, position);
        if (confirm) {
            picker.onConfirm(null);
        } else {
            picker.onCancel(null);
        }
        // The picker's result code and intent go to the list's onActivityResult, as they would
        // after the picker finishes.
        shadowOf(list).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    @Test
    public void filterPickRerunsSearchAndNoLimitClearsIt() {
        ProductSearchListAct act = tapCell(R.id.btnRegion, 2);
        Intent request = openPicker(act, R.id.rlPriceFilter);
        assertArrayEquals(new String[] { "1000元以下", "1000-2000元", "2000-3000元", "3000-5000元", "5000-10000元",
                "10000元以上", "不限" }, request.getStringArrayExtra("options"));
        // With no price filter set, the last option, index 6, is the one selected.
        assertEquals(6, request.getIntExtra("selected", -1));

        // Picking 2000-3000 keeps the region filter and narrows 28 results to 7.
        pick(act, R.id.rlPriceFilter, 2, true);
        ProductSearchListAct filtered = next(act, ProductSearchListAct.class);
        assertEquals("2000-3000元", text(filtered, R.id.tvByPrice));
        assertEquals("云南", text(filtered, R.id.tvByRegion));
        assertEquals("共7条结果", text(filtered, R.id.tvResultCount));

        // Picking the last option clears the filter: the label goes back to search_by_price and 28
        // results return.
        pick(filtered, R.id.rlPriceFilter, 6, true);
        ProductSearchListAct cleared = next(filtered, ProductSearchListAct.class);
        assertEquals(cleared.getString(R.string.search_by_price), text(cleared, R.id.tvByPrice));
        assertEquals("共28条结果", text(cleared, R.id.tvResultCount));
    }

    @Test
    public void pickerMarksSelectionAndCancelChangesNothing() {
        ProductSearchListAct act = tapCell(R.id.btnRegion, 2);
        Intent request = openPicker(act, R.id.rlRegionFilter);
        assertEquals(2, request.getIntExtra("selected", -1));
        OptionsAct picker = Robolectric.buildActivity(OptionsAct.class, request).setup().get();
        ListView options = (ListView) picker.findViewById(R.id.lvOptions);
        ImageView mark = (ImageView) options.getAdapter().getView(2, null, options).findViewById(R.id.ivOptionSelected);
        // The currently selected option's row carries the bg_choose_2 mark.
        assertEquals(R.drawable.bg_choose_2, shadowOf(mark.getDrawable()).getCreatedFromResId());

        // Cancel returns a result that starts no new search and leaves the region label unchanged.
        pick(act, R.id.rlRegionFilter, 0, false);
        idle();
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals("云南", text(act, R.id.tvByRegion));
    }
}
