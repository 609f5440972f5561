/*
 * Drives the app against the stub school server to check lesson downloads for a logged-in user.
 * Most tests follow one order. They log in, open a course or classroom page and wait for its
 * lesson list, click a download button and wait for the stored record (startDownload), then take
 * the service intent the page started and run it by hand until the record is finished
 * (runDownload). Free storage is faked with ShadowStatFs before each test because the page checks
 * space before downloading. Finished lessons are then played through the local server on port
 * 8800.
 */
package com.weldemex.kuozhi;

import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.weldemex.kuozhi.Service.M3U8DownService;
import com.weldemex.kuozhi.adapter.Course.CngoCourseLessonAdapter;
import com.weldemex.kuozhi.adapter.classroom.ExampleAdapter;
import com.weldemex.kuozhi.model.m3u8.M3U8DbModle;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.fragment.VideoLessonFragment;
import com.weldemex.kuozhi.ui.fragment.classroom.ClassroomCourseFragment;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseLessonsFragment;
import com.weldemex.kuozhi.util.M3U8Uitl;
import com.weldemex.kuozhi.util.SqliteUtil;
import com.weldemex.kuozhi.view.WeldeMexTextBtn;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

import static org.junit.Assert.*;

/** Downloading a video lesson from the course and classroom pages, and playing it offline. */
public class DownloadTest extends StubServerTest {

    /**
     * Kept as a long so products such as 500 * MB are computed in long arithmetic.
     */
    private static final long MB = 1024 * 1024;

    @Before
    public void freeSpace() {
        // Runs before every test so the space check passes by default; downloadRefusals lowers it
        // to 10 MB and restores it.
        freeSpace(500 * MB);
    }

    private void freeSpace(long bytes) {
        // Stats are registered on external storage when it is mounted, otherwise on the data
        // directory.
        File dir = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? Environment.getExternalStorageDirectory() : Environment.getDataDirectory();
        // The same block count is given as total, free and available, at 4096 bytes a block: 500
        // MB is 524288000 / 4096 = 128000 blocks, and 10 MB is 2560, both well inside int range.
        ShadowStatFs.registerStats(dir, (int) (bytes / 4096), (int) (bytes / 4096), (int) (bytes / 4096));
    }

    @Test
    public void memberDownloadStoresPlaylistAndSegments() throws Exception {
        logIn("lily");
        CngoCoursePaperActivity page = coursePage(1);
        startDownload(downloadButton(page, 102), 102);
        assertTrue(ShadowToast.showedToast("开始下载视频"));
        SqliteUtil db = SqliteUtil.getUtil(app);
        String sql = "select * from data_cache where type=? and key=?";
        // The click must also cache the lesson and its course in data_cache under the keys
        // "lesson-<id>" and "course-<id>"; the lesson value carries mediaUri.
        assertTrue(db.query(String.class, "value", sql, "lesson", "lesson-102").contains("\"mediaUri\""));
        assertTrue(db.query(String.class, "value", sql, "course", "course-1").contains("Java 入门"));

        M3U8DbModle m = runDownload(102);
        // The stub playlist for lesson 102 has three segments, so a finished run shows 3 of 3.
        assertEquals(3, m.totalNum);
        assertEquals(3, m.downloadNum);
        File dir = M3U8DownService.getLessonDir(app, 3, 102);
        // Segments are saved by index, so the local 2.ts must match the server's seg2.ts byte for
        // byte.
        assertArrayEquals(get(app.host + "/media/102/seg2.ts"), read(new File(dir, "2.ts")));
        // The stored playlist names segments by their local file names, so an entry line ending in
        // a comma is followed by "1.ts".
        assertTrue(new String(read(new File(dir, M3U8DownService.PLAYLIST)), "UTF-8").contains(",\n1.ts\n"));
        int statuses = 0;
        for (Intent i : Shadows.shadowOf(app).getBroadcastIntents()) {
            if (M3U8DownService.ACTION_DOWNLOAD_STATUS.equals(i.getAction()) && i.getIntExtra("lessonId", 0) == 102) {
                statuses++;
            }
        }
        // Counts only status broadcasts for lesson 102; a three-segment run must send at least
        // four.
        assertTrue(statuses >= 4);
    }

