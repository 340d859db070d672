package br.com.torlezo;

import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.torlezo.model.Channel;

import java.util.List;

/**
 * Hands a category id, a search flag, the search field, the list view and the channels to a static
 * MainActivity method on each click.
 */
public final class MainActivityListClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final String categoryId;
    public final boolean useSearch;
    public final EditText searchInput;
    public final LinearLayout list;
    public final List<Channel> channels;

    public MainActivityListClickListener(
            MainActivity activity,
            String categoryId,
            boolean useSearch,
            EditText searchInput,
            LinearLayout list,
            List<Channel> channels
    ) {
        this.activity = activity;
        this.categoryId = categoryId;
        this.useSearch = useSearch;
        this.searchInput = searchInput;
        this.list = list;
        this.channels = channels;
    }

    @Override
    public final void onClick(View view) {
        // The references are fixed at construction, but the channel list's contents and the field's
        // text are read as they are at click time.
        MainActivity.showChannels(activity, categoryId, useSearch, searchInput, list, channels, view);
    }
}
