package com.raltara.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.raltara.R;
import com.raltara.glide.ImageLoader;
import com.raltara.model.ThemeItem;
import com.raltara.theme.ThemeManager;
import com.raltara.ui.activity.ThemePreviewActivity;

import java.util.List;

/**
 * Grid cells of the theme list: each shows its theme's small image, which plays when it is
 * animated, and its name. A tap opens the preview for a result with request code 28. The list is
 * ThemeManager's own, so the grid refreshes whenever ThemeManager reports new themes.
 */
public class GiftAdapter extends RecyclerView.Adapter<GiftAdapter.GiftViewHolder> {
    private final Context context;
    private final List<ThemeItem> themes;
    private RecyclerView recyclerView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ThemeManager.ThemeListener themeListener = new ThemeManager.ThemeListener() {
        @Override
        public void onThemesLoaded() {
            refresh();
        }

        @Override
        public void onThemesFailed() {
            refresh();
        }
    };

    public GiftAdapter(Context context, List<ThemeItem> themes) {
        this.context = context;
        this.themes = themes;
    }

    public Class<? extends ThemePreviewActivity> getPreviewActivityClass() {
        return ThemePreviewActivity.class;
    }

    /**
     * Pauses or resumes the animated images of the cells on screen.
     */
    public void setActive(boolean active) {
        if (recyclerView == null) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            Drawable drawable = ((GiftViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).image.getDrawable();
            if (drawable instanceof Animatable) {
                if (active) {
                    ((Animatable) drawable).start();
                } else {
                    ((Animatable) drawable).stop();
                }
            }
        }
    }

    /**
     * Releases the images of the cells on screen; binding them again loads them anew.
     */
    public void stopPlayback() {
        if (recyclerView == null) {
            return;
        }
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            ImageLoader.with(context).clear(((GiftViewHolder) recyclerView.getChildViewHolder(recyclerView.getChildAt(i))).image);
        }
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
        ThemeManager.getInstance(context).addListener(themeListener);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        this.recyclerView = null;
        ThemeManager.getInstance(context).removeListener(themeListener);
    }

    /**
     * ThemeManager reports on its network thread; the grid is redrawn on the main thread.
     */
    private void refresh() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    @NonNull
    @Override
    public GiftViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GiftViewHolder(LayoutInflater.from(context).inflate(R.layout.layout_gift_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GiftViewHolder holder, int position) {
        ThemeItem theme = themes.get(position);
        ImageLoader.with(context).load(theme.getSmall_image_url()).into(holder.image);
        holder.name.setText(theme.getItem_name());
    }

    @Override
    public int getItemCount() {
        return themes == null ? 0 : themes.size();
    }

    class GiftViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        GiftViewHolder(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.gift_image);
            name = itemView.findViewById(R.id.gift_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, getPreviewActivityClass());
                    intent.putExtra("position", getAdapterPosition());
                    // The host activity hears the result: 28 when the theme was applied.
                    ((Activity) context).startActivityForResult(intent, 28);
                }
            });
        }
    }
}
