/*
 * Fills a settings list in which row i shows labels[i] beside the image resource image_id[i]; the
 * row count comes from the labels array given to ArrayAdapter.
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

public class SettingsListAdapter extends ArrayAdapter<String>{

    String[] labels = null;
    Integer[] image_id = null;
    Context context;


    /**
     * image_id must be at least as long as labels, since the row count comes from labels.
     */
    public SettingsListAdapter(Activity context, Integer[] image_id, String[] labels) {
    // Passing labels to ArrayAdapter makes getCount return labels.length.
    super(context, R.layout.settings_listitem, labels);
        this.labels=labels;
        this.image_id=image_id;
        this.context = context;
}
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled view is ignored, so nothing from an
        // earlier row carries over.
        View single_row = inflater.inflate(R.layout.settings_listitem, null, true);
        //set font for the text in this row
        String font_name = "fonts/FreigSanProMed.otf";
        String font_name_bold = "fonts/FreigSanProSem.otf";
        // Both typefaces are loaded from assets on every row; the regular one is applied to the
        // label.
        Typeface tf = Typeface.createFromAsset(context.getAssets(), font_name);
        //font for bold text
        Typeface tf_bold = Typeface.createFromAsset(context.getAssets(), font_name_bold);

        TextView textViewField = (TextView) single_row.findViewById(R.id.textView);
        textViewField.setTypeface(tf);
        ImageView imageViewField = (ImageView) single_row.findViewById(R.id.imageView);
        textViewField.setText(labels[position]);
        imageViewField.setImageResource(image_id[position]);
        return single_row;


    }
}
