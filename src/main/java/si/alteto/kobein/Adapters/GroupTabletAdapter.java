package si.alteto.kobein.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import si.alteto.kobein.Models.Group;
import si.alteto.kobein.R;

/**
 * Group tiles for the tablet's horizontal strip: the phone's tiles in the tablet's tile layout.
 */
public class GroupTabletAdapter extends GroupPhoneAdapter {

    public GroupTabletAdapter(List<Group> items, Context context) {
        super(items, context);
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_group_tablet, viewGroup, false);
        return new GroupViewHolder(v);
    }
}
