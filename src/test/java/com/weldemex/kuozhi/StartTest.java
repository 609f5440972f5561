/*
 * Walks the first launch end to end. It checks the start screen's log-in and register buttons,
 * logs in as the stub's student through the log-in activity that the start screen starts for a
 * result, and then follows the hand-over to the home activity. The test ends when that activity
 * has filled its banner pager, announcement list and category grid from the server. Every wait
 * goes through StubServerTest.waitFor, which idles the main looper while the replies arrive on
 * background threads.
 */
package com.weldemex.kuozhi;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.common.CngoLoginActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start: the log-in screen, a log-in with the stub's student, then the home page. */
public class StartTest extends StubServerTest {

    @Test
    public void startShowsLoginThenHomeWithServerData() throws Exception {
        CngoLoginActivity start = Robolectric.buildActivity(CngoLoginActivity.class).setup().get();
        assertEquals(View.VISIBLE, start.findViewById(R.id.cngo_login_btn).getVisibility());
        assertEquals(View.VISIBLE, start.findViewById(R.id.cngo_registr_btn).getVisibility());
        screenshot(start, "start");

        start.findViewById(R.id.cngo_login_btn).performClick();
        // The log-in activity must be built from this intent so that its result goes back to the
        // start screen.
        Intent loginIntent = Shadows.shadowOf(start).getNextStartedActivityForResult().intent;
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText("student");
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        // A finished log-in leaves the user on the app object and closes the start screen, whose
        // next started activity is the home page.
        assertEquals("小明同学", app.loginUser.nickname);
        assertTrue(start.isFinishing());

        Intent home = Shadows.shadowOf(start).getNextStartedActivity();
        assertEquals(CngoDefaultPageActivity.class.getName(), home.getComponent().getClassName());
        final CngoDefaultPageActivity page = Robolectric.buildActivity(CngoDefaultPageActivity.class, home).setup().get();
        final ViewPager banners = (ViewPager) page.findViewById(R.id.index_school_banner);
        final ListView announcements = (ListView) page.findViewById(R.id.index_tongzhi_tv);
        final GridView categories = (GridView) page.findViewById(R.id.index_category_gridview);
        // Each adapter is set only when its reply has been handled, so three non-null adapters
        // mean all three requests have been answered.
        waitFor("home data", new Callable<Boolean>() {
            public Boolean call() {
                return banners.getAdapter() != null && announcements.getAdapter() != null
                        && categories.getAdapter() != null;
            }
        });
        // The seed data has two banners and two announcements.
        assertEquals(2, banners.getAdapter().getCount());
        assertEquals(2, announcements.getAdapter().getCount());
        // the three recommended categories and the "all categories" cell
        assertEquals(4, categories.getAdapter().getCount());
        screenshot(page, "home");
    }
}
