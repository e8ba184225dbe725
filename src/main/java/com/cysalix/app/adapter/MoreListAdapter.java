/*
 * Settings-style list adapter that pairs each label with the icon at the same index and draws both
 * into a fresh settings_listitem row.
 */
package com.cysalix.app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cysalix.app.R;

public class MoreListAdapter extends ArrayAdapter<String> {
    String[] labels;
    Integer[] image_id;
    Context context;

    /**
     * text and image_id are parallel arrays; the row count comes from text through super, so
     * image_id needs at least as many entries as text.
     */
    public MoreListAdapter(Activity context, Integer[] image_id, String[] text) {
        super(context, R.layout.settings_listitem, text);

        this.labels = text;
        this.image_id = image_id;
        this.context = context;
    }

    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and the offered recycled view is not used, so each
        // row also reloads its fonts from assets.
        View single_row = inflater.inflate(R.layout.settings_listitem, null,
                true);
        String fontPath = "fonts/FreigSanProMed.otf";
        String fontPath_bold = "fonts/FreigSanProSem.otf";
        Typeface tf = Typeface.createFromAsset(context.getAssets(), fontPath);
        Typeface tf_bold = Typeface.createFromAsset(context.getAssets(), fontPath_bold);
        TextView textView = (TextView) single_row.findViewById(R.id.textView);
        textView.setTypeface(tf);
        ImageView imageView = (ImageView) single_row.findViewById(R.id.imageView);
        textView.setText(labels[position]);
        imageView.setImageResource(image_id[position]);


        return single_row;
    }
}
