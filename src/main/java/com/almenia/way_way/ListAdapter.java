/*
 * Turns a list of Chanson objects into list rows. ArrayAdapter inflates or reuses a row and fills
 * it with the item's toString text, then getView replaces that text with the song's title.
 */
package com.almenia.way_way;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * adaptateur affichant le titre de chaque chanson dans une ligne de la liste
 * */
public class ListAdapter extends ArrayAdapter<Chanson> {

    public ListAdapter(Context context, int resource, List<Chanson> chansons) {
        super(context, resource, chansons);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cast requires the row resource to be a bare TextView.
        TextView ligne = (TextView) super.getView(position, convertView, parent);
        ligne.setText(getItem(position).getTitre());
        return ligne;
    }
}
