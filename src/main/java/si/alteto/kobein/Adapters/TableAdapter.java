/*
 * Lists tables as tiles whose title can be replaced by a custom name kept in preferences and whose
 * color shows state: green when selected, gray when free, red otherwise. Selection is checked
 * first, so a table that is both selected and free shows green. Short and long presses are
 * forwarded to listeners that are optional, each receiving the adapter position. setItems swaps
 * the whole list and rebinds every row.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.R;

public class TableAdapter extends RecyclerView.Adapter<TableAdapter.TableViewHolder> {

    private List<Table> items;
    private Context context;
    /**
     * Supplies the user id and the stored custom table names used while binding.
     */
    private DataInterface diData;

    public TableAdapter(List<Table> items, Context context, DataInterface diData) {
        this.items = items;
        this.context = context;
        this.diData = diData;
    }

    public void setItems(List<Table> mItems) {
        items = mItems;
        // The whole list is replaced at once, so every row is rebound rather than only changed
        // ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(TableViewHolder viewHolder, int i) {

        // The stored name is set first, so a recycled holder never keeps the custom name of
        // another table.
        viewHolder.vTitle.setText(items.get(i).getName());

        // The key is the user id, table id and table name joined by +, so renaming a table no
        // longer finds its custom name; an empty result means no custom name exists.
        if (diData.preferencesGetCustomTableName(diData.preferencesGetUserId() + items.get(i).getId() + items.get(i).getName()).length() > 0) {
            viewHolder.vTitle.setText(diData.preferencesGetCustomTableName(diData.preferencesGetUserId() + items.get(i).getId() + items.get(i).getName()));
        }

        if (items.get(i).getSelected()) {
            viewHolder.vLine.setBackgroundColor(context.getResources().getColor(R.color.PrimaryGreen));
            viewHolder.vTitle.setBackgroundColor(context.getResources().getColor(R.color.PrimaryGreen));
        } else if (items.get(i).getFree()) {
            viewHolder.vLine.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
            viewHolder.vTitle.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
        } else {
            viewHolder.vLine.setBackgroundColor(context.getResources().getColor(R.color.PrimaryRed));
            viewHolder.vTitle.setBackgroundColor(context.getResources().getColor(R.color.PrimaryRed));
        }


    }

    @Override
    public TableViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_table, viewGroup, false);

        return new TableViewHolder(itemView);
    }

    public class TableViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

        protected TextView vTitle;
        protected LinearLayout vLine;

        public TableViewHolder(View v) {
            super(v);
            vTitle =  v.findViewById(R.id.title);
            vLine =  v.findViewById(R.id.line);
            // Long presses must be enabled on the view for onLongClick to be called.
            v.setLongClickable(true);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
                // The press counts as handled only when a long-click listener is set; with none,
                // false lets the view treat it as unhandled.
                return true;
            }
            return false;
        }
    }

    // Listener notified when an item is clicked.
    private OnItemClickListener itemClickListener;
    // Interface for handling normal clicks.
    public interface OnItemClickListener {
        /**
         * The position is getAdapterPosition, which can be -1 while an update is pending.
         */
        void onItemClick(View view, int position);
    }

    // Setter for the click listener.
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }



    // Listener notified when an item is long-clicked.
    private OnItemLongClickListener itemLongClickListener;
    // Interface for handling long clicks.
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    // Setter for the long-click listener.
    public void setOnItemLongClickListener(final OnItemLongClickListener mItemLongClickListener) {
        this.itemLongClickListener = mItemLongClickListener;
    }
}
