/*
 * Gives typed access to the item_home_header layout: a root LinearLayout with 25 child views found
 * by ID. The children fall into three sets. One is a button-like TextView. Another is three
 * numbered recent slots, each with a card, an image, a title and an artist. The last is four tabs
 * (Album, All, Artist, Folder), each with a FrameLayout, a label TextView and an indicator View.
 * Both inflate overloads inflate the layout and pass the root to bind, which looks up every child
 * in a fixed order and throws on the first one missing. The private constructor is called only
 * from bind, so an instance exists only when all 25 views were found.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;

public final class ItemHomeHeaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnMoreRecent;

  /**
   * The four ind fields are typed as plain View, so only View members are available on them
   * without a cast.
   */
  @NonNull
  public final View indAlbum;

  @NonNull
  public final View indAll;

  @NonNull
  public final View indArtist;

  @NonNull
  public final View indFolder;

  /**
   * ivRecentN, recentCardN, tvRecentNTitle and tvRecentNArtist with the same N, from 1 to 3,
   * belong to the same slot; code that fills a slot must use fields with matching numbers.
   */
  @NonNull
  public final ImageView ivRecent1;

  @NonNull
  public final ImageView ivRecent2;

  @NonNull
  public final ImageView ivRecent3;

  @NonNull
  public final LinearLayout recentCard1;

  @NonNull
  public final LinearLayout recentCard2;

  @NonNull
  public final LinearLayout recentCard3;

  /**
   * Each tab name has three parts: tabX is the container, tvTabX the label and indX the indicator.
   * Updating one tab means touching the three fields with the same suffix.
   */
  @NonNull
  public final FrameLayout tabAlbum;

  @NonNull
  public final FrameLayout tabAll;

  @NonNull
  public final FrameLayout tabArtist;

  @NonNull
  public final FrameLayout tabFolder;

  @NonNull
  public final TextView tvRecent1Artist;

  @NonNull
  public final TextView tvRecent1Title;

  @NonNull
  public final TextView tvRecent2Artist;

  @NonNull
  public final TextView tvRecent2Title;

  @NonNull
  public final TextView tvRecent3Artist;

  @NonNull
  public final TextView tvRecent3Title;

  @NonNull
  public final TextView tvTabAlbum;

  @NonNull
  public final TextView tvTabAll;

  @NonNull
  public final TextView tvTabArtist;

  @NonNull
  public final TextView tvTabFolder;

  /**
   * Takes the root plus 25 views in the same order as the fields. Many arguments share a type, so
   * swapping two of them would still compile; bind is the only caller and passes them in matching
   * order.
   */
  private ItemHomeHeaderBinding(@NonNull LinearLayout rootView, @NonNull TextView btnMoreRecent,
      @NonNull View indAlbum, @NonNull View indAll, @NonNull View indArtist,
      @NonNull View indFolder, @NonNull ImageView ivRecent1, @NonNull ImageView ivRecent2,
      @NonNull ImageView ivRecent3, @NonNull LinearLayout recentCard1,
      @NonNull LinearLayout recentCard2, @NonNull LinearLayout recentCard3,
      @NonNull FrameLayout tabAlbum, @NonNull FrameLayout tabAll, @NonNull FrameLayout tabArtist,
      @NonNull FrameLayout tabFolder, @NonNull TextView tvRecent1Artist,
      @NonNull TextView tvRecent1Title, @NonNull TextView tvRecent2Artist,
      @NonNull TextView tvRecent2Title, @NonNull TextView tvRecent3Artist,
      @NonNull TextView tvRecent3Title, @NonNull TextView tvTabAlbum, @NonNull TextView tvTabAll,
      @NonNull TextView tvTabArtist, @NonNull TextView tvTabFolder) {
    this.rootView = rootView;
    this.btnMoreRecent = btnMoreRecent;
    this.indAlbum = indAlbum;
    this.indAll = indAll;
    this.indArtist = indArtist;
    this.indFolder = indFolder;
    this.ivRecent1 = ivRecent1;
    this.ivRecent2 = ivRecent2;
    this.ivRecent3 = ivRecent3;
    this.recentCard1 = recentCard1;
    this.recentCard2 = recentCard2;
    this.recentCard3 = recentCard3;
    this.tabAlbum = tabAlbum;
    this.tabAll = tabAll;
    this.tabArtist = tabArtist;
    this.tabFolder = tabFolder;
    this.tvRecent1Artist = tvRecent1Artist;
    this.tvRecent1Title = tvRecent1Title;
    this.tvRecent2Artist = tvRecent2Artist;
    this.tvRecent2Title = tvRecent2Title;
    this.tvRecent3Artist = tvRecent3Artist;
    this.tvRecent3Title = tvRecent3Title;
    this.tvTabAlbum = tvTabAlbum;
    this.tvTabAll = tvTabAll;
    this.tvTabArtist = tvTabArtist;
    this.tvTabFolder = tvTabFolder;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomeHeaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, giving a detached header with no parent layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomeHeaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach set to false, so the value passed to bind is the header root, not the
    // parent. attachToParent is then handled by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_home_header, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomeHeaderBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks out of this block with id still holding the searched ID. Order
    // therefore decides the message. If tabAll and tvTabAll are both missing, tabAll is named,
    // because its lookup runs first.
    missingId: {
      id = R.id.btnMoreRecent;
      // findChildViewById is generic, so the result is cast to the variable's type on assignment.
      // A view with the right ID but the wrong type throws ClassCastException here instead of
      // reaching the missing-ID path.
      TextView btnMoreRecent = ViewBindings.findChildViewById(rootView, id);
      if (btnMoreRecent == null) {
        break missingId;
      }

      id = R.id.indAlbum;
      // Declared as View, so any view type with this ID passes the lookup.
      View indAlbum = ViewBindings.findChildViewById(rootView, id);
      if (indAlbum == null) {
        break missingId;
      }

      id = R.id.indAll;
      View indAll = ViewBindings.findChildViewById(rootView, id);
      if (indAll == null) {
        break missingId;
      }

      id = R.id.indArtist;
      View indArtist = ViewBindings.findChildViewById(rootView, id);
      if (indArtist == null) {
        break missingId;
      }

      id = R.id.indFolder;
      View indFolder = ViewBindings.findChildViewById(rootView, id);
      if (indFolder == null) {
        break missingId;
      }

      id = R.id.ivRecent1;
      ImageView ivRecent1 = ViewBindings.findChildViewById(rootView, id);
      if (ivRecent1 == null) {
        break missingId;
      }

      id = R.id.ivRecent2;
      ImageView ivRecent2 = ViewBindings.findChildViewById(rootView, id);
      if (ivRecent2 == null) {
        break missingId;
      }

      id = R.id.ivRecent3;
      ImageView ivRecent3 = ViewBindings.findChildViewById(rootView, id);
      if (ivRecent3 == null) {
        break missingId;
      }

      id = R.id.recentCard1;
      // The recent cards must be LinearLayouts for this assignment to succeed.
      LinearLayout recentCard1 = ViewBindings.findChildViewById(rootView, id);
      if (recentCard1 == null) {
        break missingId;
      }

      id = R.id.recentCard2;
      LinearLayout recentCard2 = ViewBindings.findChildViewById(rootView, id);
      if (recentCard2 == null) {
        break missingId;
      }

      id = R.id.recentCard3;
      LinearLayout recentCard3 = ViewBindings.findChildViewById(rootView, id);
      if (recentCard3 == null) {
        break missingId;
      }

      id = R.id.tabAlbum;
      // The tab containers must be FrameLayouts for this assignment to succeed.
      FrameLayout tabAlbum = ViewBindings.findChildViewById(rootView, id);
      if (tabAlbum == null) {
        break missingId;
      }

      id = R.id.tabAll;
      FrameLayout tabAll = ViewBindings.findChildViewById(rootView, id);
      if (tabAll == null) {
        break missingId;
      }

      id = R.id.tabArtist;
      FrameLayout tabArtist = ViewBindings.findChildViewById(rootView, id);
      if (tabArtist == null) {
        break missingId;
      }

      id = R.id.tabFolder;
      FrameLayout tabFolder = ViewBindings.findChildViewById(rootView, id);
      if (tabFolder == null) {
        break missingId;
      }

      id = R.id.tvRecent1Artist;
      TextView tvRecent1Artist = ViewBindings.findChildViewById(rootView, id);
      if (tvRecent1Artist == null) {
        break missingId;
      }

      id = R.id.tvRecent1Title;
      TextView tvRecent1Title = ViewBindings.findChildViewById(rootView, id);
      if (tvRecent1Title == null) {
        break missingId;
      }

      id = R.id.tvRecent2Artist;
      TextView tvRecent2Artist = ViewBindings.findChildViewById(rootView, id);
      if (tvRecent2Artist == null) {
        break missingId;
      }

      id = R.id.tvRecent2Title;
      TextView tvRecent2Title = ViewBindings.findChildViewById(rootView, id);
      if (tvRecent2Title == null) {
        break missingId;
      }

      id = R.id.tvRecent3Artist;
      TextView tvRecent3Artist = ViewBindings.findChildViewById(rootView, id);
      if (tvRecent3Artist == null) {
        break missingId;
      }

      id = R.id.tvRecent3Title;
      TextView tvRecent3Title = ViewBindings.findChildViewById(rootView, id);
      if (tvRecent3Title == null) {
        break missingId;
      }

      id = R.id.tvTabAlbum;
      TextView tvTabAlbum = ViewBindings.findChildViewById(rootView, id);
      if (tvTabAlbum == null) {
        break missingId;
      }

      id = R.id.tvTabAll;
      TextView tvTabAll = ViewBindings.findChildViewById(rootView, id);
      if (tvTabAll == null) {
        break missingId;
      }

      id = R.id.tvTabArtist;
      TextView tvTabArtist = ViewBindings.findChildViewById(rootView, id);
      if (tvTabArtist == null) {
        break missingId;
      }

      id = R.id.tvTabFolder;
      TextView tvTabFolder = ViewBindings.findChildViewById(rootView, id);
      if (tvTabFolder == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, and the root must be a LinearLayout or
      // the cast throws.
      return new ItemHomeHeaderBinding((LinearLayout) rootView, btnMoreRecent, indAlbum, indAll,
          indArtist, indFolder, ivRecent1, ivRecent2, ivRecent3, recentCard1, recentCard2,
          recentCard3, tabAlbum, tabAll, tabArtist, tabFolder, tvRecent1Artist, tvRecent1Title,
          tvRecent2Artist, tvRecent2Title, tvRecent3Artist, tvRecent3Title, tvTabAlbum, tvTabAll,
          tvTabArtist, tvTabFolder);
    }
    // getResourceName returns the package:type/entry form, for example
    // "top.norrafen.player:id/tabAll", which goes into the message.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing child is reported as NullPointerException, even though the lookup itself returned
    // null without throwing.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
