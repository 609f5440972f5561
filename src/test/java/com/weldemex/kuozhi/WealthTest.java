/*
 * Tests the wealth screens against the stub server. They cover the balance page with its paged
 * records, the records dialog, the recharge flow, giving a reward with its pay-password and
 * balance checks, and setting and changing the pay password. Money enters through
 * server.creditCoins, users log in through the real log-in screen, and screens are opened either
 * from the main page's Mine tab or from hand-built intents. Results are read back as toasts,
 * dialog texts and list rows. Requests that run on background threads are awaited with waitFor,
 * and counting figures with assertFigure.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.weldemex.kuozhi.adapter.reward.AccountRecordAdapter;
import com.weldemex.kuozhi.model.Reward.RecordInfo;
import com.weldemex.kuozhi.model.User;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.FragmentPageActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.common.RechargeActivity;
import com.weldemex.kuozhi.ui.fragment.RewardPersonDialogFragment;
import com.weldemex.kuozhi.ui.reward.RewradActionActivity;
import com.weldemex.kuozhi.ui.reward.RewradManageActivity;
import com.weldemex.kuozhi.view.dialog.PopupDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.net.URLConnection;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** 我的财富, its records, recharge, the reward page and the pay password. */
public class WealthTest extends StubServerTest {

    @Test
    @Config(qualifiers = "h1400dp")
    public void wealthPageShowsUserBalanceAndPagedRecords() throws Exception {
        // Eleven credits of 1.25 give 13.75 and eleven records, which is one page of 10 plus one
        // row that only a pull-up loads.
        for (int i = 0; i < 11; i++) server.creditCoins("student", 1.25);
        login("student");
        RewradManageActivity page = (RewradManageActivity) fromMine(R.id.mine_fragment_reward_tv);
        assertEquals("小明同学", text(page, R.id.myinfo_head_nickname_tv));
        assertEquals("♂", text(page, R.id.myinfo_head_gender_iv));
        ImageView face = (ImageView) page.findViewById(R.id.myinfo_head_circulariv);
        // Waiting on the bitmap's width tells the downloaded picture apart from any drawable the
        // view held before.
        waitFor("avatar", () -> ((BitmapDrawable) face.getDrawable()).getBitmap().getWidth() == 320);
        AbsListView grid = grid(page);
        waitFor("records", () -> rows(grid).getCount() == 10);
        assertFigure(page, R.id.rewardman_myaccount_tv, "13.75");
        assertFigure(page, R.id.rewardman_myreward_tv, "0.00");
        assertRow(grid, 0, "账户充值", "+1.25", R.color.green);
        screenshot(page, "wealth");

        pull(grid, false);
        waitFor("page 2", () -> rows(grid).getCount() == 11);
        // The 2.00 credit brings the balance to 15.75. The pull-down reloads page one, so the
        // count drops back to 10 with the newest record on top.
        server.creditCoins("student", 2);
        pull(grid, true);
        waitFor("refresh", () -> rows(grid).getCount() == 10);
        assertFigure(page, R.id.rewardman_myaccount_tv, "15.75");
        assertRow(grid, 0, "账户充值", "+2.00", R.color.green);

        // Both the menu icon and the recharge row open the recharge screen.
        Shadows.shadowOf(page).clickMenuItem(R.id.reward_recharge_icon);
        assertEquals(RechargeActivity.class.getName(), next(page).getComponent().getClassName());
        page.findViewById(R.id.myinfo_account_czhi_rl).performClick();
        assertEquals(RechargeActivity.class.getName(), next(page).getComponent().getClassName());
    }

    @Test
    public void recordsDialogListsTheCashRecords() throws Exception {
        server.creditCoins("student", 5);
        server.creditCoins("student", 3);
        login("student");
        RewradManageActivity page = Robolectric.buildActivity(RewradManageActivity.class).setup().get();
        page.findViewById(R.id.myinfo_account_mingxi_rl).performClick();
        // Idling lets the dialog fragment show and create its view before it is looked up by tag.
        ShadowLooper.idleMainLooper();
        DialogFragment dialog = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag("accountdialog");
        AbsListView list = (AbsListView) ((PullToRefreshBase) dialog.getView()
                .findViewById(R.id.cngo_account_czhi_log_list)).getRefreshableView();
        waitFor("records", () -> rows(list).getCount() == 2);
        // The newest record comes first, so row 0 is the 3.00 credit.
        assertRow(list, 0, "账户充值", "+3.00", R.color.green);
    }

