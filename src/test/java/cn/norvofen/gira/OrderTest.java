/*
 * Tests making orders and the order list, reusing the list, picker and product helpers of the
 * other test classes. openOrderList logs in and opens the list from the search screen. orderForm
 * logs in, opens the first product of the first region, taps the date ten days ahead and touches
 * its price popup to reach the order form. The counts assume 28 orders when a test starts: a made
 * order becomes the 29th, while rejected forms leave 28. date gives the text the list shows for a
 * day counted from today.
 */
package cn.norvofen.gira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.norvofen.gira.act.OrderAct;
import cn.norvofen.gira.act.OrderListAct;
import cn.norvofen.gira.act.ProductAct;
import cn.norvofen.gira.act.SearchProductAct;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class OrderTest extends AppTestBase {

    static OrderListAct openOrderList() {
        login("1");
        SearchProductAct act = Robolectric.buildActivity(SearchProductAct.class).setup().get();
        act.onOrderList(null);
        return next(act, OrderListAct.class);
    }

    /**
     * The row is built from the adapter, so rows past the visible part of the list can also be
     * read.
     */
    static String rowText(Activity list, int position, int id) {
        return ((TextView) ProductSearchTest.row(list, position).findViewById(id)).getText().toString();
    }

    /** Checks the latest dialog's message and confirms it. */
    static void confirm(Activity act, int message) {
        // Only the newest dialog is checked, so this must be called right after the step that
        // shows it.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(act.getString(message), shadowOf(dialog).getMessage().toString());
        // Pressing the positive button runs the dialog's handler; idling then runs what that
        // handler posted, such as starting the next screen.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    static String date(int inDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, inDays);
        // Uses the default time zone, as the list does; date(-1) is yesterday and date(10) is ten
        // days on.
        return new SimpleDateFormat("yyyy-MM-dd").format(cal.getTime());
    }

    static OrderAct orderForm() {
        login("1");
        ProductAct product = ProductActTest.openProduct(0, 0);
        // Ten days ahead is a highlighted date of this product, so tapping it gives a popup, and
        // touching the popup opens the order form.
        ProductActTest.touch(ProductActTest.tapDate(product, ProductActTest.inDays(10)));
        return next(product, OrderAct.class);
    }

    static void setNumbers(OrderAct order, String... numbers) {
        ViewGroup types = (ViewGroup) order.findViewById(R.id.llTravelerTypes);
        // Each traveler type is a child row with its own etNumber field; the first numbers.length
        // rows are filled in order and any later rows keep their text.
        for (int i = 0; i < numbers.length; i++) {
            ((EditText) types.getChildAt(i).findViewById(R.id.etNumber)).setText(numbers[i]);
        }
    }

    @Test
    public void makingAnOrderStoresItAndListsIt() {
        OrderAct order = orderForm();
        // One traveler for each of the form's two traveler types.
        setNumbers(order, "1", "1");
        order.onMakeOrder(null);
        idle();
        confirm(order, R.string.order_make_done);
        OrderListAct list = next(order, OrderListAct.class);
        // The new order raises the total to 29 and is listed first, booked, with the chosen travel
        // date.
        assertEquals("共29条结果", ProductSearchTest.text(list, R.id.tvResultCount));
        assertEquals("北京故宫长城五日游", rowText(list, 0, R.id.tvProductName));
        assertEquals("4180.00", rowText(list, 0, R.id.tvPrice));
        assertEquals(list.getString(R.string.order_status_1), rowText(list, 0, R.id.tvOrderStatus));
        assertEquals(date(10), rowText(list, 0, R.id.tvTravelDate));
    }

    @Test
    public void zeroTotalOrUnreadableCountGivesInvalidOrderPrompt() {
        OrderAct order = orderForm();
        // Zero and an empty field add up to no travelers, which must give the invalid-order
        // prompt.
        setNumbers(order, "0", "");
        order.onMakeOrder(null);
        assertEquals(order.getString(R.string.order_invalid_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // 99999999999 is above the int maximum of 2147483647; such a count must give the same
        // prompt rather than an order.
        setNumbers(order, "1", "99999999999");
        order.onMakeOrder(null);
        assertEquals(order.getString(R.string.order_invalid_prompt),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither rejected form added an order: the list still holds 28.
        assertEquals("共28条结果", ProductSearchTest.text(openOrderList(), R.id.tvResultCount));
    }

    @Test
    public void orderListShowsOrdersAndLoadsMorePages() {
        OrderListAct list = openOrderList();
        assertEquals("共28条结果", ProductSearchTest.text(list, R.id.tvResultCount));
        // 25 orders plus the footer row make 26 adapter items.
        assertEquals(26, ProductSearchTest.list(list).getAdapter().getCount());
        assertEquals("D0000000001", rowText(list, 0, R.id.tvOrderNo));
        assertEquals(list.getString(R.string.order_status_1), rowText(list, 0, R.id.tvOrderStatus));
        assertEquals("1000.00", rowText(list, 0, R.id.tvPrice));
        assertEquals(date(-1), rowText(list, 0, R.id.tvCreateDate));
        // Building the footer's view shows the loading text and asks for the next page; idling
        // brings the last 3 orders, so 28 plus the footer make 29.
        assertEquals(list.getString(R.string.loading), rowText(list, 25, R.id.tvGetMore));
        idle();
        assertEquals(29, ProductSearchTest.list(list).getAdapter().getCount());
        assertEquals(list.getString(R.string.no_more_resultset), rowText(list, 28, R.id.tvGetMore));
    }

    @Test
    public void dayAndStatusFiltersNarrowTheList() {
        OrderListAct list = openOrderList();
        // Day option 0 keeps the last week, day option 4 keeps all, and status option 4 keeps the
        // 5 cancelled orders. Each confirmed pick opens a new list activity, which next follows.
        ProductSearchTest.pick(list, R.id.rlDayFilter, 0, true);
        OrderListAct week = next(list, OrderListAct.class);
        assertEquals("最近一周", ProductSearchTest.text(week, R.id.tvByDay));
        assertEquals("共1条结果", ProductSearchTest.text(week, R.id.tvResultCount));

        ProductSearchTest.pick(week, R.id.rlDayFilter, 4, true);
        OrderListAct all = next(week, OrderListAct.class);
        assertEquals("共28条结果", ProductSearchTest.text(all, R.id.tvResultCount));

        ProductSearchTest.pick(all, R.id.rlStatusFilter, 4, true);
        OrderListAct cancelled = next(all, OrderListAct.class);
        assertEquals("共5条结果", ProductSearchTest.text(cancelled, R.id.tvResultCount));
        assertEquals(cancelled.getString(R.string.order_status_6), rowText(cancelled, 4, R.id.tvOrderStatus));
    }

    @Test
    public void bookedOrderOpensAndCancels() {
        OrderListAct list = openOrderList();
        // Row 0 is a booked order, so its form shows the cancel button.
        ProductSearchTest.list(list).performItemClick(null, 0, 0);
        OrderAct order = next(list, OrderAct.class);
        assertEquals("D0000000001", ((TextView) order.findViewById(R.id.tvOrderNo)).getText().toString());
        assertEquals("成人(1000.00*1)", ((TextView) order.findViewById(R.id.tvPrice)).getText().toString());
        assertEquals(View.VISIBLE, order.findViewById(R.id.btnCancelOrder).getVisibility());
        // Cancelling, then confirming the done message, reopens the order list with row 0 now
        // cancelled.
        order.findViewById(R.id.btnCancelOrder).performClick();
        idle();
        confirm(order, R.string.order_cancel_done);
        OrderListAct refreshed = next(order, OrderListAct.class);
        assertEquals(refreshed.getString(R.string.order_status_6), rowText(refreshed, 0, R.id.tvOrderStatus));
    }

    @Test
    public void onlyBookedOrdersOfferCancel() {
        OrderListAct list = openOrderList();
        // Row 1 has status order_status_2, so its form hides the cancel button.
        ProductSearchTest.list(list).performItemClick(null, 1, 1);
        OrderAct order = next(list, OrderAct.class);
        assertEquals(order.getString(R.string.order_status_2), ((TextView) order.findViewById(R.id.tvStatus)).getText().toString());
        assertEquals(View.GONE, order.findViewById(R.id.btnCancelOrder).getVisibility());
        // Calling the handler directly, although the button is hidden, must show the refusal
        // message and start no screen.
        order.onCancelOrder(null);
        idle();
        assertEquals("订单不能取消", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNull(shadowOf(order).getNextStartedActivity());
    }
}
