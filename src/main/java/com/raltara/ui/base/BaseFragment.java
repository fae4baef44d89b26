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
    public void o0(Bundle savedInstanceState) {
        super.o0(savedInstanceState);
        presenter = createPresenter();
        if (!presenter.isViewAttached()) {
            presenter.attachView(this);
        }
    }

    @Override
    public void K0() {
        super.K0();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void P0() {
        super.P0();
    }

    @Override
    public void z0() {
        super.z0();
        if(presenter != null && presenter.isViewAttached()){
            presenter.detachView();
        }
    }

}
