/*
 * A static table built once maps each listed class's simple name to that class, plus one alias,
 * and find throws for any name not in it. Activity runs build an explicit intent, let the callback
 * fill its extras and start it, optionally for a result. Fragment runs create the class through
 * its no-argument constructor and attach a bundle filled by the callback. A new screen can be
 * opened by name only after its class is listed in the table here.
 */
package com.weldemex.kuozhi.core;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldemex.kuozhi.core.listener.PluginFragmentCallback;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.ui.CngoDefaultPageActivity;
import com.weldemex.kuozhi.ui.FragmentPageActivity;
import com.weldemex.kuozhi.ui.LessonActivity;
import com.weldemex.kuozhi.ui.PayCourseActivity;
import com.weldemex.kuozhi.ui.classroom.ClassroomActivity;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.ui.common.RechargeActivity;
import com.weldemex.kuozhi.ui.course.CngoCoursePaperActivity;
import com.weldemex.kuozhi.ui.fragment.AlipayFragment;
import com.weldemex.kuozhi.ui.fragment.ClassRoomFragment;
import com.weldemex.kuozhi.ui.fragment.FoundFragment;
import com.weldemex.kuozhi.ui.fragment.IndexFragment;
import com.weldemex.kuozhi.ui.fragment.MineFragment;
import com.weldemex.kuozhi.ui.fragment.MyBaseInfoFragment;
import com.weldemex.kuozhi.ui.fragment.RecommendCourseFragment;
import com.weldemex.kuozhi.ui.fragment.SchoolRoomFragment;
import com.weldemex.kuozhi.ui.fragment.certificate.certificatelistFragment;
import com.weldemex.kuozhi.ui.fragment.classroom.ClassroomCourseFragment;
import com.weldemex.kuozhi.ui.fragment.classroom.ClassroomReviewFragment;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseIntroductionFragment;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseLessonsFragment;
import com.weldemex.kuozhi.ui.fragment.course.CngoCourseReviewFragment;
import com.weldemex.kuozhi.ui.fragment.course.LiveCourseLessonsFragment;
import com.weldemex.kuozhi.ui.fragment.VideoLessonFragment;
import com.weldemex.kuozhi.ui.fragment.WebVideoLessonFragment;
import com.weldemex.kuozhi.ui.fragment.security.PaySecurityFragment;
import com.weldemex.kuozhi.ui.growth.GrowthManageActivity;
import com.weldemex.kuozhi.ui.growth.GrowthTreeActivity;
import com.weldemex.kuozhi.ui.reward.RewradActionActivity;
import com.weldemex.kuozhi.ui.reward.RewradManageActivity;

import java.util.HashMap;

/**
 * Opens the app's screens by name: a plugin name is the simple class name of an activity or a
 * fragment.
 */
public class CoreEngine {

    /**
     * Keys are simple names, so a later listed class with the same simple name replaces an earlier
     * one.
     */
    private static final HashMap<String, Class> PLUGINS = new HashMap<String, Class>();

    static {
        Class[] plugins = {
                // activities
                CngoDefaultPageActivity.class, FragmentPageActivity.class, LessonActivity.class,
                PayCourseActivity.class, ClassroomActivity.class,
                LoginActivity.class, RechargeActivity.class, CngoCoursePaperActivity.class,
                GrowthManageActivity.class, GrowthTreeActivity.class, RewradActionActivity.class,
                RewradManageActivity.class,
                // fragments
                IndexFragment.class, FoundFragment.class, ClassRoomFragment.class, SchoolRoomFragment.class,
                MineFragment.class, MyBaseInfoFragment.class, AlipayFragment.class, RecommendCourseFragment.class,
                PaySecurityFragment.class, certificatelistFragment.class, ClassroomCourseFragment.class,
                ClassroomReviewFragment.class, CngoCourseIntroductionFragment.class, CngoCourseLessonsFragment.class,
                CngoCourseReviewFragment.class, LiveCourseLessonsFragment.class, VideoLessonFragment.class,
                WebVideoLessonFragment.class};
        for (Class plugin : plugins) {
            // For example, IndexFragment.class is stored under the key "IndexFragment".
            PLUGINS.put(plugin.getSimpleName(), plugin);
        }
        // An article is a titled web page, which GrowthTreeActivity already shows.
        PLUGINS.put("ShareArticlesActivity", GrowthTreeActivity.class);
    }

    private static Class find(String name) {
        Class plugin = PLUGINS.get(name);
        if (plugin == null) {
            // An unknown name fails here when the screen is opened, not at compile time.
            throw new IllegalArgumentException("No plugin named " + name);
        }
        return plugin;
    }

    private static Intent intent(String name, Activity activity, PluginRunCallback callback) {
        Intent intent = new Intent(activity, find(name));
        if (callback != null) {
            // The callback fills the intent before it is started, so its extras reach the new
            // activity.
            callback.setIntentDate(intent);
        }
        return intent;
    }

    public void runNormalPlugin(String name, Activity activity, PluginRunCallback callback) {
        activity.startActivity(intent(name, activity, callback));
    }

    public void runNormalPluginWithBundle(String name, Activity activity, Bundle bundle) {
        Intent intent = intent(name, activity, null);
        // A null bundle starts the activity with no extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        activity.startActivity(intent);
    }

    public void runNormalPluginForResult(String name, Activity activity, int requestCode, PluginRunCallback callback) {
        // The result comes back to the calling activity's onActivityResult with this requestCode.
        activity.startActivityForResult(intent(name, activity, callback), requestCode);
    }

    /** A new fragment of that name, its arguments filled by the callback. */
    public Fragment runPluginWithFragment(String name, Activity activity, PluginFragmentCallback callback) {
        Fragment fragment;
        try {
            // This needs an accessible no-argument constructor. A name that maps to an activity
            // fails the cast with a ClassCastException.
            fragment = (Fragment) find(name).newInstance();
        } catch (InstantiationException e) {
            throw new IllegalStateException(e);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        Bundle bundle = new Bundle();
        if (callback != null) {
            // A bundle is always attached, even an empty one, so the fragment's getArguments is
            // never null after this.
            callback.setArguments(bundle);
        }
        fragment.setArguments(bundle);
        return fragment;
    }
}
