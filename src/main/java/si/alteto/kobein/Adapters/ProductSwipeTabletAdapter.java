/*
 * Shows each product group as one page holding a four-column grid of that group's products, with
 * every page forced to the width given to the constructor. Tapping a product turns it into a new
 * order Item and hands it to the running GroupsAndProductsSwipeActivity instance through
 * addProduct. The order id and table id are read when the tap happens, not when the page is bound,
 * so calling setOrderId or setTableId changes the items built by later taps, even on pages already
 * on screen.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import si.alteto.kobein.Activities.GroupsAndProductsSwipeActivity;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class ProductSwipeTabletAdapter
        extends RecyclerView.Adapter<ProductSwipeTabletAdapter.ProductViewHolder>  {

    /**
     * One entry per page; each page binds the products of the group at its position.
     */
    private List<Group> items;
    /**
     * Page width, written into the layout params of every inflated page in onCreateViewHolder.
     */
    private int width;
    private Context context;
    private int indexGroup = 0;
    /**
     * Copied into each new Item as its id at tap time.
     */
    private Long orderId;
    private String tableId;

    public ProductSwipeTabletAdapter(List<Group> items,int width, Long orderId, String tableId, Context context) {
        this.items = items;
        this.width = width;
        this.orderId = orderId;
        this.tableId = tableId;
        this.context = context;
    }

    public void setIndexGroup(int indexGroup) {
        this.indexGroup = indexGroup;
    }
    public void setOrderId(Long orderId) {
        this.orderId = orderId;
    }
    public void setTableId(String tableId) {
        this.tableId = tableId;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder viewHolder, int i) {
        try {
            // Each bind gives the page a new grid layout manager and a new ProductAdapter; any
            // exception is only logged.
            setupRecyclerProducts(viewHolder.productList, items.get(i).getProducts());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView;
        itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_product_swipe, viewGroup, false);
        // Inflating with the parent and false gives layout params of the parent's type, which the
        // cast to RecyclerView.LayoutParams relies on.
        RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        layoutParams.width = width;
        itemView.setLayoutParams(layoutParams);

        return new ProductViewHolder(itemView);
    }

    private void setupRecyclerProducts(RecyclerView recycler, final List<Product> products) {
        GridLayoutManager lLayout = new GridLayoutManager(context, 4, RecyclerView.VERTICAL, false); //  GridLayoutManager(Context context, int spanCount, int orientation, boolean reverseLayout)
        recycler.setLayoutManager(lLayout);

        ProductAdapter adapter = new ProductAdapter(products, context);
        adapter.setOnItemClickListener(new ProductAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                try {
                    // The position indexes the same group's list that was handed to
                    // ProductAdapter, captured when the page was bound.
                    Product product = products.get(position);
                    // A tapped product always yields quantity 1.0, discount 0.0, open status and
                    // not uploaded, priced from getPrice_mpc.
                    Item item = new Item();
                    item.setId(orderId);
                    item.setName(product.getName());
                    item.setPrice(product.getPrice_mpc());
                    item.setQuantity(1.0);
                    item.setStatus(Constants.ORDER_STATUS_OPENED);
                    item.setTable_id(tableId);
                    item.setProduct(product);
                    item.setUploaded(false);
                    item.setDiscount(0.0);
                    // The activity is reached through a static field; when it is null the tap
                    // builds the item and drops it.
                    if (GroupsAndProductsSwipeActivity.instance != null) {
                        GroupsAndProductsSwipeActivity.instance.addProduct(item);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recycler.setAdapter(adapter);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder {
        protected RecyclerView productList;

        public ProductViewHolder(View v) {
            super(v);
            productList =  v.findViewById(R.id.productList);
        }
    }
}
