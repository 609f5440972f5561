/*
 * Shows and edits the logged-in user's profile form. initView binds the form's views, seeds the
 * date fields with today, wires a date picker to the leave-time field and a submit button, and
 * then calls loadBaseInfo. loadBaseInfo posts the user id and fills the form from the parsed
 * UserBaseInfo reply. userinfo reads the fields back, checks name, ID card and mobile in that
 * order, and posts the update. Both requests are asynchronous, so the form changes only when their
 * callbacks run.
 */
package com.weldemex.kuozhi.ui.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.androidquery.callback.AjaxStatus;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.core.model.RequestUrl;
import com.weldemex.kuozhi.model.ErrorResult;
import com.weldemex.kuozhi.model.UserBaseInfo;
import com.weldemex.kuozhi.ui.common.LoginActivity;
import com.weldemex.kuozhi.util.CommonValidate;
import com.weldemex.listener.ResultCallback;
import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashMap;

public class MyBaseInfoFragment extends BaseFragment {

	private EditText mobileEt, qqEt, schoolEt, classEt, leavetimeEt, nameEt,
			idcardEt, signatureEt;

	private RadioGroup genderRg;

	private RadioButton femaleRb;

	private DatePickerDialog mDatePickerDialog;
	/**
	 * Last date picked, seeded with today in initView. mMonth is zero-based as Calendar and
	 * DatePicker use it, so it is shown plus one.
	 */
	private int mYear, mMonth, mDay;

	private View mSubmitBtn;
	
	/**
	 * Starts as a record holding only the login id. It is then replaced by the parsed server
	 * reply, which is null when the reply does not parse.
	 */
	private UserBaseInfo mUser;

