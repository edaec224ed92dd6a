/*
 * Connects the activity_lyrics layout to fifteen typed view fields, one of them a LyricsView from
 * the ui package. inflate builds the view tree and sends its root to bind, which looks up each
 * child by id in alphabetical order, throws NullPointerException naming the first id not found,
 * and then passes the root, cast to LinearLayout, with all fifteen views to the private
 * constructor. Fields, constructor parameters and lookups share one order and every field is
 * final, so the binding is fixed once bind returns.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;
import top.norrafen.player.ui.LyricsView;

/**
 * activity_lyrics 布局的 ViewBinding 实现
 */
public final class ActivityLyricsBinding implements ViewBinding {

    @Override
    @NonNull
    public LinearLayout getRoot() {
        // Returns the LinearLayout that bind checked and cast; it is the top of the tree, not a
        // child found by id.
        return rootView;
    }

    private final LinearLayout rootView;

    @NonNull
    public final ImageButton btnBack;

    @NonNull
    public final ImageButton btnFavorite;

    @NonNull
    public final ImageButton btnMore;

    @NonNull
    public final ImageButton btnNext;

    @NonNull
    public final ImageButton btnPlay;

    @NonNull
    public final ImageButton btnPrev;

    @NonNull
    public final ImageButton btnRepeat;

    @NonNull
    public final CardView cvCover;

    @NonNull
    public final ImageView ivCover;

    /**
     * Typed as LyricsView, so the layout must place that class or a subclass under
     * R.id.lyricsView; a plain View there throws ClassCastException in bind.
     */
    @NonNull
    public final LyricsView lyricsView;

    /**
     * Typed as the framework SeekBar, so a different progress widget under this id fails the cast
     * in bind.
     */
    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final TextView tvArtist;

    @NonNull
    public final TextView tvDuration;

    @NonNull
    public final TextView tvPosition;

    @NonNull
    public final TextView tvTitle;

    /**
     * Seven ImageButton parameters run together (btnBack through btnRepeat) and four TextView ones
     * close the list, so an argument swapped in bind would compile yet wire, say, btnNext to the
     * view meant for btnPrev; keep this order and bind's return statement in step.
     */
    private ActivityLyricsBinding(@NonNull LinearLayout rootView,
            @NonNull ImageButton btnBack,
            @NonNull ImageButton btnFavorite,
            @NonNull ImageButton btnMore,
            @NonNull ImageButton btnNext,
            @NonNull ImageButton btnPlay,
            @NonNull ImageButton btnPrev,
            @NonNull ImageButton btnRepeat,
            @NonNull CardView cvCover,
            @NonNull ImageView ivCover,
            @NonNull LyricsView lyricsView,
            @NonNull SeekBar seekBar,
            @NonNull TextView tvArtist,
            @NonNull TextView tvDuration,
            @NonNull TextView tvPosition,
            @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnFavorite = btnFavorite;
        this.btnMore = btnMore;
        this.btnNext = btnNext;
        this.btnPlay = btnPlay;
        this.btnPrev = btnPrev;
        this.btnRepeat = btnRepeat;
        this.cvCover = cvCover;
        this.ivCover = ivCover;
        this.lyricsView = lyricsView;
        this.seekBar = seekBar;
        this.tvArtist = tvArtist;
        this.tvDuration = tvDuration;
        this.tvPosition = tvPosition;
        this.tvTitle = tvTitle;
    }

    @NonNull
    public static ActivityLyricsBinding inflate(@NonNull LayoutInflater inflater) {
        // No parent means the root's layout_ attributes cannot become layout params here; whoever
        // receives getRoot must attach it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityLyricsBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // attachToRoot is false even when the caller wants attaching, since true would make
        // inflate return parent instead of the layout root that bind must receive; parent is still
        // passed so the root gets matching layout params.
        View root = inflater.inflate(R.layout.activity_lyrics, parent, false);
        if (attachToParent) {
            // A true attachToParent with a null parent throws NullPointerException at this call.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityLyricsBinding bind(@NonNull View rootView) {
        // Holds the id being tried, so each failure message resolves the resource that was
        // actually missing rather than an earlier one.
        int id;

        id = R.id.btnBack;
        // findChildViewById searches the views beneath rootView and returns null when nothing
        // carries the id; the generic result is cast on assignment to ImageButton.
        ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnFavorite;
        ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
        if (btnFavorite == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnMore;
        ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
        if (btnMore == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnNext;
        ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
        if (btnNext == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnPlay;
        ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
        if (btnPlay == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnPrev;
        ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
        if (btnPrev == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.btnRepeat;
        ImageButton btnRepeat = ViewBindings.findChildViewById(rootView, id);
        if (btnRepeat == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.cvCover;
        CardView cvCover = ViewBindings.findChildViewById(rootView, id);
        if (cvCover == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.ivCover;
        ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
        if (ivCover == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Tenth of fifteen lookups: a layout lacking only lyricsView passes nine checks, then
        // fails here with a message from getResourceName in package:type/entry form.
        id = R.id.lyricsView;
        LyricsView lyricsView = ViewBindings.findChildViewById(rootView, id);
        if (lyricsView == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.seekBar;
        SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
        if (seekBar == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvArtist;
        TextView tvArtist = ViewBindings.findChildViewById(rootView, id);
        if (tvArtist == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvDuration;
        TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
        if (tvDuration == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        id = R.id.tvPosition;
        TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
        if (tvPosition == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Last lookup; reaching the constructor call means all fifteen views were found.
        id = R.id.tvTitle;
        TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
        if (tvTitle == null)
            throw new NullPointerException(
                    "Missing required view with ID: " + rootView.getResources().getResourceName(id));

        // Throws ClassCastException when rootView is not a LinearLayout, after every lookup has
        // already succeeded.
        return new ActivityLyricsBinding((LinearLayout) rootView,
                btnBack,
                btnFavorite,
                btnMore,
                btnNext,
                btnPlay,
                btnPrev,
                btnRepeat,
                cvCover,
                ivCover,
                lyricsView,
                seekBar,
                tvArtist,
                tvDuration,
                tvPosition,
                tvTitle);
    }
}
