/*
 * Shows a full-screen media preview dialog that puts a child preview fragment in place for a URL
 * or a VideoEntity, and offers rotate, share, open-in-browser and save buttons. A caller builds it
 * with instantiate and the setters. onCreateView then inflates the layout and wires the buttons.
 * onStart either sends the URL through handleUrl to showPreview or plays the stored VideoEntity
 * directly. showPreview puts the chosen child into R.id.preview_fragment; for some hosted videos
 * it first waits for a fetcher callback whose map holds video, html or image entries. The child
 * reports back through onPreviewLoadFinished, which records localPath for image previews and hides
 * the spinner; the download button then copies or downloads that path.
 */
package com.galvibex.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Interpolator;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

import com.squareup.picasso.GlideTools;
import com.galvibex.R;
import com.galvibex.UberSocialApplication;
import com.galvibex.dao.sqlite.TwitterApiPlus;
import com.galvibex.fragments.preview.BasePreviewFragment;
import com.galvibex.fragments.preview.BaseVideoPreviewFragment;
import com.galvibex.fragments.preview.EmbeddedHtmlPreviewFragment;
import com.galvibex.fragments.preview.ImageInlinePreviewFragment;
import com.galvibex.fragments.preview.VideoPreviewFragment;
import com.galvibex.fragments.preview.YoutubePreviewFragment;
import com.galvibex.fragments.preview.common.BaseFetcher;
import com.galvibex.fragments.preview.instagram.HTMLUrlFetcher;
import com.galvibex.fragments.preview.periscope.UrlFetcher;
import com.galvibex.helper.CrashAvoidanceHelper;
import com.galvibex.helper.ImagePreviewHelper;
import com.galvibex.helper.PermissionHelper;
import com.galvibex.helper.ThemeHelper;
import com.galvibex.helper.util.FileUtils;
import com.galvibex.ui.themes.UberSocialTheme;
import com.solronex.helper.UCLogger;
import com.solronex.model.twitter.VideoEntity;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/**
 * Listens for clicks on the five toolbar buttons, and receives the child preview's content taps
 * and load-finished callbacks.
 */
public class PicturePreviewDialogFragment extends DialogFragment implements View.OnClickListener, BasePreviewFragment.OnStateChangedListener {
    private static final String TAG = "PicturePreviewDialogFr";
    private Handler mHandler;

    private File copyDesFile;
    private UberSocialApplication application;
    /**
     * Set through setItsAVideoUrl. It sends handleUrl down the video path even when no known video
     * host matches, and even when ImagePreviewHelper returns no preview image.
     */
    private boolean mItsAVideoUrl = false;
    /**
     * When true, onCreateView hides the browser button, so it has to be set before the view is
     * created to take effect.
     */
    private boolean mIsPrivateUrl;
    /**
     * The URL being previewed. The share button sends it and the browser button opens it. It is
     * saved and restored across recreation.
     */
    private String url = "";
    /**
     * Set by onPreviewLoadFinished for image children. It can be a local file path or an http(s)
     * URL, and the download action branches on which one it is.
     */
    private String localPath;

    private ImageButton rotateCCW;
    private ImageButton rotateCW;
    private ImageButton browser;
    private ImageButton download;
    private ImageButton share;
    private ProgressBar progress;
    /**
     * Set when the user accepts the storage prompt, so onResume, which runs after the system
     * permission dialog closes, knows to retry the save. Every onResume clears it.
     */
    boolean permissionRequested = false;

    public void setIsPrivateUrl(boolean isPrivateUrl) {
        this.mIsPrivateUrl = isPrivateUrl;
    }

    private int rotation = 0;
    /**
     * Turns on the scale-in entry in onStart and the scale-out exit on a content tap or the back
     * key. Only instantiate sets it.
     */
    private boolean showAnimation = false;

    /**
     * The child currently shown. Each showPreview or onStart commit replaces it. It is restored
     * from saved state only when it was an image preview.
     */
    BasePreviewFragment previewFragment;
    /**
     * When non-null, onStart plays this entity directly instead of resolving url.
     */
    private VideoEntity videoEntity = null;
    /**
     * showPreview handles IMAGE and VIDEO. YouTube links arrive as VIDEO and are told apart inside
     * that case.
     */
    enum PREVIEW_TYPE {IMAGE,VIDEO, YOUTUBE}

