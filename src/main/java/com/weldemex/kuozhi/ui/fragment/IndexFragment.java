/*
 * Home screen fragment that loads a school banner, a list of announcements and a grid of
 * recommended course categories. initView wires two click handlers and starts three POST requests
 * through the host activity. Each response callback fills only its own view, so the callbacks can
 * arrive in any order. The announcement list is scrolled by a Timer whose background ticks post
 * messages to a Handler, and the Handler moves the list using the shared fields TongzhiIndex,
 * alllength and isup. onDestroy cancels that timer.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.adapter.CategorySimpleAdapter;
import com.weldemex.kuozhi.adapter.SchoolBannerAdapter;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.Category;
import com.weldemex.kuozhi.model.CategoryRecomend;
import com.weldemex.kuozhi.model.SchoolAnnouncement;
import com.weldemex.kuozhi.model.SchoolBanner;
import com.weldemex.kuozhi.view.WeldemexViewPager;
import com.weldemex.kuozhi.view.dialog.PopupDialog;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IndexFragment extends CngoBaseFragment {

    public static final String TAG = "IndexFragment";
    /**
     * Parsed from the category response, with a synthetic "all categories" entry appended at the
     * end.
     */
    private ArrayList<Category> mCourseCategories;
    /**
     * Reassigned on every announcement response; item clicks index into it by row position, so its
     * order matches the adapter rows.
     */
    private ArrayList<SchoolAnnouncement> schoolAnnouncements;
    private GridView mCategoryGridView;
    /**
     * Created on the first non-empty announcement response and cancelled and cleared in onDestroy.
     */
    private Timer autoScrollTimer = null;
    /**
     * Next row the handler scrolls to; it may step past either end, and the handler folds it back.
     */
    private int TongzhiIndex = 0;
    /**
     * Row count of the announcement adapter; it sets the bounds for TongzhiIndex.
     */
    private int alllength = 0;
    /**
     * Scroll direction: true moves toward row 0, false toward the last row.
     */
    private boolean isup = false;
    private WeldemexViewPager mSchoolBanner;
    private DisplayImageOptions mIndexOptions;
    private ListView mTongzhiTv;
    private RelativeLayout mLearnClassroomRl;
    private RelativeLayout mLearnCourseRl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "首页";
        // Only the title and the layout id are stored here; initView looks up its views by ids
        // from this layout.
        setContainerView(R.layout.index_fragment_layout);
    }

    @Override
    protected void initView(View view) {
        // Listeners are set before the requests start, and the results fill the views later
        // through callbacks.
        super.initView(view);
        mIndexOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .build();

        mSchoolBanner = (WeldemexViewPager) view.findViewById(R.id.index_school_banner);
        mLearnCourseRl = (RelativeLayout) view.findViewById(R.id.index_learn_course_rl);
        mLearnClassroomRl = (RelativeLayout) view.findViewById(R.id.index_learn_classroom_rl);
        mTongzhiTv = (ListView) view.findViewById(R.id.index_tongzhi_tv);
        // A larger friction makes a fling slow down faster, so a user's swipe moves the
        // announcement list only a short way.
        mTongzhiTv.setFriction(ViewConfiguration.getScrollFriction() * 50);
        mCategoryGridView = (GridView) view.findViewById(R.id.index_category_gridview);
        mLearnCourseRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Category id 0 is the same id the grid's synthetic "all categories" entry
                // carries.
                HashMap<String, Object> postmap = new HashMap<String, Object>();
                postmap.put("categoryname", "全部课程");
                postmap.put("categoryid", "0");
                postmap.put("type", 0);
                mActivity.swithFragment("FoundFragment", postmap);
            }
        });
        mLearnClassroomRl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mActivity.swithFragment("ClassRoomFragment", null);
            }
        });
        // false builds a new banner adapter instead of updating an existing one.
        initSchoolBanner(false);
        initTongzhiTxt();
        initRecommendCourseCategory();
    }

    private void initTongzhiTxt() {
        RequestUrl url = app.bindUrl("School/getSchoolAnnouncement", false);

        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                super.callback(url, object, ajaxStatus);
                // A null or unparsable body leaves the field null, which the check below treats
                // like an empty list.
                schoolAnnouncements = app.gson.fromJson(object, new TypeToken<ArrayList<SchoolAnnouncement>>() {
                }.getType());
                // A null or empty response, or one that arrives after the fragment is gone, leaves
                // the list without an adapter and starts no timer.
                if(schoolAnnouncements != null && schoolAnnouncements.size() > 0 && isAdded()) {
                    ArrayList<HashMap<String, Object>> lstItems = new ArrayList<HashMap<String, Object>>();
                    for (int i = 0; i < schoolAnnouncements.size(); i++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ItemText", schoolAnnouncements.get(i).info);
                        lstItems.add(map);
                    }
                    // SimpleAdapter copies each map's "ItemText" value into the row's text view.
                    SimpleAdapter mtongzhiAdapter = new SimpleAdapter(mContext, lstItems,
                            R.layout.index_tongzhi_list_item_layout, new String[]{"ItemText"}, new int[]{R.id.index_tongzhi_list_item_tv});
                    alllength = lstItems.size();
                    mTongzhiTv.setAdapter(mtongzhiAdapter);
                    mTongzhiTv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The bounds check reads the field as it is at click time, because a
                            // later response can replace the list.
                            if (schoolAnnouncements != null && position < schoolAnnouncements.size()) {
                                SchoolAnnouncement schoolAnnouncement = schoolAnnouncements.get(position);
                                // An announcement with action "url" opens the article screen only
                                // when its params carry a "url" key; otherwise a click on it does
                                // nothing. Any other action shows the text in a popup dialog.
                                if(TextUtils.equals(schoolAnnouncement.action, "url")) {
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", schoolAnnouncement.info);
                                    if (schoolAnnouncement.params != null && schoolAnnouncement.params.containsKey("url")) {
                                        bundle.putString("url", schoolAnnouncement.params.get("url"));
                                        mActivity.app.mEngine.runNormalPluginWithBundle("ShareArticlesActivity", mActivity, bundle);
                                    }
                                }else
                                    PopupDialog.createNormal(mActivity, "网校公告", schoolAnnouncement.info).show();
                            }
                        }
                    });
                    if(alllength > 0)
                        mTongzhiTv.setSelectionFromTop(0, 0);
                    if (autoScrollTimer == null)
                        autoScrollTimer = new Timer();
                    // Row 0 was just shown at the top, so the first tick scrolls to row 1.
                    TongzhiIndex = 1;
                    // The task runs on the timer's own thread, so it only sends a message; the
                    // Handler does the scrolling on the thread that created it. The first tick
                    // comes after 2000 ms, then one every 4000 ms.
                    autoScrollTimer.schedule(new TimerTask() {
                        public void run() {
                            Message message = new Message();
                            message.what = 1;
                            autoscrollhandler.sendMessage(message);
                        }
                    }, 2000, 4000);
                }
            }
        });
    }

    /**
     * Fills the category grid. A missing or empty response leaves the grid without an adapter.
     */
    private void initRecommendCourseCategory() {
        RequestUrl url = app.bindUrl("Category/getRecommendCourseCategory", false);
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                mCourseCategories = mActivity.gson.fromJson(object, new TypeToken<ArrayList<Category>>() {
                }.getType());
                if (mCourseCategories != null && !mCourseCategories.isEmpty()) {
                    // With 9 icons, the appended entry shows only when the server returns at most
                    // 8 categories. For example, 3 categories give 4 cells with icons 1 to 4, and
                    // "all" gets icon 4. With 10 categories the list has 11 entries, the loop
                    // stops at 9, and "all" is dropped.
                    Category allcategory = new Category();
                    allcategory.id = 0;
                    allcategory.name = "全部分类";

                    mCourseCategories.add(allcategory);
                    int[] categoryimagids = new int[]{
                            R.drawable.index_item_1, R.drawable.index_item_2, R.drawable.index_item_3,
                            R.drawable.index_item_4, R.drawable.index_item_5, R.drawable.index_item_6,
                            R.drawable.index_item_7, R.drawable.index_item_8, R.drawable.index_item_9};


                    ArrayList<CategoryRecomend> lstImageItem = new ArrayList<CategoryRecomend>();
                    for (int i = 0; i < mCourseCategories.size() && i < categoryimagids.length; i++) {
                        CategoryRecomend category = new CategoryRecomend();
                        category.ItemImage = categoryimagids[i];
                        category.ItemText = mCourseCategories.get(i).name;
                        category.ItemID = mCourseCategories.get(i).id;
                        lstImageItem.add(category);
                    }
                    CategorySimpleAdapter categorySimpleAdapter = new CategorySimpleAdapter<>(mActivity, R.layout.index_category_gridview_item);
                    categorySimpleAdapter.addItems(lstImageItem);
                    mCategoryGridView.setAdapter(categorySimpleAdapter);
                    mCategoryGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // The position maps straight to lstImageItem, which the closure
                            // captures and which holds the same items the adapter shows.
                            CategoryRecomend category = lstImageItem.get(position);
                            HashMap<String, Object> postmap = new HashMap<String, Object>();
                            postmap.put("categoryname", category.ItemText);
                            postmap.put("categoryid", category.ItemID);
                            postmap.put("type", 0);
                            mActivity.swithFragment("FoundFragment", postmap);
                        }
                    });
                }
            }
        });
    }

    /**
     * Loads the banner pager; isUpdate chooses between refreshing the existing adapter and
     * creating one.
     */
    private void initSchoolBanner(boolean isUpdate) {
        RequestUrl url = app.bindUrl("School/getSchoolBanner", false);
        mActivity.ajaxPost(url, new ResultCallback() {
            @Override
            public void callback(String url, String object, AjaxStatus ajaxStatus) {
                Log.d(null, "object ->" + object);
                ArrayList<SchoolBanner> schoolBanners = app.gson.fromJson(object,
                        new TypeToken<ArrayList<SchoolBanner>>() {
                        }.getType());

                // A missing or empty response is replaced by one default banner, so the pager
                // always receives at least one item.
                if (schoolBanners == null || schoolBanners.isEmpty()) {
                    schoolBanners = new ArrayList<>();
                    schoolBanners.add(SchoolBanner.def());
                }

                if (isUpdate) {
                    mSchoolBanner.update(schoolBanners);
                } else {
                    // A new adapter is created and the pager is put on item 1.
                    SchoolBannerAdapter adapter = new SchoolBannerAdapter(mActivity, schoolBanners);
                    mSchoolBanner.setAdapter(adapter);
                    mSchoolBanner.setCurrentItem(1);
                }

            }
        });
    }

    // Scrolls the announcement list back and forth, one item per tick
    final Handler autoscrollhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Ticks move the list like a ping-pong. For example, with alllength 4 the scroll
            // targets are 1, 2, 3, then the index reaches 4, which folds to 2 going up, then 1, 0,
            // then -1 folds to 1 going down, so the sequence is 1,2,3,2,1,0,1,2 and so on.
            switch (msg.what) {
                case 1:
                    if (TongzhiIndex >= alllength) {
                        TongzhiIndex = alllength - 2;
                        isup = true;
                    }
                    if (TongzhiIndex < 0) {
                        TongzhiIndex = 1;
                        isup = false;
                    }
                    mTongzhiTv.smoothScrollToPositionFromTop(TongzhiIndex, 0);
                    if (isup)
                        TongzhiIndex--;
                    else
                        TongzhiIndex++;
                    break;
            }
            super.handleMessage(msg);
        }
    };


    @Override
    public void onDestroy() {
        // Cancelling stops further ticks once the fragment is destroyed. Clearing the field means
        // a later callback creates a fresh timer, because a cancelled Timer rejects new tasks.
        if (autoScrollTimer != null) {
            autoScrollTimer.cancel();
            autoScrollTimer = null;
        }

        super.onDestroy();
    }
}
