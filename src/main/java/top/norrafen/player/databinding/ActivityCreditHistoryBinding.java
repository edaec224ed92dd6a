/*
 * Binds the activity_credit_history layout to typed fields: inflate builds the view tree from that
 * layout and hands its root to bind, which looks up the three child views by id and stops with
 * NullPointerException on the first one absent. All references are final and set once, so callers
 * read btnBack, rvRecords and tvEmpty directly and use getRoot for the LinearLayout at the top.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;

/**
 * activity_credit_history 布局的 ViewBinding 实现
 */
public final class ActivityCreditHistoryBinding implements ViewBinding {

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final RecyclerView rvRecords;

    @NonNull
    public final TextView tvEmpty;

    /**
     * Private, so every instance comes through bind after all three lookups have succeeded.
     */
    private ActivityCreditHistoryBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull RecyclerView rvRecords,
            @NonNull TextView tvEmpty) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.rvRecords = rvRecords;
        this.tvEmpty = tvEmpty;
    }

    @NonNull
    public static ActivityCreditHistoryBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityCreditHistoryBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Inflating against parent with attachToRoot false gives the root the parent's layout
        // params without adding it, and the returned view stays the layout's own root, which bind
        // needs; attaching happens below.
        View root = inflater.inflate(R.layout.activity_credit_history, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityCreditHistoryBinding bind(@NonNull View rootView) {
        int id;

        id = R.id.btnBack;
        // The lookup searches beneath rootView and the generic result is cast on assignment, so a
        // view of another type under this id throws ClassCastException rather than returning null.
        ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rvRecords;
        RecyclerView rvRecords = ViewBindings.findChildViewById(rootView, id);
        if (rvRecords == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        return new ActivityCreditHistoryBinding((LinearLayout) rootView,
                btnBack,
                rvRecords,
                tvEmpty);
    }
}
