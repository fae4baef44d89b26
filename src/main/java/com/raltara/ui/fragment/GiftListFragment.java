/*
 * Lists ThemeManager's themes in a two-column grid driven by GiftAdapter, with edge spacing and a
 * footer bitmap drawn under the last row by FooterItemDecoration. onCreateView finds the
 * RecyclerView, and onActivityCreated then loads the items and installs the layout manager,
 * decoration and adapter, so that order matters. Playback follows the lifecycle: onPause marks the
 * adapter inactive, the stop happens in onPause or onStop depending on API level, and onResume
 * rebinds every item. scrollToCurrentGift finds the theme whose local video path is the app's
 * current one and smooth-scrolls to it after a short delay.
 */
package com.raltara.ui.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.raltara.R;
import com.raltara.adapter.GiftAdapter;
import com.raltara.app.MainApplication;
import com.raltara.model.ThemeItem;
import com.raltara.theme.ThemeManager;

import java.util.List;

/** 展示礼物列表的fragment */
public class GiftListFragment extends Fragment {
    /**
     * Found in onCreateView and null before that, which onPause, onResume and onStop check for.
     */
    private RecyclerView recyclerView;
    /**
     * The list ThemeManager.getThemes returned when the view was set up; scrollToCurrentGift
     * fetches a fresh list instead of using this field.
     */
    private List<ThemeItem> giftItems;

    private void setupRecyclerView() {
        // Two columns; FooterItemDecoration's odd and even position checks assume this span count.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 2));
        recyclerView.addItemDecoration(new FooterItemDecoration(getContext()));

        GiftAdapter adapter = createAdapter(giftItems);
        recyclerView.setAdapter(adapter);
    }

    private void loadGiftItems() {
        // getActivity is passed as the context, so this must run while the fragment is attached,
        // as it does from onActivityCreated.
        giftItems = ThemeManager.getInstance(getActivity()).getThemes();
    }