    @Test
    public void recordWithEmptyAvatarDropsTheRecycledRowsAvatar() throws Exception {
        AccountRecordAdapter adapter = new AccountRecordAdapter(app, R.layout.reward_list_item);
        // Two records render into one row. The first has an avatar URL and the second an empty
        // one.
        for (String avatar : new String[]{app.host + "/img/avatar-teacher-m.png", ""}) {
            RecordInfo r = new RecordInfo();
            r.userinfo = new User();
            r.userinfo.mediumAvatar = avatar;
            adapter.addItem(r);
        }
        View row = adapter.getView(0, null, null);
        ImageView face = (ImageView) row.findViewById(R.id.reward_content_user_imag_iv);
        // The row's starting drawable is saved so that the wait below can see the download replace
        // it.
        Object none = face.getDrawable();
        waitFor("avatar", () -> face.getDrawable() != none);
        Object avatar = face.getDrawable();
        // Passing row as the convertView recycles it for record 1.
        adapter.getView(1, row, null);
        assertNotSame(avatar, face.getDrawable());
    }

    @Test
    public void rewardTellsOfAFailedRequest() throws Exception {
        login("student");
        // A non-empty pay password on the local user makes the submit ask for the password rather
        // than for setting one up.
        app.loginUser.payPassword = "******";
        ActionBarBaseActivity host = Robolectric.buildActivity(ActionBarBaseActivity.class).setup().get();
        RewardPersonDialogFragment dialog = new RewardPersonDialogFragment();
        Bundle args = new Bundle();
        args.putString(RewardPersonDialogFragment.TOUSERID, "2");
        args.putString(RewardPersonDialogFragment.NUM_NOTE, "20");
        dialog.setArguments(args);
        dialog.show(host.getSupportFragmentManager(), "reward");
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.getDialog().findViewById(R.id.action_rewardnum_et)).setText("5");
        // The server is stopped before the submit, so the reward request cannot succeed.
        server.stop();
        dialog.getDialog().findViewById(R.id.action_rewardsumbit_bt).performClick();
        PopupDialog popup = (PopupDialog) ShadowDialog.getLatestDialog();
        ((EditText) popup.findViewById(R.id.popup_dialog_password_et)).setText("654321");
        popup.findViewById(R.id.popup_dialog_ok_btn).performClick();
        waitFor("dialog failure", () -> "打赏失败!".equals(ShadowToast.getTextOfLatestToast()));

