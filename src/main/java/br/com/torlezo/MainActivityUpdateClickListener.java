/*
 * Stores the activity, a File array, a button, a status view and a MainActivity.UpdateInfo array,
 * and on every click forwards them with the clicked view to MainActivity.downloadAndInstall.
 * Arrays are shared references, so elements stored into them after construction are what that
 * method reads.
 */
package br.com.torlezo;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;

public final class MainActivityUpdateClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final File[] files;
    public final Button button;
    public final TextView statusView;
    public final MainActivity.UpdateInfo[] infos;

    public MainActivityUpdateClickListener(
            MainActivity activity,
            File[] files,
            Button button,
            TextView statusView,
            MainActivity.UpdateInfo[] infos
    ) {
        this.activity = activity;
        this.files = files;
        this.button = button;
        this.statusView = statusView;
        this.infos = infos;
    }

    @Override
    public final void onClick(View view) {
        MainActivity.downloadAndInstall(activity, files, button, statusView, infos, view);
    }
}
