/*
 * Binds product search results to tiles showing name, formatted price, an optional image and a
 * background color, and forwards tile clicks to an optional listener with the adapter position.
 * Styling takes one of three paths: with a non-empty image string the image is shown with black
 * text on the product color; if starting the image load throws, or there is no image, the text
 * turns white on the product color and the image is hidden. Whenever the product color cannot be
 * parsed, medium gray is used as the background instead. Every path sets text color, background
 * and image visibility, so a recycled holder keeps nothing from its previous product.
 */
package si.alteto.kobein.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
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

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ProductViewHolder> {

    private List<Product> items;
    private Context context;

    public SearchAdapter(List<Product> items, Context context) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(ProductViewHolder viewHolder, int i) {
        try {
            viewHolder.vTitle.setText(items.get(i).getName());
            viewHolder.vPrice.setText(items.get(i).getPrice_mpcFormatted());
            // Logs the EAN and ident of every product each time its tile is bound.
            Log.i("PRODUCT EAN AND IDENT", items.get(i).getEan()+" "+items.get(i).getIdent());

            // A null or empty image string takes the else branch, where the tile has no picture.
            if (items.get(i).getImage() != null && items.get(i).getImage().length() > 0) {
                try {
                    // Glide loads in the background, so this catch only sees exceptions thrown
                    // while the request is set up, not a download that fails later.
                    Glide.with(context)
                            .load(items.get(i).getImage())
                            .into(viewHolder.vImage);
                    // Set color of text to black
                    viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryBlack));
                    viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryBlack));

                    try {
                        // Color.parseColor throws on a color string it cannot read, including
                        // null, and the catch then puts gray behind the black text.
                        viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(i).getColor()));
                    } catch (Exception e) {
                        viewHolder.vBackground.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
                    }

                    // Set explicitly because a recycled holder may still have the image hidden
                    // from an earlier bind.
                    viewHolder.vImage.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // Showing the image failed, so fall back to white text on the product color (or gray) and hide the image
                    try {
                        viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                        viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                        // Same white text as the no-image path; if the color also fails to parse,
                        // the inner catch below uses gray.
                        viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(i).getColor()));
                    } catch (Exception e1) {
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
                    viewHolder.vBackground.setBackgroundColor(Color.parseColor(items.get(i).getColor()));

                } catch (Exception e) {
                    // There was some error with giving the background color to layout, so we will set color of text to white and background to gray so it's readable
                    viewHolder.vTitle.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                    viewHolder.vPrice.setTextColor(context.getResources().getColor(R.color.PrimaryWhite));
                    viewHolder.vBackground.setBackgroundColor(context.getResources().getColor(R.color.PrimaryMediumGray));
                }

                viewHolder.vImage.setVisibility(View.GONE);
            }

        } catch (Exception e) {
            // An exception here leaves the tile with whatever it had when the failing step was
            // reached.
            e.printStackTrace();
        }

    }

    @Override
    public ProductViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View itemView = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.item_search, viewGroup, false);

        return new ProductViewHolder(itemView);
    }

    public class ProductViewHolder extends RecyclerView.ViewHolder  implements View.OnClickListener {

        protected TextView vTitle;
        protected TextView vPrice;
        protected ImageView vImage;
        protected LinearLayout vBackground;

        public ProductViewHolder(View v) {
            super(v);
            vTitle =  v.findViewById(R.id.title);
            vPrice =  v.findViewById(R.id.price);
            vImage = v.findViewById(R.id.image);
            vBackground = v.findViewById(R.id.background);
            // The whole tile is the click target, not only the title or image.
            v.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while an update is
                // pending, and that value is passed on unchanged.
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }
    }

    // Listener notified when an item is clicked.
    private OnItemClickListener itemClickListener;
    // Interface for handling item clicks.
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    // Setter for the click listener.
    public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

}
