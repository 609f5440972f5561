/*
 * Builds a screen for sending coins to another user. Intent extras give the target's nickname,
 * avatar, a balance note, the target user id and a text, and the layout backgrounds are bitmaps
 * decoded in initView and recycled in onDestroy. Submitting runs showPopupDia, which checks for a
 * pay password and enough balance, then reuses the same PopupDialog as a password prompt whose
 * confirm button posts User/rewardAction. showPopupDia also runs once at the end of initView, and
 * again from invoke when a CHANGE_PASSWORD_NOTE message arrives through the registration made in
 * onCreate. Every path replaces the shared dialog's listener and button text before showing it.
 */
package com.weldemex.kuozhi.ui.reward;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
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
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 打赏页面
 *
 */
public class RewradActionActivity extends ActionBarBaseActivity implements MessageEngine.MessageCallback{

    /**
     * Keys read from the launching intent's extras in initView; FROM_REWARD is instead put on the
     * pay-password setup intent built in showPopupDia.
     */
    public static final String FROM_REWARD         =   "from_rewrad";
    public static final String NICK_NAME           =   "reward_nickname";
    public static final String MEDIUM_AVATAR       =   "reward_logo";
    public static final String NUM_NOTE            =   "reward_numnote";
    public static final String TOUSERID            =   "reward_tourerid";
    public static final String REWARD_TEXT         =   "rewrad_text";
    /**
     * Message code returned by getMsgTypes and matched in invoke.
     */
    public static final int CHANGE_PASSWORD_NOTE   =   9;

    protected CircularImageView mInfoLogoImg;  //打赏人logo显示img

    protected EditText mRewardNumEt;  //打赏数量  编辑框

    protected Button   mSubmitBt;  //提交按钮

    protected TextView  mNickNameTV , mRewardTxtTV   ;

    protected PopupDialog  mPopupDialog;

    /**
     * Set true in initView only when the logged-in user's pay password is non-null and non-empty,
     * and set true by invoke; nothing here sets it back to false.
     */
    protected boolean IsCanReward = false;  //判断是否可以打赏  可以的话， 就跳出 输入框

    protected String  mNickName , mMediumAvatar , mRewardText , mRewardNumNote  ;

    /**
     * Parsed from the edit box on each submit. It is still 0 during the first showPopupDia call
     * from initView, so that call only tests whether the balance note is positive.
     */
    protected  int  PeopleInputNum  = 0 ;  //用户输入的打赏价格

    protected String  mToUserId;

    protected ImageView mCloseImg; //右上角关闭窗口按钮

    private ImageLoader mimageLoader;  //本地图片框架

    private RelativeLayout mbj_rl; //窗口背景

    private RelativeLayout mcontent1_rl;//顶部内容部分   用户头像 昵称

    private ImageView mcontent2_iv;//中间部分的图片

    private RelativeLayout mhengtiao_rl;//提交打赏按钮背景

    private LinearLayout mcontent3_ll;//按钮下面部分的背景

    /**
     * Decoded in initView and wrapped as view backgrounds; onDestroy detaches the backgrounds
     * before recycling these bitmaps.
     */
    private Bitmap bitmap_bj;  //各个背景的位图对象

    private Bitmap  bitmap_content1;

    private Bitmap   bitmap_dashang_hengtiao;