    @Test
    public void lessonRowShowsProgressThenFinished() throws Exception {
        logIn("lily");
        final CngoCoursePaperActivity page = coursePage(1);
        startDownload(downloadButton(page, 102), 102);
        M3U8DbModle m = record(102);
        // Fakes one of three segments done in the stored record, then broadcasts status so the row
        // redraws without the service running; 1 of 3 is shown as 33%.
        m.totalNum = 3;
        m.downloadNum = 1;
        M3U8Uitl.updateM3U8Model(app, m);
        app.sendBroadcast(new Intent(M3U8DownService.ACTION_DOWNLOAD_STATUS).putExtra("lessonId", 102));
        waitFor("progress", () -> "33%".equals(label(downloadButton(page, 102)).getText().toString()));
        // The button stays disabled while the download is unfinished, so it cannot be started
        // twice.
        assertFalse(downloadButton(page, 102).isEnabled());
        screenshot(page, "download-progress");

        // a half-finished download plays from the school, not from the local server
        lessonRow(page, 102).performClick();
        assertEquals(app.host + "/media/102/playlist.m3u8", playing(page).getString("mediaUrl"));

        // The real service now completes the record, after which the row hides its label, keeps
        // the button visible and tints the label with the action bar colour.
        runDownload(102);
        waitFor("finished row", () -> label(downloadButton(page, 102)).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, downloadButton(page, 102).getVisibility());
        assertEquals(app.getResources().getColor(R.color.action_bar_bg), label(downloadButton(page, 102)).getCurrentTextColor());
        screenshot(page, "download-finished");
    }

    @Test
    public void downloadRefusals() throws Exception {
        logIn("student");
        CngoCoursePaperActivity page = coursePage(1);
        // A user who has not joined the course gets the popup dialog instead of a download.
        downloadButton(page, 102).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        TextView message = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.popup_dialog_message_tv);
        assertEquals("请先加入学习", message.getText().toString());

        logIn("lily");
        page = coursePage(1);
        // With 10 MB free the click is refused with a toast.
        freeSpace(10 * MB);
        downloadButton(page, 102).performClick();
        assertEquals("手机可用空间不足,不能下载!", ShadowToast.getTextOfLatestToast());
        freeSpace(500 * MB);
        // Marking the lesson's upload storage "local" in the adapter data makes the click refused;
        // afterwards there is no record and no service start.
        adapter(page).getItemDataAtPosition(position(page, 102)).uploadFile.storage = "local";
        downloadButton(page, 102).performClick();
        waitFor("refusal", () -> "暂不支持本地视频下载!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(record(102));
        assertNull(Shadows.shadowOf(app).getNextStartedService());
    }

    @Test
    public void downloadedLessonPlaysFromLocalServer() throws Exception {
        logIn("lily");
        startDownload(downloadButton(coursePage(1), 102), 102);
        runDownload(102);

        CngoCoursePaperActivity page = coursePage(1);
        lessonRow(page, 102).performClick();
        // A finished download plays from the local playlist URL, and the player is told with
        // from_cache.
        assertEquals("http://localhost:8800/playlist/102", playing(page).getString("mediaUrl"));
        assertTrue(playing(page).getBoolean("from_cache"));

        ClassroomActivity room = classroomPage(1);
        ExpandableListView list = classroomList(room);
        list.expandGroup(0);
        // Lesson 102 is the second child of the first group; the group must be expanded before its
        // packed position can be turned into a flat position for performItemClick.
        long child = ExpandableListView.getPackedPositionForChild(0, 1);
        assertEquals(102, ((ExampleAdapter) list.getExpandableListAdapter()).getChild(0, 1).id);
        list.performItemClick(null, list.getFlatListPosition(child), 0);
        assertEquals("http://localhost:8800/playlist/102", playing(room).getString("mediaUrl"));

        // without its cached lesson row the lesson opens nothing
        SqliteUtil.getUtil(app).getWritableDatabase().delete("data_cache", "key=?", new String[]{"lesson-102"});
        page = coursePage(1);
        lessonRow(page, 102).performClick();
        // No player fragment is added at all.
        assertNull(fragment(page, VideoLessonFragment.class));
    }

