/*
 * Holds one drawer row's title and icon, fixed at construction and read by DrawerAdapter.
 */
package obnobex.mactechinteractiv.obnobex.RecyclerView.RecyclerViewClasses;

import android.graphics.drawable.Drawable;

public class DrawerItem {
    public final String title;
    public final Drawable icon;

    public DrawerItem(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }
}
