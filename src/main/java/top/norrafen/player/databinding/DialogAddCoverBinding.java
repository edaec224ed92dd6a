/*
 * Binds the add-cover dialog's layout to typed views: two MaterialButtons for the cloud and local
 * choices, plus a title and a footer TextView. inflate builds the tree from the dialog layout and
 * passes its root to bind. bind checks the four ids in order and throws on the first one absent,
 * so a returned binding has every view present under a LinearLayout root.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import top.norrafen.player.R;

public final class DialogAddCoverBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * This field is typed as MaterialButton, so the view with this id must be a MaterialButton.
   * Another type would fail the generic assignment in bind with a ClassCastException.
   */
  @NonNull
  public final MaterialButton btnCloudCover;

  @NonNull
  public final MaterialButton btnLocalCover;

  @NonNull
  public final TextView tvAddCoverFooter;

  @NonNull
  public final TextView tvAddCoverTitle;

  private DialogAddCoverBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnCloudCover, @NonNull MaterialButton btnLocalCover,
      @NonNull TextView tvAddCoverFooter, @NonNull TextView tvAddCoverTitle) {
    this.rootView = rootView;
    this.btnCloudCover = btnCloudCover;
    this.btnLocalCover = btnLocalCover;
    this.tvAddCoverFooter = tvAddCoverFooter;
    this.tvAddCoverTitle = tvAddCoverTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogAddCoverBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogAddCoverBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the dialog's own root. The caller usually hands that root to a
    // dialog builder, and parent is then null.
    View root = inflater.inflate(R.layout.dialog_add_cover, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogAddCoverBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Order is cloud button, local button, footer, then title. The first of these not found is the
    // one named in the error.
    missingId: {
      id = R.id.btnCloudCover;
      MaterialButton btnCloudCover = ViewBindings.findChildViewById(rootView, id);
      if (btnCloudCover == null) {
        break missingId;
      }

      id = R.id.btnLocalCover;
      MaterialButton btnLocalCover = ViewBindings.findChildViewById(rootView, id);
      if (btnLocalCover == null) {
        break missingId;
      }

      id = R.id.tvAddCoverFooter;
      TextView tvAddCoverFooter = ViewBindings.findChildViewById(rootView, id);
      if (tvAddCoverFooter == null) {
        break missingId;
      }

      id = R.id.tvAddCoverTitle;
      TextView tvAddCoverTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvAddCoverTitle == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root. Otherwise it throws a ClassCastException after all
      // four lookups have passed.
      return new DialogAddCoverBinding((LinearLayout) rootView, btnCloudCover, btnLocalCover,
          tvAddCoverFooter, tvAddCoverTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
