/*
 * Feeds a horizontal picker that looks endless: it reports Integer.MAX_VALUE items and maps each
 * adapter position to one of eleven labels by position % 11. Each item is sized to a seventh of
 * the screen width. FlashFragment stores the snapped label index through setCenterIndex and
 * setSelectedIndex, and turns that index into a mode with positionToValue.
 */
package com.torreza.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torreza.R;

public class ControlScrollAdapter extends RecyclerView.Adapter<ControlScrollAdapter.ControlViewHolder> {

  /**
   * Label index 4 is the SOS entry and the only one that is not a number; index 5 ("0") is the
   * default for both center and selection.
   */
  private String[] labels = {"6", "7", "8", "9", "SOS", "0", "1", "2", "3", "4", "5"};
  private int sosColor = 0xFFE9602D;
  private int normalColor = 0xFFBABABA;
  public static int selectedColor = 0xFFEB202A;
  private int selectedIndex = 5;
  private int centerIndex = 5;
  private Context context;

  public ControlScrollAdapter(Context context) {
    this.context = context;
  }

  private float getScreenWidth() {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  @NonNull
  @Override
  public ControlViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(context).inflate(R.layout.layout_control_scroll_item, parent, false);
    // The width is a seventh of the screen, truncated: on a 1080-pixel-wide screen each item is
    // 154 pixels, so seven items fill a row.
    int itemWidth = (int) (getScreenWidth() / 7);
    ViewGroup.LayoutParams lp = v.getLayoutParams();
    if (lp == null) {
      lp = new ViewGroup.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    else {
      lp.width = itemWidth;
    }
    v.setLayoutParams(lp);

    return new ControlViewHolder(v);
  }

  public void setCenterIndex(int index) {
    centerIndex = index;
  }

  public int getCenterIndex() {
    return centerIndex;
  }

  /**
   * Maps a label index to a mode value: -2 outside 0..10, -1 for the SOS index 4, otherwise the
   * label's number. So index 0 gives 6 and index 10 gives 5.
   */
  public int positionToValue(int position) {
    if (position<=-1 || position>=11) {
      return -2;
    } else if (position==4) {
      return -1;
    } else {
      return Integer.parseInt(labels[position]);
    }
  }

  public void setSelectedIndex(int position) {
    // The SOS index is never stored as the selection, so its entry keeps its own color. Any other
    // index triggers a full rebind that recolors the visible items.
    position = position % 11;
    if (position != 4) {
      this.selectedIndex = position;
      this.notifyDataSetChanged();
    }
  }

  @Override
  public void onBindViewHolder(ControlViewHolder holder, int position) {
    position = position % 11;
    int selectPosition = selectedIndex%11;
    if (position == 4) {
      holder.label.setTextColor(sosColor);
    }
    else if (position == selectPosition) {
      holder.label.setTextColor(selectedColor);
    }
    else {
      holder.label.setTextColor(normalColor);
    }
    holder.label.setText(labels[position]);
  }

  @Override
  public int getItemCount() {
    return Integer.MAX_VALUE;
  }

  class ControlViewHolder extends RecyclerView.ViewHolder {
    TextView label;

    public ControlViewHolder(@NonNull View itemView) {
      super(itemView);
      label = itemView.findViewById(R.id.text);
    }
  }
}