    private Bitmap  bitmap_content3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.reward_actionactivity_layout);
    	// Registers for app messages so invoke() receives CHANGE_PASSWORD_NOTE; onDestroy
    	// unregisters it.
    	app.registMsgSource(this);
    	 // Disk-cached display options, passed only to the close icon load; the other image loads
    	 // use the loader's defaults or app.mOptions.
    	 mOptions = new DisplayImageOptions.Builder().cacheOnDisk(true).build();
    	 mimageLoader = ImageLoader.getInstance();
    	 mActionBar.hide();       //隐藏标题栏
    	initView();
    }
    private void initView(){
    	mInfoLogoImg = (CircularImageView) findViewById(R.id.rewardpeople_info_logo);
    	mRewardNumEt = (EditText)  findViewById(R.id.action_rewardnum_et);
    	mNickNameTV  = (TextView)   findViewById(R.id.action_infoname_tv);
    	mRewardTxtTV = (TextView) findViewById(R.id.action_rewardtext_tv);
    	mSubmitBt = (Button) findViewById(R.id.action_rewardsumbit_bt);
    	mCloseImg = (ImageView) findViewById(R.id.reward_action_close_iv);
    	mbj_rl = (RelativeLayout)findViewById(R.id.reward_bj);
    	mcontent1_rl = (RelativeLayout)findViewById(R.id.reward_content_1);
    	mhengtiao_rl = (RelativeLayout)findViewById(R.id.reward_hengtiao);
    	mcontent3_ll = (LinearLayout)findViewById(R.id.reward_num_rl);
    	mcontent2_iv = (ImageView)findViewById(R.id.reward_bottom_dashang_iv);
        bitmap_bj = AppUtil.readBitMap(mContext, R.drawable.dashang_bj);
        bitmap_content1 = AppUtil.readBitMap(mContext, R.drawable.dashang_content1);
        bitmap_content3 = AppUtil.readBitMap(mContext, R.drawable.dashang_content3);
        bitmap_dashang_hengtiao = AppUtil.readBitMap(mContext, R.drawable.dashang_hengtiao);
        mimageLoader.displayImage("drawable://"+R.drawable.dashang_cha, mCloseImg,mOptions);
        mbj_rl.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap_bj));
        mcontent1_rl.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap_content1));
        mhengtiao_rl.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap_dashang_hengtiao));
        mcontent3_ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap_content3));
        mimageLoader.displayImage("drawable://"+R.drawable.dashang_content2, mcontent2_iv);
        mimageLoader.displayImage("drawable://"+R.drawable.myinfo_default_face, mInfoLogoImg);


        // Missing keys fall back: nickname, text and target id become "", the balance note becomes
        // "0" (so the balance check fails), and the avatar stays null so the default face loaded
        // above is kept.
        Bundle   mBundle  = getIntent().getExtras();
    	if(mBundle !=null)
    	{
    		mNickName   =   mBundle.get(NICK_NAME) !=null ? mBundle.get(NICK_NAME).toString()  : "";
    		mRewardNumNote  =  mBundle.get(NUM_NOTE) !=null ?  mBundle.get(NUM_NOTE).toString() : "0"; //默认值为0
    		mMediumAvatar = mBundle.get(MEDIUM_AVATAR) !=null ? mBundle.get(MEDIUM_AVATAR).toString() : null;
    		mRewardText     =   mBundle.get(REWARD_TEXT)  !=null ? mBundle.get(REWARD_TEXT).toString() : "";
    		mToUserId      =   mBundle.get(TOUSERID) !=null ? mBundle.get(TOUSERID).toString() : "";
    	}

    	setBackMode(null, null);

    	mNickNameTV.setText(mNickName);
    	mRewardTxtTV.setText(mRewardText);

    	// The listener given here does nothing; showPopupDia and the submit handler install their
    	// own listener and OK text before each show.
    	mPopupDialog = PopupDialog.createMuilt(mActivity, "提示", "", new PopupDialog.PopupClickListener() {

			@Override
			public void onClick(int button) {
			}
		});

	    if(mMediumAvatar != null)
		{
			ImageLoader.getInstance().displayImage(mMediumAvatar,mInfoLogoImg, app.mOptions);
		}

	    // Only the presence of a pay password is checked here; the balance is checked later in
	    // showPopupDia.
	    if(app.loginUser.payPassword !=null && app.loginUser.payPassword.length()>0)
	        	IsCanReward = true;  //只有有密码情况下 才可以打赏  余额判断  在 要打赏的时候判断
	    mSubmitBt.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) {
				String  rewardnum    =  mRewardNumEt.getText().toString();
				// Only empty text is rejected before parsing; the parsed integer is kept for the
				// balance comparison in showPopupDia.
				if(TextUtils.equals(rewardnum, ""))
				{
					longToast("请输入打赏金额");
					return;
				}
				else
				{
					PeopleInputNum  =  Integer.parseInt(rewardnum);
				}

				// False means showPopupDia has already shown the setup or recharge prompt, so the
				// password step is skipped. Example: note "12.8" truncates to 12, so an amount of
				// 10 passes and 13 opens the recharge prompt.
				if(showPopupDia()){
				mPopupDialog.setTitle("支付密码");
				mPopupDialog.setOkListener(new PopupDialog.PopupClickListener(){

						@Override
						public void onClick(int button) {
							// Any button but the confirm button leaves the password dialog open with
							// nothing sent.
							if(button == PopupDialog.OK) //确定按钮
							{
								String  payPassword = mPopupDialog.getPasswordText();
								if(TextUtils.equals(payPassword, ""))
									longToast("请输入密码");
								else
								{
									// The password is Base64-encoded and the amount is sent as the
									// typed text, not as PeopleInputNum; "fromandroid" is fixed at
									// "1".
									RequestUrl url = app.bindUrl("User/rewardAction", true);
									url.setParams(new String[]{
										"touserid",  mToUserId,
										"payPassword", Base64EncodeUtil.encode(payPassword),
										"rewardCoin",  rewardnum,
										"fromandroid",  "1" //标记来自于android
									});
									mActivity.ajaxPost(url , new ResultCallback(){

										@Override
										public void callback(String url,
												String object, AjaxStatus ajaxStatus) {
											super.callback(url, object, ajaxStatus);
											// Success is recognised only by "rewardLog" appearing
											// in the response. Any other reply with a body leaves
											// the activity open with no toast.
											if (object.indexOf("rewardLog") > -1) {
												longToast("打赏成功!");
												finish();
											}
										}

										@Override
										public void error(String url, AjaxStatus ajaxStatus) {
											longToast("打赏失败!");
										}});
								}
							}
						}});
				    // Turns the shared dialog into a password prompt with a confirm label, after
				    // the title and listener were replaced above.
				    mPopupDialog.setOkText("确定");
				    mPopupDialog.setShowPasswordEt();
				    mPopupDialog.show();
				}
			}});


	    mCloseImg.setOnClickListener(new View.OnClickListener()
	    {

			@Override
			public void onClick(View v) {
				finish();
			}});

    	// Startup check: a user without a pay password, or with a zero or missing balance note,
    	// sees the matching prompt at once; otherwise nothing is shown.
    	showPopupDia();  //初始化 弹出 出来 弹窗
    }

    //检查支付密码和余额，不满足条件时弹窗提示
    private  boolean showPopupDia()
    {
    	boolean  returnflag = true;

    	 // The password check comes first, so without a password the setup prompt appears whatever
    	 // the balance.
    	 if(!IsCanReward)
         {
         	mPopupDialog.setMessage("无支付密码，请先设置");
         	mPopupDialog.setOkListener(new PopupDialog.PopupClickListener()
			{
				@Override
				public void onClick(int button) {
    				// Confirm opens FragmentPageActivity hosting PaySecurityFragment with
    				// FROM_REWARD set to "1"; any other button closes this activity.
    				if(button == PopupDialog.OK){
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
         	 returnflag = false;
         }
         else if(!TextUtils.equals(mRewardNumNote, "") && Float.parseFloat(mRewardNumNote)!=0.0 && (int)Float.parseFloat(mRewardNumNote)>=PeopleInputNum)
         {
        	 // Reached only when the note is non-empty, not zero, and its integer part is at least
        	 // the amount; e.g. "9.99" becomes 9, so an amount of 10 falls through to the recharge
        	 // prompt.
        	 returnflag = true;
         }
         else
         {
          	mPopupDialog.setMessage("账户余额不足，请充值");
          	mPopupDialog.setOkListener(new PopupDialog.PopupClickListener()
			{

				@Override
				public void onClick(int button) {
    				// Confirm opens RechargeActivity with no bundle; any other button closes this
    				// activity.
    				if(button == PopupDialog.OK){
    					app.mEngine.runNormalPluginWithBundle("RechargeActivity", mActivity, null);// 账户充值
    				}else {
    					finish();
    				}}});
          	 mPopupDialog.setOkText("去充值");
          	 mPopupDialog.show();
          	 returnflag = false;
         }
    	 return returnflag;
    }

	@Override
	public void invoke(WidgetMessage message) {
        // Only CHANGE_PASSWORD_NOTE is handled: the password is now treated as present, so the
        // repeated check goes on to the balance branch.
        switch (message.type.code) {
        case CHANGE_PASSWORD_NOTE:
            IsCanReward = true;
            showPopupDia();  //改变密码状态
            break;
        }
	}
	@Override
	public MessageType[] getMsgTypes() {
		String source = this.getClass().getSimpleName();
		// Subscribes to CHANGE_PASSWORD_NOTE with this class's simple name as source.
		MessageType[] messageTypes = new MessageType[]{
				new MessageType(RewradActionActivity.CHANGE_PASSWORD_NOTE, source)//提醒打赏修改密码的地方 作出修改
		};
		return messageTypes;
	}
	 @Override
	    protected void onStop() {
	        super.onStop();
	    }
	@Override
	    protected void onDestroy() {
	        // Matches the registMsgSource call in onCreate.
	        app.unRegistMsgSource(this);
	        // Backgrounds are cleared before the bitmaps are recycled so the views no longer hold
	        // them; the null and isRecycled checks prevent a second recycle.
	        mbj_rl.setBackgroundDrawable(null);
	        mcontent1_rl.setBackgroundDrawable(null);
	        mhengtiao_rl.setBackgroundDrawable(null);
	        mcontent3_ll.setBackgroundDrawable(null);
	        if (bitmap_bj != null && !bitmap_bj.isRecycled()) {
	        	bitmap_bj.recycle();
	        	bitmap_bj = null;
	        }
	        if (bitmap_content1 != null && !bitmap_content1.isRecycled()) {
	        	bitmap_content1.recycle();
	        	bitmap_content1 = null;
	        }
	        if (bitmap_content3 != null && !bitmap_content3.isRecycled()) {
	        	bitmap_content3.recycle();
	        	bitmap_content3 = null;
	        }
	        if (bitmap_dashang_hengtiao != null && !bitmap_dashang_hengtiao.isRecycled()) {
	        	bitmap_dashang_hengtiao.recycle();
	        	bitmap_dashang_hengtiao = null;
	        }
	        System.gc();
	        super.onDestroy();
	    }
}
