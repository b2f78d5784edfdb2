/*
 * An ArrayAdapter of ResolveInfo entries that shows each entry's label and icon, loaded from the
 * PackageManager, in a chooser_item row. It recycles rows through a ViewHolder stored as the
 * view's tag.
 */
package com.evririo.lockscreen.chooser;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.lockscreen.go.R;

import java.util.List;

public class AppChooserAdapter extends ArrayAdapter<ResolveInfo> {
    private LayoutInflater mLayoutInflater;
    private PackageManager packageManager;
    /**
     * Scratch fields overwritten on every getView call; they hold only the most recently bound row
     * and item.
     */
    private ViewHolder viewHolder;
    private ResolveInfo item;

    public AppChooserAdapter(Context context, List<ResolveInfo> items){
        // The resource id 0 is never used, because getView inflates its own layout.
        super(context, 0, items);
        packageManager = context.getPackageManager();
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A row is reused only when its tag is a ViewHolder; otherwise a new row is inflated and
        // not attached, since the list attaches it.
        if (convertView != null && convertView.getTag() instanceof ViewHolder){
            viewHolder = (ViewHolder) convertView.getTag();
        }else{
            convertView = mLayoutInflater.inflate(R.layout.chooser_item, parent, false);

            viewHolder = new ViewHolder();
            viewHolder.icon = (ImageView) convertView.findViewById(R.id.appIcon);
            viewHolder.label = (TextView) convertView.findViewById(R.id.appName);
            convertView.setTag(viewHolder);
        }

        item = getItem(position);

        viewHolder.label.setText(item.loadLabel(packageManager));
        viewHolder.icon.setImageDrawable(item.loadIcon(packageManager));

        return convertView;
    }

    private class ViewHolder{
        ImageView icon;
        TextView label;
    }
}
