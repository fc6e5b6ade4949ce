/*
 * Opens SearchProductAct under Robolectric and checks what its gvItems grid shows. At start it
 * holds nine region cells in three columns, the first named 北京, and btnProvider stays gone until a
 * user is logged in. After a click on btnPrice it holds six price ranges in two columns, and their
 * cells hide rlMaskBottom.
 */
package cn.norvofen.gira;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.norvofen.gira.act.SearchProductAct;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SearchProductActTest extends AppTestBase {

    /**
     * Each call builds and sets up a new activity, so a test that changes the login can open
     * another one to see the change.
     */
    private static SearchProductAct open() {
        return Robolectric.buildActivity(SearchProductAct.class).setup().get();
    }

    @Test
    public void startShowsRegionGridAndProviderButtonOnlyWhenLoggedIn() {
        SearchProductAct act = open();
        GridView grid = (GridView) act.findViewById(R.id.gvItems);
        assertEquals(9, grid.getAdapter().getCount());
        assertEquals(3, grid.getNumColumns());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("北京", ((TextView) cell.findViewById(R.id.tvItemName)).getText().toString());
        assertEquals(View.GONE, act.findViewById(R.id.btnProvider).getVisibility());

        // The activity already open was set up before this login, so the visible button is checked
        // on a second, newly opened one.
        login("1");
        assertEquals(View.VISIBLE, open().findViewById(R.id.btnProvider).getVisibility());
    }

    @Test
    public void priceTabLoadsPriceListInTwoColumns() {
        SearchProductAct act = open();
        act.findViewById(R.id.btnPrice).performClick();
        idle();
        GridView grid = (GridView) act.findViewById(R.id.gvItems);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(2, grid.getNumColumns());
        assertEquals("1000元以下", ((Map<?, ?>) grid.getAdapter().getItem(0)).get("name"));
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals(View.GONE, cell.findViewById(R.id.rlMaskBottom).getVisibility());
    }
}