    /**
     * Marks the adapter inactive. Playback stops here only on API 23 and below; above 23 it stops
     * in onStop, so each API level stops it in exactly one place.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (recyclerView != null) {
            GiftAdapter adapter = (GiftAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setActive(false);
                if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
                    adapter.stopPlayback();
                }
            }
        }
    }

    /**
     * onPause and onStop cast the adapter to GiftAdapter, so an override must still return one.
     */
    public GiftAdapter createAdapter(List<ThemeItem> giftItems) {
        return new GiftAdapter(getContext(), giftItems);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds every item after onPause marked the adapter inactive.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * If the current path matches the local path of the item at index 4, the list scrolls to
     * position 4 200 ms later. With no match or a null current path nothing happens, and when
     * several items match, the first one wins.
     */
    public void scrollToCurrentGift() {
        if (getContext() == null) {
            return;
        }

        int scrollToPosition = -1;
        String currentPath = MainApplication.getCurrentUriPath();

        // Reads the live theme list rather than the giftItems field, so the found index is a
        // position in ThemeManager's current order.
        List<ThemeItem> giftItems = ThemeManager.getInstance(getContext()).getThemes();

        for (int i = 0; i < giftItems.size(); i++) {
            ThemeItem item = giftItems.get(i);
            if (item != null) {
                if (currentPath != null) {
                    if (currentPath.equals(ThemeManager.getLocalPath(item.getVideo_url()))) {
                        scrollToPosition = i;
                        break;
                    }
                }
            }
        }

        if (scrollToPosition > -1) {
            final int position = scrollToPosition;
            // A Handler built here posts to the calling thread's looper. The runnable uses
            // recyclerView, which must already have been set by onCreateView.
            new Handler().postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            recyclerView.smoothScrollToPosition(position);
                        }
                    },
                    200);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (recyclerView != null && recyclerView.getAdapter() != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ((GiftAdapter) recyclerView.getAdapter()).stopPlayback();
        }
    }

    /**
     * Runs after onCreateView, so recyclerView is set when setupRecyclerView uses it.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadGiftItems();
        setupRecyclerView();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Passing the container with attachToRoot false applies the layout's root parameters
        // without attaching the view; the fragment manager adds it.
        View rootView = inflater.inflate(R.layout.layout_select_fragment, container, false);
        recyclerView = rootView.findViewById(R.id.recyclerView);
        return rootView;
    }

    /** recyclerview 自定义分割线 */
    static class FooterItemDecoration extends RecyclerView.ItemDecoration {

        /**
         * footerRect is the bitmap's own bounds and is used only for its width and height when
         * centring.
         */
        Rect footerRect;
        Bitmap footerBitmap;
        Paint paint;
        Context context;

        /**
         * Decodes the footer bitmap once up front; onDraw decodes it again if it is null or
         * recycled.
         */
        public FooterItemDecoration(Context context) {
            super();
            paint = new Paint();
            this.context = context;
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            footerBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.rv_footer);
            footerRect = new Rect(0, 0, footerBitmap.getWidth(), footerBitmap.getHeight());
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);

            // top is dip2px(context, 10) and margin is half of it, so a result of 30px gives a
            // margin of 15px. Every side starts at margin, and the outer edges are then widened to
            // top.
            int top = org.dobest.sysutillib.screen.ScreenUtil.dip2px(context, 10);
            int margin = org.dobest.sysutillib.screen.ScreenUtil.dip2px(context, 10) / 2;

            outRect.set(margin, margin, margin, margin);

            // Positions 0 and 1 make up the first row of the two-column grid.
            if (parent.getChildAdapterPosition(view) == 0 || parent.getChildAdapterPosition(view) == 1) {
                outRect.top = top;
            }

            // The last item gets the outer bottom gap, and with an even count the item before it
            // shares the last row and gets it too. With 5 items only position 4 qualifies; with 6,
            // positions 4 and 5.
            if (parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 1) {
                outRect.bottom = top;
            } else {
                if (parent.getAdapter().getItemCount() % 2 == 0 && parent.getChildAdapterPosition(view) == parent.getAdapter().getItemCount() - 2) {
                    outRect.bottom = top;
                }
            }

            // Even positions sit in the left column and odd ones in the right, so the outer side
            // gets top and the inner side margin. The two inner margins together make the gap
            // between columns equal to top.
            if (parent.getChildAdapterPosition(view) % 2 == 0) {
                outRect.left = top;
                outRect.right = margin;
            } else {
                outRect.right = top;
                outRect.left = margin;
            }

            // 最后一行底部留出 55dp 用于绘制 footer
            int count = parent.getAdapter().getItemCount();
            // Because && binds tighter than ||, the test matches the last item or, with an even
            // count, either of the last two. Their bottom becomes dip2px of 55, replacing the
            // earlier value, and with 3 items or fewer no band is reserved.
            if (count > 3) {
                if (count - 1 == parent.getChildAdapterPosition(view)
                        || (count % 2 == 0)
                        && (count - 2 == parent.getChildAdapterPosition(view)
                                || parent.getChildAdapterPosition(view) == count - 1)) {
                    outRect.bottom = org.dobest.sysutillib.screen.ScreenUtil.dip2px(context, 55);
                }
            }
        }

        @Override
        public void onDraw(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            super.onDraw(canvas, parent, state);

            // Draws only when the last attached child is the final item, so the list is at its
            // end. It also requires more than 3 items, matching the space reserved in getItemOffsets.
            int count = parent.getAdapter().getItemCount();
            if (count > 3) {
                View view = parent.getChildAt(parent.getChildCount() - 1);
                if (parent.getChildAdapterPosition(view) == count - 1) {
                    if (view != null) {
                        // Decodes again when the bitmap is missing or recycled and rebuilds
                        // footerRect to match.
                        if (footerBitmap == null || footerBitmap.isRecycled()) {
                            footerBitmap =
                                    BitmapFactory.decodeResource(context.getResources(), R.drawable.rv_footer);
                            footerRect =
                                    new Rect(0, 0, footerBitmap.getWidth(), footerBitmap.getHeight());
                        }
                        // Centres the bitmap across the list using integer arithmetic before the
                        // float conversion. A 1080px-wide list and a 600px bitmap give a left of
                        // 240.
                        float left = (parent.getWidth() - footerRect.width()) / 2;

                        int addHeight = org.dobest.sysutillib.screen.ScreenUtil.dip2px(context, 55);
                        // Centres the bitmap vertically in the reserved band below the last child.
                        // With a 165px band and a 105px bitmap, top is the child's bottom plus 30.
                        float top = view.getBottom() + (addHeight - footerRect.height()) / 2;
                        canvas.drawBitmap(footerBitmap, left, top, paint);
                    }
                }
            }
        }
    }
}
