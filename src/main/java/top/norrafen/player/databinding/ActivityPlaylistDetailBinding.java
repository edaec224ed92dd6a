/*
 * Binds the playlist detail screen's layout to typed view references, so callers need no repeated
 * id lookups. Both inflate overloads inflate the layout resource and pass its root to bind. bind
 * can also be called directly on a view tree built elsewhere. It looks up the thirteen child views
 * by id in a fixed order and builds an immutable holder. An absent id stops construction with an
 * exception naming that id, so a returned instance has every field set.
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
 * Each field is final and assigned once in the constructor, so a binding stays tied to the view
 * tree it was built from; binding a second tree needs a new bind call.
 */
public final class ActivityPlaylistDetailBinding implements ViewBinding {
  /**
   * The layout's top-level view. It stays private and is exposed only through getRoot, which the
   * ViewBinding interface requires.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final ImageButton btnMiniNext;

  @NonNull
  public final ImageButton btnMiniPlay;

  @NonNull
  public final TextView btnPlayAll;

  @NonNull
  public final ImageView ivMiniCover;

  @NonNull
  public final MaterialCardView miniPlayer;

  @NonNull
  public final ProgressBar pbMini;

  @NonNull
  public final RecyclerView rvPlaylistSongs;

  @NonNull
  public final TextView tvEmpty;

  @NonNull
  public final TextView tvMiniArtist;

  @NonNull
  public final TextView tvMiniTitle;

  @NonNull
  public final TextView tvPlaylistCount;

  @NonNull
  public final TextView tvPlaylistName;

  /**
   * The constructor is private, so instances come only from bind, which has already checked every
   * argument for null.
   */
  private ActivityPlaylistDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ImageButton btnBack, @NonNull ImageButton btnMiniNext,
      @NonNull ImageButton btnMiniPlay, @NonNull TextView btnPlayAll, @NonNull ImageView ivMiniCover,
      @NonNull MaterialCardView miniPlayer, @NonNull ProgressBar pbMini,
      @NonNull RecyclerView rvPlaylistSongs, @NonNull TextView tvEmpty,
      @NonNull TextView tvMiniArtist, @NonNull TextView tvMiniTitle, @NonNull TextView tvPlaylistCount,
      @NonNull TextView tvPlaylistName) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnMiniNext = btnMiniNext;
    this.btnMiniPlay = btnMiniPlay;
    this.btnPlayAll = btnPlayAll;
    this.ivMiniCover = ivMiniCover;
    this.miniPlayer = miniPlayer;
    this.pbMini = pbMini;
    this.rvPlaylistSongs = rvPlaylistSongs;
    this.tvEmpty = tvEmpty;
    this.tvMiniArtist = tvMiniArtist;
    this.tvMiniTitle = tvMiniTitle;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistName = tvPlaylistName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same root object on every call. This is the view to install as the screen
    // content or to add to a container.
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's XML layout params are not resolved against any container, and
    // nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so layout params can be built for it, but attachToRoot is false. The
    // inflater would otherwise return the parent instead of the layout root, and bind would then
    // search the wrong tree.
    View root = inflater.inflate(R.layout.activity_playlist_detail, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistDetailBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Each step sets id before its lookup, so after a break the id still holds the failing one.
    // Because the order is fixed, only the first absent view is reported: if btnBack and tvEmpty
    // were both missing, only btnBack would be named.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnMiniNext;
      ImageButton btnMiniNext = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniNext == null) {
        break missingId;
      }

      id = R.id.btnMiniPlay;
      ImageButton btnMiniPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnMiniPlay == null) {
        break missingId;
      }

      id = R.id.btnPlayAll;
      TextView btnPlayAll = ViewBindings.findChildViewById(rootView, id);
      if (btnPlayAll == null) {
        break missingId;
      }

      id = R.id.ivMiniCover;
      ImageView ivMiniCover = ViewBindings.findChildViewById(rootView, id);
      if (ivMiniCover == null) {
        break missingId;
      }

      id = R.id.miniPlayer;
      MaterialCardView miniPlayer = ViewBindings.findChildViewById(rootView, id);
      if (miniPlayer == null) {
        break missingId;
      }

      id = R.id.pbMini;
      ProgressBar pbMini = ViewBindings.findChildViewById(rootView, id);
      if (pbMini == null) {
        break missingId;
      }

      id = R.id.rvPlaylistSongs;
      RecyclerView rvPlaylistSongs = ViewBindings.findChildViewById(rootView, id);
      if (rvPlaylistSongs == null) {
        break missingId;
      }

      id = R.id.tvEmpty;
      TextView tvEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvEmpty == null) {
        break missingId;
      }

      id = R.id.tvMiniArtist;
      TextView tvMiniArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvMiniArtist == null) {
        break missingId;
      }

      id = R.id.tvMiniTitle;
      TextView tvMiniTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMiniTitle == null) {
        break missingId;
      }

      id = R.id.tvPlaylistCount;
      TextView tvPlaylistCount = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistCount == null) {
        break missingId;
      }

      id = R.id.tvPlaylistName;
      TextView tvPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistName == null) {
        break missingId;
      }

      // The cast assumes the root is a LinearLayout. Any other root type throws a
      // ClassCastException here, after every lookup has already succeeded.
      return new ActivityPlaylistDetailBinding((LinearLayout) rootView, btnBack, btnMiniNext,
          btnMiniPlay, btnPlayAll, ivMiniCover, miniPlayer, pbMini, rvPlaylistSongs, tvEmpty,
          tvMiniArtist, tvMiniTitle, tvPlaylistCount, tvPlaylistName);
    }
    // getResourceName returns the full form, such as <package>:id/tvEmpty. The message then reads
    // "Missing required view with ID: <package>:id/tvEmpty", which names the view exactly.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
