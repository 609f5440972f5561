/*
 * Robolectric tests that build the main tabbed activity against the stub school server and drive
 * it the way a user would: clicking tabs, grid cells and list rows, dragging lists and logging in
 * through the log-in screen. Every test calls open() first, which stores the activity in page; the
 * view, tabView, tab, list and next helpers all read that field, so none of them may run before
 * it. Asynchronous replies are awaited with the inherited waitFor, which idles the main looper
 * between polls. Tests that need other data change a copy of the seed file and restart the server
 * with reseed before they open the page.
 */
package com.weldemex.kuozhi;

import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.growth.GrowthTreeActivity;
import com.weldemex.kuozhi.ui.widget.RefreshListWidget;
import com.weldemex.listener.ResultCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import stub.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main page: home, the course and classroom lists, my courses, Mine and the tab bar. */
@Config(qualifiers = "w480dp-h800dp")
public class MainPageTest extends StubServerTest {

    /**
     * Pull-to-refresh widget of the courses tab, which is tab index 1; list() and pull() look it
     * up by this id.
     */
    private static final int FOUND = R.id.found_fragment_list;
    /**
     * Set by open() and null until then; every view lookup below goes through it.
     */
    private CngoDefaultPageActivity page;

    @Test
    public void homeShowsBannersAnnouncementsCategoriesAndScrollsEvery4s() throws Exception {
        open();
        ViewPager banners = view(R.id.index_school_banner);
        AdapterView<?> grid = view(R.id.index_category_gridview);
        ListView notes = view(R.id.index_tongzhi_tv);
        // shown reports the row at the list's vertical middle. Seeing item 1 there marks the first
        // automatic scroll, and seeing item 0 again marks the next one.
        waitFor("first scroll", () -> shown(notes) == 1);
        long first = System.currentTimeMillis();
        waitFor("second scroll", () -> shown(notes) == 0);
        // Requiring more than 3500 ms between the two observations leaves some margin below the 4
        // s period for the polling steps.
        assertTrue(System.currentTimeMillis() - first > 3500);
        // drawn checks for a loaded drawable. For a grid cell, which is not itself an ImageView,
        // it looks up the cell's image view.
        waitFor("pictures", () -> banners.getChildCount() == 2 && grid.getChildCount() == 4
                && drawn(banners.getChildAt(0)) && drawn(banners.getChildAt(1)) && drawn(grid.getChildAt(0)) && drawn(grid.getChildAt(3)));
        // After the list has scrolled back, row 0 is the first announcement again.
        assertEquals("新课上线：Java 入门，点此查看", ((TextView) notes.getChildAt(0).findViewById(R.id.index_tongzhi_list_item_tv)).getText());
        screenshot(page, "main_home");
    }

