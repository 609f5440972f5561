/*
 * Collects a user name and a password, plus a nickname when the intent's fragment_type extra
 * equals REGIST_TYPE, and posts them to User/login or User/regist. The reply is read first as an
 * error and then as a token. A token is saved through app.saveToken and the result LOGIN_SUCCESS
 * is set. Then three message targets are told before the screen closes: the token login screen,
 * the user panel and the learning list. Callers that need the result use startForResult, which
 * uses request code LOGIN_REQUEST.
 */
package com.weldemex.kuozhi.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.ErrorResult;
import com.weldemex.kuozhi.model.TokenResult;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.fragment.MineFragment;
import com.weldemex.kuozhi.ui.fragment.SchoolRoomFragment;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

/**
 * Log-in form, or the registration form when the extra fragment_type is REGIST_TYPE. A
 * successful answer keeps the token, tells the waiting screens and answers LOGIN_SUCCESS.
 */
public class LoginActivity extends ActionBarBaseActivity {

    /**
     * Request code the caller sees in onActivityResult; only startForResult uses it.
     */
    public static final int LOGIN_REQUEST = 1001;
    /**
     * Set only after a token was saved. Leaving any other way keeps the default result,
     * RESULT_CANCELED.
     */
    public static final int LOGIN_SUCCESS = 1003;
    /**
     * Value the extra fragment_type must hold to show registration; any other value, or none,
     * gives the log-in form.
     */
    public static final int REGIST_TYPE = 1011;

    private EditText mUsernameEt, mPasswordEt, mNicknameEt;
    private Button mSubmitBtn;
    /**
     * Fixed in onCreate from the intent. It chooses the form, the endpoint and the failure text.
     */
    private boolean mIsRegist;

    /**
     * Starts without a request code, so no result comes back to the caller.
     */
    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, LoginActivity.class));
    }

    public static void startForResult(Activity activity) {
        startForResult(activity, null);
    }

    /**
     * Bundle extras, such as fragment_type set to REGIST_TYPE, are added to the intent; a null
     * bundle starts a plain log-in.
     */
    public static void startForResult(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, LoginActivity.class);
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivityForResult(intent, LOGIN_REQUEST);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        mIsRegist = getIntent().getIntExtra("fragment_type", 0) == REGIST_TYPE;
        setBackMode("返回", mIsRegist ? "注册" : "登录");

        mUsernameEt = (EditText) findViewById(R.id.login_activity_username_et);
        mPasswordEt = (EditText) findViewById(R.id.login_activity_password_et);
        mNicknameEt = (EditText) findViewById(R.id.login_activity_nickname_et);
        mSubmitBtn = (Button) findViewById(R.id.login_activity_submit_btn);
        // The nickname field is made visible only for registration; in log-in mode its text is
        // read but never sent.
        if (mIsRegist) {
            mNicknameEt.setVisibility(View.VISIBLE);
            mSubmitBtn.setText("注册");
        }
        mSubmitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });
    }

    /**
     * Validation stops at the first empty field, checked in the order user name, password,
     * nickname, and shows one toast. The text is not trimmed, so a single space counts as filled
     * in.
     */
    private void submit() {
        String username = mUsernameEt.getText().toString();
        String password = mPasswordEt.getText().toString();
        String nickname = mNicknameEt.getText().toString();
        if (TextUtils.isEmpty(username)) {
            longToast("请输入用户名");
            return;
        }
        if (TextUtils.isEmpty(password)) {
            longToast("请输入密码");
            return;
        }
        RequestUrl url;
        // The nickname is checked only here, after the user name and password, and only for
        // registration.
        if (mIsRegist) {
            if (TextUtils.isEmpty(nickname)) {
                longToast("请输入昵称");
                return;
            }
            url = app.bindUrl("User/regist", false);
            url.setParams(new String[]{"username", username, "password", password, "nickname", nickname});
        } else {
            url = app.bindUrl("User/login", false);
            url.setParams(new String[]{"username", username, "password", password});
        }
        ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                // An error reply parses as a TokenResult without a token, so it is read first.
                ErrorResult errorResult = parseJsonValue(object, new TypeToken<ErrorResult>() {
                });
                if (errorResult != null && errorResult.error != null) {
                    longToast(errorResult.error.message);
                    return;
                }
                TokenResult tokenResult = parseJsonValue(object, new TypeToken<TokenResult>() {
                });
                // A reply without a token, or one that does not parse at all, counts as a failure
                // and shows the message for the current mode.
                if (tokenResult == null || tokenResult.token == null) {
                    longToast(mIsRegist ? "注册失败" : "登录失败");
                    return;
                }
                // The token is stored before any message goes out, so the receivers react to a
                // login that is already saved.
                app.saveToken(tokenResult);
                // setResult comes before finish, so the caller of startForResult receives
                // LOGIN_SUCCESS.
                setResult(LOGIN_SUCCESS);
                // Each message is sent to the named class only. MineFragment and
                // SchoolRoomFragment redraw from app.loginUser when it arrives.
                app.sendMsgToTarget(CngoLoginActivity.LOGIN_WITH_TOKEN, null, CngoLoginActivity.class);
                app.sendMsgToTarget(MineFragment.USER_CHANGED, null, MineFragment.class);
                app.sendMsgToTarget(SchoolRoomFragment.LOGIN_CHANGED, null, SchoolRoomFragment.class);
                finish();
            }

            @Override
            public void error(String url, AjaxStatus ajaxStatus) {
                // A transport failure shows the same text as a reply without a token.
                longToast(mIsRegist ? "注册失败" : "登录失败");
            }
        });
    }
}
