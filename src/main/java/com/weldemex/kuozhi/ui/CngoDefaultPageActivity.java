/*
 * Hosts five tab fragments in one container and switches between them with hide and show instead
 * of replace. mFragments caches each fragment under its name, which is also its fragment tag, so
 * after a restart onCreate finds the restored fragments by tag and the saved name picks the tab to
 * show. A tab click and swithFragment feed each other: the listener calls swithFragment, which
 * checks the tab, and mCurrentName stops a second switch. TAB_FRAGMENTS and TAB_IDS are parallel
 * arrays indexed together.
 */
package com.weldemex.kuozhi.ui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.listener.PluginFragmentCallback;
import com.weldemex.kuozhi.view.plugin.WeldeMexCompoundButton;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The main page: one fragment container and a tab bar for the five main fragments. A tab's
 * fragment is kept (hidden) while another tab shows, so it keeps its state and its messages.
 */
public class CngoDefaultPageActivity extends ActionBarBaseActivity {

    /**
     * Bundle key under which onSaveInstanceState keeps mCurrentName.
     */
    private static final String CURRENT_FRAGMENT = "current_fragment";
    private static final String[] TAB_FRAGMENTS = {
            "IndexFragment", "FoundFragment", "ClassRoomFragment", "SchoolRoomFragment", "MineFragment"};
    /**
     * Same order as TAB_FRAGMENTS: index i is the tab for the fragment at index i.
     */
    private static final int[] TAB_IDS = {
            R.id.cngo_default_page_tab_index, R.id.cngo_default_page_tab_found,
            R.id.cngo_default_page_tab_classroom, R.id.cngo_default_page_tab_schoolroom,
            R.id.cngo_default_page_tab_mine};

    private WeldeMexCompoundButton mTabGroup;
    private HashMap<String, Fragment> mFragments = new HashMap<String, Fragment>();
    private String mCurrentName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cngo_default_page_activity);
        mTabGroup = (WeldeMexCompoundButton) findViewById(R.id.cngo_default_page_tabs);

        // The default tab on a fresh start, and the fallback when no name was saved.
        String name = "IndexFragment";
        if (savedInstanceState != null) {
            // The fragment manager has brought back the tab fragments; keep using them.
            for (String tabName : TAB_FRAGMENTS) {
                Fragment fragment = mFragmentManager.findFragmentByTag(tabName);
                if (fragment != null) {
                    mFragments.put(tabName, fragment);
                }
            }
            // getString with a default returns IndexFragment when the key is missing or its value
            // is null.
            name = savedInstanceState.getString(CURRENT_FRAGMENT, name);
        }

        mTabGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                for (int i = 0; i < TAB_IDS.length; i++) {
                    // swithFragment checks the tab itself after setting mCurrentName, so that
                    // check does not switch a second time.
                    if (TAB_IDS[i] == checkedId && !TAB_FRAGMENTS[i].equals(mCurrentName)) {
                        swithFragment(TAB_FRAGMENTS[i], null);
                    }
                }
            }
        });
        // The listener is already set, but swithFragment sets mCurrentName before it checks the
        // tab, so this first check causes no second switch.
        swithFragment(name, null);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(CURRENT_FRAGMENT, mCurrentName);
    }

    /**
     * Shows the tab fragment of that name and checks its tab. With args a new fragment takes
     * them as its arguments (Strings, ints and Serializables) and replaces the old one; without
     * args the fragment already made is shown again.
     */
    public void swithFragment(String name, final HashMap<String, Object> args) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        Fragment fragment = mFragments.get(name);
        // With new args the old instance is removed and rebuilt, since a fragment that has already
        // been added cannot take new arguments.
        if (fragment != null && args != null) {
            transaction.remove(fragment);
            fragment = null;
        }
        if (fragment == null) {
            // The callback's setArguments receives the Bundle to fill; with null args it stays
            // empty.
            fragment = app.mEngine.runPluginWithFragment(name, mActivity, new PluginFragmentCallback() {
                @Override
                public void setArguments(Bundle bundle) {
                    if (args == null) {
                        return;
                    }
                    for (Map.Entry<String, Object> entry : args.entrySet()) {
                        Object value = entry.getValue();
                        // Order matters: String and Integer are Serializable too, so they are
                        // tested first to use putString and putInt; a value that is not
                        // Serializable is dropped.
                        if (value instanceof String) {
                            bundle.putString(entry.getKey(), (String) value);
                        } else if (value instanceof Integer) {
                            bundle.putInt(entry.getKey(), (Integer) value);
                        } else if (value instanceof Serializable) {
                            bundle.putSerializable(entry.getKey(), (Serializable) value);
                        }
                    }
                }
            });
            mFragments.put(name, fragment);
            // The name is also the tag, which findFragmentByTag in onCreate relies on after a
            // restart.
            transaction.add(R.id.cngo_default_page_content, fragment, name);
        }
        // Every other cached fragment is hidden, not removed, so it keeps its views and state.
        for (Fragment other : mFragments.values()) {
            if (other != fragment) {
                transaction.hide(other);
            }
        }
        transaction.show(fragment);
        // commit is asynchronous; the fragment appears once the manager runs the transaction.
        transaction.commit();

        mCurrentName = name;
        for (int i = 0; i < TAB_FRAGMENTS.length; i++) {
            if (TAB_FRAGMENTS[i].equals(name)) {
                mTabGroup.check(TAB_IDS[i]);
                // The action bar title follows the label of the checked tab.
                setTitle(((RadioButton) findViewById(TAB_IDS[i])).getText());
            }
        }
        markCheckedTab();
    }

    /**
     * Runs after check, so isChecked already reflects the tab just chosen; that tab's text gets
     * the first color and every other tab the second.
     */
    private void markCheckedTab() {
        for (int id : TAB_IDS) {
            RadioButton tab = (RadioButton) findViewById(id);
            tab.setTextColor(tab.isChecked() ? Color.parseColor("#2E9E5B") : Color.parseColor("#666666"));
        }
    }
}
