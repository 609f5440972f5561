/*
 * Provides the form for creating or changing the user's payment password. initView picks a mode
 * from the cached user: if the user has no payPassword yet, the first field is sent as the login
 * password to User/SetPayPassword; otherwise it is the old payment password, sent to
 * User/ResetPayPassword. On submit, the click handler checks the fields in order, then posts
 * Base64-encoded values. On a true reply it updates the cached payPassword and clears the form.
 * After a first-time setup it switches to change mode and, if the fragment was opened with a
 * "from_rewrad" argument, posts notices to two reward screens.
 */
package com.weldemex.kuozhi.ui.fragment.security;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.ui.fragment.BaseFragment;
import com.weldemex.kuozhi.ui.fragment.RewardPersonDialogFragment;
import com.weldemex.kuozhi.ui.reward.RewradActionActivity;
import com.weldemex.kuozhi.util.Base64EncodeUtil;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

public class PaySecurityFragment extends BaseFragment {
    /**
     * mLoginPasswordEt holds the login password in set mode and the old payment password in change
     * mode; the other two hold the new password and its repeat.
     */
    protected EditText mLoginPasswordEt, mAgainPayPasswordEt, mPayPasswordEt;
    protected Button mSubmitBt;
    /**
     * Chooses the endpoint, the parameter names, the hint and the empty-field toast; it becomes
     * true after the first successful setup, so later submits use the reset endpoint.
     */
    protected boolean ischange = false;
    /**
     * Non-empty only when the "from_rewrad" argument was present; it gates the notices sent after
     * a first-time setup.
     */
    protected String issendmsgtype;
    @Override
    public String getTitle() {
        return mTitle;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.paysecurity_fragment_layout);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        // getArguments() must be non-null here; an absent "from_rewrad" key yields "", and any
        // present value is stored through toString().
        issendmsgtype=getArguments().get("from_rewrad")!=null?getArguments().get("from_rewrad").toString():"";
        mLoginPasswordEt = (EditText) view.findViewById(R.id.input_loginpassword_et);
        mPayPasswordEt= (EditText) view.findViewById(R.id.input_paypassword_et);
        mAgainPayPasswordEt= (EditText) view.findViewById(R.id.input_againpaypassword_et);
        mSubmitBt= (Button) view.findViewById(R.id.paysecurity_sumbit_bt);
        String currentPayPassword=mActivity.app.loginUser.payPassword;
        // A null or zero-length cached payPassword means no password exists yet, so the form stays
        // in set mode.
        if(currentPayPassword!=null&&currentPayPassword.length()>0){
            ischange=true;
        }
        if(ischange){
            mLoginPasswordEt.setHint("请输入旧的支付密码");
        }
        mSubmitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button blocks repeat taps while checking and posting; every failed
                // check and the response callback turn it back on.
                mSubmitBt.setEnabled(false);
                String loginPassword = mLoginPasswordEt.getText().toString();
                if (TextUtils.equals(loginPassword, "")) {
                    String loginPasswordTip="请输入登录密码";
                    if(ischange){
                        loginPasswordTip="请输入旧支付密码";
                    }
                    mActivity.longToast(loginPasswordTip);
                    mSubmitBt.setEnabled(true);
                } else {
                    final String payPassword = mPayPasswordEt.getText().toString();
                    String againPayPassword=mAgainPayPasswordEt.getText().toString();
                    // A length of 5 to 20 characters passes: "1234" is rejected and "12345" is
                    // accepted, as are 20 characters, while 21 are rejected.
                    if (TextUtils.equals(payPassword, "")||payPassword.length()<5||payPassword.length()>20) {
                        mActivity.longToast("支付密码长度须5-20位");
                        mSubmitBt.setEnabled(true);
                    } else {
                        // The repeat must match exactly, case and spaces included, or nothing is
                        // sent.
                        if (!TextUtils.equals(payPassword, againPayPassword)) {
                            mActivity.longToast("两次支付密码输入不一致");
                            mSubmitBt.setEnabled(true);
                        } else {
                            RequestUrl url=null;
                            if(ischange){
                                // Change mode sends the first field as oldpassword and the new
                                // value as newpassword.
                                url=app.bindUrl("User/ResetPayPassword", true);
                                url.setParams(new String[]{
                                        "oldpassword", Base64EncodeUtil.encode(loginPassword),
                                        "newpassword", Base64EncodeUtil.encode(payPassword),
                                        "fromandroid","1"
                                });
                            }else{
                                // Set mode sends the first field as loginpassword with
                                // newpaypassword; both modes add fromandroid=1.
                                url=app.bindUrl("User/SetPayPassword", true);
                                url.setParams(new String[]{
                                        "loginpassword", Base64EncodeUtil.encode(loginPassword),
                                        "newpaypassword",Base64EncodeUtil.encode(payPassword),
                                        "fromandroid","1"
                                });
                            }
                            mActivity.ajaxPost(url, new ResultCallback() {
                                @Override
                                public void callback(String url, String object, AjaxStatus ajaxStatus) {
                                    // The button is re-enabled before parsing, so a failed or
                                    // false reply still lets the user retry.
                                    mSubmitBt.setEnabled(true);
                                    // The reply body is read as a JSON boolean, and only true
                                    // counts as success; any other reply leaves the fields and the
                                    // cached state untouched.
                                    boolean successflag=mActivity.parseJsonValue(object,
                                            new TypeToken<Boolean>() {
                                            });
                                    if(successflag){
                                        // Caching the new password keeps the in-memory user in
                                        // step, so reopening the form starts in change mode.
                                        app.loginUser.payPassword=payPassword;
                                        mLoginPasswordEt.setText("");
                                        mPayPasswordEt.setText("");
                                        mAgainPayPasswordEt.setText("");
                                        // The switch and the notices happen only on the first
                                        // successful setup; later changes show only the toast.
                                        if(!ischange){
                                            ischange=true;
                                            mLoginPasswordEt.setHint("请输入旧的支付密码");
                                            //发通知
                                            if(issendmsgtype!=null&&issendmsgtype.length()>0){
                                                // Both messages carry a null payload and are sent
                                                // only when the fragment was opened from a reward
                                                // flow.
                                                app.sendMsgToTarget(RewradActionActivity.CHANGE_PASSWORD_NOTE, null,
                                                        RewradActionActivity.class);
                                                app.sendMsgToTarget(RewardPersonDialogFragment.CHANGE_PASSWORD_NOTE, null,
                                                        RewardPersonDialogFragment.class);
                                            }
                                        }
                                        mActivity.longToast("设置密码成功");
                                    }

                                }
                            });
                        }
                    }
                }
            }
        });

    }
}
