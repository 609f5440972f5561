/*
 * Robolectric tests of ClassroomActivity on a 480×800 dp screen, opened either directly by
 * classroomId or from the home page, against the shared test server. open waits for the course
 * list's adapter, the sign that classroom and courses have both loaded, while start returns at
 * once for tests that control the server's timing. Each test clicks through the page and checks
 * its views, toasts, dialogs and the activities or fragments it starts. Helpers such as
 * clickLesson, waitIcon and mark turn list positions, the join button's icon and lesson icons into
 * plain values to assert on.
 */
package com.weldemex.kuozhi;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.weldemex.kuozhi.Service.M3U8DownService;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.FragmentPageActivity;
import com.weldemex.kuozhi.ui.LessonActivity;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.fragment.VideoLessonFragment;
import com.weldemex.kuozhi.ui.fragment.WebVideoLessonFragment;
import com.weldemex.kuozhi.ui.widget.RefreshListWidget;
import com.weldemex.kuozhi.util.M3U8Uitl;
import com.weldemex.kuozhi.view.CngoAnimatedExpandableListView;
import com.weldemex.kuozhi.view.dialog.LoadDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** ClassroomActivity: info, courses and lessons, join and leave, lessons, review, share, exit. */
@Config(qualifiers = "w480dp-h800dp")
public class ClassroomPageTest extends StubServerTest {

