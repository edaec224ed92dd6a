/*
 * Connects the activity_login layout to its four typed views: inflate creates the view tree and
 * passes its root to bind, which finds the button, the two EditText fields and the status text by
 * id and throws NullPointerException naming the first id missing. The finished binding holds final
 * references, and getRoot returns the LinearLayout it was bound on.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.norrafen.player.R;

/**
 * activity_login 布局的 ViewBinding 实现
 */
public final class ActivityLoginBinding implements ViewBinding {

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    private final LinearLayout rootView;

    @NonNull
    public final MaterialButton btnLogin;

    @NonNull
    public final EditText etPassword;

    @NonNull
    public final EditText etUsername;

    @NonNull
    public final TextView tvLoginStatus;

    /**
     * etPassword comes before etUsername here, following alphabetical id order; both are EditText,
     * so passing them in username-then-password order in bind would compile and give each field
     * the other's view.
     */
    private ActivityLoginBinding(@NonNull LinearLayout rootView,
            @NonNull MaterialButton btnLogin,
            @NonNull EditText etPassword,
            @NonNull EditText etUsername,
            @NonNull TextView tvLoginStatus) {
        this.rootView = rootView;
        this.btnLogin = btnLogin;
        this.etPassword = etPassword;
        this.etUsername = etUsername;
        this.tvLoginStatus = tvLoginStatus;
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false so the returned view is the layout root, not parent, which is what
        // bind expects; attaching is done by addView below and needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_login, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLoginBinding bind(@NonNull View rootView) {
        int id;

        // Each id is put in id before its lookup so a failing check names that resource; a view
        // found under the id but of another class throws ClassCastException on assignment.
        id = R.id.btnLogin;
        MaterialButton btnLogin = ViewBindings.findChildViewById(rootView, id);
        if (btnLogin == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.etPassword;
        EditText etPassword = ViewBindings.findChildViewById(rootView, id);
        if (etPassword == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.etUsername;
        EditText etUsername = ViewBindings.findChildViewById(rootView, id);
        if (etUsername == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvLoginStatus;
        TextView tvLoginStatus = ViewBindings.findChildViewById(rootView, id);
        if (tvLoginStatus == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        return new ActivityLoginBinding((LinearLayout) rootView,
                btnLogin,
                etPassword,
                etUsername,
                tvLoginStatus);
    }
}
