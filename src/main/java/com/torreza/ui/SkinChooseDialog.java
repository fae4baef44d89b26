/*
 * Shows the skin chooser as a small title-less popup at the screen position passed in its
 * arguments, with the skins in a horizontal list. Arguments are read in onCreate and the window is
 * configured in onCreateView. onStart then loads the skins from the config asset, builds the
 * adapter and item spacing, and passes a tapped skin to the listener the caller set.
 */
package com.torreza.ui;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torreza.R;
import com.torreza.b.SkinInfo;
import com.torreza.b.SkinLoader;
import com.torreza.c.DisplayUtil;

import java.util.List;

public class SkinChooseDialog extends DialogFragment {
  private RecyclerView recyclerView;
  private SkinChooseAdapter adapter;
  /**
   * These are pixel offsets from the top-left corner, taken from location_x and location_y; both
   * stay 0 when there are no arguments.
   */
  private int anchorX, anchorY;

  interface OnSkinSelectedListener {
    void onSkinSelected(SkinInfo skin);
  }

  private OnSkinSelectedListener skinListener;

  @Override
  public void onActivityCreated(@Nullable Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // onStart replaces this vertical layout manager with a horizontal one before any adapter is
    // set.
    LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
    recyclerView.setLayoutManager(layoutManager);
  }

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle b = getArguments();
    if (b!=null) {
      anchorX = b.getInt("location_x",0);
      anchorY = b.getInt("location_y",0);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Window window = requireDialog().getWindow();
    // requestFeature throws once content is set, and DialogFragment sets the returned view as
    // content only after this method, so the call stays here.
    window.requestFeature(Window.FEATURE_NO_TITLE);
    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

    WindowManager.LayoutParams lp = window.getAttributes();
    // With START|TOP gravity, lp.x and lp.y count from the top-left corner, so the computed anchor
    // becomes the window's top-left corner.
    lp.gravity = Gravity.START|Gravity.TOP;
    lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    lp.x = anchorX;
    lp.y = anchorY;

    window.setAttributes(lp);

    View v = inflater.inflate(R.layout.layout_skin_choose_df, container, false);
    recyclerView = v.findViewById(R.id.recycler_view);
    return v;
  }

  @Override
  public void onStart() {
    super.onStart();

    // The skins are reloaded and a new adapter is built on each start, so returning to the dialog
    // shows the list the config asset currently gives.
    List<SkinInfo> list = SkinLoader.loadSkins(getContext(), "flash_light/config.json");
    adapter = new SkinChooseAdapter(getContext(), list);
    adapter.setOnItemClickListener(new SkinChooseAdapter.OnSkinClickListener() {
      @Override
      public void onSkinClick(SkinInfo skin) {
        if (skinListener != null) {
          skinListener.onSkinSelected(skin);
        }
      }
    });
    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false));
    recyclerView.setAdapter(adapter);

    // A start after the dialog comes back replaces the spacing that the earlier start added.
    if (recyclerView.getItemDecorationCount() > 0) {
      recyclerView.removeItemDecorationAt(0);
    }
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override
      public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        int position = parent.getChildAdapterPosition(view);
        int space = DisplayUtil.dpToPx(getContext(), 10);
        // Every item except the last gets 10 dp of space on its right. With three skins, items 0
        // and 1 are spaced and item 2 ends flush.
        if (position != parent.getAdapter().getItemCount() - 1) {
          outRect.set(0, 0, space, 0);
        }
      }
    });
  }

  public void setSkinListener(OnSkinSelectedListener listener) {
    skinListener = listener;
  }
}
