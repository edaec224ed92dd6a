/*
 * Binds the settings screen's layout to fifteen typed view references: a back ImageButton and
 * fourteen TextViews, many of them used as tappable rows. Both inflate overloads inflate the
 * layout and pass its root to bind, which can also wrap a view tree built elsewhere. bind looks up
 * every id in field order and stops at the first absent one, throwing an exception that names it.
 * A returned binding therefore has all fifteen fields set, with the root cast to LinearLayout.
 */
package top.norrafen.player.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import top.norrafen.player.R;

/**
 * Apart from the private root, each field is a public final reference. Callers read and configure
 * the views directly and cannot swap them for others.
 */
public final class ActivitySettingsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageButton btnBack;

  @NonNull
  public final TextView btnCreditHistory;

  @NonNull
  public final TextView btnDeleteAccount;

  @NonNull
  public final TextView btnFolders;

  @NonNull
  public final TextView btnGoogle;

  @NonNull
  public final TextView btnLanguage;

  @NonNull
  public final TextView btnLegacyLogin;

  @NonNull
  public final TextView btnLogout;

  @NonNull
  public final TextView btnPrivacy;

  @NonNull
  public final TextView btnSmb;

  @NonNull
  public final TextView btnStoragePerm;

  @NonNull
  public final TextView btnTopUp;

  @NonNull
  public final TextView tvCredits;

  @NonNull
  public final TextView tvUsername;

  @NonNull
  public final TextView tvVersion;

  /**
   * Takes the root and fifteen non-null views. bind is the only caller, and it supplies them only
   * after every lookup has succeeded.
   */
  private ActivitySettingsBinding(@NonNull LinearLayout rootView, @NonNull ImageButton btnBack,
      @NonNull TextView btnCreditHistory, @NonNull TextView btnDeleteAccount,
      @NonNull TextView btnFolders, @NonNull TextView btnGoogle, @NonNull TextView btnLanguage,
      @NonNull TextView btnLegacyLogin, @NonNull TextView btnLogout, @NonNull TextView btnPrivacy,
      @NonNull TextView btnSmb, @NonNull TextView btnStoragePerm, @NonNull TextView btnTopUp,
      @NonNull TextView tvCredits, @NonNull TextView tvUsername, @NonNull TextView tvVersion) {
    this.rootView = rootView;
    this.btnBack = btnBack;
    this.btnCreditHistory = btnCreditHistory;
    this.btnDeleteAccount = btnDeleteAccount;
    this.btnFolders = btnFolders;
    this.btnGoogle = btnGoogle;
    this.btnLanguage = btnLanguage;
    this.btnLegacyLogin = btnLegacyLogin;
    this.btnLogout = btnLogout;
    this.btnPrivacy = btnPrivacy;
    this.btnSmb = btnSmb;
    this.btnStoragePerm = btnStoragePerm;
    this.btnTopUp = btnTopUp;
    this.tvCredits = tvCredits;
    this.tvUsername = tvUsername;
    this.tvVersion = tvVersion;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the root held since construction. No new view is created here.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Calling this is the same as passing a null parent with attachToParent false: the result
    // stays detached, and its root params are not fitted to any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // inflate is called with attachToRoot false so that it returns the layout root. A true value
    // would return the parent, and bind would then look for the ids starting from the wrong view.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    // This branch dereferences parent, so a true flag with a null parent throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // The first missing view breaks out with its id for the error message.
    int id;
    // Fifteen lookups run in the same order as the fields. The id variable is updated before each
    // lookup, so a break always leaves it on the view that was not found.
    missingId: {
      id = R.id.btnBack;
      ImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnCreditHistory;
      TextView btnCreditHistory = ViewBindings.findChildViewById(rootView, id);
      if (btnCreditHistory == null) {
        break missingId;
      }

      id = R.id.btnDeleteAccount;
      TextView btnDeleteAccount = ViewBindings.findChildViewById(rootView, id);
      if (btnDeleteAccount == null) {
        break missingId;
      }

      id = R.id.btnFolders;
      TextView btnFolders = ViewBindings.findChildViewById(rootView, id);
      if (btnFolders == null) {
        break missingId;
      }

      id = R.id.btnGoogle;
      TextView btnGoogle = ViewBindings.findChildViewById(rootView, id);
      if (btnGoogle == null) {
        break missingId;
      }

      id = R.id.btnLanguage;
      TextView btnLanguage = ViewBindings.findChildViewById(rootView, id);
      if (btnLanguage == null) {
        break missingId;
      }

      id = R.id.btnLegacyLogin;
      TextView btnLegacyLogin = ViewBindings.findChildViewById(rootView, id);
      if (btnLegacyLogin == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      TextView btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.btnPrivacy;
      TextView btnPrivacy = ViewBindings.findChildViewById(rootView, id);
      if (btnPrivacy == null) {
        break missingId;
      }

      id = R.id.btnSmb;
      TextView btnSmb = ViewBindings.findChildViewById(rootView, id);
      if (btnSmb == null) {
        break missingId;
      }

      id = R.id.btnStoragePerm;
      TextView btnStoragePerm = ViewBindings.findChildViewById(rootView, id);
      if (btnStoragePerm == null) {
        break missingId;
      }

      id = R.id.btnTopUp;
      TextView btnTopUp = ViewBindings.findChildViewById(rootView, id);
      if (btnTopUp == null) {
        break missingId;
      }

      id = R.id.tvCredits;
      TextView tvCredits = ViewBindings.findChildViewById(rootView, id);
      if (tvCredits == null) {
        break missingId;
      }

      id = R.id.tvUsername;
      TextView tvUsername = ViewBindings.findChildViewById(rootView, id);
      if (tvUsername == null) {
        break missingId;
      }

      // tvVersion is the last lookup, so its absence is reported only when every earlier id was
      // found.
      id = R.id.tvVersion;
      TextView tvVersion = ViewBindings.findChildViewById(rootView, id);
      if (tvVersion == null) {
        break missingId;
      }

      // The root must be a LinearLayout. Otherwise this cast throws a ClassCastException even
      // though all fifteen children exist.
      return new ActivitySettingsBinding((LinearLayout) rootView, btnBack, btnCreditHistory,
          btnDeleteAccount, btnFolders, btnGoogle, btnLanguage, btnLegacyLogin, btnLogout,
          btnPrivacy, btnSmb, btnStoragePerm, btnTopUp, tvCredits, tvUsername, tvVersion);
    }
    // The resource name in the message has the form <package>:id/btnSmb, for example, so a missing
    // view can be traced to its entry in the layout.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
