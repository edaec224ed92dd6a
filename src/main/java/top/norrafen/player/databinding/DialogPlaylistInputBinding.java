/*
 * Binds the playlist name dialog's layout, a LinearLayout holding one EditText, to a typed
 * reference. inflate builds the view tree and passes it to bind. bind looks up that single id and
 * throws an exception naming it when it is absent, so a returned binding always has etPlaylistName
 * set.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;

public final class DialogPlaylistInputBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final EditText etPlaylistName;

  private DialogPlaylistInputBinding(@NonNull LinearLayout rootView,
      @NonNull EditText etPlaylistName) {
    this.rootView = rootView;
    this.etPlaylistName = etPlaylistName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogPlaylistInputBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogPlaylistInputBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false, so the inflater returns the layout root itself, which bind needs to
    // search.
    View root = inflater.inflate(R.layout.dialog_playlist_input, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogPlaylistInputBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // With only one lookup, a break here always means the EditText was not found, and id already
    // holds its value for the message.
    missingId: {
      id = R.id.etPlaylistName;
      EditText etPlaylistName = ViewBindings.findChildViewById(rootView, id);
      if (etPlaylistName == null) {
        break missingId;
      }

      // The root is cast to LinearLayout. A different root type throws a ClassCastException even
      // when the EditText exists.
      return new DialogPlaylistInputBinding((LinearLayout) rootView, etPlaylistName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
