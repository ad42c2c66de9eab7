/*
 * Lists finished downloads. Once the host activity exists, the fragment builds an
 * AdminDownedAdapter over its own list view and publishes it through the static
 * DownloadUtil.downedAdapter field so other code can reach it. It then initializes the adapter and
 * attaches it, and asks it to reload each time the fragment resumes.
 */
package com.belvenix.mobile.zsxnclient.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.ListFragment;

import com.belvenix.mobile.zsxnclient.R;
import com.belvenix.mobile.zsxnclient.adapter.AdminDownedAdapter;
import com.belvenix.mobile.zsxnclient.model.DownloadUtil;

/**
 * @note 下载列表的视图
 */
public class AdminDownedListFragment extends ListFragment {
    AdminDownedAdapter mAdapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        setEmptyText(getActivity().getText(R.string.no_downed));
        getListView().setCacheColorHint(Color.TRANSPARENT);
        setListAdapter(null);
        mAdapter = new AdminDownedAdapter(getActivity(), getListView());

        DownloadUtil.downedAdapter = mAdapter;
        mAdapter.init();
        setListAdapter(mAdapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onActivityCreated, so mAdapter is already set here.
        mAdapter.onReload();
    }

}
