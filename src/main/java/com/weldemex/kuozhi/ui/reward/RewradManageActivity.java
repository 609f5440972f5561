/*
 * Shows the logged-in user's wealth page: a profile header from app.loginUser, two animated
 * numbers for cash balance and reward total from User/getUserAccountAndReward, and a paged
 * pull-to-refresh grid of log records from User/getRewardAndAccountLogs. initView wires the views,
 * then fills the header, registers the refresh listener, requests the totals and loads the page at
 * offset 0, in that order. Pulling down reloads offset 0 and the totals; pulling up loads from the
 * widget's getStart offset. Each page response goes through parseHttpDatas, which appends records
 * and hands the server's total back to the widget. Recharge opens from both the menu item and the
 * recharge row.
 */
package com.weldemex.kuozhi.ui.reward;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.reward.AccountRecordAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Reward.AccountPoint;
import com.weldemex.kuozhi.model.Reward.RewardLog;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.fragment.CngoAccountCzhiLogDialogFragment;
import com.weldemex.kuozhi.ui.widget.RefreshGridViewWidget;
import com.weldemex.kuozhi.view.CngoNumberView;
import com.weldemex.kuozhi.view.WeldeMexIconView;
import com.weldemex.kuozhi.view.WeldeMexTextBtn;
import com.weldemex.kuozhi.view.plugin.CircularImageView;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 我的财富
 *
 */
public class RewradManageActivity extends ActionBarBaseActivity{

	 private RefreshGridViewWidget mGridView;

	 private AccountRecordAdapter mAdapter;

	 private View mLoadView;
	 /**
	  * mUserNickNameTv :用户昵称
	  * mHeadLeftetb： 左侧TextBtn   为我打赏 字体颜色白色
	  * mHeadRightetb：右侧TextBtn   为打赏我 字体颜色白色
      * mAccountCzhietb,mAccountMingxietb 两个TextBtn   字体颜色  黑色
      * mAccountCzhiRl, mAccountMingxiRl 点击进入充值 / 查看明细
      * mAccountTv ：  显示账户余额
      */
	 private WeldeMexIconView mgenderTb;  //性别   显示图标

	 private CircularImageView mUserLogo;  //用户图片

	 private TextView mUserNickNameTv;  //用户昵称

	 private WeldeMexTextBtn mHeadLeftetb , mHeadRightetb ,  mAccountCzhietb ,  mAccountMingxietb  ;

	 private CngoNumberView mAccountTv ,  mSangTv;

	 /**
	  * Created on the first tap of the detail row, then reused for later taps.
	  */
	 private CngoAccountCzhiLogDialogFragment  mcngoAccountCzhiLogDialogFragment;

	 private RelativeLayout mAccountCzhiRl ,  mAccountMingxiRl;

	 /**
	  * Created on first use in initdata.
	  */
	 private AQuery mAQuery;

