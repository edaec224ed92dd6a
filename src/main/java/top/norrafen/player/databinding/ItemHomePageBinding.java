/*
 * Gives typed access to the item_home_page layout: a root FrameLayout holding a RecyclerView, an
 * empty-state TextView and a TextView named as a new-playlist button. The inflate overloads
 * inflate the layout and pass the root to bind, which finds each child by ID and builds the
 * binding only if all three exist. Showing or hiding rvPage and tvPageEmpty is left to callers,
 * since nothing here sets visibility.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;

public final class ItemHomePageBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnNewPlaylist;

  @NonNull
  public final RecyclerView rvPage;

  @NonNull
  public final TextView tvPageEmpty;

  private ItemHomePageBinding(@NonNull FrameLayout rootView, @NonNull TextView btnNewPlaylist,
      @NonNull RecyclerView rvPage, @NonNull TextView tvPageEmpty) {
    this.rootView = rootView;
    this.btnNewPlaylist = btnNewPlaylist;
    this.rvPage = rvPage;
    this.tvPageEmpty = tvPageEmpty;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemHomePageBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and false, so the page root comes back detached and without parent
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemHomePageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so bind gets the page root. The addView below attaches it only
    // when requested, and then parent must be non-null.
    View root = inflater.inflate(R.layout.item_home_page, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemHomePageBinding bind(@NonNull View rootView) {
    int id;
    // The first failed lookup breaks out with id naming that view. For example, if rvPage and
    // tvPageEmpty are both absent, rvPage is reported.
    missingId: {
      id = R.id.btnNewPlaylist;
      TextView btnNewPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnNewPlaylist == null) {
        break missingId;
      }

      id = R.id.rvPage;
      // The view with this ID must be a RecyclerView, or the assignment throws ClassCastException.
      RecyclerView rvPage = ViewBindings.findChildViewById(rootView, id);
      if (rvPage == null) {
        break missingId;
      }

      id = R.id.tvPageEmpty;
      TextView tvPageEmpty = ViewBindings.findChildViewById(rootView, id);
      if (tvPageEmpty == null) {
        break missingId;
      }

      // The root must be a FrameLayout for this cast.
      return new ItemHomePageBinding((FrameLayout) rootView, btnNewPlaylist, rvPage, tvPageEmpty);
    }
    String missingId = rootView.getResources().getResourceName(id);
    // Builds the error from the full resource name of the ID that failed.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
