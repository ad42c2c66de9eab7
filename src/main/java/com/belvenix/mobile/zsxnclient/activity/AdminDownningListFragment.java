/*
 * Lists downloads still in progress. After the host activity is created, an AdminDownningAdapter
 * is built over this fragment's list view and exposed through the static
 * DownloadUtil.downningAdapter field. It is then initialized and attached, and it reloads on every
 * resume.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.adapter.AdminDownningAdapter;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

/**
 * @note 下载列表的视图
 */
public class AdminDownningListFragment extends ListFragment {
    AdminDownningAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getActivity().getText(R.string.no_downing));
        getListView().setCacheColorHint(Color.TRANSPARENT);
        setListAdapter(null);
        mAdapter = new AdminDownningAdapter(getActivity(), getListView());

        DownloadUtil.downningAdapter = mAdapter;
        mAdapter.init();
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The fragment lifecycle calls onActivityCreated before onResume, so the adapter exists by
        // now.
        mAdapter.onReload();
    }

}
