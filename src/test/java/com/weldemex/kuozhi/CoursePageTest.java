/*
 * Robolectric tests that drive the course page against a stub server and check what it shows,
 * which toasts and dialogs appear, which activities it starts and what the server then reports.
 * Most tests first log in through the real login screen, then call open() with a course id. The
 * later helpers all act on the shared page field that open() replaces, so they must run after an
 * open. tap(), click() and ok() idle the main looper after each action, so posted work has run
 * before the next assertion reads the views.
 */
package com.weldemex.kuozhi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.astuetz.PagerSlidingTabStrip;
import com.weldemex.kuozhi.adapter.Course.CngoCourseLessonAdapter;
import com.weldemex.kuozhi.model.Review;
import com.weldemex.kuozhi.ui.FragmentPageActivity;
import com.weldemex.kuozhi.ui.LessonActivity;
import com.weldemex.kuozhi.ui.PayCourseActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.common.RechargeActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.fragment.VideoLessonFragment;
import com.weldemex.kuozhi.ui.fragment.WebVideoLessonFragment;
import com.weldemex.kuozhi.ui.fragment.course.LiveCourseLessonsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The course page, CngoCoursePaperActivity, and its lessons tab. */
public class CoursePageTest extends StubServerTest {
    /**
     * The activity under test. open() and one test that builds it directly replace it, and every
     * view helper below looks up views in whichever page was built last.
     */
    private CngoCoursePaperActivity page;

