/*
 * Binds the activity_player layout, whose root is a ConstraintLayout, to typed fields for its
 * buttons, rows, cover image, seek bar, LyricsView and text views. inflate creates the tree from
 * R.layout.activity_player and forwards it to bind. bind looks up each required child by ID in a
 * fixed order and calls the private constructor only when all lookups succeed. A single missing ID
 * ends binding with an exception that names the missing view. Because every field is final, one
 * binding instance stays tied to one inflated tree.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;
import top.norrafen.player.ui.LyricsView;

/**
 * 播放详情界面 ViewBinding。
 */
public final class ActivityPlayerBinding implements ViewBinding {
    /**
     * Root of the bound tree, available only through getRoot. Its ConstraintLayout type is
     * enforced by the cast in bind, so a layout with a different root class cannot be bound.
     */
    @NonNull
    private final ConstraintLayout rootView;

    /**
     * Public fields are final and guaranteed non-null, because bind returns an instance only after
     * finding each of them. Callers may use them directly without null checks.
     */
    @NonNull
    public final ImageButton btnBack;

    /**
     * Typed as TextView even though the name starts with btn, as is btnExpand below. Only TextView
     * and View members are available on these fields, and the layout must declare a
     * TextView-compatible view for each ID.
     */
    @NonNull
    public final TextView btnCover;

    @NonNull
    public final TextView btnExpand;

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
    public final ImageButton btnQueue;

    @NonNull
    public final ImageButton btnRepeat;

    @NonNull
    public final LinearLayout controlRow;

    @NonNull
    public final LinearLayout discLabel;

    /**
     * Held as a FrameLayout container. Only FrameLayout members are reachable through this field
     * without a cast.
     */
    @NonNull
    public final FrameLayout discRot;

    @NonNull
    public final ImageView ivCover;

    /**
     * Typed as LyricsView from top.norrafen.player.ui, so the view with this ID in the layout must
     * be that class or a subclass. Otherwise the assignment in bind fails with ClassCastException.
     */
    @NonNull
    public final LyricsView lyricsView;

    @NonNull
    public final LinearLayout meta;

    @NonNull
    public final LinearLayout progressRow;

    /**
     * Framework SeekBar, so progress values and change listeners go through the standard
     * android.widget.SeekBar API on this reference.
     */
    @NonNull
    public final SeekBar seekBar;

    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final TextView tvArtist;

    @NonNull
    public final TextView tvDiscNum;

    @NonNull
    public final TextView tvDiscSub;

    @NonNull
    public final TextView tvDuration;

    @NonNull
    public final TextView tvOrigin;

    @NonNull
    public final TextView tvPosition;

    @NonNull
    public final TextView tvQishui;

    @NonNull
    public final TextView tvStatus;

    @NonNull
    public final TextView tvTitle;

    /**
     * Private, so the only way to obtain an instance is through bind, which has already rejected
     * every null. The constructor simply stores each argument in its field of the same name and
     * does no validation.
     */
    private ActivityPlayerBinding(@NonNull ConstraintLayout rootView, @NonNull ImageButton btnBack,
                                  @NonNull TextView btnCover, @NonNull TextView btnExpand,
                                  @NonNull ImageButton btnFavorite, @NonNull ImageButton btnMore,
                                  @NonNull ImageButton btnNext, @NonNull ImageButton btnPlay,
                                  @NonNull ImageButton btnPrev, @NonNull ImageButton btnQueue,
                                  @NonNull ImageButton btnRepeat, @NonNull LinearLayout controlRow,
                                  @NonNull LinearLayout discLabel, @NonNull FrameLayout discRot,
                                  @NonNull ImageView ivCover, @NonNull LyricsView lyricsView,
                                  @NonNull LinearLayout meta, @NonNull LinearLayout progressRow,
                                  @NonNull SeekBar seekBar, @NonNull LinearLayout topBar,
                                  @NonNull TextView tvArtist, @NonNull TextView tvDiscNum,
                                  @NonNull TextView tvDiscSub, @NonNull TextView tvDuration,
                                  @NonNull TextView tvOrigin, @NonNull TextView tvPosition,
                                  @NonNull TextView tvQishui, @NonNull TextView tvStatus,
                                  @NonNull TextView tvTitle) {
        this.rootView = rootView;
        this.btnBack = btnBack;
        this.btnCover = btnCover;
        this.btnExpand = btnExpand;
        this.btnFavorite = btnFavorite;
        this.btnMore = btnMore;
        this.btnNext = btnNext;
        this.btnPlay = btnPlay;
        this.btnPrev = btnPrev;
        this.btnQueue = btnQueue;
        this.btnRepeat = btnRepeat;
        this.controlRow = controlRow;
        this.discLabel = discLabel;
        this.discRot = discRot;
        this.ivCover = ivCover;
        this.lyricsView = lyricsView;
        this.meta = meta;
        this.progressRow = progressRow;
        this.seekBar = seekBar;
        this.topBar = topBar;
        this.tvArtist = tvArtist;
        this.tvDiscNum = tvDiscNum;
        this.tvDiscSub = tvDiscSub;
        this.tvDuration = tvDuration;
        this.tvOrigin = tvOrigin;
        this.tvPosition = tvPosition;
        this.tvQishui = tvQishui;
        this.tvStatus = tvStatus;
        this.tvTitle = tvTitle;
    }

