/*
 * Adapter for a grid in which each cell shows a shloka name and its use detail, taken from two
 * parallel arrays at the same index.
 */
package com.zalvaTec.bhaktamarstotra;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class GridViewAdapter extends BaseAdapter {
    Context context;
    private String[] shlokaArray;
    /**
     * Must be at least as long as shlokaArray, because getCount uses only that array's length and
     * getView indexes both.
     */
    private String[] shlokaUseArray;


    public GridViewAdapter(Context context, String[] shlokaArray, String[] useArray) {
        this.context = context;
        this.shlokaArray = shlokaArray;
        this.shlokaUseArray = useArray;
    }

    @Override
    public int getCount() {
        return shlokaArray.length;
    }

    @Override
    public Object getItem(int position) {
        return shlokaArray[position];
    }

    @Override
    public long getItemId(int position) {
        // Every item reports id 0, so ids cannot tell cells apart; the position identifies the
        // item.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled cell is reused when given, and one is inflated only otherwise; inflating with
        // a null parent leaves the cell root's layout params unapplied.
        if(convertView==null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.gridcell_layout,null);
        }
        TextView title = convertView.findViewById(R.id.shlokaName);
        title.setText(shlokaArray[position]);

        TextView useDetail = convertView.findViewById(R.id.shlokaDetail);
        useDetail.setText(shlokaUseArray[position]);

        return convertView;
    }
}
