/*
 * Gives typed, final access to the eight child views of the R.layout.activity_video_list tree,
 * whose root is a LinearLayout. inflate builds the tree and forwards it to bind. bind looks up
 * each id in order and either passes all eight views to the private constructor or throws naming
 * the first absent id, so a returned binding never holds a null field.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

public final class ActivityVideoListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button btnAll;

  @NonNull
  public final AppCompatImageButton btnBack;

  @NonNull
  public final Button btnDel;

  @NonNull
  public final TextView empty;

  @NonNull
  public final ListView list;

  @NonNull
  public final TextView txtCount;

  @NonNull
  public final TextView txtSel;

  @NonNull
  public final TextView txtStat;

  private ActivityVideoListBinding(@NonNull LinearLayout rootView, @NonNull Button btnAll,
      @NonNull AppCompatImageButton btnBack, @NonNull Button btnDel, @NonNull TextView empty,
      @NonNull ListView list, @NonNull TextView txtCount, @NonNull TextView txtSel,
      @NonNull TextView txtStat) {
    this.rootView = rootView;
    this.btnAll = btnAll;
    this.btnBack = btnBack;
    this.btnDel = btnDel;
    this.empty = empty;
    this.list = list;
    this.txtCount = txtCount;
    this.txtSel = txtSel;
    this.txtStat = txtStat;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the root gets no layout parameters from a container and is returned
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false so the result is the layout's root itself; passing true would make
    // inflate return parent, which bind would then search and cast. The addView below needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_video_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoListBinding bind(@NonNull View rootView) {
    // Each lookup records its id so the first missing view can be reported below.
    int id;
    // If txtCount were missing, the lookups for btnAll through list succeed and the sixth breaks
    // with id equal to R.id.txtCount. txtSel and txtStat are then never looked up.
    missingId: {
      id = R.id.btnAll;
      Button btnAll = ViewBindings.findChildViewById(rootView, id);
      if (btnAll == null) {
        break missingId;
      }

      id = R.id.btnBack;
      // btnBack here is an AppCompatImageButton; a view of an unrelated class under this id throws
      // ClassCastException at this assignment before the null check.
      AppCompatImageButton btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnDel;
      Button btnDel = ViewBindings.findChildViewById(rootView, id);
      if (btnDel == null) {
        break missingId;
      }

      id = R.id.empty;
      TextView empty = ViewBindings.findChildViewById(rootView, id);
      if (empty == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.txtCount;
      TextView txtCount = ViewBindings.findChildViewById(rootView, id);
      if (txtCount == null) {
        break missingId;
      }

      id = R.id.txtSel;
      TextView txtSel = ViewBindings.findChildViewById(rootView, id);
      if (txtSel == null) {
        break missingId;
      }

      id = R.id.txtStat;
      TextView txtStat = ViewBindings.findChildViewById(rootView, id);
      if (txtStat == null) {
        break missingId;
      }

      // This cast succeeds only if the layout's root is a LinearLayout.
      return new ActivityVideoListBinding((LinearLayout) rootView, btnAll, btnBack, btnDel, empty,
          list, txtCount, txtSel, txtStat);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
