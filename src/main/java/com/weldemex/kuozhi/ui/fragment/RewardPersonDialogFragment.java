/*
 * Shows a dialog for sending a reward to another user: it fills in the recipient's name, message
 * and avatar from the fragment arguments, then checks whether the logged-in user has a pay
 * password and enough balance before the reward can be sent. One shared PopupDialog is reused for
 * every prompt, and each path swaps in its own message, OK text and listener before showing it.
 * showPopupDia runs the checks on start, after a password-set message arrives, and again on
 * submit. On submit the amount, recipient and encoded pay password are posted to
 * User/rewardAction. The fragment registers with the app's message source to hear that a pay
 * password has been set.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.util.AppUtil;
import com.weldemex.kuozhi.util.Base64EncodeUtil;
import com.weldemex.kuozhi.view.dialog.PopupDialog;
import com.weldemex.kuozhi.view.plugin.CircularImageView;
import com.weldemex.listener.ResultCallback;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;

public class RewardPersonDialogFragment extends DialogFragment implements MessageEngine.MessageCallback {
    /**
     * Passed as "1" in the intent that opens the pay-password screen; the other constants are the
     * argument keys read in onStart.
     */
    public final static String FROM_REWARD = "from_rewrad";
    public final static String NICK_NAME = "reward_nickname";
    public final static String NUM_NOTE = "reward_numnote";
    public final static String MEDIUM_AVATAR = "reward_logo";
    public final static String REWARD_TEXT = "rewrad_text";
    public final static String TOUSERID = "reward_tourerid";
    private ActionBarBaseActivity mActivity;
    private Context mContext;
    /**
     * True once the logged-in user has a non-empty pay password, or after a CHANGE_PASSWORD_NOTE
     * message arrives; while false, showPopupDia always returns false.
     */
    protected boolean IsCanReward = false;
    /**
     * Last parsed amount from the input field; stays 0 until the first submit, so the check in
     * onStart only catches a missing or zero balance.
     */
    protected int PeopleInputNum = 0;
    /**
     * Kept in fields so onDestroy can detach and recycle them.
     */
    private Bitmap bitmap_content1,bitmap_content3;
     private RelativeLayout mdashang_content1_rl;
     private LinearLayout mcontent3_ll;
    private ImageView mreward_bottom_dashang_iv;
    /**
     * Message code this fragment subscribes to in getMsgTypes and handles in invoke.
     */
    public static final int CHANGE_PASSWORD_NOTE = 9;
    protected String mToUserId;
    protected String mRewardText;
    protected String mNickName;
    protected String mRewardNumNote;
    protected String mMediumAvatar;
    protected Button mSubmitBt;
    protected CircularImageView mInfoLogoImg;
    protected EditText mRewardNumEt;//打赏金额
    protected TextView mNickNameTV;//打赏人
    protected TextView mRewardTxtTV;//打赏寄语
    protected ImageView mCloseImg;
    /**
     * Built in onStart and reused for every prompt, so each caller must set its own message, OK
     * text and listener before calling show.
     */
    protected PopupDialog mPopupDialog;
    private WeldemexApp app;
    private View view;
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.RewardPersonDialogFragment);
        // app is assigned in onAttach, which the framework calls before onCreate; the matching
        // unregister is in onDestroy.
        app.registMsgSource(this);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be an ActionBarBaseActivity, since the toasts, ajaxPost and the app
        // reference all come from it.
        mActivity = (ActionBarBaseActivity)activity;
        mContext = mActivity.getBaseContext();
        app = mActivity.app;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
         view = inflater.inflate(R.layout.reward_popwindow,container,false);
         mdashang_content1_rl=(RelativeLayout)view.findViewById(R.id.dashang_content1_rl);
         mreward_bottom_dashang_iv=(ImageView)view.findViewById(R.id.reward_bottom_dashang_iv);
         mInfoLogoImg = (CircularImageView)view.findViewById(R.id.rewardpeople_info_logo);
        mRewardNumEt = (EditText)view.findViewById(R.id.action_rewardnum_et);
        mNickNameTV = (TextView)view.findViewById(R.id.action_infoname_tv);
        mRewardTxtTV = (TextView)view.findViewById(R.id.action_rewardtext_tv);
        mSubmitBt = (Button)view.findViewById(R.id.action_rewardsumbit_bt);
        mCloseImg = (ImageView)view.findViewById(R.id.reward_action_close_iv);
        mcontent3_ll=(LinearLayout)view.findViewById(R.id.reward_num_rl);

        mSubmitBt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The raw text is sent to the server unchanged as rewardCoin; the parsed int is
                // only used for the balance check.
                final String rewardnum = mRewardNumEt.getText().toString();
                if(TextUtils.equals(rewardnum,"")) {
                    mActivity.longToast("请输入打赏金额");
                    return;
                }else {
                    PeopleInputNum = Integer.parseInt(rewardnum);
                }
                // Reruns the password and balance checks with the new amount; on failure the
                // dialog shows that prompt instead of the password prompt.
                if(showPopupDia()) {
                    mPopupDialog.setTitle("支付密码");
                    // Replaces the OK listener left by any earlier prompt, so OK here means
                    // confirm the payment.
                    mPopupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                        @Override
                        public void onClick(int button) {
                            if (button == PopupDialog.OK) {
                                String payPassword = mPopupDialog.getPasswordText();
                                if(TextUtils.equals(payPassword,"")){
                                    mActivity.longToast("请输入密码");return;
                                }
                                RequestUrl url = app.bindUrl("User/rewardAction", true);
                                url.setParams(new String[]{
                                        "touserid", mToUserId,
                                        "payPassword", Base64EncodeUtil.encode(payPassword),
                                        "rewardCoin", rewardnum,
                                        "fromandroid", "1",
                                });
                                mActivity.ajaxPost(url, new ResultCallback() {
                                    @Override
                                    public void callback(String url, String object, AjaxStatus ajaxStatus) {
                                            super.callback(url, object, ajaxStatus);
                                        // Success is judged only by the response text containing
                                        // "rewardLog"; any other response closes nothing and shows
                                        // no toast.
                                        if (object.indexOf("rewardLog") > -1) {
                                            mActivity.longToast("打赏成功!");
                                            finish();
                                        }
                                    }

                                    @Override
                                    public void error(String url, AjaxStatus ajaxStatus) {
                                        mActivity.longToast("打赏失败!");
                                    }
                                });
                            }
                        }
                    });

                    mPopupDialog.setOkText("确定");
                    mPopupDialog.setShowPasswordEt();
                    mPopupDialog.show();
                }
            }
        });
        mCloseImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Decoded through AppUtil.readBitMap rather than set as resources, so the bitmaps can be
        // recycled explicitly in onDestroy.
        bitmap_content3 = AppUtil.readBitMap(mContext, R.drawable.dashang_content3);
        mcontent3_ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap_content3));
         bitmap_content1 = AppUtil.readBitMap(mContext, R.drawable.dashang_content1);
         mdashang_content1_rl.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap_content1));
         // The default face is shown first; onStart replaces it with the avatar URL when one was
         // passed.
         ImageLoader.getInstance().displayImage("drawable://" + R.drawable.myinfo_default_face, mInfoLogoImg, app.mOptions);
         ImageLoader.getInstance().displayImage("drawable://"+ R.drawable.dashang_content2, mreward_bottom_dashang_iv, app.mOptions);
       ImageLoader.getInstance().displayImage("drawable://"+ R.drawable.dashang_cha, mCloseImg, app.mOptions);
        return view;
    }

    /**
     * Looks up a drawable by name and decodes it with RGB_565, which uses two bytes per pixel
     * instead of four for ARGB_8888, then sets it as the view's background.
     */
    private void setBigBackground(View view, String drawname){
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true;
        //获取资源图片
        ApplicationInfo appInfo = mActivity.getApplicationInfo();
        int resID = getResources().getIdentifier(drawname, "drawable",appInfo.packageName);
        InputStream is = getResources().openRawResource(resID);
        Bitmap bm = BitmapFactory.decodeStream(is,null,opt);
        BitmapDrawable bd= new BitmapDrawable(getResources(), bm);
        view.setBackgroundDrawable(bd);
        try {
            is.close();
        } catch(Exception e) {}
    }
    @Override
    public void onStart(){
        super.onStart();
        // Arguments are read in onStart rather than onCreateView, so the views already exist when
        // their text is set.
        Bundle bundle = this.getArguments();
        if(bundle != null) {
            mNickName = bundle.get(NICK_NAME)!= null?bundle.get(NICK_NAME).toString():"";
            // A missing balance defaults to "0", which showPopupDia treats as insufficient.
            mRewardNumNote = bundle.get(NUM_NOTE)!= null?bundle.get(NUM_NOTE).toString():"0";
            mMediumAvatar = bundle.get(MEDIUM_AVATAR)!= null?bundle.get(MEDIUM_AVATAR).toString():null;
            mRewardText = bundle.get(REWARD_TEXT)!= null?bundle.get(REWARD_TEXT).toString():"";
            mToUserId = bundle.get(TOUSERID)!= null?bundle.get(TOUSERID).toString():"";
        }
        mNickNameTV.setText(mNickName);
        mRewardTxtTV.setText(mRewardText);
        // Created with an empty listener; showPopupDia or the submit handler replaces it before
        // the dialog is shown.
        mPopupDialog = PopupDialog.createMuilt(mActivity, "提示", "", new PopupDialog.PopupClickListener() {
            @Override
            public void onClick(int button) {
            }
        });
        if(mMediumAvatar!=null) {
            ImageLoader.getInstance().displayImage(mMediumAvatar, mInfoLogoImg, app.mOptions);
        }
        if(app.loginUser.payPassword!=null&&app.loginUser.payPassword.length()>0)
            IsCanReward = true;
        // Runs the checks as soon as the dialog opens, so a user without a pay password or balance
        // is prompted at once.
        showPopupDia();
    }
    private void finish() {
        dismiss();
    }
    @Override
    public void invoke(WidgetMessage message) {
        // Only CHANGE_PASSWORD_NOTE is handled: the user has just set a pay password, so the flag
        // is raised and the balance is checked again.
        switch (message.type.code) {
            case CHANGE_PASSWORD_NOTE:
                IsCanReward = true;
                showPopupDia();
        }
    }

    /**
     * Returns true only when a pay password exists and the balance covers PeopleInputNum;
     * otherwise shows the matching prompt, whose OK opens the setup or recharge screen and whose
     * other button closes this dialog.
     */
    private boolean showPopupDia(){
        boolean returnflag=true;
        if (IsCanReward == false) {
            mPopupDialog.setMessage("无支付密码，请先设置");
            mPopupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                @Override
                public void onClick(int button) {
                    if (button == PopupDialog.OK) {
                        app.mEngine.runNormalPlugin("FragmentPageActivity", mActivity, new PluginRunCallback() {
                            @Override
                            public void setIntentDate(Intent startIntent) {
                                startIntent.putExtra("fragment", "PaySecurityFragment");
                                startIntent.putExtra("title", "设置支付密码");
                                startIntent.putExtra(FROM_REWARD, "1");
                            }
                        });
                    }else {
                        finish();
                    }
                }
            });
            mPopupDialog.setOkText("去设置");
            mPopupDialog.show();
            returnflag=false;
        } else if (TextUtils.equals(mRewardNumNote, "") || Float.parseFloat(mRewardNumNote) == 0 || (int) Float.parseFloat(mRewardNumNote) < PeopleInputNum) {
            mPopupDialog.setMessage("账户余额不足，请充值");
            mPopupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                @Override
                public void onClick(int button) {
                    if (button == PopupDialog.OK) {
                        app.mEngine.runNormalPluginWithBundle("RechargeActivity", mActivity, null);
                    }else {
                        finish();
                    }
                }
            });

            mPopupDialog.setOkText("去充值");
            mPopupDialog.show();
            returnflag=false;
        }
        return returnflag;
    }
    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy(){
        // Backgrounds are cleared before recycling so the views no longer reference the bitmaps
        // being freed.
        app.unRegistMsgSource(this);
        mcontent3_ll.setBackgroundDrawable(null);
        mdashang_content1_rl.setBackgroundDrawable(null);
        if ((bitmap_content1 != null)&&!bitmap_content1.isRecycled()) {
            bitmap_content1.recycle();
            bitmap_content1 = null;
        }
        if ((bitmap_content3 != null)&&!bitmap_content3.isRecycled()) {
            bitmap_content3.recycle();
            bitmap_content3 = null;
        }
        System.gc();
        super.onDestroy();

    }
    @Override
    public MessageType[] getMsgTypes() {
        // The source is the class's simple name, paired with CHANGE_PASSWORD_NOTE to form the only
        // message type this fragment receives.
        String source = getClass().getSimpleName();
        MessageType[] messageTypes = {
                new MessageType(CHANGE_PASSWORD_NOTE, source),//设置密码成功
        };
        return messageTypes;
    }
}
