/*
 * Robolectric tests that drive the log-in screens with real clicks against the test server of the
 * base class. They read results from the app's loginUser and token fields, from toasts, and from
 * the intents each activity starts. The helpers chain: logIn takes the LoginActivity intent an
 * earlier click queued, fills it through submit and waits for it to finish; assertOpensHome then
 * checks that the start screen handed over to the home page. Tests set app state directly between
 * steps to reach the saved-token and third-party paths.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldemex.kuozhi.model.Course;
import com.weldemex.kuozhi.model.TokenResult;
import com.weldemex.kuozhi.model.User;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.common.CngoLoginActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The start screen, log-in, registration, token and third-party log-in. */
public class AccountTest extends StubServerTest {

    /**
     * Test users set with Platform.setTestUser would otherwise carry over into the next test's
     * third-party log-in.
     */
    @After
    public void forgetThirdParty() {
        Platform.clearTestUsers();
    }

    private CngoLoginActivity start() {
        // setup() runs create, start and resume. A screen that decides at once, as when a
        // loginUser is already set, has therefore done so by the time this returns.
        return Robolectric.buildActivity(CngoLoginActivity.class).setup().get();
    }

    /** Fills the form (user name, password, nickname) of the LoginActivity it starts, then submits. */
    private LoginActivity submit(Intent intent, String... fields) {
        // intent may be null for a plain log-in. fields fill username, password and nickname in
        // that order, and passing fewer leaves the rest empty.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        int[] ids = {R.id.login_activity_username_et, R.id.login_activity_password_et, R.id.login_activity_nickname_et};
        for (int i = 0; i < fields.length; i++) {
            ((EditText) login.findViewById(ids[i])).setText(fields[i]);
        }
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        return login;
    }

    private LoginActivity logIn(Activity from, String user) throws Exception {
        // Takes the intent that from queued with a request for a result, so a click must have
        // started LoginActivity first; the password is always 123456.
        LoginActivity login = submit(Shadows.shadowOf(from).getNextStartedActivityForResult().intent, user, "123456");
        waitFor("log-in", login::isFinishing);
        return login;
    }

