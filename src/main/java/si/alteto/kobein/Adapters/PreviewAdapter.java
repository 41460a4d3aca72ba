/*
 * Lists one of five record kinds in a single RecyclerView, chosen by the type field: traffic
 * entries, closures grouped three ways, or offline orders. Each list is handed to the constructor,
 * and setType picks which one getItemCount, onCreateViewHolder and onBindViewHolder read. Any type
 * value other than the four preview constants falls through to the offline-order list. All kinds
 * share one row layout and one holder class showing a title, a date and a sum. Row taps go to the
 * listener set by setOnItemClickListener, with the position in the currently selected list.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Interfaces.WebInterface;
import si.alteto.kobein.Models.Closures;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class PreviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Traffic> itemsTraffic;
    private List<Closures> itemsClosureByDate;
    private List<Closures> itemsClosureByUser;
    private List<Closures> itemsClosureByIzmena;
    private List<Order> itemsOfflineOrder;
    /**
     * Starts at 0, so until setType is called the lists used are whichever the branches select for
     * 0.
     */
    private Integer type = 0;
    private OnItemClickListener itemClickListener;
    private Context context;

    private WebInterface wiWeb;
    private DataInterface diData;

    /**
     * The single holder for every kind, so a holder created under one type can be rebound under
     * another without the casts in onBindViewHolder failing.
     */
    public class TrafficViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vDate;
        protected TextView vSum;
        protected ImageView vSave;
        protected ImageView vEdit;
        protected ImageView vDelete;

        public TrafficViewHolder(View v) {
            super(v);
            vTitle = v.findViewById(R.id.title);
            vDate = v.findViewById(R.id.date);
            vSum = v.findViewById(R.id.sum);
            vSave = v.findViewById(R.id.manageSave);
            vEdit = v.findViewById(R.id.manageEdit);
            vDelete = v.findViewById(R.id.manageDelete);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public PreviewAdapter(List<Traffic> itemsTraffic, List<Closures> itemsClosureByDate, List<Closures> itemsClosureByUser, List<Closures> itemsClosureByIzmena, List<Order> itemsOfflineOrder, Context context, DataInterface diData, WebInterface wiWeb) {
        this.itemsTraffic = itemsTraffic;
        this.itemsClosureByDate = itemsClosureByDate;
        this.itemsClosureByUser = itemsClosureByUser;
        this.itemsClosureByIzmena = itemsClosureByIzmena;
        this.itemsOfflineOrder = itemsOfflineOrder;
        this.context = context;
        this.diData = diData;
        this.wiWeb = wiWeb;
    }

    public void setType (Integer type) {
        // Changing the type does not notify RecyclerView. The caller has to call
        // notifyDataSetChanged afterwards, or the row count and rows from the previous list stay
        // on screen.
        this.type = type;
    }

    public Integer getType () {
        return this.type;
    }

    @Override
    public int getItemCount() {
        // Tests type in the same order as onBindViewHolder, so every position handed to binding
        // indexes the same list that was counted here.
        if (type == Constants.TYPE_PREVIEW_TRAFFIC) {
            return itemsTraffic.size();
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_DATE) {
            return itemsClosureByDate.size();
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_USER) {
            return itemsClosureByUser.size();
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA) {
            return itemsClosureByIzmena.size();
        } else {
            return itemsOfflineOrder.size();
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder viewHolder, final int position) {
        if (type == Constants.TYPE_PREVIEW_TRAFFIC) {
            final TrafficViewHolder holder = (TrafficViewHolder)viewHolder;
            // Joins three identifiers with hyphens; for example, location "01", cr "2" and ident
            // 15 give "01-2-15". getIdent().toString() throws if ident is null, while the first
            // two parts would print "null".
            holder.vTitle.setText(itemsTraffic.get(position).getLocation_ident() + "-" + itemsTraffic.get(position).getCr_ident() + "-" + itemsTraffic.get(position).getIdent().toString());
            holder.vDate.setText(itemsTraffic.get(position).getCreated_atFormatted());
            holder.vSum.setText(itemsTraffic.get(position).getSum());
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_DATE) {
            final TrafficViewHolder holder = (TrafficViewHolder)viewHolder;
            // Closures by date show their traffic range as the title; for example, from 100 and to
            // 120 give "100 - 120".
            holder.vTitle.setText(itemsClosureByDate.get(position).getTrafficFrom() + " - " + itemsClosureByDate.get(position).getTrafficTo());
            holder.vDate.setText(itemsClosureByDate.get(position).getCreated_atFormatted());
            holder.vSum.setText(itemsClosureByDate.get(position).getSum_numericFormatted());
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_USER) {
            final TrafficViewHolder holder = (TrafficViewHolder)viewHolder;
            // Closures grouped by user and by izmena show only their ident as the title; their
            // date and sum lines match the date-grouped closures.
            holder.vTitle.setText(itemsClosureByUser.get(position).getIdent());
            holder.vDate.setText(itemsClosureByUser.get(position).getCreated_atFormatted());
            holder.vSum.setText(itemsClosureByUser.get(position).getSum_numericFormatted());
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA) {
            final TrafficViewHolder holder = (TrafficViewHolder)viewHolder;
            holder.vTitle.setText(itemsClosureByIzmena.get(position).getIdent());
            holder.vDate.setText(itemsClosureByIzmena.get(position).getCreated_atFormatted());
            holder.vSum.setText(itemsClosureByIzmena.get(position).getSum_numericFormatted());
        } else {
            final TrafficViewHolder holder = (TrafficViewHolder)viewHolder;
            // Offline orders use the invoice number and the invoice date, not a creation date.
            holder.vTitle.setText(itemsOfflineOrder.get(position).getInvoice_number());
            holder.vDate.setText(itemsOfflineOrder.get(position).getInvoice_dateFormatted());
            holder.vSum.setText(itemsOfflineOrder.get(position).getSum_numericFormatted());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // Every branch inflates the same item_preview_traffic layout, and getItemViewType is not
        // overridden, so RecyclerView treats all rows as one view type and recycles them across
        // kinds.
        if (type == Constants.TYPE_PREVIEW_TRAFFIC) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preview_traffic, viewGroup, false);
            return new TrafficViewHolder(v);
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_DATE) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preview_traffic, viewGroup, false);
            return new TrafficViewHolder(v);
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_USER) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preview_traffic, viewGroup, false);
            return new TrafficViewHolder(v);
        } else if (type == Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA) {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preview_traffic, viewGroup, false);
            return new TrafficViewHolder(v);
        } else {
            View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_preview_traffic, viewGroup, false);
            return new TrafficViewHolder(v);
        }
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
