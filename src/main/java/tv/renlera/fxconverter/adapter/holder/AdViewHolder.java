/*
 * Row holder for a native ad in a list that can show either an AdMob ad or a Facebook Audience
 * Network ad from one layout. Both ad groups sit in the row; bindAdmob and bindFacebook each show
 * their own group and hide the other, so one holder can be reused for either network. hideAds
 * hides both groups. Each group's more button opens the ad-removal dialog.
 */
package tv.renlera.fxconverter.adapter.holder;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAdLayout;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import java.util.ArrayList;
import java.util.List;

import tv.renlera.fxconverter.R;
import tv.renlera.fxconverter.fragment.dialog.AdRemovalDialog;
import tv.renlera.fxconverter.util.DisplayUtil;

public class AdViewHolder extends RecyclerView.ViewHolder {
    /**
     * Facebook views; fbNativeAdLayout is the container passed to the ad both for its options view
     * and for interaction registration.
     */
    @BindView(R.id.fbNativeAdLayout)
    public NativeAdLayout fbNativeAdLayout;
    @BindView(R.id.fbChoicesLayout)
    public LinearLayout groupChoices;
    @BindView(R.id.fbMediaView)
    public MediaView mediaView;
    @BindView(R.id.fbTitleTextView)
    public TextView tvTitle;
    @BindView(R.id.fbSubtitleTextView)
    public TextView tvFbSubtitle;
    @BindView(R.id.fbActionButton)
    public Button btnCallAction;
    @BindView(R.id.fbGroupLayout)
    public RelativeLayout groupFb;
    @BindView(R.id.iv_fb_row_more)
    ImageView moreActionFb;

    /**
     * AdMob views; groupAdmob is the native ad view that the image, text and button views below
     * are registered with.
     */
    @BindView(R.id.admobNativeAdLayout)
    public UnifiedNativeAdView groupAdmob;
    @BindView(R.id.admobMediaImageView)
    public ImageView mediaAdmob;
    @BindView(R.id.admobActionButton)
    public Button btnAdmobCallAction;
    @BindView(R.id.admobTitleTextView)
    public TextView tvAdmobTitle;
    @BindView(R.id.admobSubtitleTextView)
    public TextView tvAdmobSubtitle;
    @BindView(R.id.iv_admob_row_more)
    public ImageView moreActionAdmob;

    public AdViewHolder(View itemView) {
        super(itemView);
        ButterKnife.bind(this, itemView);

        // The click handler casts the view's context to FragmentActivity, so the row must be
        // inflated with such an activity's context.
        moreActionAdmob.setOnClickListener(v -> new AdRemovalDialog().show((FragmentActivity) v.getContext()));

        moreActionFb.setOnClickListener(v -> new AdRemovalDialog().show((FragmentActivity) v.getContext()));

    }

    public void bindAdmob(final UnifiedNativeAd ad) {
        // A null ad leaves the row's visibility and contents as they were.
        if (ad == null) {
            return;
        }
        itemView.setVisibility(View.VISIBLE);

        groupFb.setVisibility(View.GONE);
        groupAdmob.setVisibility(View.VISIBLE);

        // Only the first image is used; with no images the image view keeps its current content.
        if (ad.getImages() != null && ad.getImages().size() > 0) {

            Drawable drawable = ad.getImages().get(0).getDrawable();
            // A preloaded drawable is shown directly; otherwise Glide loads the image URI, resized
            // to 90 by 63 dp converted to pixels.
            if (drawable != null) {
                mediaAdmob.setImageDrawable(drawable);
            } else {
                RequestBuilder<Drawable> requestBuilder = Glide.with(itemView.getContext()).load(ad.getImages().get(0).getUri());
                RequestOptions options = new RequestOptions()
                        .override(DisplayUtil.dpToPx(90.0F), DisplayUtil.dpToPx(63.0F));
                requestBuilder.apply(options);
                requestBuilder.into(mediaAdmob);
            }
        }

        // Set the ImageView.
        groupAdmob.setImageView(mediaAdmob);

        // Set other ad assets.
        groupAdmob.setHeadlineView(tvAdmobTitle);
        // The headline and body text are then set through the registered views, so registration
        // has to come first.
        groupAdmob.setBodyView(tvAdmobSubtitle);

        ((TextView) groupAdmob.getHeadlineView()).setText(ad.getHeadline());
        ((TextView) groupAdmob.getBodyView()).setText(ad.getBody());

        groupAdmob.setCallToActionView(btnAdmobCallAction);

        // With no action text the button is made INVISIBLE rather than GONE, so it still takes up
        // its space in the row.
        if (ad.getCallToAction() == null) {
            groupAdmob.getCallToActionView().setVisibility(View.INVISIBLE);
        } else {
            groupAdmob.getCallToActionView().setVisibility(View.VISIBLE);
            ((Button) groupAdmob.getCallToActionView()).setText(ad.getCallToAction());
        }

        // Registers the populated view with this native ad.
        groupAdmob.setNativeAd(ad);

    }

    public void bindFacebook(com.facebook.ads.NativeAd ad) {
        if (ad == null) {
            return;
        }

        // Clears any registration from an earlier binding before the views are registered again at
        // the end.
        ad.unregisterView();

        itemView.setVisibility(View.VISIBLE);

        groupFb.setVisibility(View.VISIBLE);
        groupAdmob.setVisibility(View.GONE);

        // Add the ad choices view
        if (groupChoices != null) {
            // A new options view is built on each bind and replaces whatever the choices group
            // held.
            AdOptionsView adOptionsView = new AdOptionsView(itemView.getContext(), ad, fbNativeAdLayout);
            groupChoices.removeAllViews();
            groupChoices.addView(adOptionsView, 0);
        }

        // view data binding
        if (tvTitle != null) {
            // Falls back to the headline when the ad has no advertiser name.
            if (ad.getAdvertiserName() != null) {
                tvTitle.setText(ad.getAdvertiserName());
            } else {
                tvTitle.setText(ad.getAdHeadline());
            }
        }

        if (tvFbSubtitle != null) {
            // Without body text the subtitle keeps its current text.
            if (ad.getAdBodyText() != null) {
                tvFbSubtitle.setText(ad.getAdBodyText());
            }
        }

        if (btnCallAction != null) {
            btnCallAction.setText(ad.getAdCallToAction());
        }

        List<View> clickableViews = new ArrayList<>();
        // Only the action button is registered as clickable; the media view is passed separately.
        clickableViews.add(btnCallAction);
        ad.registerViewForInteraction(fbNativeAdLayout, mediaView, clickableViews);
    }

    public void hideAds() {
        groupFb.setVisibility(View.GONE);
        groupAdmob.setVisibility(View.GONE);
    }
}