	@Override
	public String getTitle()
	{
		return "个人信息";
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{ 
		super.onCreate(savedInstanceState);
		setContainerView(R.layout.baseinfo_fragment_layout);
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		// With no logged-in user the login screen is started, but the fragment still attaches;
		// loadBaseInfo then skips its request because loginUser is still null.
		if (app.loginUser == null) {
			LoginActivity.start(activity);
			return;
		}
		
	}

	@Override
	protected void initView(View view) {
		super.initView(view);
		signatureEt = (EditText) view.findViewById(R.id.baseinfo_signature_edt);
		nameEt = (EditText) view.findViewById(R.id.baseinfo_name_edt);
		idcardEt = (EditText) view.findViewById(R.id.baseinfo_cardid_edt);
		mobileEt = (EditText) view.findViewById(R.id.baseinfo_phonenum_edt);
		qqEt = (EditText) view.findViewById(R.id.baseinfo_qqnum_edt);
		schoolEt = (EditText) view.findViewById(R.id.baseinfo_schoolname_edt);
		classEt = (EditText) view.findViewById(R.id.baseinfo_majorname_edt);
		leavetimeEt = (EditText) view.findViewById(R.id.baseinfo_leavetime_edt);
		genderRg = (RadioGroup) view.findViewById(R.id.rg_baseinfosex_button);
		femaleRb = (RadioButton) view.findViewById(R.id.rb_baseinfofemale_btn);
		mSubmitBtn = view.findViewById(R.id.baseinfo_sumbit_btn);
		Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		leavetimeEt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (mDatePickerDialog == null) {
					new DatePickerDialog(mActivity,
							new DatePickerDialog.OnDateSetListener() {
								@Override
								public void onDateSet(
										DatePicker datePicker, int year, int monthOfYear,
										int dayOfMonth) {
									// Keeps the picked date so a later dialog opens on it. For
									// example, month index 2 and day 5 become "-03-05" after
									// padding.
									mYear = year;
									mMonth = monthOfYear;
									mDay = dayOfMonth;
									// yyyy-MM-dd, zero-padded
									StringBuilder sb = new StringBuilder()
											.append(mYear)
											.append('-')
											.append(((mMonth + 1) < 10) ? "0" + (mMonth + 1)
													: (mMonth + 1))
											.append('-')
											.append((mDay < 10) ? "0" + mDay
													: mDay);
									leavetimeEt.setText(sb);
								}
							}, mYear, mMonth, mDay).show();
				} else
					mDatePickerDialog.show();
			}
		});
		mSubmitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Exceptions from userinfo are caught so the button is always re-enabled. The
				// request userinfo starts is asynchronous, so this happens before any reply
				// arrives.
				mSubmitBtn.setEnabled(false);
				try {
					userinfo();
				} catch (Exception e) {
					e.printStackTrace();
				}
				mSubmitBtn.setEnabled(true);
			}
		});
		// Runs after both listeners are wired, so the fields exist when the reply fills them.
		loadBaseInfo();
		
	}
	
	private void loadBaseInfo() {
		if (app.loginUser != null) {
			RequestUrl url = app.bindUrl("User/getUserInfo", true);
			HashMap<String, String> params = url.getParams();
			// The id is copied from loginUser only to build the userId parameter; the whole record
			// is then overwritten by the reply.
			mUser = new UserBaseInfo();
			mUser.id = app.loginUser.id;
			params.put("userId", mUser.id + "");
			mActivity.ajaxPost(url, new ResultCallback() {

				@Override
				public void callback(String url, String object,
						AjaxStatus ajaxStatus) {
					Log.d("MyBaseInfo", object);
					if (object != null) {
						mUser = mActivity
								.parseJsonValue(
										object,
										new TypeToken<UserBaseInfo>() {
										});

						// A reply that does not parse leaves the form as it was.
						if (mUser == null)
							return;
						nameEt.setText(mUser.truename);
						idcardEt.setText(mUser.idcard);
						mobileEt.setText(mUser.mobile);
						qqEt.setText(mUser.qq);
						schoolEt.setText(mUser.school);
						classEt.setText(mUser.classstr);
						leavetimeEt.setText(mUser.dateField1);
						signatureEt.setText(mUser.signature);
						// Only "female" checks the female button; any other value, or null, leaves
						// the group as the layout set it.
						if(mUser.gender!=null){
							if (TextUtils.equals(mUser.gender,"female")) {
								femaleRb.setChecked(true);
							}
						}
						
					}
				}

			});
		}
	}

	/**
	 * Returns true once the update request is sent. Returns false after showing a toast for the
	 * first check that fails.
	 */
	private boolean userinfo() throws Exception {
		String name = nameEt.getText().toString();
		String idcard;
		String mobile;
		String qq;

		String sex = "male";
		String school;
		String classstr;
		String signaturestr;
		String leavetimestr;

		// Order of checks: the name must be non-empty. The ID card must be non-empty, and
		// IDCardValidate must return an empty string, which is treated as valid. The mobile must
		// be non-empty and pass MobileValidate. QQ, school, class, date and signature are sent
		// unchecked, empty or not.
		if (TextUtils.isEmpty(name)) {
			mActivity.longToast("请输入姓名!");
			return false;
		} else {
			// Gender defaults to "male" unless the female button is checked.
			if (femaleRb.isChecked())
				sex = "female";

			idcard = idcardEt.getText().toString();
			if (!TextUtils.isEmpty(idcard)
					&& TextUtils.isEmpty(CommonValidate.IDCardValidate(idcard))) {
				mobile = mobileEt.getText().toString();
				if (!TextUtils.isEmpty(mobile)
						&& CommonValidate.MobileValidate(mobile)) {
					qq = qqEt.getText().toString();

					school = schoolEt.getText().toString();
					classstr = classEt.getText().toString();
					leavetimestr = leavetimeEt.getText().toString();
					signaturestr = signatureEt.getText().toString();
					Log.d("leaveTime", leavetimestr);
					RequestUrl url = app.bindUrl("User/UpdateUserBaseInfo",
							true);
					// Declared final so the error callback can read the submitted signature back.
					final HashMap<String, String> params = url.getParams();
					params.put("truename", name);
					params.put("idcard", idcard);
					params.put("mobile", mobile);
					params.put("qq", qq);
					params.put("gender", sex);
					params.put("school", school);
					// The server key is "class", filled from the classstr field.
					params.put("class", classstr);
					params.put("dateField1", leavetimestr);

					params.put("signature", signaturestr);

					mActivity.ajaxPost(url, new ResultCallback() {

						@Override
						public void callback(String url, String object,
								AjaxStatus ajaxStatus) {
							mActivity.setProgressBarIndeterminateVisibility(false);
							ErrorResult errorResult = mActivity
									.parseJsonValue(
											object,
											new TypeToken<ErrorResult>() {
											});
							// A failure toast is shown when the reply does not parse or its error
							// name is "fail". Any other reply shows nothing.
							if (errorResult == null
									|| TextUtils.equals(
											errorResult.error.name, "fail")) {
								mActivity.longToast("提交失败！请重新尝试！!");

							}
						}

						@Override
						public void error(String url, AjaxStatus ajaxStatus) {
							mActivity.setProgressBarIndeterminateVisibility(false);
							// A 200 status on this path counts as saved: the cached signature is
							// updated and MineFragment gets USER_CHANGED.
							if (ajaxStatus.getCode() == 200) {
								app.loginUser.signature = params.get("signature");
								app.sendMsgToTarget(
										MineFragment.USER_CHANGED,
										null, MineFragment.class);
							}
						}
					});
					return true;
				} else {
					mActivity.longToast("请输入正确的手机号!");
					return false;
				}
			} else {
				mActivity.longToast("请输入正确的身份证号!");
				return false;
			}

		}

	}

}