    @Test
    public void localServerAnswersStoredPlaylistAndSegment() throws Exception {
        logIn("lily");
        startDownload(downloadButton(coursePage(1), 102), 102);
        runDownload(102);
        String playlist = new String(get("http://localhost:8800/playlist/102"), "UTF-8");
        assertTrue(playlist.startsWith("#EXTM3U"));
        // The local server rewrites segment lines to /segment/<lesson>/<n>.ts on itself, and
        // serves the same bytes the school served.
        assertTrue(playlist.contains("\nhttp://localhost:8800/segment/102/1.ts\n"));
        assertArrayEquals(get(app.host + "/media/102/seg1.ts"), get("http://localhost:8800/segment/102/1.ts"));
        HttpURLConnection missing = (HttpURLConnection) new URL("http://localhost:8800/playlist/104").openConnection();
        // Lesson 104 was never downloaded, so its playlist answers 404.
        assertEquals(404, missing.getResponseCode());
    }

    @Test
    public void classroomRowShowsDownloadOfSecondCourse() throws Exception {
        logIn("lily");
        ClassroomActivity room = classroomPage(1);
        ExpandableListView list = classroomList(room);
        ExampleAdapter adapter = (ExampleAdapter) list.getExpandableListAdapter();
        assertEquals(401, adapter.getChild(1, 0).id);
        // The row is built by the adapter outside the list, so its download button can be clicked
        // without expanding the group.
        View row = adapter.getChildView(1, 0, false, null, list);
        startDownload(row.findViewById(R.id.course_details_download_statu), 401);
        runDownload(401);

        // A fresh classroom page rebuilds the row from stored state: disabled, with its label
        // hidden.
        room = classroomPage(1);
        list = classroomList(room);
        row = list.getExpandableListAdapter().getChildView(1, 0, false, null, list);
        WeldeMexTextBtn button = (WeldeMexTextBtn) row.findViewById(R.id.course_details_download_statu);
        assertFalse(button.isEnabled());
        assertEquals(View.GONE, label(button).getVisibility());
        list.expandGroup(1);
        screenshot(room, "classroom-download");
    }

    // ---------------------------------------------------------------- helpers

    private void logIn(String name) throws Exception {
        // Every user in the stub shares the same password; the login screen finishes only once the
        // log-in succeeds, which is what the wait polls.
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText(name);
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", login::isFinishing);
    }

    private CngoCoursePaperActivity coursePage(int courseId) throws Exception {
        Intent intent = new Intent(app, CngoCoursePaperActivity.class).putExtra("courseId", courseId);
        final CngoCoursePaperActivity page = Robolectric.buildActivity(CngoCoursePaperActivity.class, intent).setup().get();
        // More than one item is required because lesson lookups start at position 1 (see
        // position).
        waitFor("lessons", () -> lessons(page) != null && lessons(page).getListView().getAdapter() != null
                && lessons(page).getListView().getAdapter().getItemCount() > 1);
        return page;
    }

    private ClassroomActivity classroomPage(int id) throws Exception {
        Intent intent = new Intent(app, ClassroomActivity.class).putExtra("classroomId", id);
        final ClassroomActivity room = Robolectric.buildActivity(ClassroomActivity.class, intent).setup().get();
        waitFor("classroom lessons", () -> classroomList(room) != null && classroomList(room).getExpandableListAdapter() != null);
        return room;
    }

