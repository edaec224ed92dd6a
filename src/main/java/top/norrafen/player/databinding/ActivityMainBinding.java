/*
 * Ties the activity_main layout to typed references, so callers reach its views through fields
 * instead of repeated ID lookups. Either inflate overload builds the view tree from
 * R.layout.activity_main and hands it to bind. bind can also be called directly on a tree inflated
 * elsewhere. It resolves every required child by ID and passes them all to the private
 * constructor. The result holds only final references, so it always points at the tree it was
 * bound to. If any required ID is absent, bind throws instead of returning a partial binding.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.card.MaterialCardView;

import top.norrafen.player.R;

/**
 * 主界面 ViewBinding。
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Root of the bound tree, kept private and exposed only through getRoot. It is typed
     * LinearLayout because bind casts the root view to that type before construction.
     */
    @NonNull
    private final LinearLayout rootView;

    /**
     * Every public view field is final and non-null: bind constructs the object only after each
     * lookup has returned a view, so callers can use these fields without null checks.
     */
    @NonNull
    public final ImageButton btnFab;

    @NonNull
    public final ImageButton btnMiniNext;

    @NonNull
    public final ImageButton btnMiniPlay;

    @NonNull
    public final ImageButton btnSearch;

    @NonNull
    public final ImageButton btnSettings;

    @NonNull
    public final EditText etSearch;

    @NonNull
    public final ViewPager2 homePager;

    @NonNull
    public final ImageView ivMiniCover;

    @NonNull
    public final MaterialCardView miniPlayer;

    @NonNull
    public final ProgressBar pbMini;

    @NonNull
    public final LinearLayout searchRow;

    @NonNull
    public final TextView tabAll;

    @NonNull
    public final TextView tabComputer;

    @NonNull
    public final TextView tabFav;

    @NonNull
    public final TextView tabFolder;

    /**
     * Held as a plain View rather than a widget subclass, so only View members are available on it
     * without a further cast.
     */
    @NonNull
    public final View tabIndicator;

    @NonNull
    public final TextView tabOnline;

    @NonNull
    public final TextView tabPlaylist;

    @NonNull
    public final FrameLayout tabRow;

    @NonNull
    public final TextView tvMiniArtist;

    @NonNull
    public final TextView tvMiniTitle;

    /**
     * Private so that instances come only from bind, which has already rejected every null. The
     * constructor itself only stores references and performs no checks.
     */
    private ActivityMainBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnFab,
                                @NonNull ImageButton btnMiniNext, @NonNull ImageButton btnMiniPlay,
                                @NonNull ImageButton btnSearch, @NonNull ImageButton btnSettings,
                                @NonNull EditText etSearch, @NonNull ViewPager2 homePager,
                                @NonNull ImageView ivMiniCover, @NonNull MaterialCardView miniPlayer,
                                @NonNull ProgressBar pbMini, @NonNull LinearLayout searchRow,
                                @NonNull TextView tabAll, @NonNull TextView tabComputer,
                                @NonNull TextView tabFav, @NonNull TextView tabFolder,
                                @NonNull View tabIndicator, @NonNull TextView tabOnline,
                                @NonNull TextView tabPlaylist, @NonNull FrameLayout tabRow,
                                @NonNull TextView tvMiniArtist, @NonNull TextView tvMiniTitle) {
        this.rootView = rootView;
        this.btnFab = btnFab;
        this.btnMiniNext = btnMiniNext;
        this.btnMiniPlay = btnMiniPlay;
        this.btnSearch = btnSearch;
        this.btnSettings = btnSettings;
        this.etSearch = etSearch;
        this.homePager = homePager;
        this.ivMiniCover = ivMiniCover;
        this.miniPlayer = miniPlayer;
        this.pbMini = pbMini;
        this.searchRow = searchRow;
        this.tabAll = tabAll;
        this.tabComputer = tabComputer;
        this.tabFav = tabFav;
        this.tabFolder = tabFolder;
        this.tabIndicator = tabIndicator;
        this.tabOnline = tabOnline;
        this.tabPlaylist = tabPlaylist;
        this.tabRow = tabRow;
        this.tvMiniArtist = tvMiniArtist;
        this.tvMiniTitle = tvMiniTitle;
    }

    /**
     * Satisfies ViewBinding while narrowing the return type to LinearLayout, so callers need no
     * cast. It returns the same root on every call.
     */
    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    /**
     * Convenience form that inflates with no parent and leaves the root detached, so the root gets
     * no LayoutParams from a parent.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates and then binds. When attachToParent is true, parent must be non-null because the
     * root is added to it directly.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // attachToRoot is always false here, so inflate returns the layout root itself rather than
        // the parent, which is what bind needs. parent is still passed so that it can generate
        // LayoutParams for the root.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // Attaching by hand after inflation keeps the reference to the layout root while still
        // honouring attachToParent. This branch relies on parent being non-null.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Resolves each required view under rootView in a fixed order, with one nested check per ID.
     * The first lookup that returns null ends the chain, and control falls through to the throw at
     * the end.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reassigned before each lookup, so when a lookup fails it still holds the ID that
        // was not found. Example: if btnFab and btnMiniNext are found but btnMiniPlay is not, id
        // equals R.id.btnMiniPlay when the chain exits. The exception then names that view, and
        // the later IDs are never looked up.
        int id;
        id = R.id.btnFab;
        ImageButton btnFab = ViewBindings.findChildViewById(rootView, id);
        if (btnFab != null) {
            id = R.id.btnMiniNext;
            ImageButton btnMiniNext = ViewBindings.findChildViewById(rootView, id);
            if (btnMiniNext != null) {
                id = R.id.btnMiniPlay;
                ImageButton btnMiniPlay = ViewBindings.findChildViewById(rootView, id);
                if (btnMiniPlay != null) {
                    id = R.id.btnSearch;
                    ImageButton btnSearch = ViewBindings.findChildViewById(rootView, id);
                    if (btnSearch != null) {
                        id = R.id.btnSettings;
                        ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
                        if (btnSettings != null) {
                            id = R.id.etSearch;
                            EditText etSearch = ViewBindings.findChildViewById(rootView, id);
                            if (etSearch != null) {
                                id = R.id.homePager;
                                // findChildViewById is generic, so its result is cast to the
                                // declared type at this assignment. A view with this ID but of a
                                // different class fails with ClassCastException rather than
                                // returning null.
                                ViewPager2 homePager = ViewBindings.findChildViewById(rootView, id);
                                if (homePager != null) {
                                    id = R.id.ivMiniCover;
                                    ImageView ivMiniCover = ViewBindings.findChildViewById(rootView, id);
                                    if (ivMiniCover != null) {
                                        id = R.id.miniPlayer;
                                        MaterialCardView miniPlayer = ViewBindings.findChildViewById(rootView, id);
                                        if (miniPlayer != null) {
                                            id = R.id.pbMini;
                                            ProgressBar pbMini = ViewBindings.findChildViewById(rootView, id);
                                            if (pbMini != null) {
                                                id = R.id.searchRow;
                                                LinearLayout searchRow = ViewBindings.findChildViewById(rootView, id);
                                                if (searchRow != null) {
                                                    id = R.id.tabAll;
                                                    TextView tabAll = ViewBindings.findChildViewById(rootView, id);
                                                    if (tabAll != null) {
                                                        id = R.id.tabComputer;
                                                        TextView tabComputer = ViewBindings.findChildViewById(rootView, id);
                                                        if (tabComputer != null) {
                                                            id = R.id.tabFav;
                                                            TextView tabFav = ViewBindings.findChildViewById(rootView, id);
                                                            if (tabFav != null) {
                                                                id = R.id.tabFolder;
                                                                TextView tabFolder = ViewBindings.findChildViewById(rootView, id);
                                                                if (tabFolder != null) {
                                                                    id = R.id.tabIndicator;
                                                                    View tabIndicator = ViewBindings.findChildViewById(rootView, id);
                                                                    if (tabIndicator != null) {
                                                                        id = R.id.tabOnline;
                                                                        TextView tabOnline = ViewBindings.findChildViewById(rootView, id);
                                                                        if (tabOnline != null) {
                                                                            id = R.id.tabPlaylist;
                                                                            TextView tabPlaylist = ViewBindings.findChildViewById(rootView, id);
                                                                            if (tabPlaylist != null) {
                                                                                id = R.id.tabRow;
                                                                                FrameLayout tabRow = ViewBindings.findChildViewById(rootView, id);
                                                                                if (tabRow != null) {
                                                                                    id = R.id.tvMiniArtist;
                                                                                    TextView tvMiniArtist = ViewBindings.findChildViewById(rootView, id);
                                                                                    if (tvMiniArtist != null) {
                                                                                        id = R.id.tvMiniTitle;
                                                                                        TextView tvMiniTitle = ViewBindings.findChildViewById(rootView, id);
                                                                                        if (tvMiniTitle != null) {
                                                                                            // Reached only when every lookup succeeded. The cast
                                                                                            // requires the root view itself to be a
                                                                                            // LinearLayout; any other root type throws
                                                                                            // ClassCastException here, after all child lookups
                                                                                            // have already passed.
                                                                                            return new ActivityMainBinding((LinearLayout) rootView, btnFab,
                                                                                                    btnMiniNext, btnMiniPlay, btnSearch, btnSettings, etSearch,
                                                                                                    homePager, ivMiniCover, miniPlayer, pbMini, searchRow, tabAll,
                                                                                                    tabComputer, tabFav, tabFolder, tabIndicator, tabOnline,
                                                                                                    tabPlaylist, tabRow, tvMiniArtist, tvMiniTitle);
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
        // getResourceName converts the numeric ID into its full package:type/entry name, so the
        // message identifies the view by name. It throws Resources.NotFoundException if these
        // resources do not know the ID.
        String missingId = rootView.getResources().getResourceName(id);
        // Reported as an unchecked NullPointerException at bind time, so a missing view fails at
        // once instead of surfacing later as a null field.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
