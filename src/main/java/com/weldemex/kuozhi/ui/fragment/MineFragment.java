/*
 * Shows the avatar, nickname and signature from app.loginUser, or only a log-in button when nobody
 * is logged in. setEntry binds each profile entry to start a named plugin activity with String
 * extras. While app.loginUser is null, a tap opens LoginActivity instead. The fragment registers
 * through BaseFragment for USER_CHANGED addressed to its own class name and then redraws with
 * showUser, so the panel follows log-in changes without being rebuilt.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.MessageEngine;
import com.weldemex.kuozhi.core.listener.PluginRunCallback;
import com.weldemex.kuozhi.model.MessageType;
import com.weldemex.kuozhi.model.WidgetMessage;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.view.plugin.CircularImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The user's avatar, nickname and signature, and the entries to the user's own screens. Without
 * a login it offers the log-in button; message USER_CHANGED (8) shows the user again.
 */
public class MineFragment extends BaseFragment implements MessageEngine.MessageCallback {

    /**
     * LoginActivity sends this code to this class after a token is saved; getMsgTypes pairs it
     * with this class's simple name.
     */
    public static final int USER_CHANGED = 8;

    private View mUserLayout;
    private CircularImageView mAvatarIv;
    private TextView mNicknameTv, mSignatureTv;
    private Button mLoginBtn;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = "我的";
        setContainerView(R.layout.mine_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mUserLayout = view.findViewById(R.id.mine_fragment_user_ll);
        mAvatarIv = (CircularImageView) view.findViewById(R.id.mine_fragment_avatar_iv);
        mNicknameTv = (TextView) view.findViewById(R.id.mine_fragment_nickname_tv);
        mSignatureTv = (TextView) view.findViewById(R.id.mine_fragment_signature_tv);
        mLoginBtn = (Button) view.findViewById(R.id.mine_fragment_login_btn);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The result goes to the host activity, not to this fragment.
                LoginActivity.startForResult(mActivity);
            }
        });

        setEntry(view, R.id.mine_fragment_baseinfo_tv, "FragmentPageActivity",
                "fragment", "MyBaseInfoFragment", "title", "个人信息");
        setEntry(view, R.id.mine_fragment_certificate_tv, "FragmentPageActivity",
                "fragment", "certificatelistFragment", "title", "认证列表");
        setEntry(view, R.id.mine_fragment_paysecurity_tv, "FragmentPageActivity",
                "fragment", "PaySecurityFragment", "title", "支付密码");
        setEntry(view, R.id.mine_fragment_growth_tv, "GrowthManageActivity");
        // The growth tree page gets an address made of app.host followed by /growthTree.
        setEntry(view, R.id.mine_fragment_growthtree_tv, "GrowthTreeActivity",
                "url", app.host + "/growthTree", "title", "成长树");
        setEntry(view, R.id.mine_fragment_reward_tv, "RewradManageActivity");

        showUser();
    }

    /**
     * An entry opening that activity with these String extras (key, value, key, value...).
     */
    private void setEntry(View view, int id, final String activity, final String... extras) {
        view.findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every entry shows the logged-in user's own data.
                if (app.loginUser == null) {
                    LoginActivity.startForResult(mActivity);
                    return;
                }
                app.mEngine.runNormalPlugin(activity, mActivity, new PluginRunCallback() {
                    @Override
                    public void setIntentDate(Intent startIntent) {
                        // Extras are read in pairs, key then value, so the list "fragment",
                        // "MyBaseInfoFragment", "title", "个人信息" gives two extras. The count must
                        // be even.
                        for (int i = 0; i < extras.length; i += 2) {
                            startIntent.putExtra(extras[i], extras[i + 1]);
                        }
                    }
                });
            }
        });
    }

    private void showUser() {
        // Only the visibility changes here, so the previous user's text stays in the hidden views.
        if (app.loginUser == null) {
            mUserLayout.setVisibility(View.GONE);
            mLoginBtn.setVisibility(View.VISIBLE);
            return;
        }
        mLoginBtn.setVisibility(View.GONE);
        mUserLayout.setVisibility(View.VISIBLE);
        mNicknameTv.setText(app.loginUser.nickname);
        mSignatureTv.setText(app.loginUser.signature);
        // The avatar loads asynchronously with the app's shared display options.
        ImageLoader.getInstance().displayImage(app.loginUser.mediumAvatar, mAvatarIv, app.mOptions);
    }

    @Override
    public void invoke(WidgetMessage message) {
        // Any message of the registered type redraws the panel; the message's content is ignored.
        showUser();
    }

    @Override
    public MessageType[] getMsgTypes() {
        return new MessageType[]{new MessageType(USER_CHANGED, getClass().getSimpleName())};
    }
}
