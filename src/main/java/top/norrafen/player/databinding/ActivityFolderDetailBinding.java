/*
 * Connects the activity_folder_detail layout to thirteen typed view fields. inflate turns the
 * layout into a view tree and passes its root to bind, which looks up each child by id in
 * alphabetical order, stops with NullPointerException naming the first id not found, and then
 * calls the private constructor with the root cast to LinearLayout. Field declarations,
 * constructor parameters and lookups all follow that same order, and every field is final, so a
 * binding never changes after bind returns.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import top.norrafen.player.R;

/**
 * activity_folder_detail 布局的 ViewBinding 实现
 */
public final class ActivityFolderDetailBinding implements ViewBinding {

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the view given to bind, already known to be a LinearLayout because bind casts it
        // before construction.
        return rootView;
    }

    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final ImageButton btnMiniNext;

    @NonNull
    public final ImageButton btnMiniPlay;

    /**
     * Declared as TextView, not a button type, so only TextView and View methods are available on
     * it; the layout must put a TextView or subclass under this id.
     */
    @NonNull
    public final TextView btnPlayAll;

    @NonNull
    public final ImageView ivMiniCover;

    /**
     * Typed as the Material Components card, so the layout must use MaterialCardView or a subclass
     * for this id.
     */
    @NonNull
    public final MaterialCardView miniPlayer;

    @NonNull
    public final ProgressBar pbMini;

    @NonNull
    public final RecyclerView rvFolderSongs;

    @NonNull
    public final TextView tvEmpty;

    @NonNull
    public final TextView tvFolderCount;

    @NonNull
    public final TextView tvFolderName;

    @NonNull
    public final TextView tvMiniArtist;

    @NonNull
    public final TextView tvMiniTitle;

    /**
     * Six TextView parameters appear in this list (btnPlayAll and tvEmpty through tvMiniTitle), so
     * a swapped argument in bind would still compile and silently wire one text view into
     * another's field; keep the order in step with bind's return statement.
     */
    private ActivityFolderDetailBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull ImageButton btnMiniNext,
            @NonNull ImageButton btnMiniPlay,
            @NonNull TextView btnPlayAll,
            @NonNull ImageView ivMiniCover,
            @NonNull MaterialCardView miniPlayer,
            @NonNull ProgressBar pbMini,
            @NonNull RecyclerView rvFolderSongs,
            @NonNull TextView tvEmpty,
            @NonNull TextView tvFolderCount,
            @NonNull TextView tvFolderName,
            @NonNull TextView tvMiniArtist,
            @NonNull TextView tvMiniTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnMiniNext = btnMiniNext;
        this.btnMiniPlay = btnMiniPlay;
        this.btnPlayAll = btnPlayAll;
        this.ivMiniCover = ivMiniCover;
        this.miniPlayer = miniPlayer;
        this.pbMini = pbMini;
        this.rvFolderSongs = rvFolderSongs;
        this.tvEmpty = tvEmpty;
        this.tvFolderCount = tvFolderCount;
        this.tvFolderName = tvFolderName;
        this.tvMiniArtist = tvMiniArtist;
        this.tvMiniTitle = tvMiniTitle;
    }

    @NonNull
    public static ActivityFolderDetailBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root's layout_ attributes have no parent to build params from; the
        // caller attaches the returned root itself.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityFolderDetailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot stays false even when attaching, so the inflater returns the layout root
        // rather than parent; bind needs that root, and the explicit addView below does the
        // attaching.
        View root = inflater.inflate(R.layout.activity_folder_detail, parent, false);
        if (attachToParent) {
            // Requires a non-null parent when attachToParent is true; otherwise this throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityFolderDetailBinding bind(@NonNull View rootView) {
        // Reused for every lookup so that, when a check fails, the message resolves the id that
        // was just tried.
        int id;

        id = R.id.btnBack;
        // findChildViewById searches the views under rootView, and the generic result is cast on
        // assignment, so a view of the wrong class under this id throws ClassCastException instead
        // of returning null.
        ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnMiniNext;
        ImageButton btnMiniNext = ViewBindings.findChildViewById(rootView, id);
        if (btnMiniNext == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnMiniPlay;
        ImageButton btnMiniPlay = ViewBindings.findChildViewById(rootView, id);
        if (btnMiniPlay == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnPlayAll;
        TextView btnPlayAll = ViewBindings.findChildViewById(rootView, id);
        if (btnPlayAll == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.ivMiniCover;
        ImageView ivMiniCover = ViewBindings.findChildViewById(rootView, id);
        if (ivMiniCover == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.miniPlayer;
        MaterialCardView miniPlayer = ViewBindings.findChildViewById(rootView, id);
        if (miniPlayer == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.pbMini;
        ProgressBar pbMini = ViewBindings.findChildViewById(rootView, id);
        if (pbMini == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.rvFolderSongs;
        RecyclerView rvFolderSongs = ViewBindings.findChildViewById(rootView, id);
        if (rvFolderSongs == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Ninth of thirteen lookups: a layout missing only tvEmpty passes the first eight checks
        // and throws here, with getResourceName giving the id in package:type/entry form.
        id = R.id.tvEmpty;
        TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
        if (tvEmpty == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvFolderCount;
        TextView tvFolderCount = ViewBindings.findChildViewById(rootView, id);
        if (tvFolderCount == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvFolderName;
        TextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
        if (tvFolderName == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvMiniArtist;
        TextView tvMiniArtist = ViewBindings.findChildViewById(rootView, id);
        if (tvMiniArtist == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvMiniTitle;
        TextView tvMiniTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvMiniTitle == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Throws ClassCastException if rootView is not a LinearLayout, which happens only after
        // all thirteen lookups have passed.
        return new ActivityFolderDetailBinding((LinearLayout) rootView,
                btnBack,
                btnMiniNext,
                btnMiniPlay,
                btnPlayAll,
                ivMiniCover,
                miniPlayer,
                pbMini,
                rvFolderSongs,
                tvEmpty,
                tvFolderCount,
                tvFolderName,
                tvMiniArtist,
                tvMiniTitle);
    }
}
