/*
 * Launches a single plugin fragment chosen by the intent and copies every extra into its
 * arguments, so the fragment reads them directly.
 */
package com.weldemex.kuozhi.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.listener.PluginFragmentCallback;

/**
 * Shows one fragment named by the extra "fragment", titled by the extra "title". All extras
 * become the fragment's arguments.
 */
public class FragmentPageActivity extends ActionBarBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_page_activity);
        // getExtras returns null when the intent carries no extras; this page needs at least
        // "fragment".
        final Bundle extras = getIntent().getExtras();
        setBackMode("返回", extras.getString("title"));
        // After a restart the fragment manager has brought the fragment back already.
        if (savedInstanceState == null) {
            Fragment fragment = app.mEngine.runPluginWithFragment(extras.getString("fragment"), mActivity,
                    new PluginFragmentCallback() {
                        @Override
                        public void setArguments(Bundle bundle) {
                            bundle.putAll(extras);
                        }
                    });
            // replace clears anything already in the container before adding the new fragment.
            mFragmentManager.beginTransaction().replace(R.id.fragment_page_content, fragment).commit();
        }
    }
}
