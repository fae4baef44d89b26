/*
 * Binds a list of skins to preview images and reports the tapped skin to one click listener.
 * SkinChooseDialog creates it with the skins from SkinLoader and forwards taps to its own
 * listener.
 */
package com.torreza.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.torreza.R;
import com.torreza.b.SkinInfo;
import com.torreza.c.DisplayUtil;

import java.util.List;

public class SkinChooseAdapter extends RecyclerView.Adapter<SkinChooseAdapter.SkinViewHolder> {
  private Context context;
  List<SkinInfo> skins;
  private OnSkinClickListener clickListener;
  public SkinChooseAdapter(Context context, List<SkinInfo> data) {
    this.context = context;
    skins = data;
  }

  @Override
  public int getItemCount() {
    // A null list shows as empty instead of failing.
    return (skins != null)?skins.size() : 0;
  }

  public void setOnItemClickListener(OnSkinClickListener listener) {
    this.clickListener = listener;
  }

  class SkinViewHolder extends RecyclerView.ViewHolder {
    ImageView imageView;

    SkinViewHolder(View v) {
      super(v);

      imageView = v.findViewById(R.id.image);

      v.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // The listener and the skin are both looked up at tap time. So a listener set after the
          // holders exist still receives taps, and the skin matches the item's current adapter
          // position.
          if (clickListener != null) {
            SkinInfo skin = skins.get(getAdapterPosition());
            clickListener.onSkinClick(skin);
          }
        }
      });
    }
  }

  @Override
  public void onBindViewHolder(SkinViewHolder holder, int position) {
    SkinInfo skin = skins.get(position);
    // The preview is loaded through DisplayUtil on every bind, including each rebind of a recycled
    // holder.
    Bitmap bitmap = DisplayUtil.loadBitmap(context, skin.getPreviewImage());
    // A preview that fails to load leaves the view empty rather than showing another skin's image.
    if (bitmap != null) {
      holder.imageView.setImageBitmap(bitmap);
    } else {
      holder.imageView.setImageDrawable(null);
    }
  }

  @Override
  public SkinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.layout_skin_choose_item, parent, false);
    return new SkinViewHolder(v);
  }

  interface OnSkinClickListener {
    void onSkinClick(SkinInfo skin);
  }
}