	 @Override
	    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.reward_manage_layout);
	        initView();
	    }
	 @Override
	    public boolean onCreateOptionsMenu(Menu menu) {
		 getMenuInflater().inflate(R.menu.reward_recharge_menu, menu);
	        return true;
	    }
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	        case R.id.reward_recharge_icon:
	            mActivity.app.mEngine.runNormalPluginWithBundle("RechargeActivity",
	                    mActivity, null);//账户充值
	            break;
	        default:
	            break;
	        }
	        // After launching recharge, the item is still passed to the base class, and its result
	        // is returned.
	        return super.onOptionsItemSelected(item);
	    }

	 private void initView(){
		 setBackMode("返回", "我的财富"); //添加返回键
		 mUserLogo  = (CircularImageView) findViewById(R.id.myinfo_head_circulariv);

		 mUserNickNameTv = (TextView) findViewById(R.id.myinfo_head_nickname_tv);

		 mgenderTb =(WeldeMexIconView)findViewById(R.id.myinfo_head_gender_iv);

		 mAccountTv = (CngoNumberView) findViewById(R.id.rewardman_myaccount_tv);  //账户余额

		 mSangTv = (CngoNumberView) findViewById(R.id.rewardman_myreward_tv);

		 mAccountCzhiRl = (RelativeLayout)findViewById(R.id.myinfo_account_czhi_rl);

		 mAccountMingxiRl = (RelativeLayout)findViewById(R.id.myinfo_account_mingxi_rl);

		 mHeadLeftetb = (WeldeMexTextBtn)findViewById(R.id.manage_head_left_tv);

		 mHeadRightetb = (WeldeMexTextBtn)findViewById(R.id.manage_head_right_tv);

		 mAccountCzhietb = (WeldeMexTextBtn)findViewById(R.id.myinfo_account_czhi_etb);

		 mAccountMingxietb = (WeldeMexTextBtn)findViewById(R.id.myinfo_account_mingxi_etb);

		 int whitecolor = mActivity.getResources().getColor(R.color.white); //设置白色  为我打赏 	为打赏我

		 mHeadLeftetb.setOnlyTextColor(whitecolor);

		 mHeadRightetb.setOnlyTextColor(whitecolor);

		 int blackcolor = mActivity.getResources().getColor(R.color.black);

		 mAccountCzhietb.setOnlyTextColor(blackcolor);

		 mAccountMingxietb.setOnlyTextColor(blackcolor);



		 mLoadView = findViewById(R.id.load_layout);

		 mGridView = (RefreshGridViewWidget) findViewById(R.id.rewardman_list_rg);

		 // BOTH enables pull-down refresh and pull-up loading, which call refresh and update in
		 // setPullToRefreshListener.
		 mGridView.setMode(PullToRefreshBase.Mode.BOTH);

		 mGridView.setEmptyText(new String[]{"暂无记录"});

		 mAdapter = new AccountRecordAdapter(mContext, R.layout.reward_list_item);

		 mGridView.setAdapter(mAdapter);

		 mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
				}
			});

		 // Placeholders until setMyAccountAndSang's reply; the "%1.2f" format keeps two decimals,
		 // so 3.5 shows as 3.50.
		 mAccountTv.setText("0.00");   //初始为0.00

		 mSangTv.setText("0.00");

		 mAccountTv.setShowFormat("%1.2f");  //设置保留2位小数

		 mSangTv.setShowFormat("%1.2f");

		 mAccountCzhiRl.setOnClickListener(new View.OnClickListener()
		 {

			@Override
			public void onClick(View v) {
				  mActivity.app.mEngine.runNormalPluginWithBundle("RechargeActivity",
		                    mActivity, null);//账户充值
			}});

		 mAccountMingxiRl.setOnClickListener(new View.OnClickListener()
		 {

			@Override
			public void onClick(View v) {
				if(mcngoAccountCzhiLogDialogFragment == null)
				{
					mcngoAccountCzhiLogDialogFragment = new CngoAccountCzhiLogDialogFragment();
				}
				mcngoAccountCzhiLogDialogFragment.show(mFragmentManager,"accountdialog");
			}});

		  initdata(); //初始化

          setPullToRefreshListener(); //刷新监听

          setMyAccountAndSang();  //获取账户余额及财富

		  loadRecords(0);  //请求网络得到 打赏信息
	}



		 private void initdata()   //初始化 数据
		 {

			 	// Only the exact value "female" switches the icon and colour; any other value
			 	// keeps the layout's default icon.
			 	if(app.loginUser.gender!= null &&  TextUtils.equals(app.loginUser.gender, "female"))
				{
					mgenderTb.setText(R.string.font_icon_feman);
					mgenderTb.setTextColor(mActivity.getResources().getColor(R.color.hotpink));
				}
			 	mUserNickNameTv.setText(app.loginUser.nickname);  //昵称

			   if(mAQuery == null)
				   mAQuery = new AQuery(mActivity);
			   // An empty avatar URL skips the request; otherwise AQuery loads it with file
			   // caching, a target width of 200 and the default face as fallback.
			   if(!TextUtils.equals(app.loginUser.mediumAvatar, ""))
			 	   mAQuery.id(mUserLogo).image(app.loginUser.mediumAvatar, false, true, 200, R.drawable.myinfo_default_face);
		 }

		 private void setPullToRefreshListener() {
		        mGridView.setUpdateListener(new RefreshGridViewWidget.UpdateListener() {
		            @Override
		            public void update(PullToRefreshBase<GridView> refreshView) {
		            	// Loads the next page from the offset the widget keeps, which
		            	// parseHttpDatas updates through setStart.
		            	loadRecords(mGridView.getStart());
		            }

		            @Override
		            public void refresh(PullToRefreshBase<GridView> refreshView) {
		                // Refresh restarts paging at offset 0 and also refetches the balance and
		                // reward totals.
		                loadRecords(0);
		                setMyAccountAndSang();

		            }
		        });
		    }

		 /**
		  * 以分页形式返回数据对象
		  * @param start
		  */
		    private void loadRecords(final int start){
		    	RequestUrl url = app.bindUrl("User/getRewardAndAccountLogs",true);
		    	// Pages hold 10 records; the offset is sent as text, e.g. "0" for the first page.
		    	url.setParams(new String[]{"start",start+"","limit","10"});
		    	mActivity.ajaxPost(url, new ResultCallback(){
					@Override
					public void callback(String url, String object,
							AjaxStatus ajaxStatus) {
						// Runs on every reply before parsing: it stops the refresh indicator and
						// hides the loading view once, after the first reply.
						mGridView.onRefreshComplete();
		                if (mLoadView.getVisibility() == View.VISIBLE) {
		                    mLoadView.setVisibility(View.INVISIBLE);
		                }
		                parseHttpDatas(start,object);
					}

		    	});
		    }

		    /***
		     * 获得个人信息 账户余额及财富
		     */

		private void setMyAccountAndSang()
		{
			RequestUrl url = app.bindUrl("User/getUserAccountAndReward",true);
	    	mActivity.ajaxPost(url, new ResultCallback(){

				@Override
				public void callback(String url, String object,
						AjaxStatus ajaxStatus) {
	            	// Both numbers update only when the reply parses to an object; cash and reward
	            	// are turned into floats with Float.valueOf before animating.
	            	AccountPoint accountPoint = parseJsonValue(object, new TypeToken<AccountPoint>(){});
	            	if(accountPoint !=null){
		                mAccountTv.showNumberWithAnimation(Float.valueOf(accountPoint.cash));
		                mSangTv.showNumberWithAnimation(Float.valueOf(accountPoint.reward));
	            	}
				}
	    	});
		}

		/**
		 * 解析数据
		 */
		private void parseHttpDatas(final int start , final String  object )
		{
        	// When the reply parses, its records are appended to the grid, and the request's start
        	// together with the total (parsed as an int) goes to setStart.
        	RewardLog  recordInfos  = parseJsonValue(object, new TypeToken<RewardLog>(){});
        	if(recordInfos !=null)
        	{
        	    mGridView.pushData(recordInfos.records);
        	    mGridView.setStart(start, Integer.parseInt(recordInfos.total));
        	}
		}
}
