/*
 * Shows a bottom sheet that lets the user either pick existing media or capture new media, in
 * image mode or video mode. onCreate reads the mode from the fragment arguments. onViewCreated
 * then uses it to set the heading, labels and icons, and to theme every row. Each click dismisses
 * the sheet first and then calls the optional listener, so with no listener set, clicks only close
 * the sheet.
 */
package com.galvibex.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.galvibex.R;
import com.galvibex.helper.ThemeHelper;

public class AddMediaBottomDialogFragment extends BottomSheetDialogFragment {

    /**
     * Argument key whose int value is a MediaType ordinal, for example 1 selects VIDEO.
     */
    public static final String MEDIA_TYPE = "MEDIA_TYPE";
    /**
     * Read at click time rather than when clicks are wired up, so it can be set or cleared while
     * the sheet is showing.
     */
    protected OnAddVideoItemClicked addVideoItemListener = null;

    /**
     * Stays IMAGE when the fragment has no arguments.
     */
    private MediaType selectionMediaType = MediaType.IMAGE;

    private void handleArgs(){
        final Bundle args = getArguments();
        if (args != null) {
            // A missing key falls back to IMAGE's ordinal 0, while any value outside 0..1 makes
            // the array lookup throw ArrayIndexOutOfBoundsException.
            selectionMediaType = MediaType.values()[args.getInt(MEDIA_TYPE, MediaType.IMAGE.ordinal())];
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run here so the mode is known before onViewCreated picks texts and icons.
        handleArgs();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final BottomSheetDialog dialog = (BottomSheetDialog) super.onCreateDialog(savedInstanceState);
        // The sheet container only exists once the dialog is shown, so the behavior is configured
        // in the show listener.
        dialog.setOnShowListener(dialog1 -> {

            //show the sheet fully expanded, skipping the collapsed state
            FrameLayout bottomSheet = (FrameLayout) dialog.findViewById(R.id.design_bottom_sheet);
            BottomSheetBehavior behavior = BottomSheetBehavior.from(bottomSheet);
            // Dragging down then hides the sheet instead of stopping at the peek height.
            behavior.setSkipCollapsed(true);
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        });

        return dialog;
    }

    @Override
    public void onViewCreated(@NonNull View v, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Colors come from the activity theme, so the fragment must be attached when its view is
        // created.
        int bgColor = ThemeHelper.getColorFromTheme(getActivity().getTheme(), R.attr.genericBgColor);
        int textColorPrimary = ThemeHelper.getColorFromTheme(getActivity().getTheme(), android.R.attr.textColorPrimary);

        //main containers
        final AppCompatTextView takeUpload = v.findViewById(R.id.pick_media);
        final AppCompatTextView takePhoto = v.findViewById(R.id.create_media);
        final AppCompatTextView cancel = v.findViewById(R.id.cancel);

        final TextView headingView = v.findViewById(R.id.tv_bottom_sheet_heading);
        headingView.setText(selectionMediaType == MediaType.IMAGE ? R.string.chooser_add_image : R.string.chooser_add_video);

        takePhoto.setText(selectionMediaType == MediaType.IMAGE ? R.string.plugin_label_takephoto : R.string.plugin_label_videorecorder);
        takeUpload.setText(selectionMediaType == MediaType.IMAGE ? R.string.plugin_label_gallery : R.string.plugin_label_videogallery);
        // The capture icon follows the mode, and SRC_IN tinting keeps the icon's shape while
        // replacing its colors with iconTintColor.
        Drawable tmpVideoTakeIcon = selectionMediaType == MediaType.IMAGE ?
                ResourcesCompat.getDrawable(getResources(), R.drawable.tweet_photo_take, getActivity().getTheme()) :
                ResourcesCompat.getDrawable(getResources(), R.drawable.tweet_video_take, getActivity().getTheme());
        Drawable videoTakeIcon = DrawableCompat.wrap(tmpVideoTakeIcon);
        DrawableCompat.setTint(videoTakeIcon, ThemeHelper.getColorFromTheme(getActivity().getTheme(), R.attr.iconTintColor));
        DrawableCompat.setTintMode(videoTakeIcon, PorterDuff.Mode.SRC_IN);
        takePhoto.setCompoundDrawablesWithIntrinsicBounds(videoTakeIcon, null, null, null);

        // The pick icon gets the same mode choice and tint as the capture icon.
        Drawable tmpVideoInsertIcon = selectionMediaType == MediaType.IMAGE ?
                getResources().getDrawable(R.drawable.tweet_photo_insert) :
                getResources().getDrawable(R.drawable.tweet_video_insert);
        Drawable videoInsertIcon = DrawableCompat.wrap(tmpVideoInsertIcon);
        DrawableCompat.setTint(videoInsertIcon, ThemeHelper.getColorFromTheme(getActivity().getTheme(), R.attr.iconTintColor));
        DrawableCompat.setTintMode(videoInsertIcon, PorterDuff.Mode.SRC_IN);
        takeUpload.setCompoundDrawablesWithIntrinsicBounds(videoInsertIcon, null, null, null);

        Drawable cancelIconTmp = ResourcesCompat.getDrawable(getResources(), R.drawable.ic_action_cancel, getActivity().getTheme());
        Drawable cancelIcon = DrawableCompat.wrap(cancelIconTmp);
        DrawableCompat.setTint(cancelIcon, ThemeHelper.getColorFromTheme(getActivity().getTheme(), R.attr.iconTintColor));
        DrawableCompat.setTintMode(cancelIcon, PorterDuff.Mode.SRC_IN);
        cancel.setCompoundDrawablesWithIntrinsicBounds(cancelIcon, null, null, null);

        // The root and all three rows share one background color so they read as a single surface.
        v.setBackgroundColor(bgColor);
        takeUpload.setBackgroundColor(bgColor);
        takePhoto.setBackgroundColor(bgColor);
        cancel.setBackgroundColor(bgColor);

        takeUpload.setTextColor(textColorPrimary);
        takePhoto.setTextColor(textColorPrimary);
        cancel.setTextColor(textColorPrimary);
        headingView.setTextColor(textColorPrimary);

        // The sheet is dismissed before the callback so the chooser is gone before the listener
        // acts. The mode picks the callback, so IMAGE leads to onInsertImageClicked and VIDEO to
        // onInsertVideoClicked.
        takeUpload.setOnClickListener((click)-> {
            dismiss();
            if (addVideoItemListener != null) {
                switch (selectionMediaType) {
                    case IMAGE:
                        addVideoItemListener.onInsertImageClicked();
                        break;
                    case VIDEO:
                        addVideoItemListener.onInsertVideoClicked();
                        break;
                }
            }
        });

        // The mode selects the capture callback the same way, so IMAGE leads to onTakePhotoClicked
        // and VIDEO to onTakeVideoClicked.
        takePhoto.setOnClickListener((click) -> {
            dismiss();
            if (addVideoItemListener != null) {
                switch (selectionMediaType) {
                    case IMAGE:
                        addVideoItemListener.onTakePhotoClicked();
                        break;
                    case VIDEO:
                        addVideoItemListener.onTakeVideoClicked();
                        break;
                }
            }
        });
        // Cancel never reaches the listener.
        cancel.setOnClickListener((view)->dismiss());
    }

    /**
     * No arguments are set here, so the sheet stays in IMAGE mode unless the caller adds
     * MEDIA_TYPE with setArguments before onCreate runs.
     */
    public static AddMediaBottomDialogFragment newInstance(){
        return new AddMediaBottomDialogFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout must contain the pick_media, create_media, cancel and tv_bottom_sheet_heading
        // views that onViewCreated looks up.
        return inflater.inflate(R.layout.video_source_chooser, container, false);
    }

    public void setOnAddVideoItemClickedListener(@Nullable OnAddVideoItemClicked addVideoItemListener) {
        this.addVideoItemListener = addVideoItemListener;
    }

    public enum AddVideoSource{
        PICK,
        RECORD;
    }

    /**
     * The order of these constants matters because the mode travels in the arguments as its
     * ordinal.
     */
    public enum MediaType{
        IMAGE,
        VIDEO;
    }

    /**
     * The sheet calls at most one of these methods per click, and only after dismissing itself.
     */
    public interface OnAddVideoItemClicked {
        void onTakeVideoClicked();
        void onInsertVideoClicked();
        void onTakePhotoClicked();
        void onInsertImageClicked();
    }

}
