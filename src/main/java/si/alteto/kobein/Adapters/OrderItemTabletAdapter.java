/*
 * Shows order lines in a tablet layout, with separate columns for name, quantity, price, discount
 * and line total. As in the phone version, rows are inflated in onCreateViewHolder and filled in
 * onBindViewHolder, and taps go to the listener set by setOnItemClickListener. setItems swaps the
 * backing list and redraws every row.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import si.alteto.kobein.Models.Item;
import si.alteto.kobein.R;

public class OrderItemTabletAdapter extends RecyclerView.Adapter<OrderItemTabletAdapter.ItemViewHolder> {
    private List<Item> items;
    private OnItemClickListener itemClickListener;
    private Context context;

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vNumber;
        protected TextView vPrice;
        protected TextView vDiscount;
        protected TextView vTotalPrice;

        public ItemViewHolder(View v) {
            super(v);
            vTitle =  v.findViewById(R.id.title);
            vNumber = v.findViewById(R.id.number);
            vPrice = v.findViewById(R.id.price);
            vDiscount = v.findViewById(R.id.discount);
            vTotalPrice = v.findViewById(R.id.totalPrice);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public OrderItemTabletAdapter(List<Item> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public void setItems(List<Item> items) {
        this.items = items;
        // Needed because RecyclerView does not watch the list; without it, rows keep showing the
        // old items until they happen to be rebound.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so setItems(null) empties the view without throwing.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder viewHolder, final int position) {
        viewHolder.vTitle.setText(items.get(position).getName());
        // toString is called on the quantity object, so a null quantity throws here, while the
        // phone layout's string concatenation would print "null".
        viewHolder.vNumber.setText(items.get(position).getQuantity().toString());
        // The only difference between this price column and the total column below is the first
        // argument to getPriceFormatted: 1.0 here, getQuantity() there, with the same discount in
        // both.
        viewHolder.vPrice.setText(items.get(position).getPriceFormatted(1.0, items.get(position).getDiscount()));
        viewHolder.vDiscount.setText(items.get(position).getDiscountFormatted());
        viewHolder.vTotalPrice.setText(items.get(position).getPriceFormatted(items.get(position).getQuantity(), items.get(position).getDiscount()));
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_order_t, viewGroup, false);
        return new ItemViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