    @Test
    public void announcementOpensItsPageOrShowsItsText() throws Exception {
        open();
        ListView notes = view(R.id.index_tongzhi_tv);
        waitFor("announcements", () -> notes.getAdapter() != null);
        // A null view is enough for performItemClick, which calls the item-click listener for
        // position 0 directly. The first announcement carries a link, so it starts the web page
        // activity.
        notes.performItemClick(null, 0, 0);
        Intent article = next(GrowthTreeActivity.class);
        assertEquals("新课上线：Java 入门，点此查看", article.getStringExtra("title"));
        assertTrue(article.getStringExtra("url").endsWith("/mapi_v2/School/getShradCourseUrl?courseId=1"));
        // Building the started activity from the captured intent checks that the link really
        // reaches its WebView.
        GrowthTreeActivity web = Robolectric.buildActivity(GrowthTreeActivity.class, article).setup().get();
        assertEquals(article.getStringExtra("url"), shadowOf((WebView) web.findViewById(R.id.about_content)).getLastLoadedUrl());
        // The second announcement has no link. It shows its text in a dialog and starts nothing,
        // which the assertNull below confirms.
        notes.performItemClick(null, 1, 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("本周六晚八点职业规划直播，欢迎参加", ((TextView) dialog.findViewById(R.id.popup_dialog_message_tv)).getText());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void categoryCellsAndCourseEntryShowFoundCourses() throws Exception {
        open();
        AdapterView<?> grid = view(R.id.index_category_gridview);
        waitFor("categories", () -> grid.getChildCount() == 4);
        // A category cell switches to the courses tab, so radio button 1 becomes checked, and that
        // tab lists the category's two courses.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ListView list = list(FOUND, 2);
        assertTrue(((RadioButton) tabView(1)).isChecked());
        // ListView positions count header views, so the first course sits at
        // getHeaderViewsCount(), and the next position is the second course, whose id is 2.
        assertEquals("Java 入门", ((Course) list.getItemAtPosition(list.getHeaderViewsCount())).title);
        screenshot(page, "main_found");
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertEquals(2, next(CngoCoursePaperActivity.class).getIntExtra("courseId", 0));
        // The grid lives on the home tab, so the test returns there before each further click.
        tab(0);
        grid.performItemClick(grid.getChildAt(3), 3, 3);
        list(FOUND, 4);
        tab(0);
        view(R.id.index_learn_course_rl).performClick();
        list(FOUND, 4);
    }

    @Test
    public void classroomEntryListsClassroomsAndOpensOne() throws Exception {
        open();
        // The classroom entry switches to tab 2 and lists two classrooms.
        view(R.id.index_learn_classroom_rl).performClick();
        ListView list = list(R.id.class_room_fragment_list, 2);
        assertTrue(((RadioButton) tabView(2)).isChecked());
        // Waits for the first data row's picture, skipping the header views, before the screenshot
        // is taken.
        waitFor("pictures", () -> drawn(list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.classroom_list_pic)));
        screenshot(page, "main_classroom");
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        assertEquals(1, next(ClassroomActivity.class).getIntExtra("classroomId", 0));
    }

    @Test
    public void pagingLoadsTenMoreOnPullUpUntilTotalAndPullDownStartsOver() throws Exception {
        JsonObject seed = seed();
        JsonArray courses = seed.getAsJsonArray("courses");
        // Adds ids 5 to 23 to the seed's four courses, for 23 in all. That fills pages of 10, 10
        // and 3.
        for (int id = 5; id <= 23; id++) {
            // Each added course is a deep copy of course index 3, so later edits leave the
            // template and the other copies unchanged.
            JsonObject c = courses.get(3).getAsJsonObject().deepCopy();
            c.addProperty("id", id);
            c.addProperty("title", "课程 " + id);
            c.add("lessons", new JsonArray());
            courses.add(c);
        }
        reseed(seed);
        open();
        tab(1);
        ListView list = list(FOUND, 10);
        RefreshListWidget widget = view(FOUND);
        assertEquals(Mode.BOTH, widget.getMode());
        pull(widget, false);
        list(FOUND, 20);
        assertEquals(Mode.BOTH, widget.getMode());
        pull(widget, false);
        list(FOUND, 23);
        // Once the last page has arrived, the widget allows only pull-down, which stops any
        // further pull-up. Pulling down reloads page one and restores both directions.
        assertEquals(Mode.PULL_FROM_START, widget.getMode());
        pull(widget, true);
        list(FOUND, 10);
        assertEquals(Mode.BOTH, widget.getMode());
        assertEquals("Java 入门", ((Course) list.getItemAtPosition(list.getHeaderViewsCount())).title);
    }

    @Test
    public void emptyRepliesShowDefaultBannerAndEmptyTexts() throws Exception {
        JsonObject seed = seed();
        // Empties every list that the home page and the tabs read from.
        for (String key : new String[]{"banners", "announcements", "categories", "courses", "classrooms"}) {
            seed.add(key, new JsonArray());
        }
        reseed(seed);
        // Logging in before open() makes the my-courses tab show its no-courses text instead of
        // the log-in prompt checked in the next test.
        logIn(new Intent(app, LoginActivity.class), "student");
        open();
        ViewPager banners = view(R.id.index_school_banner);
        // With no banners, the pager still shows one default page.
        waitFor("default banner", () -> banners.getChildCount() == 1 && drawn(banners.getChildAt(0)));
        assertEquals(1, banners.getAdapter().getCount());
        // Empty announcements and categories leave these adapters unset rather than empty.
        assertNull(((ListView) view(R.id.index_tongzhi_tv)).getAdapter());
        assertNull(((AdapterView<?>) view(R.id.index_category_gridview)).getAdapter());
        tab(1);
        RefreshListWidget found = view(FOUND);
        // An empty first page leaves the widget in pull-from-start mode, so that mode is the sign
        // that the reply has arrived.
        waitFor("no courses", () -> found.getMode() == Mode.PULL_FROM_START);
        assertEquals("暂无课程", ((TextView) found.getRefreshableView().getEmptyView()).getText());
        tab(2);
        RefreshListWidget rooms = view(R.id.class_room_fragment_list);
        waitFor("no classrooms", () -> rooms.getMode() == Mode.PULL_FROM_START);
        assertEquals("暂无班级", ((TextView) rooms.getRefreshableView().getEmptyView()).getText());
        tab(3);
        TextView empty = view(R.id.school_room_fragment_empty_tv);
        waitFor("no learning courses", () -> empty.getVisibility() == View.VISIBLE);
        assertEquals("暂无在学课程", empty.getText());
    }

    @Test
    public void schoolRoomShowsMyCoursesAfterLogInAndOnPullDown() throws Exception {
        open();
        tab(3);
        View login = view(R.id.school_room_fragment_login_btn);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("登录后查看在学课程", ((TextView) view(R.id.school_room_fragment_empty_tv)).getText());
        login.performClick();
        // The tab starts the log-in screen for a result. Its intent is passed on so that the
        // log-in returns to this page.
        logIn(shadowOf(page).getNextStartedActivityForResult().intent, "lily");
        ListView list = view(R.id.learning_courses_pullrefreshswipe);
        waitFor("my courses", () -> rows(list) == 1);
        assertEquals(View.GONE, login.getVisibility());
        screenshot(page, "main_schoolroom");
        // Pays for course 4 as the logged-in user through the page's own request path, so the
        // server now lists a second course. The pull-down below fetches it.
        post("Order/payCourse", "courseId", "4");
        pull(list, true);
        waitFor("refreshed courses", () -> rows(list) == 2);
        // The newly paid course is the second data row.
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        assertEquals(4, next(CngoCoursePaperActivity.class).getIntExtra("courseId", 0));
    }

    @Test
    public void mineShowsTheUserAfterLogInAndOpensItsEntries() throws Exception {
        open();
        tab(4);
        View login = view(R.id.mine_fragment_login_btn);
        assertEquals(View.GONE, view(R.id.mine_fragment_user_ll).getVisibility());
        // While logged out, the reward entry starts the log-in screen for a result instead of its
        // own page.
        view(R.id.mine_fragment_reward_tv).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivityForResult().intent.getComponent().getClassName());
        login.performClick();
        logIn(shadowOf(page).getNextStartedActivityForResult().intent, "student");
        waitFor("avatar", () -> drawn(view(R.id.mine_fragment_avatar_iv)));
        assertEquals(View.GONE, login.getVisibility());
        assertEquals("小明同学", ((TextView) view(R.id.mine_fragment_nickname_tv)).getText());
        assertEquals("好好学习，天天向上", ((TextView) view(R.id.mine_fragment_signature_tv)).getText());
        screenshot(page, "main_mine");
        // Each entry is paired with the expected "simple class name + extra" of the activity it
        // starts. The growth tree link depends on app.host, which holds the server's current port.
        int[] entries = {R.id.mine_fragment_baseinfo_tv, R.id.mine_fragment_certificate_tv, R.id.mine_fragment_paysecurity_tv,
                R.id.mine_fragment_growth_tv, R.id.mine_fragment_growthtree_tv, R.id.mine_fragment_reward_tv};
        String[] opened = {"FragmentPageActivity MyBaseInfoFragment", "FragmentPageActivity certificatelistFragment",
                "FragmentPageActivity PaySecurityFragment", "GrowthManageActivity null",
                "GrowthTreeActivity " + app.host + "/growthTree", "RewradManageActivity null"};
        for (int i = 0; i < entries.length; i++) {
            view(entries[i]).performClick();
            Intent in = shadowOf(page).getNextStartedActivity();
            // The greedy pattern strips everything up to the last dot, for example
            // com.weldemex.kuozhi.ui.FragmentPageActivity becomes FragmentPageActivity.
            // FragmentPageActivity screens name their content in the "fragment" extra, all others
            // in "url". A missing extra prints as "null".
            String name = in.getComponent().getClassName().replaceAll(".*\\.", "");
            assertEquals(opened[i], name + " " + in.getStringExtra(name.startsWith("Fragment") ? "fragment" : "url"));
        }
    }

