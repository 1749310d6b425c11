/*
 * Backs the bottom tab strip: each item inflates item_tab and shows one string from the list, and
 * the item at mPosition is drawn pure white at size 16 in bold, while every other item is
 * translucent white at size 14 in regular type. A click reports the holder's current adapter
 * position and its TextView to the listener passed to setListener. setmPosition only stores the
 * index. Items that are already bound keep their old look until RecyclerView binds them again.
 */
package seui.android.seuiAiCamera.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import seui.android.seuiAiCamera.R;

/**
 * 底部标签栏：mPosition 位置的标签高亮，点击交给 setOnItemClickListener
 */
public class CustomAdpater extends RecyclerView.Adapter<CustomAdpater.ViewHolder> {
    /**
     * The caller's list itself is held, so getItemCount reads its current size on each call.
     */
    private List<String> mList;
    private Context mContext;
    /**
     * Index of the highlighted tab. It is 0 until setmPosition is called.
     */
    private int mPosition;
    private setOnItemClickListener mListener;

    public CustomAdpater(List<String> list, Context context) {
        mList = list;
        mContext = context;
    }

    public void setListener(setOnItemClickListener listener) {
        mListener = listener;
    }

    public void setmPosition(int position) {
        mPosition = position;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_tab, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        holder.mTab.setText(mList.get(position));
        // Only the item whose position equals mPosition gets the selected look, so at most one tab
        // is highlighted; an mPosition outside the list highlights none.
        boolean selected = position == mPosition;
        holder.mTab.setTextColor(selected ? Color.WHITE : Color.parseColor("#99FFFFFF"));
        holder.mTab.setTextSize(selected ? 16 : 14);
        holder.mTab.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is read when the click happens, not when the item is bound, so
                    // it stays right if items move after binding; during a layout change it can be
                    // NO_POSITION (-1).
                    mListener.onItemClick(holder.getAdapterPosition(), holder.mTab);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public interface setOnItemClickListener {
        void onItemClick(int position, TextView textView);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView mTab;

        ViewHolder(View itemView) {
            super(itemView);
            mTab = itemView.findViewById(R.id.tv_tab);
        }
    }
}
