/*
 * Stores the activity, four text fields and a login profile at construction, and on each click
 * passes them with the clicked view to MainActivity.saveProfileAndSignIn. Only the references are
 * fixed, so that method sees the fields' text as it stands at click time.
 */
package br.com.torlezo;

import android.view.View;
import android.widget.EditText;

import br.com.torlezo.model.LoginProfile;

public final class MainActivityLoginClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText nameInput;
    public final EditText urlInput;
    public final EditText userInput;
    public final EditText passwordInput;
    public final LoginProfile profile;

    public MainActivityLoginClickListener(
            MainActivity activity,
            EditText nameInput,
            EditText urlInput,
            EditText userInput,
            EditText passwordInput,
            LoginProfile profile
    ) {
        this.activity = activity;
        this.nameInput = nameInput;
        this.urlInput = urlInput;
        this.userInput = userInput;
        this.passwordInput = passwordInput;
        this.profile = profile;
    }

    @Override
    public final void onClick(View view) {
        // The tapped view goes along too, so the static method can act on the control that was
        // pressed.
        MainActivity.saveProfileAndSignIn(activity, nameInput, urlInput, userInput, passwordInput, profile, view);
    }
}
