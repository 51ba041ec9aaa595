/*
 * Binds the views of the activity_main layout to typed, final fields, so callers reach each one
 * without their own lookups or casts. Control flows from either inflate overload into bind. bind
 * searches the tree for every required ID in a fixed order and, only when all are present, passes
 * them to the private constructor. The first missing view stops the search and surfaces as a
 * NullPointerException naming that resource ID. Once built, the binding holds plain references and
 * never looks views up again, so every field reflects the tree that was handed to bind.
 */
package io.r3al.ytkaraoke.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import io.r3al.ytkaraoke.R;

/**
 * Implements ViewBinding, whose contract is getRoot. Every field is final and set once by the
 * constructor, so a binding can't be repointed at another tree; a new tree needs a new bind call.
 */
public final class ActivityMainBinding implements ViewBinding {
  /**
   * The top of the bound tree, returned by getRoot; it is the view bind received, cast to
   * FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * First of the required views: each public field below is non-null once a binding exists,
   * because bind throws before construction if any lookup comes back empty.
   */
  @NonNull
  public final LinearLayout bleQrBox;

  @NonNull
  public final ImageView bleQrImage;

  @NonNull
  public final TextView connectUrl;

  @NonNull
  public final LinearLayout contentRow;

  @NonNull
  public final FrameLayout controlBar;

  @NonNull
  public final TextView countdownNext;

  @NonNull
  public final LinearLayout countdownOverlay;

  @NonNull
  public final TextView countdownSeconds;

  @NonNull
  public final LinearLayout idleOverlay;

  @NonNull
  public final TextView idleSearchButton;

  @NonNull
  public final TextView karaokeToggle;

  @NonNull
  public final LinearLayout keyboard;

  @NonNull
  public final TextView keyboardSizeToggle;

  @NonNull
  public final TextView licenseActivateButton;

  @NonNull
  public final TextView licenseCode;

  @NonNull
  public final EditText licenseKeyInput;

  @NonNull
  public final ScrollView licenseOverlay;

  @NonNull
  public final TextView licensePasteButton;

  @NonNull
  public final ImageView licenseQr;

  @NonNull
  public final LinearLayout licenseRemoteGroup;

  @NonNull
  public final LinearLayout licenseSelfGroup;

  @NonNull
  public final TextView licenseShareButton;

  @NonNull
  public final TextView licenseStatus;

  @NonNull
  public final TextView licenseUrl;

  @NonNull
  public final TextView listsButton;

  @NonNull
  public final TextView loadingLabel;

  @NonNull
  public final LinearLayout loadingOverlay;

  @NonNull
  public final TextView micIcon;

  @NonNull
  public final ImageButton nextButton;

  @NonNull
  public final ImageButton playPauseButton;

  /**
   * A Media3 PlayerView; the binding only stores the reference and does not attach or configure
   * any player.
   */
  @NonNull
  public final PlayerView playerView;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView qrButton;

  @NonNull
  public final ImageView qrImage;

  @NonNull
  public final LinearLayout qrPanel;

  @NonNull
  public final LinearLayout qrPanelBle;

  @NonNull
  public final ImageView qrPanelBleImage;

  @NonNull
  public final ImageView qrPanelImage;

  @NonNull
  public final TextView qrPanelUrl;

  @NonNull
  public final TextView queueTicker;

  /**
   * Holds the same object as rootView, because bind casts the incoming root once for each slot, so
   * root and getRoot() always return one instance.
   */
  @NonNull
  public final FrameLayout root;

  @NonNull
  public final TextView scoreMessage;

  @NonNull
  public final LinearLayout scoreOverlay;

  @NonNull
  public final TextView scoreValue;

  @NonNull
  public final TextView searchButton;

  @NonNull
  public final EditText searchInput;

  @NonNull
  public final LinearLayout searchPanel;

  @NonNull
  public final LinearLayout searchResults;

  @NonNull
  public final ScrollView searchScroll;

  @NonNull
  public final TextView searchStatus;