    private void assertOpensHome(Activity start) {
        // The start screen must finish, and the next activity it started must be the home page.
        assertTrue(start.isFinishing());
        assertEquals(CngoDefaultPageActivity.class.getName(),
                Shadows.shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startWithoutUserWaitsAndWithUserGoesHome() {
        CngoLoginActivity start = start();
        // With no loginUser, the progress overlay stays invisible and the screen waits; a second
        // screen built after loginUser is set goes home straight away.
        assertEquals(View.INVISIBLE, start.findViewById(R.id.cngo_login_progress_rl).getVisibility());
        assertFalse(start.isFinishing());
        app.loginUser = new User();
        assertOpensHome(start());
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyFieldIsRefused() throws Exception {
        final LoginActivity login = submit(null, "student", "wrong");
        // The refusal leaves no token stored. The two empty-field toasts are checked without
        // waiting, so the form refuses those before any request.
        waitFor("refusal", () -> "用户名或密码错误".equals(toast()));
        assertFalse(login.isFinishing());
        assertNull(app.token);
        submit(null, "", "123456");
        assertEquals("请输入用户名", toast());
        submit(null, "student", "");
        assertEquals("请输入密码", toast());
    }

    @Test
    public void registerLogsInAtOnceAndOpensHome() throws Exception {
        CngoLoginActivity start = start();
        start.findViewById(R.id.cngo_registr_btn).performClick();
        Intent intent = Shadows.shadowOf(start).getNextStartedActivityForResult().intent;
        // The register button reuses LoginActivity, which tells the two apart by the fragment_type
        // extra.
        assertEquals(LoginActivity.REGIST_TYPE, intent.getIntExtra("fragment_type", 0));
        final LoginActivity register = submit(intent, "newbie", "secret", "新同学");
        waitFor("registration", register::isFinishing);
        assertEquals(LoginActivity.LOGIN_SUCCESS, Shadows.shadowOf(register).getResultCode());
        // Registering logs in at once: the nickname entered is on loginUser, and the start screen
        // opens home.
        assertEquals("新同学", app.loginUser.nickname);
        assertOpensHome(start);
    }

    @Test
    public void savedTokenLogsInAndRefusedTokenLeavesLoginUsable() throws Exception {
        CngoLoginActivity first = start();
        first.findViewById(R.id.cngo_login_btn).performClick();
        logIn(first, "lily");
        // Clearing only loginUser keeps the token from the first log-in, which the next start
        // screen uses to log in by itself.
        app.loginUser = null;
        final CngoLoginActivity start = start();
        waitFor("token log-in", start::isFinishing);
        assertEquals("莉莉", app.loginUser.nickname);
        assertOpensHome(start);

        app.loginUser = null;
        // A token the server refuses is cleared, and the screen falls back to a usable log-in
        // button.
        app.token = "expired";
        final CngoLoginActivity again = start();
        final View progress = again.findViewById(R.id.cngo_login_progress_rl);
        waitFor("refusal", () -> progress.getVisibility() == View.INVISIBLE);
        assertFalse(again.isFinishing());
        assertNull(app.token);
        assertTrue(again.findViewById(R.id.cngo_login_btn).isEnabled());
    }

    @Test
    public void thirdPartyBindsNewIdThenLogsInWithIt() throws Exception {
        // Fakes a QZone account with id qq42; the first click binds it to a new user.
        Platform.setTestUser(QZone.NAME, "qq42", "QQ同学");
        final CngoLoginActivity start = start();
        start.findViewById(R.id.cngo_login_qq_iv).performClick();
        waitFor("bind", start::isFinishing);
        assertEquals("QQ同学", app.loginUser.nickname);
        assertOpensHome(start);

        int id = app.loginUser.id;
        // The second click must map the same QZone id to the same user id as the first.
        app.saveToken(new TokenResult());
        final CngoLoginActivity again = start();
        again.findViewById(R.id.cngo_login_qq_iv).performClick();
        waitFor("bound log-in", again::isFinishing);
        assertEquals(id, app.loginUser.id);
        assertOpensHome(again);
    }

    @Test
    public void cancelledOrFailedAuthorisationShowsToastAndReenablesIcons() throws Exception {
        // Null ids for the Weibo test user lead to a cancelled authorisation, while WeChat, with
        // no test user, fails. While one runs, the other icons are disabled.
        Platform.setTestUser(SinaWeibo.NAME, null, null);
        CngoLoginActivity start = start();
        final View weibo = start.findViewById(R.id.cngo_login_xinlangweibo_iv);
        final View weixin = start.findViewById(R.id.cngo_login_weixin_iv);
        weibo.performClick();
        assertFalse(weixin.isEnabled());
        waitFor("cancel", weibo::isEnabled);
        assertEquals("取消授权", toast());
        weixin.performClick();
        waitFor("failure", weixin::isEnabled);
        assertEquals("授权失败", toast());
        assertFalse(start.isFinishing());
        assertNull(app.loginUser);
    }

    @Test
    public void logInShowsNewUserOnMineAndSchoolRoomTabs() throws Exception {
        CngoDefaultPageActivity page = Robolectric.buildActivity(CngoDefaultPageActivity.class).setup().get();
        // Both tabs are opened while logged out so their fragments exist before the log-in;
        // idleMainLooper runs what they posted.
        page.findViewById(R.id.cngo_default_page_tab_schoolroom).performClick();
        page.findViewById(R.id.cngo_default_page_tab_mine).performClick();
        ShadowLooper.idleMainLooper();
        page.findViewById(R.id.mine_fragment_login_btn).performClick();
        logIn(page, "lily");
        assertEquals("莉莉", ((TextView) page.findViewById(R.id.mine_fragment_nickname_tv)).getText().toString());
        final ListView courses = (ListView) page.findViewById(R.id.learning_courses_pullrefreshswipe);
        // Skipping getHeaderViewsCount rows lands on the first course row, which is filled only
        // after the course request answers.
        waitFor("lily's courses", () -> courses.getItemAtPosition(courses.getHeaderViewsCount()) instanceof Course);
        assertEquals("Java 入门", ((Course) courses.getItemAtPosition(courses.getHeaderViewsCount())).title);
    }

    @Test
    public void classroomAndCoursePagesReloadMembershipAfterLogIn() throws Exception {
        final ClassroomActivity room = Robolectric.buildActivity(ClassroomActivity.class,
                new Intent().putExtra("classroomId", 1)).setup().get();
        final TextView title = (TextView) room.findViewById(R.id.course_title);
        waitFor("classroom", () -> "编程入门班".equals(title.getText().toString()));
        room.findViewById(R.id.cngo_course_joinclassroom_rl).performClick();
        // peek leaves the intent queued, so logIn can still take it with
        // getNextStartedActivityForResult.
        Intent request = Shadows.shadowOf(room).peekNextStartedActivityForResult().intent;
        LoginActivity login = logIn(room, "lily");
        // Logging in alone doesn't change the page; membership reloads only once the login's
        // result code comes back through receiveResult.
        assertFalse(room.getIsMember());
        Shadows.shadowOf(room).receiveResult(request, Shadows.shadowOf(login).getResultCode(), null);
        waitFor("classroom membership", room::getIsMember);

        // The course page is then tried with the saved token replaced by an empty one, and its
        // review button leads to log-in the same way.
        app.saveToken(new TokenResult());
        final CngoCoursePaperActivity course = Robolectric.buildActivity(CngoCoursePaperActivity.class,
                new Intent().putExtra("courseId", 1)).setup().get();
        waitFor("course", () -> course.getCourseResult() != null);
        course.findViewById(R.id.cngo_course_review_rl).performClick();
        request = Shadows.shadowOf(course).peekNextStartedActivityForResult().intent;
        login = logIn(course, "lily");
        assertNull(course.getCourseResult().member);
        Shadows.shadowOf(course).receiveResult(request, Shadows.shadowOf(login).getResultCode(), null);
        waitFor("course membership", () -> course.getCourseResult().member != null);
    }
}