    /**
     * Logs in through a LoginActivity built from intent, which is null for a direct log-in, and
     * waits for it to finish. Later requests then run as that user.
     */
    private LoginActivity login(String name, Intent intent) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText(name);
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", new Callable<Boolean>() {
            public Boolean call() {
                return login.isFinishing();
            }
        });
        return login;
    }

    /** Clicks a row that sends a logged-out user to log in, logs in there and hands the result back. */
    private void loginFrom(ClassroomActivity page, int row, String name) throws Exception {
        click(page, row);
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(page).getNextStartedActivityForResult();
        // Asserts the request code the page used to start the log-in. The login's result code is
        // then delivered back, which is what makes the page reload.
        assertEquals(1001, asked.requestCode);
        LoginActivity login = login(name, asked.intent);
        Shadows.shadowOf(page).receiveResult(asked.intent, Shadows.shadowOf(login).getResultCode(), null);
    }

    private ClassroomActivity open(Intent intent) throws Exception {
        final ClassroomActivity page = Robolectric.buildActivity(ClassroomActivity.class, intent).setup().get();
        waitFor("courses", new Callable<Boolean>() {
            public Boolean call() {
                // The adapter is set only after the courses load, so a non-null one means the page
                // is ready to click.
                return list(page) != null && list(page).getExpandableListAdapter() != null;
            }
        });
        return page;
    }

    private ClassroomActivity open(int id) throws Exception {
        return open(new Intent(app, ClassroomActivity.class).putExtra("classroomId", id));
    }

    private static CngoAnimatedExpandableListView list(ClassroomActivity page) {
        return (CngoAnimatedExpandableListView) page.findViewById(R.id.classroom_courses_elv);
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    private static boolean joinIcon(ClassroomActivity page) {
        // The button's first child is a TextView holding an icon-font glyph. Comparing it with
        // font_btn_join gives true for the join icon and false for the leave icon.
        ViewGroup btn = (ViewGroup) page.findViewById(R.id.course_joinclassroom_etb);
        return ((TextView) btn.getChildAt(0)).getText().toString().equals(page.getString(R.string.font_btn_join));
    }

    private void waitIcon(final ClassroomActivity page, final boolean join) throws Exception {
        waitFor("join icon " + join, new Callable<Boolean>() {
            public Boolean call() {
                // Requiring the button to be enabled as well means the page has finished with the
                // last click, not just swapped the icon.
                return joinIcon(page) == join && page.findViewById(R.id.cngo_course_joinclassroom_rl).isEnabled();
            }
        });
    }

    private static void clickLesson(ClassroomActivity page, int group, int child) {
        ExpandableListView courses = list(page);
        // Expanding first gives the child a flat position; the packed group and child position is
        // converted to it before the click.
        courses.expandGroup(group);
        courses.performItemClick(null, courses.getFlatListPosition(
                ExpandableListView.getPackedPositionForChild(group, child)), 0);
    }

    private static void click(ClassroomActivity page, int id) {
        page.findViewById(id).performClick();
        // Runs what the click posted to the main looper before the test goes on.
        ShadowLooper.idleMainLooper();
    }

    private static void later(long millis) {
        // Advances the main looper's clock and runs tasks delayed up to then; the tests use 400 ms
        // to let the expand or collapse animation finish.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    private static boolean line(View row, int id) {
        // A connector segment counts as drawn only when the view has a background.
        return row.findViewById(id).getBackground() != null;
    }

    private static android.support.v4.app.Fragment video(ClassroomActivity page) {
        return page.getSupportFragmentManager().findFragmentById(R.id.course_lesson_video_play);
    }

    private void play(final ClassroomActivity page) throws Exception {
        click(page, R.id.course_lesson_video_play_btn_iv);
        waitFor("video", new Callable<Boolean>() {
            public Boolean call() {
                return video(page) instanceof VideoLessonFragment;
            }
        });
    }

    /** A finished download of the lesson by the logged-in user. */
    private void downloaded(int lessonId) {
        // Needs a logged-in user. The record is created, read back and marked as fully downloaded,
        // with one segment out of one.
        M3U8Uitl.saveM3U8Model(app, lessonId, app.domain, app.loginUser.id);
        M3U8DbModle record = M3U8Uitl.queryM3U8Modle(app, app.loginUser.id, lessonId, app.domain, 2);
        record.totalNum = record.downloadNum = record.finished = 1;
        M3U8Uitl.updateM3U8Model(app, record);
    }

    private ClassroomActivity start(int id) {
        return Robolectric.buildActivity(ClassroomActivity.class, new Intent(app, ClassroomActivity.class).putExtra("classroomId", id)).setup().get();
    }

    private static int mark(View row) {
        // Samples the centre pixel of the row's learn-status icon so tests can compare its red and
        // green channels.
        Bitmap icon = ((BitmapDrawable) ((ImageView) row.findViewById(R.id.classroom_lesson_progress)).getDrawable()).getBitmap();
        return icon.getPixel(icon.getWidth() / 2, icon.getHeight() / 2);
    }

    @Test
    public void showsClassroomInfoAndAnimatedCourseLessons() throws Exception {
        // lily's download of lesson 401 exists before the page opens, so the lesson rows render
        // with it.
        login("lily", null);
        downloaded(401);
        final CngoDefaultPageActivity home = Robolectric.buildActivity(CngoDefaultPageActivity.class).setup().get();
        home.findViewById(R.id.cngo_default_page_tab_classroom).performClick();
        waitFor("classrooms", new Callable<Boolean>() {
            public Boolean call() {
                View rooms = home.findViewById(R.id.class_room_fragment_list);
                return rooms != null && ((RefreshListWidget) rooms).getRefreshableView().getCount() > 2;
            }
        });
        ListView rooms = ((RefreshListWidget) home.findViewById(R.id.class_room_fragment_list)).getRefreshableView();
        rooms.performItemClick(null, 1, 0);
        ClassroomActivity page = open(Shadows.shadowOf(home).getNextStartedActivity());
        assertEquals("编程入门班", text(page.findViewById(R.id.course_title)));
        assertEquals("1人在学", text(page.findViewById(R.id.course_student_num)));
        assertEquals("(1)", text(page.findViewById(R.id.course_rating_num)));
        assertEquals(4f, ((RatingBar) page.findViewById(R.id.course_student_star)).getRating(), 0);
        assertEquals("免费班级：Java 入门加英语口语。", text(page.findViewById(R.id.classroom_introduction_tv)).trim());

        final ExpandableListView courses = list(page);
        // Two course groups, both collapsed.
        assertEquals(2, courses.getCount());
        assertEquals("英语口语入门", text(courses.getChildAt(1).findViewById(R.id.classroom_list_course_title)));
        courses.performItemClick(courses.getChildAt(1), 1, 1);
        assertEquals("children stacked while the group opens", 3, courses.getCount());
        later(400);
        // After the animation there are two groups plus the three lessons of the second course, in
        // rows 2 to 4.
        assertEquals(5, courses.getCount());
        assertEquals("跟读练习", text(courses.getChildAt(4).findViewById(R.id.classroom_lesson_title)));
        // the time line: no connector above the first lesson nor below the last
        View first = courses.getChildAt(2), last = courses.getChildAt(4);
        assertFalse(line(first, R.id.classroom_course_lessons_item_shang_rl));
        assertTrue(line(first, R.id.classroom_course_lessons_item_xia_rl));
        assertTrue(line(last, R.id.classroom_course_lessons_item_shang_rl));
        assertFalse(line(last, R.id.classroom_course_lessons_item_xia_rl));
        screenshot(page, "classroom");

        // Collapsing also passes through the three-row stage before settling at the two groups.
        courses.performItemClick(courses.getChildAt(1), 1, 1);
        assertEquals(3, courses.getCount());
        later(400);
        assertEquals(2, courses.getCount());
        courses.performItemClick(courses.getChildAt(0), 0, 0);
        later(400);
        waitFor("learn status icons", new Callable<Boolean>() {
            public Boolean call() {
                return ((ImageView) courses.getChildAt(4).findViewById(R.id.classroom_lesson_progress)).getDrawable() != null;
            }
        });
        // a recycled row keeps its connector below
        assertTrue(line(courses.getChildAt(1), R.id.classroom_course_lessons_item_xia_rl));
        int finished = mark(courses.getChildAt(2)), learning = mark(courses.getChildAt(4)), fresh = mark(courses.getChildAt(3));
        // A finished lesson shows a green-dominant icon and one being learned a red-dominant one.
        // A lesson not started shows a grey icon whose red and green differ by at most 16.
        assertTrue(Color.green(finished) > Color.red(finished) && Color.red(learning) > Color.green(learning));
        assertEquals(Color.red(fresh), Color.green(fresh), 16);
        screenshot(page, "classroom-course1");

        // a row recycled from a downloaded lesson offers the download to a video lesson without one
        View row = courses.getExpandableListAdapter().getChildView(1, 0, false, null, courses);
        assertFalse(row.findViewById(R.id.course_details_download_statu).isEnabled());
        // The row made for course 1, lesson 0 is passed back as convertView for course 0, lesson
        // 1, which must re-enable and relabel its download control.
        row = courses.getExpandableListAdapter().getChildView(0, 1, false, row, courses).findViewById(R.id.course_details_download_statu);
        assertTrue(row.isEnabled());
        TextView label = (TextView) ((ViewGroup) row).getChildAt(1);
        assertEquals("下载", text(label));
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals(app.getResources().getColor(R.color.text_secondary), label.getCurrentTextColor());
    }

    @Test
    public void downloadStatusBeforeTheLessonsLoadAndDownloadWithoutCachedLesson() throws Exception {
        login("lily", null);
        downloaded(102);
        final Intent status = new Intent(M3U8DownService.ACTION_DOWNLOAD_STATUS).putExtra("lessonId", 102);
        final ClassroomActivity page;
        synchronized (server) { // the server answers the classroom once the page has started
            page = start(1);
        }
        // With no lock held, the server can answer the classroom request; 300 ms gives it time
        // before the lock is taken again to hold back the courses.
        Thread.sleep(300);
        synchronized (server) { // and the courses once the status has come
            waitFor("status receiver", new Callable<Boolean>() {
                public Boolean call() {
                    return Shadows.shadowOf(app).hasReceiverForIntent(status);
                }
            });
            app.sendBroadcast(status);
            ShadowLooper.idleMainLooper();
            // The status broadcast is handled while the courses are still held back, so the page
            // gets a status for a lesson it hasn't loaded yet.
            assertNull(list(page).getExpandableListAdapter());
        }

        // the download record is there but the lesson data is not cached: nothing plays
        waitFor("courses", new Callable<Boolean>() {
            public Boolean call() {
                return list(page).getExpandableListAdapter() != null;
            }
        });
        clickLesson(page, 0, 1);
        ShadowLooper.idleMainLooper();
        assertNull(video(page));
    }

    @Test
    public void shareAndJoinWaitForTheClassroom() throws Exception {
        login("lily", null);
        // Classroom 99 fails to load. Share and join must then do nothing: no dialog appears, and
        // the join button stays enabled.
        ClassroomActivity page = start(99);
        waitFor("load error", new Callable<Boolean>() {
            public Boolean call() {
                return "加载班级信息出现错误！请尝试重新打开班级！".equals(ShadowToast.getTextOfLatestToast());
            }
        });
        click(page, R.id.cngo_course_share_rl);
        click(page, R.id.cngo_course_joinclassroom_rl);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(page.findViewById(R.id.cngo_course_joinclassroom_rl).isEnabled());
    }

    @Test
    public void joinLogsInFirstLeavesAfterReasonAndJoinsFreeButNotPriced() throws Exception {
        ClassroomActivity page = open(1);
        // Logged out, the page shows the join icon. Join sends the user to log in, after which
        // lily is already a member and the leave icon shows.
        assertTrue(joinIcon(page));
        loginFrom(page, R.id.cngo_course_joinclassroom_rl, "lily");
        waitIcon(page, false);

        click(page, R.id.cngo_course_joinclassroom_rl);
        // Leaving asks for a reason in a dialog and disables the button until the dialog closes;
        // cancel enables it again.
        assertFalse(page.findViewById(R.id.cngo_course_joinclassroom_rl).isEnabled());
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_course_popup_dialog_cancel_btn).performClick();
        assertTrue(page.findViewById(R.id.cngo_course_joinclassroom_rl).isEnabled());
        String token = app.token;
        // An expired token makes the leave request fail: lily stays a member and a failure toast
        // shows.
        app.token = "expired";
        click(page, R.id.cngo_course_joinclassroom_rl);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_course_popup_dialog_ok_btn).performClick();
        waitIcon(page, false);
        assertEquals("退出班级失败", ShadowToast.getTextOfLatestToast());
        app.token = token;
        click(page, R.id.cngo_course_joinclassroom_rl);
        ShadowDialog.getLatestDialog().findViewById(R.id.exit_course_popup_dialog_ok_btn).performClick();
        waitIcon(page, true);
        // After leaving, clicking lesson 2 of course 0 is refused with a join prompt.
        clickLesson(page, 0, 2);
        assertEquals("请加入班级", ShadowToast.getTextOfLatestToast());

        click(page, R.id.cngo_course_joinclassroom_rl);
        waitIcon(page, false);
        // Classroom 1 is free, so joining needs no dialog and leaves none showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        ClassroomActivity priced = open(2);
        click(priced, R.id.cngo_course_joinclassroom_rl);
        // Classroom 2 has a price. A LoadDialog shows while the order is handled; once it closes,
        // lily is still not a member and can click again.
        final Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof LoadDialog);
        waitFor("unpaid order", new Callable<Boolean>() {
            public Boolean call() {
                return !loading.isShowing();
            }
        });
        assertTrue(joinIcon(priced));
        assertTrue(priced.findViewById(R.id.cngo_course_joinclassroom_rl).isEnabled());
    }

    @Test
    public void membersOpenLessonsVideosPlayInThePage() throws Exception {
        login("lily", null);
        final ClassroomActivity page = open(1);
        waitIcon(page, false);
        // A member's play button puts a VideoLessonFragment in the page, built with the lesson's
        // playlist URL, and hides the button.
        play(page);
        assertEquals(app.host + "/media/102/playlist.m3u8", video(page).getArguments().getString("mediaUrl"));
        assertEquals(View.INVISIBLE, page.findViewById(R.id.course_lesson_video_play_btn_iv).getVisibility());

        // Lesson 2 plays as a web video in the same container. Lesson 3, a text lesson, opens
        // LessonActivity with its id, type and is_learn.
        clickLesson(page, 0, 2);
        waitFor("web video", new Callable<Boolean>() {
            public Boolean call() {
                return video(page) instanceof WebVideoLessonFragment;
            }
        });
        clickLesson(page, 0, 3);
        Intent text = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(LessonActivity.class.getName(), text.getComponent().getClassName());
        assertEquals(104, text.getIntExtra("lessonId", 0));
        assertEquals("text", text.getStringExtra("type"));
        assertTrue(text.getBooleanExtra("is_learn", false));
    }

    @Test
    public void reviewNeedsLoginAndMembershipThenReloadsTheRating() throws Exception {
        final ClassroomActivity page = open(1);
        // The student account is logged in but not a member, so review is refused until it joins.
        loginFrom(page, R.id.cngo_course_review_rl, "student");
        waitIcon(page, true);
        click(page, R.id.cngo_course_review_rl);
        assertEquals("请加入班级", ShadowToast.getTextOfLatestToast());
        click(page, R.id.cngo_course_joinclassroom_rl);
        waitIcon(page, false);

        click(page, R.id.cngo_course_review_rl);
        Intent intent = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(FragmentPageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("RecommendCourseFragment", intent.getStringExtra("fragment"));
        assertTrue(intent.getBooleanExtra("forclassroom", false));
        // The review form runs as its own activity. After it submits, the page reloads its rating
        // and count: a 2-star review with the earlier 4 moves the average to (4 + 2) / 2 = 3 and
        // the count to 2.
        final FragmentPageActivity review = Robolectric.buildActivity(FragmentPageActivity.class, intent).setup().get();
        ((RatingBar) review.findViewById(R.id.recommend_course_rating_bar)).setRating(2);
        ((EditText) review.findViewById(R.id.recommend_course_content_edt)).setText("进度有点快");
        review.findViewById(R.id.recommend_course_submit_btn).performClick();
        waitFor("new rating", new Callable<Boolean>() {
            public Boolean call() {
                return review.isFinishing()
                        && ((RatingBar) page.findViewById(R.id.course_student_star)).getRating() == 3f;
            }
        });
        assertEquals("(2)", text(page.findViewById(R.id.course_rating_num)));
    }

    @Test
    public void shareOffersTargetsAndSendsTheClassroomLinkToWechat() throws Exception {
        ClassroomActivity page = open(1);
        click(page, R.id.cngo_course_share_rl);
        ShadowAlertDialog share = Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // The share dialog offers five targets; items 0 and 2 send a WeChat request whose scene
        // equals the item's index.
        assertEquals(5, share.getItems().length);
        share.clickOnItem(2);
        assertEquals(2, WXAPIFactory.lastReq.scene);
        share.clickOnItem(0);
        assertEquals(0, WXAPIFactory.lastReq.scene);
        assertEquals("编程入门班", WXAPIFactory.lastReq.message.title);
        String link = ((WXWebpageObject) WXAPIFactory.lastReq.message.mediaObject).webpageUrl;
        assertEquals(app.schoolHost + "Classroom/getShradUrl?classroomId=1", link);
        // The shared link is fetched for real from the test server and must contain the
        // classroom's title.
        InputStream in = new URL(link).openStream();
        assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("编程入门班"));
        in.close();
    }

    @Test
    public void backAndExitCloseAfterTheDelay() throws Exception {
        ClassroomActivity page = open(1);
        long start = SystemClock.uptimeMillis();
        // Two back presses in a row. The page must finish no sooner than 2000 ms after the first
        // and no later than 2000 ms after the second.
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        finishesBetween(page, start + 2000, SystemClock.uptimeMillis() + 2000);

        login("lily", null);
        ClassroomActivity playing = open(1);
        play(playing);
        start = SystemClock.uptimeMillis();
        // Exiting with a video playing removes the video fragment at once and finishes the page
        // about 3000 ms later.
        click(playing, R.id.cngo_course_exit_rl);
        long end = SystemClock.uptimeMillis();
        assertNull(video(playing));
        finishesBetween(playing, start + 3000, end + 3000);
    }
}
