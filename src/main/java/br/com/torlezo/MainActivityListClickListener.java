package br.com.torlezo;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Hands a query, a flag, an input field, a container and a list to a static MainActivity method on
 * each click.
 */
public final class MainActivityListClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String query;
    public final boolean flag;
    public final EditText input;
    public final LinearLayout container;
    public final List items;

    public MainActivityListClickListener(
            MainActivity activity,
            String query,
            boolean flag,
            EditText input,
            LinearLayout container,
            List items
    ) {
        this.activity = activity;
        this.query = query;
        this.flag = flag;
        this.input = input;
        this.container = container;
        this.items = items;
    }

    @Override
    public final void onClick(View view) {
        // The references are fixed at construction, but the list's contents and the field's text
        // are read as they are at click time.
        MainActivity.showChannels(activity, query, flag, input, container, items, view);
    }
}