    /**
     * Implements ViewBinding.getRoot with the narrower ConstraintLayout return type. It returns
     * the same object on every call, namely the root that bind received.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Delegates with a null parent and attachToParent false, so the inflated root has no
     * parent-generated LayoutParams and is not attached anywhere.
     */
    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates the player layout and binds it in one step. Passing attachToParent true with a null
     * parent is not supported, because the root is then added to parent directly.
     */
    @NonNull
    public static ActivityPlayerBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // attachToRoot is false even when attaching is requested, so the return value is the
        // layout root rather than parent, and bind receives the right view. parent is still
        // supplied so the root gets LayoutParams of the parent's type.
        View root = inflater.inflate(R.layout.activity_player, parent, false);
        // Attachment is done manually after inflation so that the root reference is kept in both
        // cases. This requires a non-null parent whenever the flag is true.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up each required view under rootView in declaration order, nesting one null check per
     * ID. The constructor call at the innermost level runs only if every lookup returned a view.
     * Any null leaves the nest early and falls through to the throw.
     */
    @NonNull
    public static ActivityPlayerBinding bind(@NonNull View rootView) {
        // id always holds the ID of the most recent lookup. When the chain exits early it
        // therefore names the first missing view. Example: if every view through discRot is found
        // but ivCover is absent, id is R.id.ivCover. The lookups for lyricsView and the views
        // after it never run.
        int id;
        id = R.id.btnBack;
        // The generic findChildViewById casts its result to the declared type at assignment. A
        // view with the right ID but the wrong class raises ClassCastException here, not a
        // missing-view error.
        ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
        if (btnBack != null) {
            id = R.id.btnCover;
            TextView btnCover = ViewBindings.findChildViewById(rootView, id);
            if (btnCover != null) {
                id = R.id.btnExpand;
                TextView btnExpand = ViewBindings.findChildViewById(rootView, id);
                if (btnExpand != null) {
                    id = R.id.btnFavorite;
                    ImageButton btnFavorite = ViewBindings.findChildViewById(rootView, id);
                    if (btnFavorite != null) {
                        id = R.id.btnMore;
                        ImageButton btnMore = ViewBindings.findChildViewById(rootView, id);
                        if (btnMore != null) {
                            id = R.id.btnNext;
                            ImageButton btnNext = ViewBindings.findChildViewById(rootView, id);
                            if (btnNext != null) {
                                id = R.id.btnPlay;
                                ImageButton btnPlay = ViewBindings.findChildViewById(rootView, id);
                                if (btnPlay != null) {
                                    id = R.id.btnPrev;
                                    ImageButton btnPrev = ViewBindings.findChildViewById(rootView, id);
                                    if (btnPrev != null) {
                                        id = R.id.btnQueue;
                                        ImageButton btnQueue = ViewBindings.findChildViewById(rootView, id);
                                        if (btnQueue != null) {
                                            id = R.id.btnRepeat;
                                            ImageButton btnRepeat = ViewBindings.findChildViewById(rootView, id);
                                            if (btnRepeat != null) {
                                                id = R.id.controlRow;
                                                LinearLayout controlRow = ViewBindings.findChildViewById(rootView, id);
                                                if (controlRow != null) {
                                                    id = R.id.discLabel;
                                                    LinearLayout discLabel = ViewBindings.findChildViewById(rootView, id);
                                                    if (discLabel != null) {
                                                        id = R.id.discRot;
                                                        FrameLayout discRot = ViewBindings.findChildViewById(rootView, id);
                                                        if (discRot != null) {
                                                            id = R.id.ivCover;
                                                            ImageView ivCover = ViewBindings.findChildViewById(rootView, id);
                                                            if (ivCover != null) {
                                                                id = R.id.lyricsView;
                                                                // Same lookup as the others but with the app's own
                                                                // LyricsView type. A plain View or another widget
                                                                // under this ID fails the cast at this line.
                                                                LyricsView lyricsView = ViewBindings.findChildViewById(rootView, id);
                                                                if (lyricsView != null) {
                                                                    id = R.id.meta;
                                                                    LinearLayout meta = ViewBindings.findChildViewById(rootView, id);
                                                                    if (meta != null) {
                                                                        id = R.id.progressRow;
                                                                        LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
                                                                        if (progressRow != null) {
                                                                            id = R.id.seekBar;
                                                                            SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
                                                                            if (seekBar != null) {
                                                                                id = R.id.topBar;
                                                                                LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
                                                                                if (topBar != null) {
                                                                                    id = R.id.tvArtist;
                                                                                    TextView tvArtist = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (tvArtist != null) {
                                                                                        id = R.id.tvDiscNum;
                                                                                        TextView tvDiscNum = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (tvDiscNum != null) {
                                                                                            id = R.id.tvDiscSub;
                                                                                            TextView tvDiscSub = ViewBindings.findChildViewById(rootView, id);
                                                                                            if (tvDiscSub != null) {
                                                                                                id = R.id.tvDuration;
                                                                                                TextView tvDuration = ViewBindings.findChildViewById(rootView, id);
                                                                                                if (tvDuration != null) {
                                                                                                    id = R.id.tvOrigin;
                                                                                                    TextView tvOrigin = ViewBindings.findChildViewById(rootView, id);
                                                                                                    if (tvOrigin != null) {
                                                                                                        id = R.id.tvPosition;
                                                                                                        TextView tvPosition = ViewBindings.findChildViewById(rootView, id);
                                                                                                        if (tvPosition != null) {
                                                                                                            id = R.id.tvQishui;
                                                                                                            TextView tvQishui = ViewBindings.findChildViewById(rootView, id);
                                                                                                            if (tvQishui != null) {
                                                                                                                id = R.id.tvStatus;
                                                                                                                TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
                                                                                                                if (tvStatus != null) {
                                                                                                                    id = R.id.tvTitle;
                                                                                                                    TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
                                                                                                                    if (tvTitle != null) {
                                                                                                                        // Innermost branch, reached only after every child
                                                                                                                        // lookup succeeded. The cast makes ConstraintLayout
                                                                                                                        // a hard requirement for the root view; any other
                                                                                                                        // root throws ClassCastException even though all
                                                                                                                        // children were found.
                                                                                                                        return new ActivityPlayerBinding((ConstraintLayout) rootView, btnBack,
                                                                                                                                btnCover, btnExpand, btnFavorite, btnMore, btnNext, btnPlay, btnPrev,
                                                                                                                                btnQueue, btnRepeat, controlRow, discLabel, discRot, ivCover, lyricsView,
                                                                                                                                meta, progressRow, seekBar, topBar, tvArtist, tvDiscNum, tvDiscSub,
                                                                                                                                tvDuration, tvOrigin, tvPosition, tvQishui, tvStatus, tvTitle);
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Resolves the failing numeric ID to its full package:type/entry resource name for the
        // message. If the ID is unknown to these resources, getResourceName throws
        // Resources.NotFoundException instead.
        String missingId = rootView.getResources().getResourceName(id);
        // The missing view surfaces as an unchecked NullPointerException at bind time, so no
        // binding with a null field is ever returned to a caller.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
