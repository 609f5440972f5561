/*
 * Runs the login entry screen: at start it either jumps straight to the default page for a
 * logged-in user, asks the main service to log in with a saved token, or shows the login buttons.
 * The login and register buttons open LoginActivity, while the QQ, Weibo and WeChat icons start a
 * ShareSDK authorization. The ShareSDK callbacks and the local login step are posted through
 * UIHandler into handleMessage. There MSG_LOGIN sends the platform user id to the server and turns
 * the returned token into a logged-in session. mPostLoginBindType, set by each icon click, is
 * shared by every later step of that flow.
 */
package com.weldemex.kuozhi.ui.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.wechat.friends.Wechat;

import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.WeldemexApp;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.Service.WeldemexMainService;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.TokenResult;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.shard.ThirdPartyLogin;
import com.weldemex.kuozhi.ui.fragment.MineFragment;
import com.weldemex.kuozhi.ui.fragment.SchoolRoomFragment;
import com.google.gson.reflect.TypeToken;
import com.mob.tools.utils.UIHandler;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class CngoLoginActivity extends Activity  implements MessageEngine.MessageCallback,
Handler.Callback,PlatformActionListener {
	private static final int MSG_USERID_FOUND = 1;
	private static final int MSG_LOGIN = 2;
	private static final int MSG_AUTH_CANCEL = 3;
	private static final int MSG_AUTH_ERROR= 4;
	private static final int MSG_AUTH_COMPLETE = 5;
	/**
	 * Message code registered in getMsgTypes and matched in invoke against message.type.code when
	 * the service reports the outcome of a token login.
	 */
	public static final int LOGIN_WITH_TOKEN = 16;
	protected WeldemexApp app;
	protected WeldemexMainService mService;
	private Button mLoginBtn,mRegisterBtn;	
	private ImageView mWeixinIv,mQQIv,mXinlangWeiboIv;	
	private RelativeLayout mProgressBarRl;
	private RelativeLayout mAllRelative;	
	private PlatformActionListener mPlatformActionListener;	
	/**
	 * Platform name of the authorization in progress, kept so the cancel, error and failure paths
	 * can call loginOut on the same platform; it is null until the first authorization starts,
	 * which is why those paths check it.
	 */
	private String mLoginBindName;
	/**
	 * Holds "qq", "weibo" or "weixinweb"; it is sent as "type" to both server endpoints and makes
	 * onComplete use the WeChat unionid instead of the stored user id.
	 */
	private String mPostLoginBindType;
	private ThirdPartyLogin mThirdPartyLogin;	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ShareSDK.initSDK(this);
		setContentView(R.layout.cngo_login_layout);
		mProgressBarRl = (RelativeLayout) findViewById(R.id.cngo_login_progress_rl);
		app = (WeldemexApp) getApplication();
		// Subscribes to the types from getMsgTypes so invoke receives the token-login reply;
		// onDestroy unsubscribes.
		app.registMsgSource(this);
		mService = app.getService();	
		initview();
		// Three start cases: an existing user goes straight on; a non-empty token keeps the
		// progress overlay up while the service logs in and invoke decides; with neither, the
		// overlay is hidden so the buttons can be used.
		if(app.loginUser!=null){
          logintoIndex();
		}else if(app.token!=null&&!TextUtils.equals(app.token, "")){//token 存在
			  mService.sendMessage(WeldemexMainService.LOGIN_WITH_TOKEN, null);
		  }else{
			  mProgressBarRl.setVisibility(View.INVISIBLE);
		  }		
	}
	
	private void initview(){
		mLoginBtn = (Button) findViewById(R.id.cngo_login_btn);
		mRegisterBtn = (Button) findViewById(R.id.cngo_registr_btn);
		mWeixinIv = (ImageView) findViewById(R.id.cngo_login_weixin_iv);
		mQQIv = (ImageView) findViewById(R.id.cngo_login_qq_iv);
		mXinlangWeiboIv = (ImageView) findViewById(R.id.cngo_login_xinlangweibo_iv);
		mAllRelative = (RelativeLayout) findViewById(R.id.cngo_login_all_rl);
		mLoginBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				  LoginActivity.startForResult(CngoLoginActivity.this);			
			}
		});
		mRegisterBtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				  Bundle data = new Bundle();
				  // Same LoginActivity, told through "fragment_type" to show its registration
				  // form.
				  data.putInt("fragment_type",LoginActivity.REGIST_TYPE);
				  LoginActivity.startForResult(CngoLoginActivity.this,data);
			}
		}); 
		mQQIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPostLoginBindType = "qq";		
				ThirdLoginOnclick(new QZone(CngoLoginActivity.this),QZone.NAME);
			}
		});
		mXinlangWeiboIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPostLoginBindType = "weibo";	
				ThirdLoginOnclick(new SinaWeibo(CngoLoginActivity.this),SinaWeibo.NAME);
			}
		});
		mWeixinIv.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mPostLoginBindType = "weixinweb";	
				ThirdLoginOnclick(new Wechat(CngoLoginActivity.this),Wechat.NAME);
			}
		});
		// RGB_565 uses 2 bytes per pixel instead of 4, so a 1080x1920 background takes about 4.1
		// MB instead of 8.3 MB; the bitmap is kept in a field so onDestroy can recycle it.
		BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inPreferredConfig = Bitmap.Config.RGB_565;
        opt.inPurgeable = true;
        opt.inInputShareable = true; 
        	int  resID = getResources().getIdentifier("cngo_login_regist_bg", "drawable", getApplicationInfo().packageName);
            InputStream is = getResources().openRawResource(resID);
            mBackgroundBitmap = BitmapFactory.decodeStream(is,null,opt); 		 	   		 
        mAllRelative.setBackgroundDrawable(new BitmapDrawable(this.getResources(),mBackgroundBitmap));  
        // The stream is only needed for decoding, so it is closed here and a close failure is
        // ignored.
        try {
        	 is.close();
		} catch (Exception e) {
		}     
	}
	private Bitmap mBackgroundBitmap;
	/**
	 * Disables the icons against repeated taps until a result path turns them back on. For QQ and
	 * Weibo an already valid authorization with a stored user id skips the authorization screen
	 * and goes straight to login. WeChat always authorizes again, because its key is the unionid
	 * from the user-info response.
	 */
	private void ThirdLoginOnclick(Platform mplatform,String name){
		setThirdPartyBtnIv(false);
		 if(!TextUtils.equals("weixinweb",mPostLoginBindType)&&mplatform.isValid()){
			 String userId = mplatform.getDb().getUserId();
			 if (!TextUtils.isEmpty(userId)){
	        	UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, CngoLoginActivity.this);
	        	PlatformDb platDB = mplatform.getDb();        	
	    		HashMap<String, Object> hashMap = new HashMap<String, Object>();
	    		//首先获取平台ID
	    		 hashMap.put("id", userId);
	    		// 获取平台用户名
	    		 hashMap.put("name",platDB.getUserName());
	    		login(mplatform.getName(), hashMap);
	    		 return;
	    	 }
		 }	
		 // Otherwise this activity becomes the listener, so onComplete, onError or onCancel
		 // continue the flow once ThirdPartyLogin finishes.
		 mLoginBindName = name;
		 mplatform.setPlatformActionListener(CngoLoginActivity.this);
	   	 mThirdPartyLogin = ThirdPartyLogin.getInstance(getBaseContext()); 
	   	 mThirdPartyLogin.login(mplatform,mLoginBindName);
	}
	/**
	 * Packs the platform name and the id/name map into an Object[] and posts MSG_LOGIN, so the
	 * server request always starts from handleMessage.
	 */
	private void login(String plat, HashMap<String, Object> userInfo) {
		Message msg = new Message();
		msg.what = MSG_LOGIN;
		msg.obj = new Object[] { plat, userInfo };
		UIHandler.sendMessage(msg, this);
	}
	  @Override
	  public void invoke(WidgetMessage message) {
		  // Reply to the token login: a user with a non-empty token goes to the default page,
		  // otherwise the overlay is hidden for manual login.
		  switch (message.type.code) {
		  case LOGIN_WITH_TOKEN:
		  	if(app.loginUser!=null&&!TextUtils.equals(app.token, "")){
				logintoIndex();
			}else{
				mProgressBarRl.setVisibility(View.INVISIBLE);
			}	
		  	break;
		  default:
		  	break;
		  }
		}
	  @Override
	  public MessageType[] getMsgTypes() {	
		String source = getClass().getSimpleName();
		MessageType[] messageTypes = new MessageType[] {
			new MessageType(LOGIN_WITH_TOKEN,source),	
		}; 
		  return  messageTypes;
	  }
	  
	/**
	 * Finishing after starting the default page keeps back navigation from returning to the login
	 * screen.
	 */
	private void logintoIndex(){	
		app.mEngine.runNormalPlugin("CngoDefaultPageActivity", CngoLoginActivity.this, null);
		overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
		finish();
	}
	private void setThirdPartyBtnIv(boolean flag){
		mQQIv.setEnabled(flag);
		mXinlangWeiboIv.setEnabled(flag);
		mWeixinIv.setEnabled(flag);
	}
	/**
	 * Saves the token and leaves first, then broadcasts login_success and tells MineFragment and
	 * SchoolRoomFragment to refresh for the new user.
	 */
	private void ThirdLoginSuccess(TokenResult result) {
		app.saveToken(result);
		logintoIndex();
		app.sendMessage("login_success", null);
		app.sendMsgToTarget(MineFragment.USER_CHANGED, null, MineFragment.class);
		app.sendMsgToTarget(SchoolRoomFragment.LOGIN_CHANGED, null, SchoolRoomFragment.class);
	}	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}	

	@Override
	protected void onStop() {
		super.onStop();
	}	

	@Override
	protected void onDestroy() {
		ShareSDK.stopSDK(this);
		app.unRegistMsgSource(this);	 	
		// The background is detached before recycling so the view never draws a recycled bitmap.
		mAllRelative.setBackgroundDrawable(null);
		if (mBackgroundBitmap != null && !mBackgroundBitmap.isRecycled()) { 
			mBackgroundBitmap.recycle(); 
			mBackgroundBitmap = null; 
		} 
		System.gc();  
		super.onDestroy();
	}	
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {	
		case MSG_LOGIN: {			
			Object[] objs = (Object[]) msg.obj;
			String platform = (String) objs[0];
			@SuppressWarnings("unchecked")
			HashMap<String, Object> res = (HashMap<String, Object>) objs[1];
			// Only an entry with a non-empty "id" and a "name" key reaches the server; any other
			// map sends nothing.
			if(res.containsKey("id")&&!TextUtils.equals("", res.get("id").toString())){
			  if(res.containsKey("name")){
				   final String userid = res.get("id").toString();
				   final String username = res.get("name").toString();
		           Map<String,String> params = new HashMap<String,String>();
		           params.put("type", mPostLoginBindType);
		           params.put("thirdid", userid);
			      app.logToServer(app.schoolHost + "User/thirdLoginBind", params, new AjaxCallback<String>(){
			      	@Override
			      	public void callback(String url, String object, AjaxStatus status) {
			      		// The icons are enabled again as soon as any reply to the bind check
			      		// arrives.
			      		setThirdPartyBtnIv(true);
			      		super.callback(url, object, status);		     
			      		TokenResult result = null;
			      		// A reply that fails to parse leaves result null and falls into the branch
			      		// below.
			      		try {
			      			 result = app.gson.fromJson(object, new TypeToken<TokenResult>(){}.getType());
						} catch (Exception e) {}
			      		if(result == null){//返回值为null
			      			// A null or unparsed reply without the text "false" counts as a
			      			// failure and the platform is logged out. A reply containing "false"
			      			// is taken as an unbound account, so thirdPartBind is called with the
			      			// user name as well.
			      			if(object == null || object.indexOf("false")<0){
				      		    showToast("登录失败");				      		  
				      		   if(mThirdPartyLogin!=null&&mLoginBindName!=null){
										mThirdPartyLogin.loginOut(mLoginBindName);
									}
			      			}else{
								// 未绑定时先绑定第三方账号
								final Map<String,String> params = new HashMap<String,String>();
								params.put("type", mPostLoginBindType);
								params.put("thirdid", userid);
								params.put("name", username);
								// Binding returns a TokenResult on success, which logs the user in
								// just like an existing binding.
								app.logToServer(app.schoolHost + "User/thirdPartBind", params, new AjaxCallback<String>(){
									@Override
									public void callback(String url, String object, AjaxStatus status) {
										super.callback(url, object, status);		     
					                    TokenResult result = null;
					                    try {
					                    	result = app.gson.fromJson(object, new TypeToken<TokenResult>(){}.getType());
										} catch (Exception e) {}					                   
										if(result == null){
											showToast("登录失败");
							      		    if(mThirdPartyLogin!=null&&mLoginBindName!=null){
												mThirdPartyLogin.loginOut(mLoginBindName);
											}
							      		}else{
							      			ThirdLoginSuccess(result);
							      		}	
									}
								});

			      			}		      		
			      		}else{
			      			ThirdLoginSuccess(result);
			      		}
			      	}
			      });   		    			    
		             
		      }
		  }
			break;
		}		

		// Cancel and error both log out the platform and enable the icons, so a new attempt starts
		// from a clean authorization.
		case MSG_AUTH_CANCEL: {
			showToast("取消授权");
		    if(mThirdPartyLogin!=null&&mLoginBindName!=null){
				mThirdPartyLogin.loginOut(mLoginBindName);
			}
		    setThirdPartyBtnIv(true);
		} break;
		case MSG_AUTH_ERROR: {
			showToast("授权失败");
    		if(mThirdPartyLogin!=null&&mLoginBindName!=null){
				mThirdPartyLogin.loginOut(mLoginBindName);
			}
	    	setThirdPartyBtnIv(true);
		} break;
		// Only a notice; the login itself continues through the MSG_LOGIN posted right after this
		// message.
		case MSG_AUTH_COMPLETE: {
			showToast("授权成功,登录中......");
		} 
		break;


		}
		return false;
	}

	@Override
	public void onComplete(Platform platform, int action,
			HashMap<String, Object> hashMap) {
		// Only the user-info action carries the id and name; results of other actions are ignored.
		if (action == Platform.ACTION_USER_INFOR) {
			PlatformDb platDB = platform.getDb();
        	String userid = "";
        	// QQ and Weibo use the PlatformDb user id. WeChat uses "unionid" from the response and
        	// keeps "" when it is missing, and the empty id then stops at the check in
        	// handleMessage.
        	if(!TextUtils.equals("weixinweb",mPostLoginBindType)){
        	   userid = platDB.getUserId();
        	  }else{
        	  //unionid	   
        	  if(hashMap.containsKey("unionid")){
        		  userid = hashMap.get("unionid").toString();
        	     }
        	}
			hashMap.put("id", userid);
			// 获取平台用户名
			hashMap.put("name",platDB.getUserName());
			UIHandler.sendEmptyMessage(MSG_AUTH_COMPLETE, this);
			login(platform.getName(), hashMap);
		}		
	}

	@Override
	public void onError(Platform platform, int action, Throwable throwable) {
		// Only a user-info failure is reported to the user, but the stack trace is printed for
		// every action.
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_ERROR, this);
		}
		throwable.printStackTrace();	
	}

	@Override
	public void onCancel(Platform platform, int action) {
		if (action == Platform.ACTION_USER_INFOR) {
			UIHandler.sendEmptyMessage(MSG_AUTH_CANCEL, this);
		}
	}
	
	private void showToast(String contentstr){
		Toast.makeText(CngoLoginActivity.this, contentstr, Toast.LENGTH_SHORT).show();
	}

}
