/*
 * Inflates one tips page, chosen by the page number stored in its arguments, from one of two
 * layout tables. The table is picked by a flag shared by every instance and read when the view is
 * created, so the flag must be set before the pager builds its pages.
 */
package com.obdarel.wearable.boomband.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.boomband.R;

public class TipsFragment extends Fragment {
    // 动态加载的页面的标号数字
    public static final String ARG_PAGE = "page";

    // 该页面的标号
    private int mPageNumber;

    /**
     * Static, so one setting applies to every instance; it defaults to the first table.
     */
    private static boolean isFirstLogin = true;

    /**
     * 创建一个新的TipsFragment 与给定的页面的标号.
     */
    public static TipsFragment create(int pageNumber) {
        TipsFragment fragment = new TipsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The framework recreates fragments through this no-argument constructor, so the page number
     * is carried in the arguments bundle instead of a constructor parameter.
     */
    public TipsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt(ARG_PAGE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // The page number indexes the table directly: the first table holds five layouts (0 to 4),
        // the second nine.
        if (isFirstLogin) {
            return inflater.inflate(LAYOUT[mPageNumber], container, false);
        } else {
            return inflater.inflate(LAYOUT2[mPageNumber], container, false);
        }
    }

    private static final int[] LAYOUT = new int[] {R.layout.activity_tip_0,
            R.layout.activity_tip_1, R.layout.activity_tip_2,
            R.layout.activity_tip_3, R.layout.activity_tip_4};

    /**
     * The same page numbers map to a different order of tips, and this table adds tips 5 to 8.
     */
    private static final int[] LAYOUT2 = new int[] {R.layout.activity_tip_0,
            R.layout.activity_tip_3, R.layout.activity_tip_1,
            R.layout.activity_tip_4, R.layout.activity_tip_5,
            R.layout.activity_tip_2, R.layout.activity_tip_6,
            R.layout.activity_tip_7, R.layout.activity_tip_8};

    public static void setIsFirstLogin(boolean firstLogin) {
        isFirstLogin = firstLogin;
    }
}
