/*
 * Plays a video stream from a URL in a full-size frame, with an image overlay for startup and
 * another for errors. The constructor reads both indicator drawables from the Webcam style
 * attributes and stacks a VideoView, the startup image and a hidden error image as children. It
 * then opens the URI and starts playback, optionally with a MediaController anchored to this
 * frame. Player callbacks switch the overlays: when the stream is prepared both images are hidden,
 * and on an error the startup image is hidden and the error image shown.
 */
package com.dalrovia.droidcontrol.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dalrovia.aycontrol.R;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every constructor requires a url, so none has only the standard signatures that layout inflation
 * uses; the lint check for that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class VideoStreamWidget extends FrameLayout {

    private static final Logger LOG = LoggerFactory.getLogger("VideoStreamWidget");

    private final ImageView errorView;
    private final ImageView startupView;

    public VideoStreamWidget(Context context, String url) {
        this(context, null, url);
    }

    public VideoStreamWidget(Context context, AttributeSet attributeSet, String url) {
        // Uses the styleWidgetWebcam theme attribute as the default style and creates no
        // controller.
        this(context, attributeSet, R.attr.styleWidgetWebcam, url, false);
    }

    @SuppressWarnings("deprecation")
    public VideoStreamWidget(Context context, AttributeSet attributeSet, int defStyle, String url, boolean showController) {
        // Only the context goes to FrameLayout; the attribute set and style are used just for the
        // styled-attribute lookup below.
        super(context);

        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.Webcam, defStyle, 0);

        int startupIndicatorId = a.getResourceId(R.styleable.Webcam_webcamStartupIndicator, 0);
        int errorIndicatorId = a.getResourceId(R.styleable.Webcam_webcamErrorConnectingIndicator, 0);

        // The TypedArray is returned to the pool once both ids are read and must not be touched
        // afterwards.
        a.recycle();

        setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        Drawable background = getBackground();

        // The setBackground call is kept in an @TargetApi(16) helper so it runs only behind this
        // SDK check.
        if ((background != null) && (Build.VERSION.SDK_INT >= 16)) {
            setBackgroundJellyBean(background);
        }

        VideoView videoView = new VideoView(context);
        SurfaceHolder holder = videoView.getHolder();

        // Together with the TRANSPARENT pixel format, the surface sits above the window and shows
        // through wherever no video is drawn.
        videoView.setZOrderOnTop(true);
        holder.setFormat(PixelFormat.TRANSPARENT);

        videoView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        addView(videoView);

        if (showController) {
            MediaController mc = new MediaController(context);

            // The controller positions itself relative to this whole frame rather than the
            // VideoView.
            mc.setAnchorView(this);
            mc.setMediaPlayer(videoView);

            videoView.setMediaController(mc);
        }

        // FrameLayout draws later children after earlier ones, so the startup image is added after
        // the video and the error image last.
        startupView = new ImageView(context);

        startupView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        startupView.setScaleType(ScaleType.CENTER);
        startupView.setImageDrawable(context.getResources().getDrawable(startupIndicatorId));

        addView(startupView);

        errorView = new ImageView(context);

        errorView.setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.CENTER));

        errorView.setScaleType(ScaleType.CENTER);
        errorView.setImageDrawable(context.getResources().getDrawable(errorIndicatorId));
        // The error image stays GONE until onError calls showErrorView.
        errorView.setVisibility(View.GONE);

        addView(errorView);

        Uri uri = Uri.parse(url);
        // Only the part after the last '@' is logged, so credentials in the URI stay out of the log
        String[] split = uri.toString().split("@");

        LOG.debug("Opening video stream from URI {}", split[split.length - 1]);

        videoView.setVideoURI(uri);
        videoView.start();

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                LOG.trace("Video prepared");

                // A prepared stream no longer needs either indicator, so both are hidden.
                hideOverlays();
            }

        });

        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                LOG.debug("Loading video complete");
            }

        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {

            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                LOG.warn("Error while loading video: {} {}", what, extra);

                showErrorView();

                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the OnCompletionListener for it.
                return true;
            }

        });

    }

    @TargetApi(16)
    private void setBackgroundJellyBean(Drawable drawable) {
        setBackground(drawable);
    }

    private void hideOverlays() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }

        if (startupView != null) {
            startupView.setVisibility(View.GONE);
        }
    }

    /**
     * Protected, so subclasses can also switch to the error state; the startup image is hidden
     * first so only the error image covers the video.
     */
    protected void showErrorView() {
        if (startupView != null) {
            startupView.setVisibility(View.GONE);
        }

        if (errorView != null) {
            errorView.setVisibility(View.VISIBLE);
        }
    }

}