    /**
     * Fills the real login form with the given name and a fixed password and submits it. The login
     * screen finishing is taken as the sign that log-in is done, so pages opened afterwards see
     * the signed-in user.
     */
    private void login(String name) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText(name);
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", () -> login.isFinishing());
    }

    /**
     * Builds a new page for the course id passed as the "courseId" extra, without closing any
     * earlier one. It waits until the course result is non-null so that header and tab views are
     * filled before the test reads them.
     */
    private void open(int courseId) throws Exception {
        Intent intent = new Intent(app, CngoCoursePaperActivity.class).putExtra("courseId", courseId);
        page = Robolectric.buildActivity(CngoCoursePaperActivity.class, intent).setup().get();
        waitFor("course", () -> page.getCourseResult() != null);
    }

    /**
     * Waits for two things because the list may not exist yet and may still hold a different
     * adapter while the lessons arrive. Only then is the cast safe.
     */
    private CngoCourseLessonAdapter lessons() throws Exception {
        waitFor("lessons", () -> list() != null && list().getAdapter() instanceof CngoCourseLessonAdapter);
        return (CngoCourseLessonAdapter) list().getAdapter();
    }

    private RecyclerView list() {
        return (RecyclerView) page.findViewById(R.id.list_view);
    }

    /** Taps the row at that adapter position (0 is the header). */
    private void tap(int position) {
        // The holder lookup below returns null for rows that are not laid out. So the row is first
        // scrolled into view and the looper idled so that layout runs. The second idle lets
        // whatever the click posts finish.
        list().scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        list().findViewHolderForAdapterPosition(position).itemView.performClick();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        page.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        // Searches only under the page's content view, so text inside dialogs is never matched
        // here.
        return text(page.findViewById(android.R.id.content), id);
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private Fragment video() {
        // The fragment the page adds under this tag is the one the video tests inspect. It is null
        // while nothing plays.
        return page.getSupportFragmentManager().findFragmentByTag("cngo_course_video_fragment");
    }

    private String popup() {
        // Reads the message of the most recently shown dialog, whichever activity opened it. It
        // throws if no dialog has been shown.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.popup_dialog_message_tv);
    }

    private void ok() {
        ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_ok_btn).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void idle(long ms) {
        // Advances the paused main looper's clock by ms, running the delayed tasks that fall due
        // in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void waitToast(final String text) throws Exception {
        // Only the latest toast is compared, so an earlier toast with the same text does not
        // satisfy the wait.
        waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void pageShowsCourseTabsLessonsAndReviews() throws Exception {
        login("lily");
        open(1);
        CngoCourseLessonAdapter adapter = lessons();
        final ListView reviews = (ListView) page.findViewById(R.id.course_review_lv);
        waitFor("reviews", () -> reviews.getAdapter().getCount() == 1);
        assertEquals("Java 入门", text(R.id.course_title));
        assertEquals("1人在学", text(R.id.course_student_num));
        assertEquals(View.VISIBLE, page.findViewById(R.id.course_student_num).getVisibility());
        assertEquals(5f, ((RatingBar) page.findViewById(R.id.course_student_star)).getRating(), 0);
        assertEquals("(1)", text(R.id.course_rating_num));
        ViewPager pager = (ViewPager) page.findViewById(R.id.course_info_column_pager);
        // The three tab titles are joined and checked as one string. Course 1 opens on tab 1, the
        // lessons tab, while course 3 below opens on tab 0.
        assertEquals("介绍课时评价", "" + pager.getAdapter().getPageTitle(0) + pager.getAdapter().getPageTitle(1)
                + pager.getAdapter().getPageTitle(2));
        assertEquals(1, pager.getCurrentItem());
        assertEquals(page.getResources().getColor(R.color.action_bar_bg),
                ((PagerSlidingTabStrip) page.findViewById(R.id.course_info_column_tabs)).getIndicatorColor());
        assertEquals("从零开始学 Java：语法、面向对象与常用类库。", text(R.id.course_introduction_about_tv));
        assertEquals("王老师", text(R.id.course_introduction_teachers_tv));
        // The count includes the header at position 0, so course 1 has six lesson rows.
        assertEquals(7, adapter.getItemCount());
        View row = list().findViewHolderForAdapterPosition(2).itemView;
        assertEquals("认识 Java 00:06 Java 的来历和特点", text(row, R.id.course_details_lesson_title) + " "
                + text(row, R.id.course_details_lesson_video_length) + " " + text(row, R.id.course_details_lesson_about));
        // The row at position 4 must have a background on its type view. Only its presence is
        // checked here, not what it shows.
        assertNotNull(list().findViewHolderForAdapterPosition(4).itemView
                .findViewById(R.id.course_details_lesson_type).getBackground());
        assertEquals("5.0分（1人评价）", text(R.id.course_review_rating_tv));
        assertEquals("讲得很清楚，适合入门。", ((Review) reviews.getAdapter().getItem(0)).content);
        screenshot(page, "course");

        // Course 3 gets a different lessons fragment, starts on tab 0 and shows the live flag, all
        // from the same activity.
        open(3);
        pager = (ViewPager) page.findViewById(R.id.course_info_column_pager);
        assertTrue(((FragmentPagerAdapter) pager.getAdapter()).getItem(1) instanceof LiveCourseLessonsFragment);
        assertEquals(0, pager.getCurrentItem());
        assertEquals(View.VISIBLE, page.findViewById(R.id.live_flag).getVisibility());
    }

    @Test
    public void favouriteFollowsTheServer() throws Exception {
        login("student");
        open(4);
        // The favourite icon is the first child of the favourite view group, and its star
        // character reflects the state.
        TextView icon = (TextView) ((ViewGroup) page.findViewById(R.id.course_favorite_etb)).getChildAt(0);
        assertEquals("☆", icon.getText().toString());
        click(R.id.cngo_course_favorite_rl);
        // The toast is awaited before the icon is checked, because the icon changes only after the
        // server's answer arrives.
        waitToast("收藏成功");
        assertEquals("★", icon.getText().toString());
        click(R.id.cngo_course_favorite_rl);
        waitToast("取消收藏");
        assertEquals("☆", icon.getText().toString());
    }

    @Test
    public void favouriteAndShareWaitForTheCourseAndAReloadThatDoesNotParseKeepsIt() throws Exception {
        login("student");
        String school = app.schoolHost;
        // The host is pointed at a path the stub server does not serve, so the course never loads.
        // Favourite and share are then clicked before any course exists, and the favourite button
        // must still be enabled afterwards.
        app.schoolHost = app.host + "/nosuch/";
        Intent intent = new Intent(app, CngoCoursePaperActivity.class).putExtra("courseId", 4);
        page = Robolectric.buildActivity(CngoCoursePaperActivity.class, intent).setup().get();
        click(R.id.cngo_course_favorite_rl);
        click(R.id.cngo_course_share_rl);
        assertTrue(page.findViewById(R.id.cngo_course_favorite_rl).isEnabled());

        app.schoolHost = school;
        open(4);
        // With the course loaded, the host is switched to a path whose reply is not a course, and
        // message 8 is sent to the page. The later successful favourite shows the page still holds
        // the course it had.
        app.schoolHost = school + "School/getShradCourseUrl?courseId=4&path=";
        app.sendMsgToTarget(8, null, CngoCoursePaperActivity.class);
        // The reply comes back from outside the main thread and leaves no view state to wait on.
        // So the looper is idled repeatedly for a second of wall-clock time before the host is
        // restored.
        long end = System.currentTimeMillis() + 1000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
        }
        app.schoolHost = school;
        click(R.id.cngo_course_favorite_rl);
        waitToast("收藏成功");
    }

    @Test
    public void joiningAFreeCoursePlaysItsFirstVideoAndAPricedOneStaysUnpaid() throws Exception {
        login("student");
        open(1);
        CngoCourseLessonAdapter adapter = lessons();
        // Position 3 is tapped before the user has joined, so the page asks them to join. ok()
        // confirms the popup, and for this free course joining ends with the first video playing.
        tap(3);
        assertEquals("请先加入学习", popup());
        ok();
        waitFor("first video", () -> video() != null);
        assertNotNull(page.getCourseResult().member);
        assertTrue(video() instanceof VideoLessonFragment);
        // Lesson 102 is the first video, and it sits at position 2, right after the header. That
        // is why the selected position is 2.
        assertEquals(102, video().getArguments().getInt("lessonId"));
        assertEquals(2, adapter.getSelectedPosition());

        // Course 2 is priced, so confirming the same popup starts the pay page for a result
        // instead of joining.
        open(2);
        lessons();
        tap(3);
        ok();
        ShadowActivity.IntentForResult pay = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(CngoCoursePaperActivity.PAY_COURSE_REQUEST, pay.requestCode);
        assertEquals("Android 开发实战", pay.intent.getStringExtra("title"));
        PayCourseActivity payPage = Robolectric.buildActivity(PayCourseActivity.class, pay.intent).setup().get();
        final WebView web = (WebView) payPage.findViewById(R.id.pay_course_wv);
        waitFor("pay page", () -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/pay/"));
        // The pay page only loads its web page. No success result is set, so the course stays
        // without a member.
        assertFalse(payPage.isFinishing());
        assertFalse(shadowOf(payPage).getResultCode() == CngoCoursePaperActivity.PAY_COURSE_SUCCESS);
        assertNull(page.getCourseResult().member);
    }

    @Test
    public void lessonsOpenByTypeAndPlayButtonOpensFirstVideo() throws Exception {
        login("lily");
        open(1);
        lessons();
        // The header play button starts the same first video, lesson 102, and then hides itself as
        // INVISIBLE rather than GONE.
        click(R.id.course_lesson_video_play_btn_iv);
        waitFor("first video", () -> video() instanceof VideoLessonFragment);
        assertEquals(102, video().getArguments().getInt("lessonId"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.course_lesson_video_play_btn_iv).getVisibility());
        tap(3);
        // Position 3 holds a web video, so a different fragment type replaces the player and
        // receives the lesson's media URL.
        waitFor("web video", () -> video() instanceof WebVideoLessonFragment);
        assertEquals("http://v.youku.com/v_show/id_XNTE0MTIzNDU2.html", video().getArguments().getString("mediaUrl"));
        // rows rebound for other lessons: the highlight on the selected row alone, a download button on videos alone
        for (int p = 1; p < 7; p++) {
            RecyclerView.ViewHolder holder = list().findViewHolderForAdapterPosition(p);
            if (holder != null) {
                assertEquals(page.getResources().getColor(p == 3 ? R.color.action_bar_bg : R.color.text_primary),
                        ((TextView) holder.itemView.findViewById(R.id.course_details_lesson_title)).getCurrentTextColor());
                assertEquals(p == 2 || p == 3 || p == 6 ? View.VISIBLE : View.GONE,
                        holder.itemView.findViewById(R.id.course_details_download_statu).getVisibility());
            }
        }
        // The lesson at position 4 is not played in the page. Instead it opens LessonActivity with
        // lesson 104 and the is_learn flag set.
        tap(4);
        Intent lesson = shadowOf(page).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(104, lesson.getIntExtra("lessonId", 0));
        assertTrue(lesson.getBooleanExtra("is_learn", false));
    }

    @Test
    public void showLessonRefusals() throws Exception {
        // No log-in happens before this open, so the first tap is refused with a toast and the
        // login screen is started.
        open(2);
        lessons();
        tap(4);
        assertEquals("请登录后学习！", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        login("student");
        // The join popup stays open while the next rows are tapped. performClick reaches those row
        // views directly, so each refusal still shows its own toast.
        tap(3);
        assertEquals("请先加入学习", popup());
        tap(6);
        assertEquals("课时尚未发布！请稍后浏览！", ShadowToast.getTextOfLatestToast());
        tap(7);
        assertEquals("客户端暂不支持网易云视频", ShadowToast.getTextOfLatestToast());
        tap(8);
        assertEquals("客户端暂不支持此课时类型！", ShadowToast.getTextOfLatestToast());
        tap(1);
        // Setting offlineType to 0 before tapping a video row leads to the wifi-mode alert. The
        // page then neither plays a video nor starts an activity.
        app.config.offlineType = 0;
        tap(2);
        AlertDialog wifi = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(wifi).getMessage().toString().startsWith("当前设置视频课时观看、下载为wifi模式"));
        assertNull(video());
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void reviewReloadsRatingInHeaderAndTab() throws Exception {
        login("lily");
        open(1);
        // The review button opens the shared fragment host with the review fragment named in the
        // extra. That activity is built here from the captured intent and submitted with a 3-star
        // review.
        click(R.id.cngo_course_review_rl);
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("RecommendCourseFragment", intent.getStringExtra("fragment"));
        final FragmentPageActivity review = Robolectric.buildActivity(FragmentPageActivity.class, intent).setup().get();
        ((RatingBar) review.findViewById(R.id.recommend_course_rating_bar)).setRating(3);
        ((EditText) review.findViewById(R.id.recommend_course_content_edt)).setText("还需要更多练习");
        review.findViewById(R.id.recommend_course_submit_btn).performClick();
        final ListView reviews = (ListView) page.findViewById(R.id.course_review_lv);
        // The wait needs both the header text and the first review to change, because they reload
        // separately.
        waitFor("new rating", () -> "3.0分（1人评价）".equals(text(R.id.course_review_rating_tv))
                && "还需要更多练习".equals(((Review) reviews.getAdapter().getItem(0)).content));
        assertTrue(review.isFinishing());
        assertEquals(3f, ((RatingBar) page.findViewById(R.id.course_student_star)).getRating(), 0);
        // The count stays at one after the same user reviews again, so the new review replaces the
        // old rating.
        assertEquals("(1)", text(R.id.course_rating_num));
    }

    @Test
    public void rewardAsksForPayPasswordThenMoneyThenRewards() throws Exception {
        login("student");
        open(1);
        click(R.id.cngo_course_dashang_rl);
        // The user has no pay password yet, so the first reward tap shows this popup. Confirming
        // it opens the pay-security fragment in the shared host.
        waitFor("reward dialog", () -> ShadowDialog.getLatestDialog() != null && "无支付密码，请先设置".equals(popup()));
        ok();
        Intent intent = shadowOf(page).getNextStartedActivity();
        assertEquals("PaySecurityFragment", intent.getStringExtra("fragment"));
        FragmentPageActivity security = Robolectric.buildActivity(FragmentPageActivity.class, intent).setup().get();
        ((EditText) security.findViewById(R.id.input_loginpassword_et)).setText("123456");
        ((EditText) security.findViewById(R.id.input_paypassword_et)).setText("pay123");
        ((EditText) security.findViewById(R.id.input_againpaypassword_et)).setText("pay123");
        security.findViewById(R.id.paysecurity_sumbit_bt).performClick();
        waitToast("设置密码成功");
        // Once the password is set, the page shows a low-balance popup, and confirming it starts
        // the recharge screen.
        assertEquals("账户余额不足，请充值", popup());
        ok();
        assertEquals(RechargeActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());

        // After 100 coins are credited, the page is opened again, and a reward of 10 confirmed
        // with the new pay password leaves cash at 100 - 10 = 90.00.
        server.creditCoins("student", 100);
        open(1);
        click(R.id.cngo_course_dashang_rl);
        waitFor("reward dialog", () -> page.getSupportFragmentManager().findFragmentByTag("rewarddialog") != null);
        Dialog reward = ShadowDialog.getLatestDialog();
        ((EditText) reward.findViewById(R.id.action_rewardnum_et)).setText("10");
        reward.findViewById(R.id.action_rewardsumbit_bt).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_password_et)).setText("pay123");
        ok();
        waitToast("打赏成功!");
        assertTrue(call("User/getUserAccountAndReward").contains("\"cash\":\"90.00\""));
    }

    @Test
    public void shareOffersWechatAndAddsGrowthAfterAShare() throws Exception {
        login("student");
        open(1);
        click(R.id.cngo_course_share_rl);
        // Item 0 of the share list records one WeChat transaction. Item 3 reports success straight
        // away, and the server's growth points then reach 7.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(1, app.mWeixinShareTransactions.size());
        click(R.id.cngo_course_share_rl);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        waitToast("分享成功");
        waitFor("growth", () -> call("User/getgrowthPoint").contains("\"point\":\"7\""));
    }

    @Test
    public void backAndExitCloseThePageAfterTheDelay() throws Exception {
        open(1);
        lessons();
        // The video fragment is started by tapping its row, which needs no log-in here. The exit
        // button below must remove it right away.
        tap(2);
        waitFor("video", () -> video() != null);
        long start = SystemClock.uptimeMillis();
        click(R.id.cngo_course_exit_rl);
        long end = SystemClock.uptimeMillis();
        assertNull(video());
        // The page must finish 3000 ms after the exit click, within the uptime read just before
        // and just after the click. Back finishes it after 2000 ms.
        finishesBetween(page, start + 3000, end + 3000);

        open(4);
        start = SystemClock.uptimeMillis();
        page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        finishesBetween(page, start + 2000, SystemClock.uptimeMillis() + 2000);
    }

    /** The school server's answer to a path, asked with the logged-in user's token. */
    private String call(String path) throws Exception {
        // This works only when app.schoolHost has been restored. The Scanner's \A delimiter
        // returns the whole body as one token.
        HttpURLConnection c = (HttpURLConnection) new URL(app.schoolHost + path).openConnection();
        c.setRequestProperty("token", app.token);
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
