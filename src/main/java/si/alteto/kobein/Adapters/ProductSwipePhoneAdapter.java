/*
 * Shows product groups as side-by-side pages, each page a two-column grid of that group's
 * products. onCreateViewHolder forces every page to the width given to the constructor.
 * onBindViewHolder builds a fresh grid adapter for the group at that position. Tapping a product
 * creates a new order Item for the stored order id and table id and hands it to the
 * ProductsSwipeActivity instance, if one is set.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import si.alteto.kobein.Activities.ProductsSwipeActivity;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class ProductSwipePhoneAdapter extends RecyclerView.Adapter<ProductSwipePhoneAdapter.ProductViewHolder> {
    private List<Group> items;
    private Context context;
    private int width;
    private Long orderId;
    private String tableId;
    private int indexGroup = 0;

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        protected RecyclerView productList;

        public ProductViewHolder(View v) {
            super(v);
            productList = v.findViewById(R.id.productList);
        }
    }

    public ProductSwipePhoneAdapter(List<Group> items, int width, Long orderId, String tableId, Context context) {
        this.items = items;
        this.width = width;
        this.orderId = orderId;
        this.tableId = tableId;
        this.context = context;
    }

    public void setIndexGroup(int indexGroup) {
        this.indexGroup = indexGroup;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder viewHolder, final int position) {
        try {
            setupRecyclerProducts(viewHolder.productList, items.get(position).getProducts());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product_swipe, viewGroup, false);

        // The cast holds because inflating with the RecyclerView as root, without attaching, gives
        // the view layout params generated by that RecyclerView.
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) v.getLayoutParams();
        // Overrides the layout file's width, so each page is exactly width pixels wide.
        lp.width = width;
        v.setLayoutParams(lp);

        return new ProductViewHolder(v);
    }

    private void setupRecyclerProducts(RecyclerView recycler, final List<Product> items) {
        // A new layout manager and ProductAdapter are created on every bind. This replaces
        // whatever a recycled page held for its previous group.
        recycler.setLayoutManager(new GridLayoutManager(context, 2, GridLayoutManager.VERTICAL, false));

        ProductAdapter recyclerAdapter = new ProductAdapter(items, context);
        recyclerAdapter.setOnItemClickListener(new ProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                try {
                    // Here items is the group's product list passed in, which shadows the
                    // adapter's list of groups, so position indexes products.
                    Product product = items.get(position);

                    Item item = new Item();
                    // Each tap builds a new Item for one unit with no discount, marked open and
                    // not uploaded, and tied to this adapter's order id and table id.
                    item.setId(orderId);
                    item.setName(product.getName());
                    item.setPrice(product.getPrice_mpc());
                    item.setQuantity(1D);
                    item.setStatus(Constants.ORDER_STATUS_OPENED);
                    item.setTable_id(tableId);
                    item.setProduct(product);
                    item.setUploaded(false);
                    item.setDiscount(0D);

                    // With no activity instance, the tap is dropped without any message.
                    if (ProductsSwipeActivity.instance != null) {
                        ProductsSwipeActivity.instance.addProduct(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        recycler.setAdapter(recyclerAdapter);
    }
}