        // Clearing the toasts stops the second wait from passing on the first failure's toast.
        ShadowToast.reset();
        RewradActionActivity page = rewardPage("20");
        ((EditText) page.findViewById(R.id.action_rewardnum_et)).setText("5");
        payWith(page, "654321");
        waitFor("page failure", () -> "打赏失败!".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void rechargeAsksAmountThenOpensUnpaidPayPage() throws Exception {
        RechargeActivity recharge = Robolectric.buildActivity(RechargeActivity.class).setup().get();
        // The first tap comes before any log-in and only starts the log-in screen.
        recharge.findViewById(R.id.recharge_sure_btn).performClick();
        assertEquals(LoginActivity.class.getName(), next(recharge).getComponent().getClassName());
        login("student");
        recharge.findViewById(R.id.recharge_sure_btn).performClick();
        assertEquals("请输入充值金额", ShadowToast.getTextOfLatestToast());
        // An empty amount is refused with a toast, and nothing is started.
        assertNull(next(recharge));

        ((EditText) recharge.findViewById(R.id.recharge_num_et)).setText("50");
        recharge.findViewById(R.id.recharge_sure_btn).performClick();
        // With an amount the screen fetches a payment link, then finishes and starts a page
        // holding that link.
        waitFor("pay url", recharge::isFinishing);
        Intent pay = next(recharge);
        assertEquals("AlipayFragment", pay.getStringExtra("fragment"));
        String url = pay.getStringExtra("payurl");
        assertTrue(url, url.startsWith(app.host + "/pay/"));
        FragmentPageActivity page = Robolectric.buildActivity(FragmentPageActivity.class, pay).setup().get();
        WebView web = (WebView) page.findViewById(R.id.alipay_fragment_webview);
        assertEquals(url, Shadows.shadowOf(web).getLastLoadedUrl());
        // Opening the payment page pays nothing, so the cash balance stays 0.00.
        assertTrue(api("User/getUserAccountAndReward").contains("\"cash\":\"0.00\""));
    }

    @Test
    public void rewardNeedsPayPasswordAndBalanceThenMovesCoins() throws Exception {
        login("student");
        // A balance extra of "0" with no pay password set shows the set-up prompt right away.
        RewradActionActivity reward = rewardPage("0");
        PopupDialog dialog = (PopupDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("无支付密码，请先设置", text(dialog, R.id.popup_dialog_message_tv));
        assertEquals("去设置", text(dialog, R.id.popup_dialog_ok_btn));
        dialog.findViewById(R.id.popup_dialog_ok_btn).performClick();
        Intent set = next(reward);
        assertEquals("PaySecurityFragment", set.getStringExtra("fragment"));
        FragmentPageActivity security = Robolectric.buildActivity(FragmentPageActivity.class, set).setup().get();
        // Sets the pay password to 654321, with 123456 as the log-in password. The same dialog
        // then switches to the low-balance message.
        submit(security, "123456", "654321", "654321");
        waitFor("set", () -> "设置密码成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(dialog.isShowing());
        assertEquals("账户余额不足，请充值", text(dialog, R.id.popup_dialog_message_tv));
        reward.findViewById(R.id.action_rewardsumbit_bt).performClick();
        assertEquals("请输入打赏金额", ShadowToast.getTextOfLatestToast());
        ((EditText) reward.findViewById(R.id.action_rewardnum_et)).setText("1");
        // Amount 1 against a balance of 0 turns the dialog's button into the recharge offer, and
        // cancelling closes the reward page.
        reward.findViewById(R.id.action_rewardsumbit_bt).performClick();
        assertEquals("去充值", text(dialog, R.id.popup_dialog_ok_btn));
        dialog.findViewById(R.id.popup_dialog_cancel_btn).performClick();
        assertTrue(reward.isFinishing());

        server.creditCoins("student", 20);
        // With a balance of "20" no dialog shows at the start. An amount of 30 exceeds it and
        // brings back the recharge offer, whose button opens the recharge screen.
        RewradActionActivity again = rewardPage("20");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        ((EditText) again.findViewById(R.id.action_rewardnum_et)).setText("30");
        again.findViewById(R.id.action_rewardsumbit_bt).performClick();
        dialog = (PopupDialog) ShadowDialog.getLatestDialog();
        assertEquals("去充值", text(dialog, R.id.popup_dialog_ok_btn));
        dialog.findViewById(R.id.popup_dialog_ok_btn).performClick();
        assertEquals(RechargeActivity.class.getName(), next(again).getComponent().getClassName());
        ((EditText) again.findViewById(R.id.action_rewardnum_et)).setText("5");
        // An empty password is refused at once. "11111" is wrong, and only 654321 lets the reward
        // go through.
        payWith(again, "");
        assertEquals("请输入密码", ShadowToast.getTextOfLatestToast());
        payWith(again, "11111");
        payWith(again, "654321");
        waitFor("reward", again::isFinishing);
        assertEquals("打赏成功!", ShadowToast.getTextOfLatestToast());

        RewradManageActivity mine = Robolectric.buildActivity(RewradManageActivity.class).setup().get();
        // The payer now has two records, the credit and the reward, and 20 − 5 = 15.00 left. The
        // receiver has one incoming record of 5.00.
        waitFor("payer", () -> rows(grid(mine)).getCount() == 2);
        assertRow(grid(mine), 0, "打赏 王老师", "-5.00", R.color.red);
        assertFigure(mine, R.id.rewardman_myaccount_tv, "15.00");
        login("teacher");
        RewradManageActivity his = Robolectric.buildActivity(RewradManageActivity.class).setup().get();
        waitFor("receiver", () -> rows(grid(his)).getCount() == 1);
        assertRow(grid(his), 0, "收到 小明同学 的打赏", "+5.00", R.color.green);
        assertFigure(his, R.id.rewardman_myreward_tv, "5.00");
        assertEquals("♀", text(his, R.id.myinfo_head_gender_iv));
    }

    @Test
    public void paySecuritySetsThenChangesPasswordAndRefusesBadInput() throws Exception {
        login("student");
        FragmentPageActivity page = (FragmentPageActivity) fromMine(R.id.mine_fragment_paysecurity_tv);
        String big = "123456789012345678901";
        // Each row holds the log-in password, the new password, its repeat and the expected toast.
        // They test a missing log-in password, lengths of 4 and 21 characters, both outside 5 to
        // 20, and a repeat that differs.
        String[][] refused = {{"", "654321", "654321", "请输入登录密码"}, {"123456", "1234", "1234", "支付密码长度须5-20位"},
                {"123456", big, big, "支付密码长度须5-20位"},
                {"123456", "654321", "654322", "两次支付密码输入不一致"}};
        for (String[] r : refused) {
            submit(page, r[0], r[1], r[2]);
            assertEquals(r[3], ShadowToast.getTextOfLatestToast());
            // A refused input must leave the button enabled, since no request was sent.
            assertTrue(r[3], page.findViewById(R.id.paysecurity_sumbit_bt).isEnabled());
        }
        // A wrong log-in password is refused by the server, so no pay password is stored.
        submitAndWait(page, "wrong1", "654321", "654321");
        assertTrue(app.loginUser.payPassword.isEmpty());
        submitAndWait(page, "123456", "654321", "654321");
        assertEquals("设置密码成功", ShadowToast.getTextOfLatestToast());
        // Once a pay password exists, the first field asks for the old pay password instead of the
        // log-in password.
        assertEquals("请输入旧的支付密码", ((EditText) page.findViewById(R.id.input_loginpassword_et)).getHint().toString());

        submit(page, "", "777777", "777777");
        assertEquals("请输入旧支付密码", ShadowToast.getTextOfLatestToast());
        // 123456 is the log-in password, not the old pay password, so the change is refused. The
        // second attempt uses the real old one, 654321.
        submitAndWait(page, "123456", "777777", "777777");
        assertEquals("654321", app.loginUser.payPassword);
        submitAndWait(page, "654321", "777777", "777777");
        assertEquals("777777", app.loginUser.payPassword);
    }

    private void login(String user) throws Exception {
        // Built without an intent, so there is no caller to return a result to. The wait ends when
        // the reply has been handled.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_activity_username_et)).setText(user);
        ((EditText) login.findViewById(R.id.login_activity_password_et)).setText("123456");
        login.findViewById(R.id.login_activity_submit_btn).performClick();
        waitFor("log-in", login::isFinishing);
    }

    /** Opens that entry of the main page's 我的 tab and the screen it starts. */
    private Activity fromMine(int entry) throws Exception {
        CngoDefaultPageActivity main = Robolectric.buildActivity(CngoDefaultPageActivity.class).setup().get();
        // The tab is clicked by its own id, and the idle lets the Mine fragment show before its
        // entry is clicked.
        main.findViewById(R.id.cngo_default_page_tab_mine).performClick();
        ShadowLooper.idleMainLooper();
        main.findViewById(entry).performClick();
        Intent i = next(main);
        // Builds whichever activity the entry started, from the class name in the intent.
        // asSubclass rejects a class that is not an Activity.
        return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
    }

    private RewradActionActivity rewardPage(String balance) {
        // NUM_NOTE carries the balance as a string. The page reads it instead of asking the
        // server.
        Intent i = new Intent(app, RewradActionActivity.class).putExtra(RewradActionActivity.NICK_NAME, "王老师")
                .putExtra(RewradActionActivity.TOUSERID, "2").putExtra(RewradActionActivity.NUM_NOTE, balance);
        return Robolectric.buildActivity(RewradActionActivity.class, i).setup().get();
    }

    private void payWith(RewradActionActivity page, String password) throws Exception {
        page.findViewById(R.id.action_rewardsumbit_bt).performClick();
        PopupDialog dialog = (PopupDialog) ShadowDialog.getLatestDialog();
        // The title check makes sure that the dialog being filled is the password prompt and not
        // one of the other popups.
        assertEquals("支付密码", text(dialog, R.id.popup_dialog_title_tv));
        ((EditText) dialog.findViewById(R.id.popup_dialog_password_et)).setText(password);
        dialog.findViewById(R.id.popup_dialog_ok_btn).performClick();
    }

    private void submit(Activity page, String one, String two, String three) {
        ((EditText) page.findViewById(R.id.input_loginpassword_et)).setText(one);
        ((EditText) page.findViewById(R.id.input_paypassword_et)).setText(two);
        ((EditText) page.findViewById(R.id.input_againpaypassword_et)).setText(three);
        page.findViewById(R.id.paysecurity_sumbit_bt).performClick();
    }

    private void submitAndWait(Activity page, String one, String two, String three) throws Exception {
        submit(page, one, two, three);
        View button = page.findViewById(R.id.paysecurity_sumbit_bt);
        // The button is disabled while the request is in flight and re-enabled when the reply
        // arrives, which serves as the completion signal.
        assertFalse(button.isEnabled());
        waitFor("reply", button::isEnabled);
    }

    private static Intent next(Activity activity) {
        // Returns null when nothing was started, which the assertNull checks rely on.
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    private static String text(Object from, int id) {
        // Anything that is not an Activity is cast to Dialog.
        View v = from instanceof Activity ? ((Activity) from).findViewById(id) : ((Dialog) from).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** Waits for the figure to count up to that value. */
    private void assertFigure(Activity page, int id, String value) throws Exception {
        waitFor(value, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return text(page, id).equals(value);
        });
    }

    private static AbsListView grid(Activity page) {
        return (AbsListView) ((PullToRefreshBase) page.findViewById(R.id.rewardman_list_rg)).getRefreshableView();
    }

    private static Adapter rows(AbsListView list) {
        Adapter a = list.getAdapter();
        // Unwraps the header/footer wrapper, so counts and getView positions refer to data rows
        // only.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    private static void assertRow(AbsListView list, int position, String name, String amount, int color) {
        // A fresh row is built from the adapter with no convertView, so the position need not be
        // on screen.
        View row = ((BaseAdapter) rows(list)).getView(position, null, list);
        assertEquals(name, ((TextView) row.findViewById(R.id.reward_item_title_tv)).getText().toString());
        TextView num = (TextView) row.findViewById(R.id.reward_item_num_tv);
        assertEquals(amount, num.getText().toString());
        assertEquals(list.getResources().getColor(color), num.getCurrentTextColor());
    }

    /** Drags the list down (refresh) or up (next page) past its end. */
    private static void pull(AbsListView list, boolean down) {
        // Touch events go to the list's grandparent. The drag starts at its centre and moves 20
        // steps of 30 px, 600 px in all, with timestamps 1 ms apart.
        View frame = (View) list.getParent().getParent();
        float x = frame.getWidth() / 2f, y = frame.getHeight() / 2f, by = down ? 30 : -30;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 20; i++) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + i, MotionEvent.ACTION_MOVE, x, y + by * i, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 21, MotionEvent.ACTION_UP, x, y + by * 20, 0));
    }

    /** The reply of a school API path for the logged-in user. */
    private String api(String path) throws Exception {
        URLConnection c = new URL(app.schoolHost + path).openConnection();
        c.setRequestProperty("token", app.token);
        // The \A delimiter makes the whole reply one token, so next() returns the full body.
        return new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A").next();
    }
}
