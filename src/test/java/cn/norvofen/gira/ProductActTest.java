/*
 * Tests the product details screen: the location pager, the detail page behind each button, the
 * travel-date calendar, and the price popup that leads to the order form. openProduct reaches a
 * product as a user does, through a region cell and a list row. tapDate opens the calendar, moves
 * to the next month when needed, taps the matching cell and returns the popup window that the tap
 * added. rows and shown read the page that the details pager ends on, driving its scroll by hand.
 * The order tests reuse openProduct, tapDate, inDays and touch.
 */
package cn.norvofen.gira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import cn.norvofen.gira.act.OrderAct;
import cn.norvofen.gira.act.ProductAct;
import cn.norvofen.gira.act.ProductSearchListAct;
import cn.norvofen.gira.util.SimpleCalendar;

import java.time.Duration;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ProductActTest extends AppTestBase {
    /**
     * Ids of the calendar's date grid and of its next-month button, looked up on the activity by
     * these numbers.
     */
    private static final int ID_DATES = 71202;
    private static final int ID_NEXT_MONTH = 71204;

    /** Opens a product of a region's list as a user does, from the list's row. */
    static ProductAct openProduct(int region, int row) {
        ProductSearchListAct list = ProductSearchTest.tapCell(R.id.btnRegion, region);
        ListView lv = ProductSearchTest.list(list);
        lv.performItemClick(null, row, row);
        return next(list, ProductAct.class);
    }

    static Calendar inDays(int days) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, days);
        return cal;
    }

    /** Shows the calendar's month of the given date and taps that date; gives the popup, if any. */
    static View tapDate(ProductAct act, Calendar date) {
        act.onBtnClicked(act.findViewById(R.id.btnTravelDate));
        idle();
        SimpleCalendar calendar = (SimpleCalendar) act.findViewById(ID_DATES).getParent();
        // The date must lie in the current month or the next one, since at most one next-month tap
        // is made.
        if (date.get(Calendar.MONTH) != Calendar.getInstance().get(Calendar.MONTH)) {
            act.findViewById(ID_NEXT_MONTH).performClick();
        }
        AdapterView<?> grid = (AdapterView<?>) act.findViewById(ID_DATES);
        // Windows are counted before the tap, so a window that the tap adds shows up as an extra
        // entry.
        List<View> before = views(act);
        int count = before.size();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            Calendar cal = (Calendar) grid.getAdapter().getItem(i);
            // Cells are matched on month and day only; the first match is tapped and the loop
            // stops.
            if (cal.get(Calendar.MONTH) == date.get(Calendar.MONTH) && cal.get(Calendar.DAY_OF_MONTH) == date.get(Calendar.DAY_OF_MONTH)) {
                // The tapped date must be highlighted, or the test fails before the tap.
                assertTrue(calendar.isHighlight(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH)));
                // The cell's view is built from the adapter and passed along, so the click handler
                // receives a real view.
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                break;
            }
        }
        List<View> after = views(act);
        // With no new window, null is returned.
        return after.size() > count ? after.get(after.size() - 1) : null;
    }

    static List<View> views(ProductAct act) {
        return ((ShadowWindowManagerImpl) Shadow.extract(act.getWindowManager())).getViews();
    }

    static TextView firstText(View view) {
        if (view instanceof TextView) {
            return (TextView) view;
        }
        // Depth first in child order, with the view itself checked first; null when the tree holds
        // no TextView.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = firstText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps: a press, then its release. */
    static void touch(View popup) {
        // Both events share one time and the point (1,1), so together they read as a single tap
        // near the popup's top-left corner.
        long now = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    /** Switches to a details page with its button and gives that page's rows. */
    static String[] rows(ProductAct act, int button, int page) {
        act.onBtnClicked(act.findViewById(button));
        ViewPager pager = (ViewPager) act.findViewById(R.id.vpDetails);
        // Each button must bring its own page: arrangement 1, fees 2, provider 3, others 4.
        assertEquals(page, pager.getCurrentItem());
        View child = shown(pager);
        // A page that is not a list is a single text, returned as a one-item array.
        if (!(child instanceof ListView)) {
            return new String[] { ((TextView) child).getText().toString() };
        }
        ListView lv = (ListView) child;
        String[] rows = new String[lv.getAdapter().getCount()];
        for (int j = 0; j < rows.length; j++) {
            View row = lv.getAdapter().getView(j, null, lv);
            // A row reads as its first text, a colon, then the text of its last child, such as
            // "名称:北京京华国际旅行社有限公司".
            rows[j] = firstText(row).getText() + ":" + ((TextView) ((ViewGroup) row).getChildAt(((ViewGroup) row).getChildCount() - 1)).getText();
        }
        return rows;
    }

    /** The page that the pager shows. */
    static View shown(ViewPager pager) {
        // The host draws no frames, so the pager's smooth scroll is run to its end here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll, normally called while drawing, is called here so that the scroller's
        // position is applied to the pager.
        pager.computeScroll();
        pager.computeScroll();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Pages lie side by side, so the shown page is the child whose left edge equals the
            // scroll offset.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    @Test
    public void detailsShowLocationsAndEachPage() {
        login("1");
        ProductAct act = openProduct(0, 0);
        ViewPager locations = (ViewPager) act.findViewById(R.id.vpLocations);
        // This product has three locations; the first one shows its name and the product price.
        assertEquals(3, locations.getAdapter().getCount());
        assertEquals("天安门", ((TextView) shown(locations).findViewById(R.id.tvLocationName)).getText().toString());
        assertEquals("2980.00", ((TextView) shown(locations).findViewById(R.id.tvProductPrice)).getText().toString());

        assertEquals("第3天:登长城。", rows(act, R.id.btnArrange, 1)[2]);
        String[] fees = rows(act, R.id.btnFee, 2);
        assertEquals("服务标准:四星酒店，含早餐，全程空调旅游车", fees[0]);
        assertEquals("费用包含:往返高铁票、住宿、景点首道门票", fees[1]);
        assertEquals("购物安排:无", fees[4]);
        String[] provider = rows(act, R.id.btnProvider, 3);
        assertEquals("名称:北京京华国际旅行社有限公司", provider[0]);
        assertEquals("QQ:12345678", provider[3]);
        String[] others = rows(act, R.id.btnOthers, 4);
        assertEquals("产品编号:C0000000101", others[0]);
        assertEquals("产品特色:纯玩无购物", others[1]);

        act.onBtnClicked(act.findViewById(R.id.btnTravelDate));
        idle();
        SimpleCalendar calendar = (SimpleCalendar) act.findViewById(ID_DATES).getParent();
        // Dates 10 and 24 days ahead must be highlighted; the date 5 days back must not.
        for (int days : new int[] { 10, 24, -5 }) {
            Calendar c = inDays(days);
            assertEquals(days > 0, calendar.isHighlight(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)));
        }
    }

    @Test
    public void datePopupShowsPriceAndOpensOrderForm() {
        login("1");
        ProductAct act = openProduct(0, 0);
        View popup = tapDate(act, inDays(10));
        assertEquals("2980.00", firstText(popup).getText().toString());
        touch(popup);
        OrderAct order = next(act, OrderAct.class);
        // A second started activity would mean that one tap opened the form twice.
        assertNull("one tap opens one order form", shadowOf(act).getNextStartedActivity());
        assertEquals("北京故宫长城五日游", ((TextView) order.findViewById(R.id.tvProductName)).getText().toString());
        assertEquals(2, ((ViewGroup) order.findViewById(R.id.llTravelerTypes)).getChildCount());
        assertEquals(View.GONE, order.findViewById(R.id.btnCancelOrder).getVisibility());
    }

    @Test
    public void popupAsksForLoginAndBooksOnlyBookableProducts() {
        // With no login, the popup shows the login hint and touching it starts nothing; the
        // provider page also shows only the hint.
        ProductAct act = openProduct(0, 0);
        View popup = tapDate(act, inDays(10));
        assertEquals(act.getString(R.string.login_hint2), firstText(popup).getText().toString());
        touch(popup);
        assertNull(shadowOf(act).getNextStartedActivity());
        assertEquals(act.getString(R.string.login_hint), rows(act, R.id.btnProvider, 3)[0]);

        login("1");
        // This product's data has no booking flag, which reads as not bookable.
        ProductAct notBookable = openProduct(0, 1);
        // This product still shows a price popup for the date three days ahead, but touching it
        // opens no order form.
        popup = tapDate(notBookable, inDays(3));
        assertEquals("380.00", firstText(popup).getText().toString());
        touch(popup);
        assertNull(shadowOf(notBookable).getNextStartedActivity());
    }

    @Test
    public void missingFeesAndProviderFieldsReadNone() {
        login("1");
        // Region 1's first product lacks every fee field and some provider fields; each missing
        // field must read 无, while provider row 1 keeps its value.
        ProductAct act = openProduct(1, 0);
        for (String fee : rows(act, R.id.btnFee, 2)) {
            assertTrue(fee, fee.endsWith(":无"));
        }
        String[] provider = rows(act, R.id.btnProvider, 3);
        assertEquals("联系电话:无", provider[2]);
        assertEquals("备注:无", provider[4]);
        assertFalse(provider[1].endsWith(":无"));
    }
}
