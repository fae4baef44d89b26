/*
 * Base for presenter-backed fragments. The presenter is created and attached to this fragment in
 * onActivityCreated and detached in onDestroyView. Until onActivityCreated runs, the presenter
 * field is null.
 */
package com.raltara.ui.base;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment<V, P extends BasePresenter> extends Fragment
        implements PresenterProvider<P> {

    protected P presenter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        presenter = createPresenter();
        if (!presenter.isViewAttached()) {
            presenter.attachView(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The null check covers a view destroyed before onActivityCreated created the presenter.
        if(presenter != null && presenter.isViewAttached()){
            presenter.detachView();
        }
    }

}
