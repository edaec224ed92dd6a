/*
 * Gives typed access to the item_folder layout, whose root is a MaterialCardView holding an icon
 * ImageView and two TextViews. The inflate overloads inflate the layout and hand the root to bind,
 * which finds the children by ID and builds the object only if all of them exist. The root is
 * stored twice, as the private rootView returned by getRoot and as the public rootCard, and both
 * refer to the same card.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import top.norrafen.player.R;

public final class ItemFolderBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageView ivFolderIcon;

  /**
   * Same object as getRoot(); bind fills it by casting the root and does no lookup.
   */
  @NonNull
  public final MaterialCardView rootCard;

  @NonNull
  public final TextView tvFolderCount;

  @NonNull
  public final TextView tvFolderName;

  private ItemFolderBinding(@NonNull MaterialCardView rootView, @NonNull ImageView ivFolderIcon,
      @NonNull MaterialCardView rootCard, @NonNull TextView tvFolderCount,
      @NonNull TextView tvFolderName) {
    this.rootView = rootView;
    this.ivFolderIcon = ivFolderIcon;
    this.rootCard = rootCard;
    this.tvFolderCount = tvFolderCount;
    this.tvFolderName = tvFolderName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater) {
    // Produces a detached item; with no parent, the inflater gives the root no parent layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemFolderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching so the returned root is the card itself. The optional addView
    // below does the attaching, and it needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_folder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemFolderBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block with id holding the ID that was not found, and the
    // message below is built from it.
    missingId: {
      id = R.id.ivFolderIcon;
      ImageView ivFolderIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivFolderIcon == null) {
        break missingId;
      }

      // The cast cannot be missed as a lookup can, so a missing-view message only ever names
      // ivFolderIcon, tvFolderCount or tvFolderName; a root that is not a MaterialCardView throws
      // ClassCastException here.
      MaterialCardView rootCard = (MaterialCardView) rootView;

      id = R.id.tvFolderCount;
      TextView tvFolderCount = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderCount == null) {
        break missingId;
      }

      id = R.id.tvFolderName;
      TextView tvFolderName = ViewBindings.findChildViewById(rootView, id);
      if (tvFolderName == null) {
        break missingId;
      }

      return new ItemFolderBinding((MaterialCardView) rootView, ivFolderIcon, rootCard,
          tvFolderCount, tvFolderName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Turns the failed ID into its resource name for the NullPointerException message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
