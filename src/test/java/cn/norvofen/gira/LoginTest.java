/*
 * Drives the login screen and the home buttons through Robolectric, against the replacement server
 * that the base class starts. loginWith fills both fields, taps the login button and idles the
 * main looper, so that the task's result has been handled before anything is asserted. lastMessage
 * reads only the newest alert dialog, so each check sees the message of the step just run. The
 * tests cover the stored user id after a good login, logout from the search screen, the way back
 * from other screens, and each login error.
 */
package cn.norvofen.gira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import cn.norvofen.gira.act.LoginAct;
import cn.norvofen.gira.act.OrderListAct;
import cn.norvofen.gira.act.ProductAct;
import cn.norvofen.gira.act.ProductSearchListAct;
import cn.norvofen.gira.act.ProviderSearchListAct;
import cn.norvofen.gira.act.SearchProductAct;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class LoginTest extends AppTestBase {

    private static LoginAct loginWith(String user, String password) {
        LoginAct act = Robolectric.buildActivity(LoginAct.class).setup().get();
        ((EditText) act.findViewById(R.id.etUserName)).setText(user);
        ((EditText) act.findViewById(R.id.etPassword)).setText(password);
        act.findViewById(R.id.btnLogin).performClick();
        // Runs the task's posted result, so its dialog or stored preference is in place when the
        // caller checks.
        idle();
        return act;
    }

    private static String lastMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void loginStoresUserAndShowsProviderButton() {
        // The replacement takes a login only over https.
        LoginAct act = loginWith("zhangsan", "123456");
        // A good login stores the returned user id, "1" for this user, under login_user_id.
        assertEquals("1", PreferenceManager.getDefaultSharedPreferences(act).getString("login_user_id", null));
        SearchProductAct search = next(act, SearchProductAct.class);
        assertEquals(View.VISIBLE, search.findViewById(R.id.btnProvider).getVisibility());
    }

    @Test
    public void homeOnSearchScreenLogsOut() {
        login("1");
        SearchProductAct act = Robolectric.buildActivity(SearchProductAct.class).setup().get();
        act.onHome(null);
        assertNull(PreferenceManager.getDefaultSharedPreferences(act).getString("login_user_id", null));
        next(act, LoginAct.class);
    }

    @Test
    public void homeOnOtherScreensReturnsToSearchScreen() throws Exception {
        // Each class must have a public onHome(View), found by reflection so that one loop checks
        // all four. The search screen must be started with FLAG_ACTIVITY_CLEAR_TOP and no other
        // flag.
        for (Class<? extends Activity> type : Arrays.asList(ProductSearchListAct.class, ProductAct.class,
                OrderListAct.class, ProviderSearchListAct.class)) {
            Activity act = Robolectric.buildActivity(type).setup().get();
            type.getMethod("onHome", View.class).invoke(act, (View) null);
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next(act, SearchProductAct.class).getIntent().getFlags());
        }
    }

    @Test
    public void emptyFieldsWrongPasswordAndNoServerEachGiveTheirMessage() {
        LoginAct act = loginWith("", "123456");
        assertEquals(act.getString(R.string.error_username_empty), lastMessage());
        loginWith("zhangsan", "");
        assertEquals(act.getString(R.string.error_password_empty), lastMessage());
        loginWith("zhangsan", "wrong");
        assertEquals("用户名或密码错误", lastMessage());
        // With the server stopped, the same valid login fails and must be reported as a network
        // failure, not as a wrong password.
        server.stop();
        loginWith("zhangsan", "123456");
        assertEquals(act.getString(R.string.error_network_failure), lastMessage());
    }
}
