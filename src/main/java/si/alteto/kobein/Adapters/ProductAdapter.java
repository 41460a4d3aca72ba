/*
 * Shows products as tiles with name and price, styled by whether each product has an image. A tile
 * with an image shows it with black text over the product's color. A tile without one, or whose
 * image setup throws, hides the image and uses white text on the product's color. Colors that fail
 * to parse fall back to medium gray. Any other failure during binding is logged and leaves the row
 * as it was. Taps go to the listener set by setOnItemClickListener.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import java.util.List;

import si.alteto.kobein.Models.Product;
import si.alteto.kobein.R;

public class ProductAdapter extends RecyclerView.Adapter<ProductAdapter.ProductViewHolder> {
    private List<Product> items;
    private OnItemClickListener itemClickListener;
    private Context context;

    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        protected TextView vTitle;
        protected TextView vPrice;
        protected ImageView vImage;
        protected LinearLayout vBackground;

        public ProductViewHolder(View v) {
            super(v);
            vTitle =  v.findViewById(R.id.title);
            vPrice = v.findViewById(R.id.price);
            vImage = v.findViewById(R.id.image);
            vBackground = v.findViewById(R.id.background);
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if(itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    public ProductAdapter(List<Product> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(final ProductViewHolder viewHolder, final int position) {
        try {
            viewHolder.vTitle.setText(items.get(position).getName());
            viewHolder.vPrice.setText(items.get(position).getPrice_mpcFormatted());

            // An image is used only when the string is non-null and non-empty; otherwise the tile
            // goes down the no-image branch.
            if (items.get(position).getImage() != null && items.get(position).getImage().length() > 0) {
                try {
                    // Glide loads asynchronously, so the catch below sees only errors raised while
                    // starting the request, not a failed download.
                    Glide.with(context).load(items.get(position).getImage()).into(viewHolder.vImage);
                    // Text turns black only on this path; every other path sets white. Both colors
                    // are set on every bind because holders are recycled and would otherwise keep
                    // the previous tile's color.
                    viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryBlack));
                    viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryBlack));
                    
                    try {
                        // Color.parseColor throws on a null or unrecognized color string, and the
                        // catch substitutes medium gray.
                        viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(position).getColor()));
                    } catch (Exception e) {
                        viewHolder.vBackground.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
                    }

                    // Set explicitly for the same recycling reason: a holder last used for an
                    // imageless tile would still have its image hidden.
                    viewHolder.vImage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Reached if anything in the image branch throws, possibly after the text was
                    // already turned black, so the text is reset to white here.
                    try {
                        viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                        viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                        viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(position).getColor()));
                    } catch (Exception e2) {
                        viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                        viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                        viewHolder.vBackground.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
                    }

                    viewHolder.vImage.setVisibility(View.GONE);
                }
            } else {
                try {
                    viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                    viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                    viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(position).getColor()));
                } catch (Exception e2) {
                    viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                    viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                    viewHolder.vBackground.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
                }

                viewHolder.vImage.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_product, viewGroup, false);
        return new ProductViewHolder(v);
    }

    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    public interface OnItemClickListener {
        void onItemClick(View v, int position);
    }
}
