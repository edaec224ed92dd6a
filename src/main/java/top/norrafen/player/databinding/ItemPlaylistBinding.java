/*
 * Gives typed access to the item_playlist layout, whose root is a MaterialCardView holding an
 * overflow-style ImageButton, an icon ImageView and two TextViews. The inflate overloads inflate
 * the layout and pass the root to bind, which looks up the four children by ID and throws on the
 * first one missing. rootCard and getRoot() return the same card object, because bind fills
 * rootCard by casting the root rather than by a lookup.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import top.norrafen.player.R;

public final class ItemPlaylistBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final ImageButton btnPlaylistMore;

  @NonNull
  public final ImageView ivPlaylistIcon;

  /**
   * Same object as the private rootView, so listeners or styling set through either reach one
   * view.
   */
  @NonNull
  public final MaterialCardView rootCard;

  @NonNull
  public final TextView tvPlaylistCount;

  @NonNull
  public final TextView tvPlaylistName;

  private ItemPlaylistBinding(@NonNull MaterialCardView rootView,
      @NonNull ImageButton btnPlaylistMore, @NonNull ImageView ivPlaylistIcon,
      @NonNull MaterialCardView rootCard, @NonNull TextView tvPlaylistCount,
      @NonNull TextView tvPlaylistName) {
    this.rootView = rootView;
    this.btnPlaylistMore = btnPlaylistMore;
    this.ivPlaylistIcon = ivPlaylistIcon;
    this.rootCard = rootCard;
    this.tvPlaylistCount = tvPlaylistCount;
    this.tvPlaylistName = tvPlaylistName;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    // Gives a detached card with no parent layout params, since the parent is null and attach is
    // false.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached so bind receives the card itself. Attaching happens in the addView below,
    // which requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemPlaylistBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup exits this block with id still set to the ID just searched. This lets the
    // message name the first missing view in order: btnPlaylistMore, ivPlaylistIcon,
    // tvPlaylistCount, tvPlaylistName.
    missingId: {
      id = R.id.btnPlaylistMore;
      // The view with this ID must be an ImageButton, or the assignment throws ClassCastException
      // rather than taking the missing-ID path.
      ImageButton btnPlaylistMore = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylistMore == null) {
        break missingId;
      }

      id = R.id.ivPlaylistIcon;
      ImageView ivPlaylistIcon = ViewBindings.findChildViewById(rootView, id);
      if (ivPlaylistIcon == null) {
        break missingId;
      }

      // A cast and not a lookup, so rootCard can never be the missing view; a non-card root fails
      // here with ClassCastException.
      MaterialCardView rootCard = (MaterialCardView) rootView;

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

      // Passes the root twice, once as rootView and once as rootCard, in the constructor's
      // parameter order.
      return new ItemPlaylistBinding((MaterialCardView) rootView, btnPlaylistMore, ivPlaylistIcon,
          rootCard, tvPlaylistCount, tvPlaylistName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Reports the missing child as NullPointerException, using the resource name of the failed ID.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
