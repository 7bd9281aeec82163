/*
 * Fills a grid with count identical items inflated from one layout. A recycled view is returned as
 * it is, because every item looks the same, and position only becomes the item id. getItem always
 * returns null, so a caller can use only the position; a count of zero leaves the grid empty.
 */
package pl.com.valrerio.ashley.custom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Fills the photo grid with count items of the given layout, each showing the layout's own
 * picture.
 */
public class PhotoViewGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private final int layoutId;
    private final int count;

    public PhotoViewGridAdapter(Context context, int layoutId, int count) {
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.count = count;
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against parent for its layout params but not attached, which the
            // AdapterView does itself.
            convertView = inflater.inflate(layoutId, parent, false);
        }
        return convertView;
    }
}
