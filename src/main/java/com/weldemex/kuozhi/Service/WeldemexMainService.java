/*
 * sendMessage passes a code to the job it names. Only LOGIN_WITH_TOKEN is handled, and any other
 * code does nothing. That job POSTs the saved token through AQuery. Its callback then either
 * stores the returned session or clears it, and it notifies CngoLoginActivity in both cases.
 */
package com.weldemex.kuozhi.Service;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.androidquery.util.Constants;
import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.TokenResult;
import com.weldemex.kuozhi.ui.common.CngoLoginActivity;

import java.util.Map;

/**
 * The app's background jobs, asked for by message code.
 */
public class WeldemexMainService {

    /** Log in again with the saved token, then tell CngoLoginActivity. */
    public static final int LOGIN_WITH_TOKEN = 1;

    /**
     * This is the shared application, which holds the URLs, the Gson instance and the session that
     * the callback updates.
     */
    private final WeldemexApp app;

    public WeldemexMainService(WeldemexApp app) {
        this.app = app;
    }

    public void sendMessage(int what, Object obj) {
        switch (what) {
            case LOGIN_WITH_TOKEN:
                loginWithToken();
                break;
        }
    }

    private void loginWithToken() {
        RequestUrl url = app.bindUrl("User/loginWithToken", true);
        AjaxCallback<String> callback = new AjaxCallback<String>() {
            @Override
            public void callback(String url, String object, AjaxStatus status) {
                TokenResult tokenResult = null;
                // A null or malformed body leaves tokenResult null, so it counts as a failed
                // login.
                try {
                    tokenResult = app.gson.fromJson(object, TokenResult.class);
                } catch (Exception e) {
                    // not a TokenResult
                }
                // A result counts as a login only when it has both a user and a token.
                if (tokenResult != null && tokenResult.user != null && tokenResult.token != null) {
                    app.saveToken(tokenResult);
                } else {
                    // An empty result forgets the token, so the login screen asks for a login.
                    app.saveToken(new TokenResult());
                }
                // The activity is told in both cases, so it always learns when the attempt has
                // finished.
                app.sendMsgToTarget(CngoLoginActivity.LOGIN_WITH_TOKEN, null, CngoLoginActivity.class);
            }
        };
        // The token header that bindUrl added is copied onto the AQuery request by hand, because
        // the request is built directly from the callback.
        callback.url(url.url).type(String.class).method(Constants.METHOD_POST).params(url.getParams());
        for (Map.Entry<String, String> head : url.getHeads().entrySet()) {
            callback.header(head.getKey(), head.getValue());
        }
        new AQuery(app).ajax(callback);
    }
}