    @Test
    public void tabBarSwitchesBetweenTheFiveFragments() throws Exception {
        open();
        String[] names = {"IndexFragment", "FoundFragment", "ClassRoomFragment", "SchoolRoomFragment", "MineFragment"};
        // Visits 1 to 4 and ends on 0, so every tab, home included, is entered from another tab.
        for (int i : new int[]{1, 2, 3, 4, 0}) {
            tab(i);
            for (int j = 0; j < 5; j++) {
                Fragment f = page.getSupportFragmentManager().findFragmentByTag(names[j]);
                // Exactly the selected tab's fragment must be visible. A fragment that was never
                // added counts as hidden.
                assertEquals(names[j], i == j, f != null && f.isVisible());
            }
            assertEquals(((TextView) tabView(i)).getText(), page.getTitle());
        }
    }

    private void open() {
        page = Robolectric.buildActivity(CngoDefaultPageActivity.class).setup().get();
    }

    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        return (T) page.findViewById(id);
    }

    private View tabView(int i) {
        // The tab bar's children are the five tabs in order, indexes 0 to 4.
        return ((ViewGroup) view(R.id.cngo_default_page_tabs)).getChildAt(i);
    }

    private void tab(int i) throws Exception {
        tabView(i).performClick();
        // The always-true condition makes waitFor idle the main looper once, which commits the
        // fragment switch the click queued.
        waitFor("tab", () -> true);
    }

    private Intent next(Class<?> activity) {
        // Pops the next started activity. If none was started, the null intent throws in the
        // class-name check.
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals(activity.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private ListView list(int id, int count) throws Exception {
        // A tab's widget may not be inflated yet, so the view is looked up again on every poll
        // until it exists and holds exactly count data rows.
        waitFor(count + " rows", () -> view(id) != null && rows(((RefreshListWidget) view(id)).getRefreshableView()) == count);
        return ((RefreshListWidget) view(id)).getRefreshableView();
    }

    private static int rows(ListView list) {
        // A ListView adapter's count includes its header and footer views, so they are subtracted.
        // No adapter counts as zero rows.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static boolean drawn(View v) {
        // For a non-ImageView, this looks only for the category item's image view inside it.
        return ((ImageView) (v instanceof ImageView ? v : v.findViewById(R.id.index_category_item_iv))).getDrawable() != null;
    }

    /** The announcement in view, after 100 ms of its smooth scroll's frames. */
    private static int shown(ListView list) {
        // Advances the looper clock by 100 ms so that the smooth scroll's frames run before the
        // list is measured.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // Probes 5 px from the left edge at half height. It returns ListView.INVALID_POSITION (-1)
        // when no row is there.
        return list.pointToPosition(5, list.getHeight() / 2);
    }

    /**
     * Every stub user in these tests logs in with the same password. Waiting for isFinishing means
     * the log-in reply has been handled.
     */
    private void logIn(Intent intent, String name) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText(name);
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", login::isFinishing);
    }

    /** Drags the list down (pull to refresh) or up (at its end, to load more). */
    private void pull(View view, boolean down) throws Exception {
        // Accepts either a plain ListView or the refresh widget. The events always go to the view
        // that was passed in.
        ListView list = view instanceof ListView ? (ListView) view : ((RefreshListWidget) view).getRefreshableView();
        // Jumps to the first or last row so that the list sits at the edge the drag needs. The
        // waitFor after it lets that layout happen.
        list.setSelection(down ? 0 : list.getCount() - 1);
        waitFor("scrolled", () -> true);
        long t = SystemClock.uptimeMillis();
        // Ten events share one timestamp. A pull down starts at y 100 and moves eight steps of 50
        // px to 500, and the up event lands at 500. A pull up mirrors this from 500 to 100.
        float from = down ? 100 : 500;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, from, 0));
        for (int i = 1; i <= 8; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, from + (down ? 50 : -50) * i, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, from + (down ? 400 : -400), 0));
    }

    /** A request of the logged-in user, as another screen of the app makes it. */
    private void post(String path, String... params) throws Exception {
        RequestUrl url = app.bindUrl(path, true);
        url.setParams(params);
        // A one-element array, because the anonymous callback can only write through a final
        // reference.
        boolean[] done = {false};
        page.ajaxPost(url, new ResultCallback() {
            public void callback(String u, String object, AjaxStatus status) {
                // Set on any reply, failures included, so waitFor ends as soon as the server
                // answers at all.
                done[0] = true;
            }
        });
        waitFor(path, () -> done[0]);
    }

    private static JsonObject seed() throws Exception {
        // Read relative to the working directory, so tests must run from the module root.
        return JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/school.json").toPath()),
                StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private void reseed(JsonObject seed) throws Exception {
        // The changed seed is written under target and handed to the new server through a system
        // property.
        File file = new File("target", "main-page-seed.json");
        Files.write(file.toPath(), seed.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("school.data", file.getPath());
        server.stop();
        server = new SchoolServer(0);
        // The property is set only around construction, so servers built later, such as the next
        // test's, use the default seed again.
        System.clearProperty("school.data");
        server.start();
        // Port 0 gives the new server another port, so the app's three host fields are redirected
        // exactly as in startServer. @After stops this new server, because the field now refers to
        // it.
        app.domain = "localhost:" + server.getPort();
        app.host = "http://" + app.domain;
        app.schoolHost = app.host + "/mapi_v2/";
    }
}
