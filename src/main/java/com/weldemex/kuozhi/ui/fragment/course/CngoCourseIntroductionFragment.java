/*
 * Fills two text views once, from the arguments, when initView runs. One shows the course about,
 * converted by AppUtil.coverCourseAbout from the first "contents" item. The other shows the
 * teachers' nicknames joined into one line. Placeholder text is shown when either comes out empty,
 * and no request is made.
 */
package com.weldemex.kuozhi.ui.fragment.course;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.model.Teacher;
import com.weldemex.kuozhi.util.AppUtil;

/**
 * The course page's "介绍" tab: the course about as plain text and the teachers' names.
 * Args: "ids" the course's Teacher[], "contents" String[] whose first item is the about html.
 */
public class CngoCourseIntroductionFragment extends ViewPagerBaseFragment {

    private TextView mAboutView;
    private TextView mTeachersView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.cngo_course_introduction_fragment);
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        mAboutView = (TextView) view.findViewById(R.id.course_introduction_about_tv);
        mTeachersView = (TextView) view.findViewById(R.id.course_introduction_teachers_tv);

        Bundle bundle = getArguments();
        // Null when "ids" is absent; the loop below then adds no names and the placeholder is
        // shown.
        Teacher[] teachers = (Teacher[]) bundle.getSerializable("ids");
        String[] contents = bundle.getStringArray("contents");

        // "contents" must be present with at least one item, or this line throws.
        String about = AppUtil.coverCourseAbout(contents[0]);
        if (about.length() == 0) {
            about = "暂无介绍";
        }
        mAboutView.setText(about);

        StringBuilder names = new StringBuilder();
        if (teachers != null) {
            for (Teacher teacher : teachers) {
                // The separator goes before every name but the first, so nicknames A, B and C give
                // "A、B、C".
                if (names.length() > 0) {
                    names.append("、");
                }
                names.append(teacher.nickname);
            }
        }
        mTeachersView.setText(names.length() > 0 ? names.toString() : "暂无教师");
    }
}