    /**
     * Returns the first fragment of that type in the support fragment manager, or null.
     */
    private static <T> T fragment(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }

    private static CngoCourseLessonsFragment lessons(CngoCoursePaperActivity page) {
        return fragment(page, CngoCourseLessonsFragment.class);
    }

    private static ExpandableListView classroomList(ClassroomActivity room) {
        ClassroomCourseFragment f = fragment(room, ClassroomCourseFragment.class);
        // Null until the fragment exists and has a view, so waitFor can poll this.
        return f == null || f.getView() == null ? null : (ExpandableListView) f.getView().findViewById(R.id.classroom_courses_elv);
    }

    private android.os.Bundle playing(final FragmentActivity activity) throws Exception {
        // The non-short-circuit | makes pending transactions run on every poll before the player
        // fragment is looked for.
        waitFor("player", () -> activity.getSupportFragmentManager().executePendingTransactions()
                | fragment(activity, VideoLessonFragment.class) != null);
        return fragment(activity, VideoLessonFragment.class).getArguments();
    }

    /** The laid-out row of the lesson in the course page's lesson list. */
    private View lessonRow(CngoCoursePaperActivity page, int lessonId) {
        // Measures and lays out the whole window at 480 by 1600 so the RecyclerView binds view
        // holders; findViewHolderForAdapterPosition returns null for a row that is not laid out.
        View root = page.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 1600);
        return lessons(page).getListView().findViewHolderForAdapterPosition(position(page, lessonId)).itemView;
    }

    private static CngoCourseLessonAdapter adapter(CngoCoursePaperActivity page) {
        return (CngoCourseLessonAdapter) lessons(page).getListView().getAdapter();
    }

    /**
     * Scans adapter positions from 1 upward until the item with this lesson id; the id must be in
     * the list.
     */
    private static int position(CngoCoursePaperActivity page, int lessonId) {
        int i = 1;
        while (adapter(page).getItemDataAtPosition(i).id != lessonId) {
            i++;
        }
        return i;
    }

    private WeldeMexTextBtn downloadButton(CngoCoursePaperActivity page, int lessonId) {
        return (WeldeMexTextBtn) lessonRow(page, lessonId).findViewById(R.id.course_details_download_statu);
    }

    private static TextView label(WeldeMexTextBtn button) {
        // The text label is the button's child at index 1.
        return (TextView) button.getChildAt(1);
    }

    private M3U8DbModle record(int lessonId) {
        // Looks the record up by the logged-in user, the lesson, the domain and 2; it stays null
        // until a download was started.
        return M3U8Uitl.queryM3U8Modle(app, app.loginUser.id, lessonId, app.domain, 2);
    }

    private void startDownload(View button, final int lessonId) throws Exception {
        button.performClick();
        // The record is written asynchronously after the click, hence the wait.
        waitFor("download record", () -> record(lessonId) != null);
    }

    /** Runs the download service the page started, to its end. */
    private M3U8DbModle runDownload(final int lessonId) throws Exception {
        // getNextStartedService removes the intent from the queue, so each started download can be
        // run only once.
        Intent intent = Shadows.shadowOf(app).getNextStartedService();
        assertEquals(lessonId, intent.getIntExtra("lessonId", 0));
        // Creates the service and delivers one start command (flags 0, start id 1) with the page's
        // intent.
        Robolectric.buildService(M3U8DownService.class, intent).create().startCommand(0, 1);
        waitFor("download", () -> record(lessonId).finished == 1);
        return record(lessonId);
    }

    private static byte[] get(String url) throws Exception {
        // Reads the whole body of the URL with the service's own readAll helper.
        return M3U8DownService.readAll(new URL(url).openStream());
    }

    private static byte[] read(File file) throws Exception {
        return M3U8DownService.readAll(new java.io.FileInputStream(file));
    }
}
