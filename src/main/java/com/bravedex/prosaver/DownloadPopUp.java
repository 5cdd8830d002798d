/*
 * An in-layout popup that previews a bitmap with the owner's username and a caption, and offers
 * download and cancel buttons. The full constructor stores the item's data and the pull-to-refresh
 * frame, then builds the views and disables the frame while the popup is up. Both buttons run the
 * same chain of hide animations. Download also passes the stored bitmap, type, link and file name
 * to the hosting Main. The context must be a Main, because the click handlers and the hide
 * sequence cast it to one.
 */
package com.bravedex.prosaver;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;

public class DownloadPopUp extends FrameLayout {
    ScaleAnimation scaleAnimation;
    TranslateAnimation popupUpAnimation;
    ImageView previewImg;
    ImageButton downloadBtn;
    ImageButton cancelBtn;
    TextView desc;
    TextView username;
    Bitmap img;
    String filename;
    String videoLink;
    String type;
    String descTxt;
    String usernameTxt;
    PtrClassicFrameLayout frame;
    /**
     * The underscore parameters are kept as usernameTxt and descTxt. Every field must be assigned
     * before initViews runs, because it reads type, img and frame as well as the two texts.
     */
    public DownloadPopUp(Context context, String _username, String _desc, String filename, Bitmap img, String videoLink, String type, PtrClassicFrameLayout frame) {
        super(context);
        this.filename = filename;
        this.img = img;
        this.videoLink = videoLink;
        this.type = type;
        descTxt = _desc;
        usernameTxt = _username;
        this.frame = frame;
        //Inflate the view
        initViews();
    }

    public DownloadPopUp(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public DownloadPopUp(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }



    public void initViews() {
        View v;
        // The dark_theme preference picks one of two layouts. Both must contain the view ids
        // looked up below.
        if (Utils.getPrefs(getContext()).getBoolean("dark_theme", false)) {
            v = LayoutInflater.from(getContext()).inflate(R.layout.download_local_layout_d, this);
        }else {
            v = LayoutInflater.from(getContext()).inflate(R.layout.download_local_layout, this);
        }
        previewImg = (ImageView)v.findViewById(R.id.previewImg);
        downloadBtn = (ImageButton)v.findViewById(R.id.downloadBtn);
        cancelBtn = (ImageButton)v.findViewById(R.id.cancelBtn);
        desc = (TextView)v.findViewById(R.id.descText);
        username = (TextView)v.findViewById(R.id.usernameTxt);
        //Set the values for: Description, username, type
        String _type = type;
        // Only the shown label changes: "picture" is displayed as "photo", while the unchanged
        // type still goes to startDownload.
        if (_type.equals("picture")) _type = "photo";
        username.setText("@"+usernameTxt);
        // Example: descTxt "user1" with type "video" shows "user1's Instagram video".
        desc.setText(descTxt+"'s Instagram "+_type);
        previewImg.setImageBitmap(img);
        frame.setEnabled(false);
        downloadBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
               // Passing false leaves the frame disabled and isDownloadActive set after the popup
               // is removed. The download starts at once, without waiting for the animations to
               // finish.
               hidePopup(false);
                ((Main)getContext()).startDownload(img, type, videoLink, filename);
            }
        });

        cancelBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                hidePopup(true);
            }
        });
        buildAnimations();
    }

    private void buildAnimations() {
        // Shrinks a button from full size to nothing around its centre in 150 ms. fillAfter keeps
        // it at zero size afterwards instead of snapping back.
        scaleAnimation = new ScaleAnimation(1f, 0f, 1f, 0f,  Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleAnimation.setFillAfter(true);
        scaleAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        scaleAnimation.setDuration(150);

        // Slides up by the popup's own height, as measured when the animation starts.
        popupUpAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, -1f);
        popupUpAnimation.setFillAfter(true);
        popupUpAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
        popupUpAnimation.setDuration(100);

    }

    /**
     * Order: cancel shrinks, then download shrinks, then the whole popup slides up and is removed
     * from its parent. Only then, and only on cancel, is isDownloadActive cleared: a download clears
     * it when it ends.
     */
    public void hidePopup(final boolean enableSwipeAfter) {
        ((Main)getContext()).sendCancelTracker();
        // sendCancelTracker has already run at this point on both the download and the cancel
        // path. One ScaleAnimation instance is shared by both buttons. Its listener is replaced
        // inside the first end callback before it is started on downloadBtn, so each stage
        // triggers the next instead of repeating the first.
        scaleAnimation.setAnimationListener(new AnimListener() {
            @Override
            void after(Animation animation) {
                scaleAnimation.setAnimationListener(new AnimListener() {
                    @Override
                    void after(Animation animation) {
                        popupUpAnimation.setAnimationListener(new AnimListener() {
                            @Override
                            void after(Animation animation) {
                                // The popup removes itself only after it has slid out of view, so
                                // getParent must still return a ViewGroup at this point.
                                if(enableSwipeAfter)frame.setEnabled(true);
                                ((ViewGroup)getParent()).removeView(DownloadPopUp.this);
                                if(enableSwipeAfter)((Main)getContext()).isDownloadActive = false;
                            }
                        });
                        DownloadPopUp.this.startAnimation(popupUpAnimation);

                    }
                });
                downloadBtn.startAnimation(scaleAnimation);
            }
        });
        cancelBtn.startAnimation(scaleAnimation);
    }
}
