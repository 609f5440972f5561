/*
 * Runs a recharge screen where the user types an amount. The button opens LoginActivity when
 * nobody is logged in and rejects an empty amount. Otherwise it posts the amount to
 * User/RechargeActionFlag and opens FragmentPageActivity on AlipayFragment with the returned
 * payUrl.
 */
package com.weldemex.kuozhi.ui.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.PayStatus;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

public class RechargeActivity extends ActionBarBaseActivity {
	private EditText mNumEditT;
	private Button mSureButton;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.recharge_layout);	
		initView();
	}
	private void initView(){
		setBackMode("返回", "账户充值");
		mNumEditT = (EditText) findViewById(R.id.recharge_num_et);
		mSureButton = (Button) findViewById(R.id.recharge_sure_btn);
		mSureButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				if(app.loginUser == null){
					 LoginActivity.start(mActivity);
				}else{
					// Only empty text is rejected; any other text is sent as typed under "amount".
					if(TextUtils.equals(mNumEditT.getText().toString(), "")){
		                  mActivity.longToast("请输入充值金额");
					  }else{
						RequestUrl url = app.bindUrl("User/RechargeActionFlag", true);
						url.setParams(new String[]{"amount",mNumEditT.getText().toString()});
						mActivity.ajaxPost(url, new ResultCallback() {								
							@Override
							public void callback(String url, String object, AjaxStatus ajaxStatus) {
								// A null PayStatus, from an empty or unparsable reply, means no
								// payment page is opened.
								final PayStatus payStatus = parseJsonValue(object, new TypeToken<PayStatus>(){});
								if (payStatus == null) {
									longToast("暂时不能充值");		
					                 }else{
					                  app.mEngine.runNormalPlugin("FragmentPageActivity", mActivity, new PluginRunCallback() {						
					  					@Override
					  					public void setIntentDate(Intent startIntent) {
					  												
					  					startIntent.putExtra("fragment", "AlipayFragment");
					  					startIntent.putExtra("title", "账户充值");
					  					startIntent.putExtra("payurl", payStatus.payUrl);
					  					}
					  				});
					  				// The recharge screen closes once the payment page starts, so
					  				// back returns to the screen before it.
					  				finish();
					  		}
						  }
						});
					  }
				  }
							
			}
		});
	}
}
