/*
 * Binds a list of Group models to tiles in a RecyclerView. onCreateViewHolder inflates a tile,
 * onBindViewHolder fills its name and background colour, and each tile's click is forwarded
 * through its holder to an optional listener together with the tile's adapter position. The list
 * is held by reference and not copied, so a caller that changes it must notify the adapter itself.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import si.alteto.kobein.Models.Group;
import si.alteto.kobein.R;

/**
 * Group tiles for the phone's two-column grid (GroupTabletAdapter: the tablet's strip). Each tile
 * shows the group's name in white over the group's color.
 */
public class GroupPhoneAdapter extends RecyclerView.Adapter<GroupPhoneAdapter.GroupViewHolder> {
    /**
     * Shared with the caller; the item count and the bound data are read from it on every call.
     */
    private List<Group> items;
    /**
     * Null until setOnItemClickListener is called; taps before that are ignored.
     */
    private OnItemClickListener itemClickListener;
    /**
     * Used only to resolve colour resources while binding.
     */
    private Context context;

    public class GroupViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected LinearLayout vBackground;

        public GroupViewHolder(View v) {
            super(v);
            vTitle = v.findViewById(R.id.title);
            vBackground = v.findViewById(R.id.background);
            // The whole tile takes the tap, not just the title, and the holder is its own listener
            // so it can report its position.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) {
                // getAdapterPosition reflects pending adapter changes and can be
                // RecyclerView.NO_POSITION (-1) while the item is being removed, so a listener
                // should check it before indexing the list.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public GroupPhoneAdapter(List<Group> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final GroupViewHolder viewHolder, final int position) {
        viewHolder.vTitle.setText(items.get(position).getName());
        viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
        try {
            // getColor() must be a string Color.parseColor accepts, such as "#FF8800". A null or
            // unparsable value falls back to PrimaryMediumGray.
            viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(position).getColor()));
        } catch (Exception e) {
            // The fallback must be set on every failure, because a recycled tile would otherwise
            // keep the previous group's colour.
            viewHolder.vBackground.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
        }
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_phone, viewGroup, false);
        return new GroupViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    /**
     * Receives the tapped tile's view and its adapter position, which indexes the same list given
     * to the constructor.
     */
    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
