/*
 * Checks the growth screen, the growth tree web page, the profile form and the certificate list
 * against the stub school server, all reached from the Mine tab of the default page. One default
 * page, held in page, is built on first use and reused for later entries, so a test can see the
 * Mine tab react to what another screen saved. openFromMine clicks an entry and returns the intent
 * that click started; the test builds the target activity from it itself. Lists are driven with
 * synthetic touch drags that trigger refresh or the next page, and some tests post straight to the
 * server to add data or read state. The screen size is pinned so list heights and drag distances
 * stay the same.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.androidquery.util.AQUtility;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.FragmentPageActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.growth.GrowthManageActivity;
import com.weldemex.kuozhi.ui.growth.GrowthTreeActivity;
import com.weldemex.kuozhi.ui.reward.RewradManageActivity;
import com.weldemex.kuozhi.util.CommonValidate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Scanner;

import stub.SchoolServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Growth, the growth tree, the profile form and the certificates. */
@Config(qualifiers = "w480dp-h800dp")
public class GrowthAndProfileTest extends StubServerTest {

    /**
     * Null until openFromMine first runs; JUnit builds a new test instance per test, so every test
     * starts without one.
     */
    private CngoDefaultPageActivity page;

    private void logIn(String user) throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", login::isFinishing);
    }

    /** Clicks that entry of the Mine tab and answers the intent it starts. */
    private Intent openFromMine(int entry) {
        if (page == null) {
            page = Robolectric.buildActivity(CngoDefaultPageActivity.class).setup().get();
            page.findViewById(R.id.cngo_default_page_tab_mine).performClick();
            // Lets the tab switch finish before any of its entries is clicked.
            ShadowLooper.idleMainLooper();
        }
        page.findViewById(entry).performClick();
        // Robolectric does not launch the started activity; the intent is taken off the queue and
        // returned.
        return Shadows.shadowOf(page).getNextStartedActivity();
    }

    private FragmentPageActivity openFragment(int entry) {
        return Robolectric.buildActivity(FragmentPageActivity.class, openFromMine(entry)).setup().get();
    }

    /** A test's own request to the school server as the logged-in user. */
    private String post(String path) throws Exception {
        // Sends the logged-in user's token as a header, as the app's requests are expected to.
        HttpURLConnection c = (HttpURLConnection) new URL(app.schoolHost + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty("token", app.token);
        // The \A delimiter makes Scanner return the whole body as one token; an empty body returns
        // "".
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            return s.hasNext() ? s.next() : "";
        }
    }

    /** Drags the list down from its top (refresh) or up from its bottom (next page) and lets go. */
    private void pull(PullToRefreshBase<?> v, boolean down) {
        int h = v.getRefreshableView().getHeight();
        // A downward drag runs from y 10 to 700, a 690 pixel pull of the header; an upward one
        // mirrors it from 10 pixels above the bottom.
        int[] ys = down ? new int[]{10, 60, 70, 700} : new int[]{h - 10, h - 60, h - 70, h - 700};
        // All events share one timestamp, and the finger is lifted at the last position.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, ys[0], 0));
        for (int i = 1; i < 4; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, ys[i], 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, ys[3], 0));
    }

    /** Shows that row of the list, as a scroll would, and lays the list out again. */
    private void scrollTo(AbsListView list, int position) {
        list.setSelection(position);
        // setSelection alone does not lay the list out again; measuring and laying it out at its
        // current size moves the visible rows so the pull starts at the right end.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void growthShowsPointsStageAndPagedRecordsAndCountsAShare() throws Exception {
        logIn("student");
        // Ten shares at 2 points each, plus the 5-point registration record, give the 25 points
        // and 11 records checked below.
        for (int i = 0; i < 10; i++) {
            post("User/AddGrowthBySharedCourse?type=classroom&title=R" + i);
        }
        GrowthManageActivity growth = Robolectric.buildActivity(GrowthManageActivity.class,
                openFromMine(R.id.mine_fragment_growth_tv)).setup().get();
        final PullToRefreshBase<?> widget = (PullToRefreshBase<?>) growth.findViewById(R.id.growthman_list_rg);
        final AbsListView grid = (AbsListView) widget.getRefreshableView();
        final TextView points = (TextView) growth.findViewById(R.id.rewardman_myreward_tv);
        final TextView stage = (TextView) growth.findViewById(R.id.rewardman_myaccount_tv);
        // The first page holds ten records; the stage label is checked together with the points.
        waitFor("first page", () -> grid.getCount() == 10 && "幼苗".equals(stage.getText().toString())
                && "25".equals(points.getText().toString()));
        assertEquals("+2", text(grid.getAdapter().getView(0, null, grid), R.id.growth_item_num_tv));

        // With row 9 visible, the upward pull asks for the next page, which holds just the oldest
        // record, registration with +5.
        scrollTo(grid, 9);
        pull(widget, false);
        waitFor("second page", () -> grid.getCount() == 11);
        View last = grid.getAdapter().getView(10, null, grid);
        assertEquals("注册成功", text(last, R.id.growth_item_title_tv));
        assertEquals("+5", text(last, R.id.growth_item_num_tv));

        final CngoCoursePaperActivity course = Robolectric.buildActivity(CngoCoursePaperActivity.class,
                new Intent().putExtra("courseId", 1)).setup().get();
        waitFor("course", () -> course.getCourseResult() != null);
        course.findViewById(R.id.cngo_course_share_rl).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 3, 3);
        // The share adds 2 points on the server, taking the total from 25 to 27.
        waitFor("share", () -> "分享成功".equals(toast()) && post("User/getgrowthPoint").contains("\"27\""));
        // Records every value the points text takes from here on, each followed by a space.
        final StringBuilder counted = new StringBuilder();
        points.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence t, int s, int c, int a) {
            }

            public void onTextChanged(CharSequence t, int s, int b, int c) {
            }

            public void afterTextChanged(Editable t) {
                counted.append(t).append(' ');
            }
        });
        scrollTo(grid, 0);
        pull(widget, true);
        // A pull-down refresh reloads the first page; the newest record is now the course share.
        waitFor("refresh", () -> grid.getCount() == 10
                && "Java 入门".equals(text(grid.getAdapter().getView(0, null, grid), R.id.growth_item_subtitle_tv)));
        waitFor("points", () -> counted.toString().endsWith(" 27 "));
        // The points text must first be reset to 0, then pass through one or more values, ending
        // at 27.
        assertTrue(counted.toString(), counted.toString().matches("0 (\\d+ )+27 "));
        screenshot(growth, "growth");
    }

    @Test
    public void growthTreeShowsTitledPageAndMovesOnAfterItsTime() throws Exception {
        logIn("student");
        Intent intent = openFromMine(R.id.mine_fragment_growthtree_tv);
        GrowthTreeActivity tree = Robolectric.buildActivity(GrowthTreeActivity.class, intent).setup().get();
        assertEquals("成长树", tree.getTitle().toString());
        // The title comes from the intent's title extra, and the web view loads the server's
        // growth tree page.
        assertEquals(app.host + "/growthTree", Shadows.shadowOf((WebView) tree.findViewById(R.id.about_content)).getLastLoadedUrl());

        // Without a title extra the activity shows the title the page reports; timetoturn of 1
        // makes it finish and start the reward screen once its time is up.
        intent.removeExtra("title");
        final GrowthTreeActivity timed = Robolectric.buildActivity(GrowthTreeActivity.class,
                intent.putExtra("timetoturn", 1)).setup().get();
        WebView web = (WebView) timed.findViewById(R.id.about_content);
        Shadows.shadowOf(web).getWebChromeClient().onReceivedTitle(web, "我的成长树");
        assertEquals("我的成长树", timed.getTitle().toString());
        waitFor("move on", timed::isFinishing);
        assertEquals(RewradManageActivity.class.getName(),
                Shadows.shadowOf(timed).getNextStartedActivity().getComponent().getClassName());

        // Leaving by the back key, or by the home menu item, finishes the activity before its
        // timer fires.
        GrowthTreeActivity back = Robolectric.buildActivity(GrowthTreeActivity.class, intent).setup().get();
        back.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(back.isFinishing());
        ActivityController<GrowthTreeActivity> up = Robolectric.buildActivity(GrowthTreeActivity.class, intent).setup();
        Shadows.shadowOf(up.get()).clickMenuItem(android.R.id.home);
        up.pause().stop().destroy();
        // Waits past the timer and runs the main looper, then checks that the activity left by
        // back started nothing.
        Thread.sleep(1300);
        ShadowLooper.idleMainLooper();
        assertNull(Shadows.shadowOf(back).getNextStartedActivity());
    }

    @Test
    public void profileFillsChecksAndSavesTheForm() throws Exception {
        logIn("student");
        FragmentPageActivity form = openFragment(R.id.mine_fragment_baseinfo_tv);
        final EditText name = (EditText) form.findViewById(R.id.baseinfo_name_edt);
        // The form fills asynchronously from the school server, so the name field is polled.
        waitFor("profile", () -> "张小明".equals(name.getText().toString()));
        assertEquals("城南中学", text(form, R.id.baseinfo_schoolname_edt));
        assertEquals("高三二班", text(form, R.id.baseinfo_majorname_edt));
        RadioButton female = (RadioButton) form.findViewById(R.id.rb_baseinfofemale_btn);
        assertFalse(female.isChecked());

        form.findViewById(R.id.baseinfo_leavetime_edt).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month index 2 is written into the field as 03.
        picker.updateDate(2016, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("2016-03-05", text(form, R.id.baseinfo_leavetime_edt));

        View submit = form.findViewById(R.id.baseinfo_sumbit_btn);
        EditText idcard = (EditText) form.findViewById(R.id.baseinfo_cardid_edt);
        EditText mobile = (EditText) form.findViewById(R.id.baseinfo_phonenum_edt);
        // Each submit reports only the first failing field, in the order name, ID card, mobile.
        name.setText("");
        submit.performClick();
        assertEquals("请输入姓名!", toast());
        name.setText("张小明");
        // An 18-digit number whose last character is 1 is refused, while the same number ending in
        // X is accepted.
        idcard.setText("110105194912310021");
        submit.performClick();
        assertEquals("请输入正确的身份证号!", toast());
        idcard.setText("11010519491231002X");
        // Ten digits are too few for a mobile number.
        mobile.setText("1381234567");
        submit.performClick();
        assertEquals("请输入正确的手机号!", toast());

        mobile.setText("13812345678");
        female.setChecked(true);
        ((EditText) form.findViewById(R.id.baseinfo_signature_edt)).setText("每天进步一点点");
        submit.performClick();
        // After a successful save, the Mine tab's signature and app.loginUser both carry the new
        // signature.
        final TextView signature = (TextView) page.findViewById(R.id.mine_fragment_signature_tv);
        waitFor("saved", () -> "每天进步一点点".equals(signature.getText().toString()));
        assertEquals("每天进步一点点", app.loginUser.signature);

        // Reopening the form reads the saved values back from the server.
        FragmentPageActivity again = openFragment(R.id.mine_fragment_baseinfo_tv);
        final RadioButton femaleAgain = (RadioButton) again.findViewById(R.id.rb_baseinfofemale_btn);
        waitFor("saved profile", femaleAgain::isChecked);
        assertEquals("2016-03-05", text(again, R.id.baseinfo_leavetime_edt));
        assertEquals("13812345678", text(again, R.id.baseinfo_phonenum_edt));
        screenshot(again, "profile");

        ((EditText) again.findViewById(R.id.baseinfo_name_edt)).setText(" ");
        again.findViewById(R.id.baseinfo_sumbit_btn).performClick();
        waitFor("refusal", () -> "提交失败！请重新尝试！!".equals(toast()));
    }

    @Test
    public void profileReplyThatIsNoProfileLeavesTheFormEmpty() throws Exception {
        logIn("student");
        Intent intent = openFromMine(R.id.mine_fragment_baseinfo_tv);
        // Points the school host at the growth tree page; the trailing ? turns the profile request
        // path into a query string, so the reply is not a profile.
        app.schoolHost = app.host + "/growthTree?";
        // An error raised inside an AQuery callback is rethrown as an AssertionError so it fails
        // the test; the handler is cleared in finally so later tests are not affected.
        AQUtility.setExceptionHandler((t, e) -> {
            throw new AssertionError(e);
        });
        try {
            FragmentPageActivity form = Robolectric.buildActivity(FragmentPageActivity.class, intent).setup().get();
            // The profile fragment logs under MyBaseInfo when the reply arrives; the form must
            // then stay empty.
            waitFor("reply", () -> !ShadowLog.getLogsForTag("MyBaseInfo").isEmpty());
            assertEquals("", text(form, R.id.baseinfo_name_edt));
        } finally {
            AQUtility.setExceptionHandler(null);
        }
    }

    @Test
    public void profileWithoutLogInOpensLogIn() {
        // Opens the profile fragment directly with no logged-in user; the activity must send the
        // user to log in.
        Intent intent = new Intent().putExtra("fragment", "MyBaseInfoFragment").putExtra("title", "个人信息");
        FragmentPageActivity form = Robolectric.buildActivity(FragmentPageActivity.class, intent).setup().get();
        assertEquals(LoginActivity.class.getName(),
                Shadows.shadowOf(form).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void idCardAndMobileRules() {
        // Valid 18-digit and 15-digit numbers yield an empty message; a 17-digit number or a wrong
        // final character yields a non-empty one.
        assertEquals("", CommonValidate.IDCardValidate("11010519491231002X"));
        assertEquals("", CommonValidate.IDCardValidate("110105491231002"));
        assertNotEquals("", CommonValidate.IDCardValidate("11010519491231002"));
        assertNotEquals("", CommonValidate.IDCardValidate("110105194912310021"));
        // A mobile number needs eleven digits, and a leading 2 is refused.
        assertTrue(CommonValidate.MobileValidate("13812345678"));
        assertFalse(CommonValidate.MobileValidate("1381234567"));
        assertFalse(CommonValidate.MobileValidate("23812345678"));
    }

    @Test
    public void certificatesShowRefreshAndTellTheTappedOne() throws Exception {
        logIn("student");
        FragmentPageActivity list = openFragment(R.id.mine_fragment_certificate_tv);
        final PullToRefreshBase<?> widget = (PullToRefreshBase<?>) list.findViewById(R.id.certificate_list_Rw);
        final AbsListView rows = (AbsListView) widget.getRefreshableView();
        // The certificate list for this user has four rows.
        waitFor("certificates", () -> rows.getCount() == 4);
        final View row = rows.getAdapter().getView(1, null, rows);
        assertEquals("Java 入门结业证书", text(row, R.id.certificate_list_item_title));
        // The picture loads asynchronously after the row is built.
        waitFor("picture", () -> ((ImageView) row.findViewById(R.id.certificate_list_item_pic)).getDrawable() != null);
        screenshot(list, "certificates");

        pull(widget, true);
        // The pull sets the widget refreshing at once, and the reload clears it again without
        // changing the count.
        assertTrue(widget.isRefreshing());
        waitFor("refresh", () -> !widget.isRefreshing());
        assertEquals(4, rows.getCount());

        // The view passed is row 1's, but the popup follows position 2 and shows that certificate.
        rows.performItemClick(row, 2, 2);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("英语口语合格证", text(popup.getWindow().getDecorView(), R.id.popup_dialog_title_tv));
        assertEquals("通过英语口语入门测验。", text(popup.getWindow().getDecorView(), R.id.popup_dialog_message_tv));
    }

    @Test
    public void certificatesPullUpAddsTheNextPage() throws Exception {
        JsonObject seed = JsonParser.parseString(new String(Files.readAllBytes(new File("stubs/school.json").toPath()), "UTF-8")).getAsJsonObject();
        JsonArray all = seed.getAsJsonArray("certificates");
        // Adds nine copies of the second seed certificate, titled 3 to 11, so the list runs past
        // one page.
        for (int id = 3; id <= 11; id++) {
            JsonObject c = all.get(1).getAsJsonObject().deepCopy();
            c.addProperty("title", "证书 " + id);
            all.add(c);
        }
        File file = new File("target", "certificates-seed.json");
        Files.write(file.toPath(), seed.toString().getBytes("UTF-8"));
        // The property is set only around the SchoolServer constructor call; port 0 lets the
        // system pick a free port, which getPort reports.
        System.setProperty("school.data", file.getPath());
        server.stop();
        server = new SchoolServer(0);
        System.clearProperty("school.data");
        server.start();
        app.schoolHost = "http://localhost:" + server.getPort() + "/mapi_v2/";
        logIn("student");
        FragmentPageActivity list = openFragment(R.id.mine_fragment_certificate_tv);
        PullToRefreshBase<?> widget = (PullToRefreshBase<?>) list.findViewById(R.id.certificate_list_Rw);
        AbsListView rows = (AbsListView) widget.getRefreshableView();
        // The first page holds twelve rows, and pulling up from the last one adds a thirteenth.
        waitFor("first page", () -> rows.getCount() == 12);
        scrollTo(rows, 11);
        pull(widget, false);
        waitFor("second page", () -> !widget.isRefreshing() && rows.getCount() == 13);
        assertEquals("证书 11", text(rows.getAdapter().getView(11, null, rows), R.id.certificate_list_item_title));
    }

    @Test
    public void noCertificatesShowsEmptyText() throws Exception {
        logIn("lily");
        FragmentPageActivity list = openFragment(R.id.mine_fragment_certificate_tv);
        final AbsListView rows = (AbsListView) ((PullToRefreshBase<?>) list.findViewById(R.id.certificate_list_Rw)).getRefreshableView();
        // This user has no certificates, so the list's empty view becomes visible.
        waitFor("empty list", () -> rows.getEmptyView() != null && rows.getEmptyView().getVisibility() == View.VISIBLE);
        assertEquals("暂无认证", ((TextView) rows.getEmptyView()).getText().toString());
    }
}
