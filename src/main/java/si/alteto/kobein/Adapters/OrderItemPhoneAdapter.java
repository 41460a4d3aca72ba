/*
 * Shows the lines of an order in a phone-sized list, one row per Item with its name and a
 * quantity-and-price line. The constructor takes the list. RecyclerView asks getItemCount,
 * inflates rows in onCreateViewHolder and fills them in onBindViewHolder. Row taps go to whatever
 * listener setOnItemClickListener last stored.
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

public class OrderItemPhoneAdapter extends RecyclerView.Adapter<OrderItemPhoneAdapter.ItemViewHolder> {
    private List<Item> items;
    private OnItemClickListener itemClickListener;
    private Context context;

    public class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vNumber;

        public ItemViewHolder(View v) {
            super(v);
            vTitle =  v.findViewById(R.id.title);
            vNumber = v.findViewById(R.id.number);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) {
                // Passes the holder's current adapter position, so the listener must index the
                // same list the adapter was given.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public OrderItemPhoneAdapter(List<Item> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be attached before the items exist.
        return items == null ? 0 : items.size();
    }

    @Override
    public void onBindViewHolder(final ItemViewHolder viewHolder, final int position) {
        viewHolder.vTitle.setText(items.get(position).getName());
        // The price part calls getPriceFormatted with 1.0 in place of the quantity, unlike the
        // tablet total column, which passes the real quantity; the item's own discount is applied
        // in both. The quantity is joined in by plain string conversion.
        viewHolder.vNumber.setText(items.get(position).getQuantity() + " X (" + items.get(position).getPriceFormatted(1.0, items.get(position).getDiscount()) + ")");
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_order_p, viewGroup, false);
        return new ItemViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