  @NonNull
  public final TextView timeLabel;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout bleQrBox,
      @NonNull ImageView bleQrImage, @NonNull TextView connectUrl,
      @NonNull LinearLayout contentRow, @NonNull FrameLayout controlBar,
      @NonNull TextView countdownNext, @NonNull LinearLayout countdownOverlay,
      @NonNull TextView countdownSeconds, @NonNull LinearLayout idleOverlay,
      @NonNull TextView idleSearchButton, @NonNull TextView karaokeToggle,
      @NonNull LinearLayout keyboard, @NonNull TextView keyboardSizeToggle,
      @NonNull TextView licenseActivateButton, @NonNull TextView licenseCode,
      @NonNull EditText licenseKeyInput, @NonNull ScrollView licenseOverlay,
      @NonNull TextView licensePasteButton, @NonNull ImageView licenseQr,
      @NonNull LinearLayout licenseRemoteGroup, @NonNull LinearLayout licenseSelfGroup,
      @NonNull TextView licenseShareButton, @NonNull TextView licenseStatus,
      @NonNull TextView licenseUrl, @NonNull TextView listsButton, @NonNull TextView loadingLabel,
      @NonNull LinearLayout loadingOverlay, @NonNull TextView micIcon,
      @NonNull ImageButton nextButton, @NonNull ImageButton playPauseButton,
      @NonNull PlayerView playerView, @NonNull ProgressBar progressBar, @NonNull TextView qrButton,
      @NonNull ImageView qrImage, @NonNull LinearLayout qrPanel,
      @NonNull LinearLayout qrPanelBle, @NonNull ImageView qrPanelBleImage,
      @NonNull ImageView qrPanelImage, @NonNull TextView qrPanelUrl, @NonNull TextView queueTicker,
      @NonNull FrameLayout root, @NonNull TextView scoreMessage,
      @NonNull LinearLayout scoreOverlay, @NonNull TextView scoreValue,
      @NonNull TextView searchButton, @NonNull EditText searchInput,
      @NonNull LinearLayout searchPanel, @NonNull LinearLayout searchResults,
      @NonNull ScrollView searchScroll, @NonNull TextView searchStatus,
      @NonNull TextView timeLabel) {
    // Plain assignments; no view is read, changed or listened to here, so building a binding has
    // no visible effect on the UI.
    this.rootView = rootView;
    this.bleQrBox = bleQrBox;
    this.bleQrImage = bleQrImage;
    this.connectUrl = connectUrl;
    this.contentRow = contentRow;
    this.controlBar = controlBar;
    this.countdownNext = countdownNext;
    this.countdownOverlay = countdownOverlay;
    this.countdownSeconds = countdownSeconds;
    this.idleOverlay = idleOverlay;
    this.idleSearchButton = idleSearchButton;
    this.karaokeToggle = karaokeToggle;
    this.keyboard = keyboard;
    this.keyboardSizeToggle = keyboardSizeToggle;
    this.licenseActivateButton = licenseActivateButton;
    this.licenseCode = licenseCode;
    this.licenseKeyInput = licenseKeyInput;
    this.licenseOverlay = licenseOverlay;
    this.licensePasteButton = licensePasteButton;
    this.licenseQr = licenseQr;
    this.licenseRemoteGroup = licenseRemoteGroup;
    this.licenseSelfGroup = licenseSelfGroup;
    this.licenseShareButton = licenseShareButton;
    this.licenseStatus = licenseStatus;
    this.licenseUrl = licenseUrl;
    this.listsButton = listsButton;
    this.loadingLabel = loadingLabel;
    this.loadingOverlay = loadingOverlay;
    this.micIcon = micIcon;
    this.nextButton = nextButton;
    this.playPauseButton = playPauseButton;
    this.playerView = playerView;
    this.progressBar = progressBar;
    this.qrButton = qrButton;
    this.qrImage = qrImage;
    this.qrPanel = qrPanel;
    this.qrPanelBle = qrPanelBle;
    this.qrPanelBleImage = qrPanelBleImage;
    this.qrPanelImage = qrPanelImage;
    this.qrPanelUrl = qrPanelUrl;
    this.queueTicker = queueTicker;
    // Receives the same object that was stored in rootView above.
    this.root = root;
    this.scoreMessage = scoreMessage;
    this.scoreOverlay = scoreOverlay;
    this.scoreValue = scoreValue;
    this.searchButton = searchButton;
    this.searchInput = searchInput;
    this.searchPanel = searchPanel;
    this.searchResults = searchResults;
    this.searchScroll = searchScroll;
    this.searchStatus = searchStatus;
    this.timeLabel = timeLabel;
  }

  /**
   * Returns the FrameLayout given to bind; narrowing the return type from View to FrameLayout is
   * allowed for an override and spares callers a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root comes back detached, and any layout_
   * attributes on the layout's root element are not applied against a parent.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false. With true, LayoutInflater would return the parent
    // rather than the new view, and bind would then search and cast the wrong tree. Passing parent
    // still lets it supply layout params for the root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    // When attachToParent is true, parent must be non-null; the nullable parameter only fits the
    // false case. Adding the view after inflation has the same end result as attaching during it.
    if (attachToParent) {
      parent.addView(root);
    }
    // All lookups happen in bind, so freshly inflated trees and trees created elsewhere pass
    // through one check path.
    return bind(root);
  }

  /**
   * Takes a tree that is already inflated. rootView must be a FrameLayout, or the casts below
   * throw ClassCastException. Every ID looked up below must also be present under rootView, or the
   * method throws.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required view is looked up in turn; the first missing one ends the search
    // and its ID is reported in the exception below.
    int id;
    // Labeled block: break missingId jumps past the return to the throw with id still holding the
    // ID that failed, so one variable carries the error's subject and no separate flag is needed.
    missingId: {
      // Each step sets id before its lookup, so if the lookup returns null, the throw reports
      // exactly this ID.
      id = R.id.bleQrBox;
      // findChildViewById searches the views under rootView. Its generic return is inferred from
      // the local's declared type, so a view with this ID but an unrelated class fails here with
      // ClassCastException rather than yielding null.
      LinearLayout bleQrBox = ViewBindings.findChildViewById(rootView, id);
      if (bleQrBox == null) {
        break missingId;
      }

      id = R.id.bleQrImage;
      ImageView bleQrImage = ViewBindings.findChildViewById(rootView, id);
      if (bleQrImage == null) {
        break missingId;
      }

      id = R.id.connectUrl;
      TextView connectUrl = ViewBindings.findChildViewById(rootView, id);
      if (connectUrl == null) {
        break missingId;
      }

      id = R.id.contentRow;
      LinearLayout contentRow = ViewBindings.findChildViewById(rootView, id);
      if (contentRow == null) {
        break missingId;
      }

      id = R.id.controlBar;
      FrameLayout controlBar = ViewBindings.findChildViewById(rootView, id);
      if (controlBar == null) {
        break missingId;
      }

      id = R.id.countdownNext;
      TextView countdownNext = ViewBindings.findChildViewById(rootView, id);
      if (countdownNext == null) {
        break missingId;
      }

      id = R.id.countdownOverlay;
      LinearLayout countdownOverlay = ViewBindings.findChildViewById(rootView, id);
      if (countdownOverlay == null) {
        break missingId;
      }

      id = R.id.countdownSeconds;
      TextView countdownSeconds = ViewBindings.findChildViewById(rootView, id);
      if (countdownSeconds == null) {
        break missingId;
      }

      id = R.id.idleOverlay;
      LinearLayout idleOverlay = ViewBindings.findChildViewById(rootView, id);
      if (idleOverlay == null) {
        break missingId;
      }

      id = R.id.idleSearchButton;
      TextView idleSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (idleSearchButton == null) {
        break missingId;
      }

      id = R.id.karaokeToggle;
      TextView karaokeToggle = ViewBindings.findChildViewById(rootView, id);
      if (karaokeToggle == null) {
        break missingId;
      }

      id = R.id.keyboard;
      LinearLayout keyboard = ViewBindings.findChildViewById(rootView, id);
      if (keyboard == null) {
        break missingId;
      }

      id = R.id.keyboardSizeToggle;
      TextView keyboardSizeToggle = ViewBindings.findChildViewById(rootView, id);
      if (keyboardSizeToggle == null) {
        break missingId;
      }

      id = R.id.licenseActivateButton;
      TextView licenseActivateButton = ViewBindings.findChildViewById(rootView, id);
      if (licenseActivateButton == null) {
        break missingId;
      }

      id = R.id.licenseCode;
      TextView licenseCode = ViewBindings.findChildViewById(rootView, id);
      if (licenseCode == null) {
        break missingId;
      }

      id = R.id.licenseKeyInput;
      EditText licenseKeyInput = ViewBindings.findChildViewById(rootView, id);
      if (licenseKeyInput == null) {
        break missingId;
      }

      id = R.id.licenseOverlay;
      ScrollView licenseOverlay = ViewBindings.findChildViewById(rootView, id);
      if (licenseOverlay == null) {
        break missingId;
      }

      id = R.id.licensePasteButton;
      TextView licensePasteButton = ViewBindings.findChildViewById(rootView, id);
      if (licensePasteButton == null) {
        break missingId;
      }

      id = R.id.licenseQr;
      ImageView licenseQr = ViewBindings.findChildViewById(rootView, id);
      if (licenseQr == null) {
        break missingId;
      }

      id = R.id.licenseRemoteGroup;
      LinearLayout licenseRemoteGroup = ViewBindings.findChildViewById(rootView, id);
      if (licenseRemoteGroup == null) {
        break missingId;
      }

      id = R.id.licenseSelfGroup;
      LinearLayout licenseSelfGroup = ViewBindings.findChildViewById(rootView, id);
      if (licenseSelfGroup == null) {
        break missingId;
      }

      id = R.id.licenseShareButton;
      TextView licenseShareButton = ViewBindings.findChildViewById(rootView, id);
      if (licenseShareButton == null) {
        break missingId;
      }

      id = R.id.licenseStatus;
      TextView licenseStatus = ViewBindings.findChildViewById(rootView, id);
      if (licenseStatus == null) {
        break missingId;
      }

      id = R.id.licenseUrl;
      TextView licenseUrl = ViewBindings.findChildViewById(rootView, id);
      if (licenseUrl == null) {
        break missingId;
      }

      id = R.id.listsButton;
      TextView listsButton = ViewBindings.findChildViewById(rootView, id);
      if (listsButton == null) {
        break missingId;
      }

      id = R.id.loadingLabel;
      TextView loadingLabel = ViewBindings.findChildViewById(rootView, id);
      if (loadingLabel == null) {
        break missingId;
      }

      id = R.id.loadingOverlay;
      LinearLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.micIcon;
      TextView micIcon = ViewBindings.findChildViewById(rootView, id);
      if (micIcon == null) {
        break missingId;
      }

      id = R.id.nextButton;
      ImageButton nextButton = ViewBindings.findChildViewById(rootView, id);
      if (nextButton == null) {
        break missingId;
      }

      id = R.id.playPauseButton;
      ImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      // Looked up like any other child; the layout must declare this Media3 class or a subclass of
      // it for the assignment's implicit cast to pass.
      id = R.id.playerView;
      PlayerView playerView = ViewBindings.findChildViewById(rootView, id);
      if (playerView == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.qrButton;
      TextView qrButton = ViewBindings.findChildViewById(rootView, id);
      if (qrButton == null) {
        break missingId;
      }

      // Lookups run in field order, which fixes which ID is reported when several are absent: if
      // both qrImage and timeLabel are missing, the search stops here and names qrImage.
      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      id = R.id.qrPanel;
      LinearLayout qrPanel = ViewBindings.findChildViewById(rootView, id);
      if (qrPanel == null) {
        break missingId;
      }

      id = R.id.qrPanelBle;
      LinearLayout qrPanelBle = ViewBindings.findChildViewById(rootView, id);
      if (qrPanelBle == null) {
        break missingId;
      }

      id = R.id.qrPanelBleImage;
      ImageView qrPanelBleImage = ViewBindings.findChildViewById(rootView, id);
      if (qrPanelBleImage == null) {
        break missingId;
      }

      id = R.id.qrPanelImage;
      ImageView qrPanelImage = ViewBindings.findChildViewById(rootView, id);
      if (qrPanelImage == null) {
        break missingId;
      }

      id = R.id.qrPanelUrl;
      TextView qrPanelUrl = ViewBindings.findChildViewById(rootView, id);
      if (qrPanelUrl == null) {
        break missingId;
      }

      id = R.id.queueTicker;
      TextView queueTicker = ViewBindings.findChildViewById(rootView, id);
      if (queueTicker == null) {
        break missingId;
      }

      // The root is not searched for by ID; the view handed in is cast directly. Because this
      // comes after the queueTicker check, a tree that is missing an earlier view reports that
      // view even when its root is not a FrameLayout.
      FrameLayout root = (FrameLayout) rootView;

      id = R.id.scoreMessage;
      TextView scoreMessage = ViewBindings.findChildViewById(rootView, id);
      if (scoreMessage == null) {
        break missingId;
      }

      id = R.id.scoreOverlay;
      LinearLayout scoreOverlay = ViewBindings.findChildViewById(rootView, id);
      if (scoreOverlay == null) {
        break missingId;
      }

      id = R.id.scoreValue;
      TextView scoreValue = ViewBindings.findChildViewById(rootView, id);
      if (scoreValue == null) {
        break missingId;
      }

      id = R.id.searchButton;
      TextView searchButton = ViewBindings.findChildViewById(rootView, id);
      if (searchButton == null) {
        break missingId;
      }

      id = R.id.searchInput;
      EditText searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.searchPanel;
      LinearLayout searchPanel = ViewBindings.findChildViewById(rootView, id);
      if (searchPanel == null) {
        break missingId;
      }

      id = R.id.searchResults;
      LinearLayout searchResults = ViewBindings.findChildViewById(rootView, id);
      if (searchResults == null) {
        break missingId;
      }

      id = R.id.searchScroll;
      ScrollView searchScroll = ViewBindings.findChildViewById(rootView, id);
      if (searchScroll == null) {
        break missingId;
      }

      id = R.id.searchStatus;
      TextView searchStatus = ViewBindings.findChildViewById(rootView, id);
      if (searchStatus == null) {
        break missingId;
      }

      // Last lookup; getting past it means all required views were found.
      id = R.id.timeLabel;
      TextView timeLabel = ViewBindings.findChildViewById(rootView, id);
      if (timeLabel == null) {
        break missingId;
      }

      // rootView is cast again here and passed for both the rootView and root parameters, so the
      // two fields end up holding one instance.
      return new ActivityMainBinding((FrameLayout) rootView, bleQrBox, bleQrImage, connectUrl,
          contentRow, controlBar, countdownNext, countdownOverlay, countdownSeconds, idleOverlay,
          idleSearchButton, karaokeToggle, keyboard, keyboardSizeToggle, licenseActivateButton,
          licenseCode, licenseKeyInput, licenseOverlay, licensePasteButton, licenseQr,
          licenseRemoteGroup, licenseSelfGroup, licenseShareButton, licenseStatus, licenseUrl,
          listsButton, loadingLabel, loadingOverlay, micIcon, nextButton, playPauseButton,
          playerView, progressBar, qrButton, qrImage, qrPanel, qrPanelBle, qrPanelBleImage,
          qrPanelImage, qrPanelUrl, queueTicker, root, scoreMessage, scoreOverlay, scoreValue,
          searchButton, searchInput, searchPanel, searchResults, searchScroll, searchStatus,
          timeLabel);
    }
    // Runs only after a break. getResourceName turns the int ID into its full resource name, so
    // the message points at the layout entry rather than at a bare number.
    String missingId = rootView.getResources().getResourceName(id);
    // A NullPointerException matches the null lookup that caused it. concat joins the fixed prefix
    // and the name, so the missing view can be identified only from the message text.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
