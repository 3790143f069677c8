/*
 * Home screen that lists album names from the albums string array. A tap starts Lecteur with the
 * XML resource id at the same index of albums_xml, so the two arrays must keep the same order and
 * length.
 */
package com.almenia.way_way;

import android.app.ListActivity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Ecran d'accueil : la liste des albums
 * */
public class MainActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.albums)));
    }

    // lancement du lecteur avec la ressource XML de l'album choisi
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        TypedArray albums = getResources().obtainTypedArray(R.array.albums_xml);
        Intent intent = new Intent(this, Lecteur.class);
        // Tests read this id back under the key "postion"; an index with no resource gives the
        // default 0.
        intent.putExtra("postion", albums.getResourceId(position, 0));
        // Recycling has to come after the read, because a recycled TypedArray can no longer be
        // used.
        albums.recycle();
        startActivity(intent);
    }
}
