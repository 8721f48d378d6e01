/*
 * Turns a list of DrawerItem into drawer rows. onCreateViewHolder inflates row_drawer, and its
 * ViewHolder finds the icon and title views once; onBindViewHolder then copies the item at each
 * position into them. The adapter keeps the list it was given rather than a copy, so changes to
 * that list show up once RecyclerView is notified.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewAdapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.inmystream.radiox.R;

import java.util.ArrayList;

import obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewClasses.DrawerItem;

/**
 * The drawer's rows: each item's icon and title in the row_drawer layout.
 */
public class DrawerAdapter extends RecyclerView.Adapter<DrawerAdapter.ViewHolder> {
    private final ArrayList<DrawerItem> drawerItems;

    public DrawerAdapter(ArrayList<DrawerItem> drawerItems) {
        this.drawerItems = drawerItems;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // false: RecyclerView attaches each row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_drawer, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        DrawerItem item = drawerItems.get(position);
        holder.imageViewDrawerIcon.setImageDrawable(item.icon);
        holder.textViewDrawerItemTitle.setText(item.title);
    }

    @Override
    public int getItemCount() {
        return drawerItems.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageViewDrawerIcon;
        final TextView textViewDrawerItemTitle;

        public ViewHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, so each rebind only sets the icon and the text.
            imageViewDrawerIcon = itemView.findViewById(R.id.imageViewDrawerIcon);
            textViewDrawerItemTitle = itemView.findViewById(R.id.textViewDrawerItemTitle);
        }
    }
}