    public PicturePreviewDialogFragment() {
        super();
        // The style is set in the constructor so it is in place before the dialog is created,
        // whichever factory made the instance.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.PreviewDialog);

    }

    @Override
    public void onClicked() {
        // Tapping the media closes the dialog, with the exit animation when showAnimation is set.
        onContentClick();
    }

    @Override
    public void onStateChanged(BasePreviewFragment fragment) {

    }

    /**
     * Shrinks the dialog window to nothing and then dismisses it. The horizontal shrink starts
     * after 50 ms, and its start action launches the vertical shrink at once. The vertical
     * shrink's end action calls dismiss, so the dialog closes about 375 ms after the call (50 +
     * 325). With no dialog or window, nothing happens and the dialog stays open.
     */
    private void exitAnimation() {
        Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            final View decorView = dialog.getWindow().getDecorView();

            final Interpolator interpolator = new FastOutSlowInInterpolator();

            ViewCompat.animate(decorView)
                    .scaleX(0f)
                    .setDuration(325)
                    .setStartDelay(50L)
                    .setInterpolator(interpolator)
                    .withStartAction(new Runnable() {
                        @Override
                        public void run() {
                            ViewCompat.animate(decorView)
                                    .scaleY(0f)
                                    .setStartDelay(0)
                                    .setDuration(325)
                                    .setInterpolator(interpolator)
                                    .withEndAction(new Runnable() {
                                        @Override
                                        public void run() {
                                            dismiss();
                                        }
                                    })
                                    .start();
                        }
                    })
                    .start();
        }
    }

    /**
     * Chooses an image or video preview for a URL. A null URL only hides the spinner.
     * getPreviewImage is sized to the display width. When it yields a preview, any known
     * video-host check or the mItsAVideoUrl flag picks the video path, and anything else picks the
     * image path. With no preview, only a flagged video URL is shown.
     */
    private void handleUrl(String url) {
        if (url == null) {
            hideProgressBar();
        } else {
            Display display = getActivity().getWindow().getWindowManager().getDefaultDisplay();
            int deviceWidth = display.getWidth();
            UCLogger.d(TAG, "Redirecting to " + url);
            ImagePreviewHelper.RemoteImage imageUrl = ImagePreviewHelper.getPreviewImage(url, deviceWidth);
            // This compares by identity against the shared EMPTY_REMOTE_IMAGE sentinel, so the
            // no-preview case is recognised only when the helper returns that exact instance.
            if (imageUrl != ImagePreviewHelper.EMPTY_REMOTE_IMAGE) {
                if (ImagePreviewHelper.isYoutubeVideo(url)||
                        ImagePreviewHelper.isPosibleInstagramVideo(url)||
                        ImagePreviewHelper.isPosiblePeriscopeVideo(url) ||
                        ImagePreviewHelper.isPosibleMobyVideo(url) ||
                        ImagePreviewHelper.isPosibleVineVideo(url) ||
                        mItsAVideoUrl)
                    showPreview(PREVIEW_TYPE.VIDEO,url);
                else
                    showPreview(PREVIEW_TYPE.IMAGE,url);
            } else if (mItsAVideoUrl) {
                showPreview(PREVIEW_TYPE.VIDEO,url);
            }
        }
    }

    /**
     * Factory that sets url and showAnimation as fields rather than arguments. url survives
     * recreation through onSaveInstanceState; showAnimation is not saved, so a recreated instance
     * has it false.
     */
    public static PicturePreviewDialogFragment instantiate(String url, boolean showAnim) {
        PicturePreviewDialogFragment f = new PicturePreviewDialogFragment();
        f.setUrl(url);
        f.showAnimation = showAnim;
        return f;
    }

    public static PicturePreviewDialogFragment instantiate(String url) {
        // Same as instantiate(url, false): no entry or exit animation.
        return instantiate(url, false);
    }

    private void onContentClick() {
        if (showAnimation) {
            exitAnimation();
        } else {
            dismiss();
        }
    }

    /**
     * Dims the rotate and download buttons to 30% opacity when the preview is not a rotatable
     * image. Only alpha changes, so the buttons still get clicks, and onClick's own checks decide
     * whether they act.
     */
    void updateButtonAlpha(boolean isRotatable) {
        rotateCCW.setAlpha(isRotatable ? 1f : .30f);
        rotateCW.setAlpha(isRotatable ? 1f : .30f);

        download.setAlpha(isRotatable ? 1f : .30f);
    }

    /**
     * Prefers the dialog's own context when it is an Activity and falls back to getActivity().
     * Permission checks, permission requests and intent launches all go through it.
     */
    protected Activity getHostActivity() {
        if (getDialog() != null && getDialog().getContext() instanceof Activity) {
            return (Activity) getDialog().getContext();
        } else {
            return this.getActivity();
        }
    }

    /**
     * Builds the child fragment for the given type and swaps it into R.id.preview_fragment with
     * commitAllowingStateLoss, so a commit made after state is saved does not throw. Image
     * children raise the rotate and download buttons, and other children dim them. Within VIDEO,
     * YouTube gets an auto-playing fragment. The four fetchable hosts are resolved asynchronously
     * first, and any other URL goes straight to a transparent VideoPreviewFragment.
     */
    void showPreview(PREVIEW_TYPE previewType,String url){
        switch(previewType){
            case IMAGE:
                previewFragment =  ImageInlinePreviewFragment.instantiate(this);
                previewFragment.setUrl(url);
                FragmentManager fm = this.getChildFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.preview_fragment, previewFragment);
                ft.commitAllowingStateLoss();
                updateButtonAlpha(true);
                break;
            case VIDEO:
                if (ImagePreviewHelper.isYoutubeVideo(url)) {
                    previewFragment = YoutubePreviewFragment.instantiate(getActivity(),
                            "video" + System.currentTimeMillis(), this);
                    ((YoutubePreviewFragment)previewFragment).setAutoPlay(true);
                    previewFragment.setUrl(url);
                    FragmentManager fm2 = this.getChildFragmentManager();
                    FragmentTransaction ft2 = fm2.beginTransaction();
                    ft2.replace(R.id.preview_fragment, previewFragment);
                    ft2.commitAllowingStateLoss();
                    updateButtonAlpha(false);
                } else if(ImagePreviewHelper.isPosiblePeriscopeVideo(url) ||
                        ImagePreviewHelper.isPosibleMobyVideo(url) ||
                        ImagePreviewHelper.isPosibleInstagramVideo(url) ||
                        ImagePreviewHelper.isPosibleVineVideo(url)){
                    // The fetcher is picked in the same order as the test above: periscope, then
                    // moby, then instagram. The vine fetcher is the remaining case, reached only
                    // because the enclosing condition already passed.
                    BaseFetcher fetcher = ImagePreviewHelper.isPosiblePeriscopeVideo(url) ? UrlFetcher.getInstance() :
                            ImagePreviewHelper.isPosibleMobyVideo(url) ? com.galvibex.fragments.preview.moby.UrlFetcher.getInstance()
                            : ImagePreviewHelper.isPosibleInstagramVideo(url) ? HTMLUrlFetcher.getInstance() : com.galvibex.fragments.preview.vine.UrlFetcher.getInstance();
                    // fetch answers later through this listener, and nothing is committed until
                    // then. onFail makes no change to the dialog.
                    fetcher.fetch(null, url, new BaseFetcher.OnHtmlFetchedListener() {
                        @Override
                        public void onSuccess(BaseFetcher.ViewHolder holder, HashMap<String, Object> result) {
                            // The callback can arrive after the dialog was removed or while the
                            // activity is finishing. In that case the result is dropped rather
                            // than committing a child transaction on a detached fragment.
                            if(isAdded() && (getActivity()==null || !getActivity().isFinishing())){
                                if (result != null){
                                    // Result keys are checked in priority order: a direct video
                                    // stream first, then embeddable HTML, then a still image. A
                                    // map with none of these shows nothing.
                                    if(result.containsKey("video")){
                                        previewFragment = VideoPreviewFragment.instantiateTransparent(getActivity(),
                                                "video" + System.currentTimeMillis(), PicturePreviewDialogFragment.this);
                                        // Optional cookies from the fetch are passed to the video
                                        // fragment along with the stream.
                                        if(result.containsKey("cookies")){
                                            ((VideoPreviewFragment)previewFragment).setCookies(
                                                    (HashMap)result.get("cookies"));
                                        }
                                        // Built from the map's image and video entries, in that
                                        // order. image is null when the map lacks that key, since
                                        // HashMap.get returns null for a missing key.
                                        VideoEntity videoEntity = new VideoEntity(
                                                (String)result.get("image"),
                                                (String)result.get("video")
                                        );
                                        ((BaseVideoPreviewFragment)previewFragment).setMediaEntity(videoEntity);
                                        FragmentManager fm = PicturePreviewDialogFragment.this.getChildFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.preview_fragment, previewFragment);
                                        ft.commitAllowingStateLoss();
                                        updateButtonAlpha(false);
                                    }else if (result.containsKey("html")){
                                        previewFragment =  EmbeddedHtmlPreviewFragment.instantiate(getActivity(),
                                                "img" + System.currentTimeMillis(), PicturePreviewDialogFragment.this);
                                        // The embedded preview receives the fetched HTML, not the
                                        // original URL, through setUrl.
                                        previewFragment.setUrl((String)result.get("html"));
                                        FragmentManager fm = PicturePreviewDialogFragment.this.getChildFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.preview_fragment, previewFragment);
                                        ft.commitAllowingStateLoss();
                                        updateButtonAlpha(false);
                                    }else if(result.containsKey("image")){
                                        previewFragment = ImageInlinePreviewFragment.instantiate(PicturePreviewDialogFragment.this);
                                        previewFragment.setUrl((String)result.get("image"));
                                        FragmentManager fm = PicturePreviewDialogFragment.this.getChildFragmentManager();
                                        FragmentTransaction ft = fm.beginTransaction();
                                        ft.replace(R.id.preview_fragment, previewFragment);
                                        ft.commitAllowingStateLoss();
                                        updateButtonAlpha(true);
                                    }
                                }
                            }
                        }

                        @Override
                        public void onFail() {

                        }
                    });
                }else{
                    // Any other video URL, for example one flagged only through setItsAVideoUrl,
                    // is handed straight to a transparent video fragment.
                    previewFragment = VideoPreviewFragment.instantiateTransparent(getActivity(),
                            "video" + System.currentTimeMillis(), PicturePreviewDialogFragment.this);
                    previewFragment.setUrl(url);
                    FragmentManager fm1 = PicturePreviewDialogFragment.this.getChildFragmentManager();
                    FragmentTransaction ft1 = fm1.beginTransaction();
                    ft1.replace(R.id.preview_fragment, previewFragment);
                    ft1.commitAllowingStateLoss();
                    updateButtonAlpha(false);

                }
                break;

        }
    }

    @Override
    public void dismiss() {
        FragmentActivity fragmentActivity = getActivity();

        if (fragmentActivity != null && fragmentActivity.getSupportFragmentManager() != null) {
            super.dismissAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        Intent i;
        switch (view.getId()) {
            case R.id.rotate_cw:
                // Rotation is handed to the image child with the button id as the direction. For
                // any other child type the tap does nothing.
                if(previewFragment !=null && previewFragment instanceof ImageInlinePreviewFragment) {
                    ((ImageInlinePreviewFragment) previewFragment).rotate(R.id.rotate_cw);
                }
                break;
            case R.id.rotate_ccw:
                if(previewFragment !=null && previewFragment instanceof ImageInlinePreviewFragment){
                    ((ImageInlinePreviewFragment) previewFragment).rotate(R.id.rotate_ccw);
                }
                break;
            case R.id.download:
                // Saving needs localPath, which only an image child sets through
                // onPreviewLoadFinished, so a tap before any image has loaded does nothing.
                if (localPath != null && localPath.length() > 0) {

                    final Activity activity = getActivity();

                    //handle permissions
                    if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Without both storage permissions, a dialog explains the need first and
                        // this click ends. OK requests them with code 112 and sets
                        // permissionRequested, so the save is retried in onResume rather than
                        // here.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(R.string.sdcard_permission_request_save)
                                .setTitle(R.string.sdcard_permission_request_title)
                                .setPositiveButton(R.string.general_ok,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                permissionRequested = true;
                                                // The request goes to the host activity, so the
                                                // result callback lands there. This fragment
                                                // re-checks the grants in onResume instead.
                                                ActivityCompat.requestPermissions(getHostActivity(),
                                                        new String[]{
                                                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                Manifest.permission.READ_EXTERNAL_STORAGE
                                                        }, 112);
                                            }
                                        })
                                .setNegativeButton(R.string.general_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Cancel shows a warning about media storage access
                                                // and saves nothing.
                                                PermissionHelper.showPermissionWarning(getHostActivity(), R.string.warning_sdcard_media);
                                            }
                                        });
                        builder.create().show();

                        return;
                    }


                    if (!TextUtils.isEmpty(localPath)) {
                        // The name comes from System.currentTimeMillis() plus .jpg, so saves made
                        // at different milliseconds get different names.
                        String fileName = System.currentTimeMillis() + ".jpg";


                        // A value beginning with http, which includes https, is treated as remote
                        // and downloaded. Any other value is taken as a local file and copied.
                        if (localPath.startsWith("http")) { // need to download the file
                            //support for https://ton.twitter.com/1.1/ton/data
                            String url = localPath;
                            // Twitter DM media under this prefix is downloaded through a signed
                            // URL from the API client. Other URLs are used unchanged.
                            if (url.startsWith("https://ton.twitter.com/1.1/ton/data/dm/")) {
                                url = TwitterApiPlus.getInstance().getTwitterApi().getSignedUrl(url);
                            }

                            // The empty check skips the download when url ends up null or empty.
                            if (!TextUtils.isEmpty(url)) {
                                // The callback given to handleDownloadFile dismisses this dialog.
                                // It is registered before downloadFile starts the transfer.
                                FileUtils.handleDownloadFile(activity, new Runnable() {
                                    @Override
                                    public void run() {
                                        PicturePreviewDialogFragment.this.dismiss();
                                    }
                                });
                                FileUtils.downloadFile(url, fileName, activity, null);
                            }

                        } else {

                            try {
                                CrashAvoidanceHelper.showToast(activity, CrashAvoidanceHelper.getText(activity, R.string.info_downloading_media));
                                // A local file is copied into the public Downloads directory and
                                // then registered with DownloadManager. The registration marks it
                                // scannable by the media scanner, and the final true asks for a
                                // completion notification.
                                File copyDesFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName);
                                FileUtils.copyFile(new File(localPath), copyDesFile);

                                DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
                                dm.addCompletedDownload(getString(R.string.info_download_finished), getString(R.string.info_download_finished), true, "image/jpg", copyDesFile.getPath(), copyDesFile.length(), true);
                                CrashAvoidanceHelper.showToast(activity, CrashAvoidanceHelper.getText(activity, R.string.info_download_finished));
                            } catch (IOException e) {
                                // A failed copy shows an error toast, and the dialog stays open.
                                CrashAvoidanceHelper.showToast(activity, getString(R.string.dialog_download_unknown_error));
                            }

                        }
                    }
                }
                break;
            case R.id.share:
                // Share sends the preview URL as plain text, not the media file.
                i = new Intent(Intent.ACTION_SEND);
                i.putExtra(Intent.EXTRA_TEXT, url);
                i.setType("text/plain");
                getHostActivity().startActivity(i);
                break;
            case R.id.browser:
                // With no URL, the browser button falls back to the video entity's
                // getSutableVideoUrl, and that value also becomes url from then on.
                if (url == null || url.length() == 0) {
                    if (videoEntity != null)
                        url = videoEntity.getSutableVideoUrl();
                }
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                getHostActivity().startActivity(intent);
                break;

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            // A saved null url is skipped, which keeps the value from setUrl or the empty default.
            if (savedInstanceState.getString("url", null) != null)
                url = savedInstanceState.getString("url");

            videoEntity = savedInstanceState.getParcelable("videoEntity");
            // Recovers the child saved under mContent. getFragment returns null when nothing was
            // stored under that key, as after a non-image preview.
            previewFragment = (BasePreviewFragment) getChildFragmentManager().getFragment(savedInstanceState, "mContent");
        }

        View v = inflater.inflate(R.layout.dialog_picture_preview, container);

        progress = (ProgressBar) v.findViewById(R.id.inline_progress);

        rotateCW = (ImageButton) v.findViewById(R.id.rotate_cw);
        rotateCCW = (ImageButton) v.findViewById(R.id.rotate_ccw);
        browser = (ImageButton) v.findViewById(R.id.browser);
        share = (ImageButton) v.findViewById(R.id.share);
        download = (ImageButton) v.findViewById(R.id.download);

        // Rotate and download start dimmed until a preview is committed.
        updateButtonAlpha( false);

        // A private URL is not offered to an external browser, though the share button still sends
        // it as text.
        if (mIsPrivateUrl) {
            browser.setVisibility(View.GONE);
        }

        rotateCW.setOnClickListener(this);
        rotateCCW.setOnClickListener(this);
        browser.setOnClickListener(this);
        share.setOnClickListener(this);
        download.setOnClickListener(this);

        //Apply Theme Stuff
        UberSocialApplication app = UberSocialApplication.getApp();
        // The current theme supplies each button icon and the panel background drawable.
        UberSocialTheme theme = app.getUberSocialTheme();
        ThemeHelper.applyIcon(rotateCCW, ContextCompat.getDrawable(getContext(), theme.getRotateLeftDrawable()));
        ThemeHelper.applyIcon(rotateCW, ContextCompat.getDrawable(getContext(), theme.getRotateRightDrawable()));
        ThemeHelper.applyIcon(share, ContextCompat.getDrawable(getContext(), theme.getShareMediaDrawable()));
        ThemeHelper.applyIcon(download, ContextCompat.getDrawable(getContext(), theme.getDownloadMediaDrawable()));
        ThemeHelper.applyIcon(browser, ContextCompat.getDrawable(getContext(), theme.getBrowseMediaDrawable()));

        View previewPanel = v.findViewById(R.id.preview_panel);
        previewPanel.setBackground(ContextCompat.getDrawable(getContext(), theme.getPreviewPanelBgDrawable()));
        return v;
    }

    @Override
    public void onPreviewLoadFinished(BasePreviewFragment target, String path) {
        if(target instanceof ImageInlinePreviewFragment)
            localPath = path;
        hideProgressBar();
    }

    @Override
    public void onResume() {
        super.onResume();

        //check if we asked we asked for permissions
        if(permissionRequested){
            //check permission results
            if (ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(getHostActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                // permission granted
                GlideTools.downloadMedia(getActivity(),localPath);
            }
        }
        permissionRequested = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("url", url);
        outState.putParcelable("videoEntity",videoEntity);
        if(previewFragment instanceof ImageInlinePreviewFragment){
            this.getChildFragmentManager().putFragment(outState, "mContent", previewFragment);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
        application = (UberSocialApplication) getHostActivity().getApplication();
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.0f;
        params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        window.setAttributes(params);
        mHandler = new Handler();

        // This early return also skips the entry animation and the back-key handler below.
        if ((url == null || url.length() == 0) && videoEntity == null)
            return;

        if (progress == null) {
            return;
        }

        if (videoEntity == null) {
            handleUrl(url);
        } else {
            // A stored entity skips URL resolution. The spinner shown here is hidden when the
            // child calls onPreviewLoadFinished.
            progress.setVisibility(View.VISIBLE);
            previewFragment = VideoPreviewFragment.instantiateTransparent(getActivity(),
                    "video" + System.currentTimeMillis(), PicturePreviewDialogFragment.this);
            ((VideoPreviewFragment)previewFragment).setMediaEntity(videoEntity);
            FragmentManager fm = PicturePreviewDialogFragment.this.getChildFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.preview_fragment, previewFragment);
            ft.commitAllowingStateLoss();
        }
        if (showAnimation) {
            // Entry animation
            View view = window.getDecorView();
            view.setScaleX(0f);
            view.setScaleY(0f);

            Interpolator interpolator = new FastOutSlowInInterpolator();

            // Width grows over 275 ms with no delay. Height starts 25 ms later and lasts 350 ms,
            // so the window opens wide first and finishes at about 375 ms.
            ViewCompat.animate(view)
                    .scaleX(1f)
                    .setDuration(275)
                    .setStartDelay(0)
                    .setInterpolator(interpolator)
                    .start();

            ViewCompat.animate(view)
                    .scaleY(1f)
                    .setDuration(275 + 75)
                    .setStartDelay(50 / 2)
                    .setInterpolator(interpolator)
                    .start();
            // With the animation on, back runs the exit animation. Returning true consumes the key
            // so the dialog's default close does not also happen.
            getDialog().setOnKeyListener(new Dialog.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        PicturePreviewDialogFragment.this.exitAnimation();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Must be called before onStart reads url. instantiate does this.
     */
    public void setUrl(String url) {
        this.url = url;
    }

    public void setVideoEntity(VideoEntity videoEntity) {
        // A non-null entity takes precedence over url in onStart.
        this.videoEntity = videoEntity;
    }

    public void setItsAVideoUrl(boolean itsAVideoUrl) {
        this.mItsAVideoUrl = itsAVideoUrl;
    }

    private void hideProgressBar() {
        // progress is assigned in onCreateView, so this needs the view to exist.
        progress.setVisibility(View.GONE);
    }
}
