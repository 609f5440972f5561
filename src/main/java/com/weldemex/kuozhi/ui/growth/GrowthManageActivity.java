/*
 * Shows the user's growth points, the growth level name and a pull-to-refresh grid of growth log
 * records. initView builds the header with placeholder values, then starts two separate requests:
 * User/getgrowthPoint fills the number and level, and User/getgrowthLogs fetches records from
 * offset 0 with a page size of 10. Pulling up loads the next page from the widget's offset;
 * pulling down reloads from 0 and also refetches the points. parseHttpDatas hands each page to the
 * grid and reports the start and the server total, so the widget can track paging.
 */
package com.weldemex.kuozhi.ui.growth;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.growth.GrowthRecordAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Growth.GrowthLog;
import com.weldemex.kuozhi.model.Growth.GrowthPoint;
import com.weldemex.kuozhi.ui.ActionBarBaseActivity;
import com.weldemex.kuozhi.ui.widget.RefreshGridViewWidget;
import com.weldemex.kuozhi.view.CngoNumberView;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 我的成长
 */
public class GrowthManageActivity extends ActionBarBaseActivity {
       private TextView mHeadLeft,mHeadRight;
       private CngoNumberView mGrowthNum,mGrowthLevel;
       private View mLoadView;
       private RefreshGridViewWidget mGridView;
       private GrowthRecordAdapter mAdapter;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.growth_manage_layout);
    initView();
  }
    private void initView(){
        setBackMode("返回", "我的成长");
        mHeadLeft=(TextView) findViewById(R.id.manage_head_left_tv);
        mHeadRight=(TextView) findViewById(R.id.manage_head_right_tv);
        mGrowthNum=(CngoNumberView) findViewById(R.id.rewardman_myreward_tv);
        mGrowthLevel=(CngoNumberView) findViewById(R.id.rewardman_myaccount_tv);
        mGridView = (RefreshGridViewWidget) findViewById(R.id.growthman_list_rg);
        mLoadView = findViewById(R.id.load_layout);
        mHeadLeft.setText("我的成长值");
        mHeadRight.setText("我的成长等级");
        // These placeholders stay until the points request returns a parsable reply.
        mGrowthNum.setText("0");
        mGrowthLevel.setText("");
        // BOTH enables both pull directions, which reach update and refresh in
        // setPullToRefreshListener.
        mGridView.setMode(PullToRefreshBase.Mode.BOTH);
        mGridView.setEmptyText(new String[]{"暂无记录"});
        mAdapter = new GrowthRecordAdapter(mContext, R.layout.growth_list_item_layout);
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });
        setPullToRefreshListener();
        setNumAndLevel();
        loadRecords(0);
    }

    private void setPullToRefreshListener() {
        mGridView.setUpdateListener(new RefreshGridViewWidget.UpdateListener() {
            @Override
            public void update(PullToRefreshBase<GridView> refreshView) {
                // Loads from the widget's own offset, which parseHttpDatas updates through
                // setStart after each page.
                loadRecords(mGridView.getStart());
            }

            @Override
            public void refresh(PullToRefreshBase<GridView> refreshView){
                // A pull-down restarts the list from offset 0 and refreshes the header numbers
                // too.
                loadRecords(0);
                setNumAndLevel();
            }
        });
    }

    /**
     * start is final so the callback can pass the same offset to parseHttpDatas; each request asks
     * for 10 records.
     */
    private void loadRecords(final int start){
        final RequestUrl url = app.bindUrl("User/getgrowthLogs", true);
        url.setParams(new String[]{
                "start", String.valueOf(start),
                "limit", "10"
        });
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
              // The refresh spinner stops before parsing, so it ends even when the reply cannot be
              // read.
              mGridView.onRefreshComplete();
              // The full-screen loading view is hidden after the first reply and is not shown
              // again.
              if (mLoadView.getVisibility() == View.VISIBLE) {
                mLoadView.setVisibility(View.INVISIBLE);
              }
              parseHttpDatas(start,object);
            }
        });
    }

    private void setNumAndLevel(){
        RequestUrl url = app.bindUrl("User/getgrowthPoint", true);
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                final  GrowthPoint growthPoint = parseJsonValue(object,
                        new TypeToken<GrowthPoint>() {
                        });
                if(growthPoint!=null){
                    // The point value is shown with an animated count, and the level name is shown
                    // as plain text.
                    mGrowthNum.showNumberWithAnimation(Float.valueOf(growthPoint.point));
                    mGrowthLevel.setText(growthPoint.pointstagename);
                }

            }
        });
    }

    /**
     * If the reply does not parse, nothing is pushed and the grid keeps its current rows.
     */
    private void parseHttpDatas(int start,String doc) {
        final GrowthLog recordInfos = parseJsonValue(doc,
                new TypeToken<GrowthLog>() {
                });
        if(recordInfos!=null){
            mGridView.pushData(recordInfos.growthlogs);
            // total must be a numeric string for Integer.parseInt; otherwise NumberFormatException
            // is thrown after the rows were already pushed.
            mGridView.setStart(start, Integer.parseInt(recordInfos.total));
        }

    }


    private void showNumberWithAnimation(int point){
    }
}
