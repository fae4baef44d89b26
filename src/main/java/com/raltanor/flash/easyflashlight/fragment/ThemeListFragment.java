/*
 * Theme list that reuses GiftListFragment but gives it an adapter whose previews open
 * ThemePreviewActivityRedirect. That screen's showApplyingDialog step sets result 28.
 */
package com.raltanor.flash.easyflashlight.fragment;

import com.raltara.adapter.GiftAdapter;
import com.raltara.model.ThemeItem;
import com.raltara.ui.activity.ThemePreviewActivity;
import com.raltara.ui.fragment.GiftListFragment;
import com.raltanor.flash.easyflashlight.activity.ThemePreviewActivityRedirect;

import java.util.List;

public class ThemeListFragment extends GiftListFragment {
  @Override
  public GiftAdapter createAdapter(List<ThemeItem> mThemeList) {
    return (new GiftAdapter(getContext(), mThemeList) {
      @Override
      public Class<? extends ThemePreviewActivity> getPreviewActivityClass() {
        return ThemePreviewActivityRedirect.class;
      }
    });
  }
}
