/*
 * Binds the main screen's inflated view tree to typed, final fields so callers reach its preview
 * surface, buttons, status dot and match and score text views without repeated lookups. Callers
 * either call inflate, which inflates the activity_main layout and passes the root to bind, or
 * call bind directly on a tree that already exists. bind looks up each required child by ID in a
 * fixed order and stops at the first one it cannot find, throwing an exception that names that ID.
 * Only when all children are found does it pass them to the private constructor, so every instance
 * holds a complete set of non-null views.
 */
package com.zalsanix.rec.databinding;

import android.view.LayoutInflater;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsanix.rec.R;

/**
 * Holds references only; apart from inflate it creates no views, and every public field points at
 * a view inside the tree returned by getRoot.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * Top of the bound tree; bind casts it to FrameLayout, so the layout's root element must be a
     * FrameLayout or bind fails with ClassCastException after all lookups succeed.
     */
    @NonNull
    private final FrameLayout rootView;

    @NonNull
    public final FrameLayout bandLeft;

    @NonNull
    public final FrameLayout bandRight;

    @NonNull
    public final LinearLayout bottomBar;

    @NonNull
    public final AppCompatImageButton btnExit;

    @NonNull
    public final AppCompatImageButton btnFiles;

    @NonNull
    public final AppCompatButton btnFree;

    @NonNull
    public final AppCompatButton btnRec;

    @NonNull
    public final AppCompatImageButton btnSettings;

    /**
     * Typed as plain View, so any view class carrying this ID is accepted.
     */
    @NonNull
    public final View dot;

    @NonNull
    public final LinearLayout llMatchInfo;

    @NonNull
    public final LinearLayout mainRow;

    /**
     * The only TextureView in the binding; the layout must declare this ID as a TextureView or the
     * typed lookup in bind fails.
     */
    @NonNull
    public final TextureView preview;

    @NonNull
    public final FrameLayout previewFrame;

    @NonNull
    public final LinearLayout statusBox;

    @NonNull
    public final LinearLayout topBar;

    @NonNull
    public final TextView txtMatchPlayers;

    @NonNull
    public final TextView txtMatchScore;

    @NonNull
    public final TextView txtMatchTitle;

    @NonNull
    public final TextView txtNextGame;

    @NonNull
    public final TextView txtScore;

    @NonNull
    public final TextView txtStatus;

    /**
     * Private so instances come only from bind, which has already checked that none of these
     * arguments is null.
     */
    private ActivityMainBinding(
            @NonNull FrameLayout rootView, @NonNull FrameLayout bandLeft, @NonNull FrameLayout bandRight,
            @NonNull LinearLayout bottomBar, @NonNull AppCompatImageButton btnExit,
            @NonNull AppCompatImageButton btnFiles, @NonNull AppCompatButton btnFree,
            @NonNull AppCompatButton btnRec, @NonNull AppCompatImageButton btnSettings, @NonNull View dot,
            @NonNull LinearLayout llMatchInfo, @NonNull LinearLayout mainRow, @NonNull TextureView preview,
            @NonNull FrameLayout previewFrame, @NonNull LinearLayout statusBox, @NonNull LinearLayout topBar,
            @NonNull TextView txtMatchPlayers, @NonNull TextView txtMatchScore, @NonNull TextView txtMatchTitle,
            @NonNull TextView txtNextGame, @NonNull TextView txtScore, @NonNull TextView txtStatus) {
        this.rootView = rootView;
        this.bandLeft = bandLeft;
        this.bandRight = bandRight;
        this.bottomBar = bottomBar;
        this.btnExit = btnExit;
        this.btnFiles = btnFiles;
        this.btnFree = btnFree;
        this.btnRec = btnRec;
        this.btnSettings = btnSettings;
        this.dot = dot;
        this.llMatchInfo = llMatchInfo;
        this.mainRow = mainRow;
        this.preview = preview;
        this.previewFrame = previewFrame;
        this.statusBox = statusBox;
        this.topBar = topBar;
        this.txtMatchPlayers = txtMatchPlayers;
        this.txtMatchScore = txtMatchScore;
        this.txtMatchTitle = txtMatchTitle;
        this.txtNextGame = txtNextGame;
        this.txtScore = txtScore;
        this.txtStatus = txtStatus;
    }

    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Same as inflating with no parent, so no parent layout params apply and the root stays
        // detached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Always passes false to the inflater so the returned view is the layout root itself
        // rather than the parent; attaching, if asked for, is done separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // With attachToParent true the parent must be non-null, otherwise addView throws
        // NullPointerException.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Tracks which lookup is in progress so the code after the block can name the view that
        // was missing.
        int id;
        // Each failed lookup breaks out of this labeled block, skipping the constructor and
        // falling through to the throw; reaching the return means all 21 child views were found.
        missingId: {
            id = R.id.bandLeft;
            // findChildViewById searches below rootView and returns null when the ID is absent;
            // the result type is inferred from the local variable, so a view of the wrong class
            // under this ID fails with ClassCastException instead of null.
            FrameLayout bandLeft = ViewBindings.findChildViewById(rootView, id);
            if (bandLeft == null) {
                break missingId;
            }

            id = R.id.bandRight;
            FrameLayout bandRight = ViewBindings.findChildViewById(rootView, id);
            if (bandRight == null) {
                break missingId;
            }

            id = R.id.bottomBar;
            LinearLayout bottomBar = ViewBindings.findChildViewById(rootView, id);
            if (bottomBar == null) {
                break missingId;
            }

            id = R.id.btnExit;
            AppCompatImageButton btnExit = ViewBindings.findChildViewById(rootView, id);
            if (btnExit == null) {
                break missingId;
            }

            id = R.id.btnFiles;
            AppCompatImageButton btnFiles = ViewBindings.findChildViewById(rootView, id);
            if (btnFiles == null) {
                break missingId;
            }

            id = R.id.btnFree;
            AppCompatButton btnFree = ViewBindings.findChildViewById(rootView, id);
            if (btnFree == null) {
                break missingId;
            }

            id = R.id.btnRec;
            AppCompatButton btnRec = ViewBindings.findChildViewById(rootView, id);
            if (btnRec == null) {
                break missingId;
            }

            id = R.id.btnSettings;
            AppCompatImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
            if (btnSettings == null) {
                break missingId;
            }

            id = R.id.dot;
            View dot = ViewBindings.findChildViewById(rootView, id);
            if (dot == null) {
                break missingId;
            }

            id = R.id.llMatchInfo;
            LinearLayout llMatchInfo = ViewBindings.findChildViewById(rootView, id);
            if (llMatchInfo == null) {
                break missingId;
            }

            id = R.id.mainRow;
            LinearLayout mainRow = ViewBindings.findChildViewById(rootView, id);
            if (mainRow == null) {
                break missingId;
            }

            id = R.id.preview;
            // Must be a TextureView in the layout, since the lookup result is assigned straight to
            // that type.
            TextureView preview = ViewBindings.findChildViewById(rootView, id);
            if (preview == null) {
                break missingId;
            }

            id = R.id.previewFrame;
            FrameLayout previewFrame = ViewBindings.findChildViewById(rootView, id);
            if (previewFrame == null) {
                break missingId;
            }

            id = R.id.statusBox;
            LinearLayout statusBox = ViewBindings.findChildViewById(rootView, id);
            if (statusBox == null) {
                break missingId;
            }

            id = R.id.topBar;
            LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
            if (topBar == null) {
                break missingId;
            }

            id = R.id.txtMatchPlayers;
            TextView txtMatchPlayers = ViewBindings.findChildViewById(rootView, id);
            if (txtMatchPlayers == null) {
                break missingId;
            }

            id = R.id.txtMatchScore;
            TextView txtMatchScore = ViewBindings.findChildViewById(rootView, id);
            if (txtMatchScore == null) {
                break missingId;
            }

            id = R.id.txtMatchTitle;
            TextView txtMatchTitle = ViewBindings.findChildViewById(rootView, id);
            if (txtMatchTitle == null) {
                break missingId;
            }

            id = R.id.txtNextGame;
            TextView txtNextGame = ViewBindings.findChildViewById(rootView, id);
            if (txtNextGame == null) {
                break missingId;
            }

            id = R.id.txtScore;
            TextView txtScore = ViewBindings.findChildViewById(rootView, id);
            if (txtScore == null) {
                break missingId;
            }

            // Last lookup; the fixed order only decides which ID is reported when several are
            // missing, for example if both btnRec and txtStatus are absent the message names
            // btnRec.
            id = R.id.txtStatus;
            TextView txtStatus = ViewBindings.findChildViewById(rootView, id);
            if (txtStatus == null) {
                break missingId;
            }

            // rootView is cast only here, after every child lookup has succeeded.
            return new ActivityMainBinding((FrameLayout) rootView, bandLeft, bandRight, bottomBar, btnExit,
                    btnFiles, btnFree, btnRec, btnSettings, dot, llMatchInfo, mainRow, preview, previewFrame,
                    statusBox, topBar, txtMatchPlayers, txtMatchScore, txtMatchTitle, txtNextGame, txtScore,
                    txtStatus);
        }
        // Reached only through a break, so id still holds the ID whose lookup returned null;
        // getResourceName turns it into its readable resource name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        // NullPointerException matches the non-null contract of the fields; the message is the
        // fixed prefix followed by the missing view's resource name.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
