/*
 * Wraps the settings layout so callers reach its 28 child views through typed final fields instead
 * of repeated lookups. Both inflate overloads build the tree from R.layout.activity_settings and
 * end in bind, which also accepts a tree that is already built. bind resolves every id and hands
 * the views to the private constructor. Either every field is non-null or no object is created,
 * because bind throws on the first id it cannot find.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Top of the tree that was passed to bind. It is private and exposed only through getRoot, and
   * is typed as ScrollView because bind casts to it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * The public fields below are each set once in the constructor and never reassigned, so all of
   * them refer to views under the same rootView for the binding's lifetime.
   */
  @NonNull
  public final Button btnAssignStream;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnDiscover;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnUpdate;

  @NonNull
  public final CheckBox chkBurn;

  @NonNull
  public final CheckBox chkCos;

  @NonNull
  public final EditText edtCode;

  @NonNull
  public final EditText edtDevice;

  @NonNull
  public final EditText edtPushUrl;

  @NonNull
  public final EditText edtPwd;

  @NonNull
  public final RadioButton rbFps20;

  @NonNull
  public final RadioButton rbFps30;

  @NonNull
  public final RadioButton rbLandscape;

  @NonNull
  public final RadioButton rbModeRecord;

  @NonNull
  public final RadioButton rbModeSemi;

  @NonNull
  public final RadioButton rbPortrait;

  @NonNull
  public final RadioButton rbRes1080;

  @NonNull
  public final RadioButton rbRes720;

  @NonNull
  public final RadioGroup rgFps;

  @NonNull
  public final RadioGroup rgMode;

  @NonNull
  public final RadioGroup rgOrient;

  @NonNull
  public final RadioGroup rgRes;

  @NonNull
  public final Spinner spinnerChannel;

  @NonNull
  public final Spinner spinnerCourt;

  @NonNull
  public final TextView txtMatch;

  @NonNull
  public final TextView txtState;

  @NonNull
  public final TextView txtStream;

  /**
   * Private, so bind is the only place that creates an instance; every argument therefore comes
   * from a lookup under the same root that returned non-null.
   */
  private ActivitySettingsBinding(@NonNull ScrollView rootView, @NonNull Button btnAssignStream,
      @NonNull Button btnBack, @NonNull Button btnDiscover, @NonNull Button btnSave,
      @NonNull Button btnUpdate, @NonNull CheckBox chkBurn, @NonNull CheckBox chkCos,
      @NonNull EditText edtCode, @NonNull EditText edtDevice, @NonNull EditText edtPushUrl,
      @NonNull EditText edtPwd, @NonNull RadioButton rbFps20, @NonNull RadioButton rbFps30,
      @NonNull RadioButton rbLandscape, @NonNull RadioButton rbModeRecord,
      @NonNull RadioButton rbModeSemi, @NonNull RadioButton rbPortrait,
      @NonNull RadioButton rbRes1080, @NonNull RadioButton rbRes720, @NonNull RadioGroup rgFps,
      @NonNull RadioGroup rgMode, @NonNull RadioGroup rgOrient, @NonNull RadioGroup rgRes,
      @NonNull Spinner spinnerChannel, @NonNull Spinner spinnerCourt, @NonNull TextView txtMatch,
      @NonNull TextView txtState, @NonNull TextView txtStream) {
    this.rootView = rootView;
    this.btnAssignStream = btnAssignStream;
    this.btnBack = btnBack;
    this.btnDiscover = btnDiscover;
    this.btnSave = btnSave;
    this.btnUpdate = btnUpdate;
    this.chkBurn = chkBurn;
    this.chkCos = chkCos;
    this.edtCode = edtCode;
    this.edtDevice = edtDevice;
    this.edtPushUrl = edtPushUrl;
    this.edtPwd = edtPwd;
    this.rbFps20 = rbFps20;
    this.rbFps30 = rbFps30;
    this.rbLandscape = rbLandscape;
    this.rbModeRecord = rbModeRecord;
    this.rbModeSemi = rbModeSemi;
    this.rbPortrait = rbPortrait;
    this.rbRes1080 = rbRes1080;
    this.rbRes720 = rbRes720;
    this.rgFps = rgFps;
    this.rgMode = rgMode;
    this.rgOrient = rgOrient;
    this.rgRes = rgRes;
    this.spinnerChannel = spinnerChannel;
    this.spinnerCourt = spinnerCourt;
    this.txtMatch = txtMatch;
    this.txtState = txtState;
    this.txtStream = txtStream;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Shorthand for inflating with no parent and no attachment, so the root's layout parameters are
   * not generated against any container.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * parent may be null only when attachToParent is false; when it is true, parent is dereferenced
   * for addView.
   */
  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false so the returned View is the layout's own root rather than
    // parent, which bind then searches and casts. Attaching is done by hand on the next lines.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Looks up the 28 ids under rootView in declaration order and builds the binding only if every
   * one is found. Otherwise it throws NullPointerException naming the first id that came back
   * null.
   */
  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // Each failed lookup breaks out of this labeled block with id still set, which skips the
    // return, so the code after the block runs only on failure. The label shares its name with the
    // String declared after it, which Java allows because labels and variables live in separate
    // namespaces.
    missingId: {
      id = R.id.btnAssignStream;
      // findChildViewById searches the children of rootView and returns null when none has this
      // id. The typed local is inferred from the assignment, so a view of another class under this
      // id throws ClassCastException here instead.
      Button btnAssignStream = ViewBindings.findChildViewById(rootView, id);
      if (btnAssignStream == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDiscover;
      Button btnDiscover = ViewBindings.findChildViewById(rootView, id);
      if (btnDiscover == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnUpdate;
      Button btnUpdate = ViewBindings.findChildViewById(rootView, id);
      if (btnUpdate == null) {
        break missingId;
      }

      id = R.id.chkBurn;
      CheckBox chkBurn = ViewBindings.findChildViewById(rootView, id);
      if (chkBurn == null) {
        break missingId;
      }

      id = R.id.chkCos;
      CheckBox chkCos = ViewBindings.findChildViewById(rootView, id);
      if (chkCos == null) {
        break missingId;
      }

      id = R.id.edtCode;
      EditText edtCode = ViewBindings.findChildViewById(rootView, id);
      if (edtCode == null) {
        break missingId;
      }

      id = R.id.edtDevice;
      EditText edtDevice = ViewBindings.findChildViewById(rootView, id);
      if (edtDevice == null) {
        break missingId;
      }

      id = R.id.edtPushUrl;
      EditText edtPushUrl = ViewBindings.findChildViewById(rootView, id);
      if (edtPushUrl == null) {
        break missingId;
      }

      id = R.id.edtPwd;
      EditText edtPwd = ViewBindings.findChildViewById(rootView, id);
      if (edtPwd == null) {
        break missingId;
      }

      id = R.id.rbFps20;
      RadioButton rbFps20 = ViewBindings.findChildViewById(rootView, id);
      if (rbFps20 == null) {
        break missingId;
      }

      id = R.id.rbFps30;
      RadioButton rbFps30 = ViewBindings.findChildViewById(rootView, id);
      if (rbFps30 == null) {
        break missingId;
      }

      id = R.id.rbLandscape;
      RadioButton rbLandscape = ViewBindings.findChildViewById(rootView, id);
      if (rbLandscape == null) {
        break missingId;
      }

      id = R.id.rbModeRecord;
      RadioButton rbModeRecord = ViewBindings.findChildViewById(rootView, id);
      if (rbModeRecord == null) {
        break missingId;
      }

      id = R.id.rbModeSemi;
      RadioButton rbModeSemi = ViewBindings.findChildViewById(rootView, id);
      if (rbModeSemi == null) {
        break missingId;
      }

      id = R.id.rbPortrait;
      RadioButton rbPortrait = ViewBindings.findChildViewById(rootView, id);
      if (rbPortrait == null) {
        break missingId;
      }

      id = R.id.rbRes1080;
      RadioButton rbRes1080 = ViewBindings.findChildViewById(rootView, id);
      if (rbRes1080 == null) {
        break missingId;
      }

      id = R.id.rbRes720;
      RadioButton rbRes720 = ViewBindings.findChildViewById(rootView, id);
      if (rbRes720 == null) {
        break missingId;
      }

      id = R.id.rgFps;
      RadioGroup rgFps = ViewBindings.findChildViewById(rootView, id);
      if (rgFps == null) {
        break missingId;
      }

      id = R.id.rgMode;
      RadioGroup rgMode = ViewBindings.findChildViewById(rootView, id);
      if (rgMode == null) {
        break missingId;
      }

      id = R.id.rgOrient;
      RadioGroup rgOrient = ViewBindings.findChildViewById(rootView, id);
      if (rgOrient == null) {
        break missingId;
      }

      id = R.id.rgRes;
      RadioGroup rgRes = ViewBindings.findChildViewById(rootView, id);
      if (rgRes == null) {
        break missingId;
      }

      id = R.id.spinnerChannel;
      Spinner spinnerChannel = ViewBindings.findChildViewById(rootView, id);
      if (spinnerChannel == null) {
        break missingId;
      }

      id = R.id.spinnerCourt;
      Spinner spinnerCourt = ViewBindings.findChildViewById(rootView, id);
      if (spinnerCourt == null) {
        break missingId;
      }

      id = R.id.txtMatch;
      TextView txtMatch = ViewBindings.findChildViewById(rootView, id);
      if (txtMatch == null) {
        break missingId;
      }

      id = R.id.txtState;
      TextView txtState = ViewBindings.findChildViewById(rootView, id);
      if (txtState == null) {
        break missingId;
      }

      // Last lookup. If only txtStream were absent from the layout, the 27 lookups before it
      // succeed, and id is left as R.id.txtStream when this break runs.
      id = R.id.txtStream;
      TextView txtStream = ViewBindings.findChildViewById(rootView, id);
      if (txtStream == null) {
        break missingId;
      }

      // Reached only when all 28 lookups succeeded. The cast requires the layout's root to be a
      // ScrollView; any other root type fails with ClassCastException rather than the
      // NullPointerException below.
      return new ActivitySettingsBinding((ScrollView) rootView, btnAssignStream, btnBack,
          btnDiscover, btnSave, btnUpdate, chkBurn, chkCos, edtCode, edtDevice, edtPushUrl, edtPwd,
          rbFps20, rbFps30, rbLandscape, rbModeRecord, rbModeSemi, rbPortrait, rbRes1080, rbRes720,
          rgFps, rgMode, rgOrient, rgRes, spinnerChannel, spinnerCourt, txtMatch, txtState,
          txtStream);
    }
    // getResourceName turns the failing integer id into its full package:type/entry name, so in
    // the txtStream case above the message shows the id/txtStream entry instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
