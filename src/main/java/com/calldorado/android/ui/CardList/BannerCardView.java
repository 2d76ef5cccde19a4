/*
 * Builds, entirely in code, a full-width banner card: a fixed-height RelativeLayout with an image
 * on the left, a bordered button on the right with a small text above it, and between them a
 * vertical column of title, description and rating bar, plus a separator line at the bottom edge.
 * Every constructor ends in init, so all child views exist as soon as the object is created.
 * Callers fill in the content afterwards through the getters. Colors and sizes come from
 * XMLAttributes.getInstance, and installButtonShape is static so other code can reuse the button
 * border.
 */
package com.calldorado.android.ui.CardList;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ui.views.CustomRatingBar;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.ViewUtils;

public class BannerCardView extends FrameLayout {

  private Context context;
  /**
   * Each view field is created once in init and handed out unchanged by its getter; callers set
   * images, text and rating on these instances.
   */
  private ImageView bannerImageView;
  private TextView bannerTitleTextView;
  private TextView bannerDescriptionTextView;
  private CustomRatingBar bannerRatingBar;
  private Button bannerInstallButton;
  private TextView bannerSponsoredTextView;

  public BannerCardView(Context context) {
    super(context);
    init(context);
  }

  // for the xml layout
  public BannerCardView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BannerCardView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @TargetApi(21)
  public BannerCardView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  /**
   * Order matters here: the image and the button get generated ids and are added before the
   * sponsored text and the middle column, because their RIGHT_OF, LEFT_OF and ABOVE rules name
   * those ids, and an id must be set before it is passed to addRule.
   */
  private void init(final Context context) {

    // These are the card's own params; a parent that adds this view with other params replaces
    // them.
    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

    RelativeLayout topRelativeLayout = new RelativeLayout(context);
    // The row height comes from the banner-height attribute, and the image, button and column are
    // all vertically centered within that height.
    FrameLayout.LayoutParams mTopLayoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        ViewUtils.dpToPx(XMLAttributes.getInstance(context).getBannerHeight(), context));

    topRelativeLayout.setLayoutParams(mTopLayoutParams);
    int padding = ViewUtils.dpToPx(15, context.getApplicationContext());
    topRelativeLayout.setPadding(padding, 0, padding, 0);

    bannerImageView = new ImageView(context);
    ViewUtils.setGeneratedId(bannerImageView);

    RelativeLayout.LayoutParams imageViewlayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    imageViewlayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    bannerImageView.setLayoutParams(imageViewlayoutParams);

    topRelativeLayout.addView(bannerImageView);

    bannerInstallButton = new Button(context);
    ViewUtils.setGeneratedId(bannerInstallButton);
    // Both pairs are cleared because View.setMinimumWidth/Height and TextView.setMinWidth/Height
    // are separate constraints. With all four at zero, the button's size comes from its text plus
    // the 12dp by 3dp padding set below.
    bannerInstallButton.setMinimumWidth(0);
    bannerInstallButton.setMinimumHeight(0);
    bannerInstallButton.setMinWidth(0);
    bannerInstallButton.setMinHeight(0);
    // setAllCaps exists only from API 14, so older devices keep the default text casing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
      bannerInstallButton.setAllCaps(false);
    }
    bannerInstallButton.setGravity(Gravity.CENTER);
    bannerInstallButton
        .setTextColor(XMLAttributes.getInstance(context.getApplicationContext()).getBannerButtonTextColor());
    bannerInstallButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

    int padding2 = ViewUtils.dpToPx(12, getContext());
    int padding2v = ViewUtils.dpToPx(3, getContext());
    bannerInstallButton.setPadding(padding2, padding2v, padding2, padding2v);
    // setBackground needs API 16, so older devices use the deprecated setter; each branch builds
    // its own new drawable.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      bannerInstallButton.setBackground(installButtonShape(context));
    } else {
      //noinspection deprecation
      bannerInstallButton.setBackgroundDrawable(installButtonShape(context));
    }

    RelativeLayout.LayoutParams buttonLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    // The button is pinned to the right edge and centered vertically, which is the anchor that the
    // sponsored text and the middle column are placed against.
    buttonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    buttonLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
    bannerInstallButton.setLayoutParams(buttonLayoutParams);

    topRelativeLayout.addView(bannerInstallButton);

    bannerSponsoredTextView = new TextView(context);
    bannerSponsoredTextView.setTextColor(XMLAttributes.getInstance(context).getBannerSponsoredTextColor());
    bannerSponsoredTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);

    RelativeLayout.LayoutParams sponsoredTextViewLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
    sponsoredTextViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    // The sponsored label sits right-aligned directly above the button with a 5dp gap, so it ends
    // up in the upper part of the row.
    sponsoredTextViewLayoutParams.addRule(RelativeLayout.ABOVE, bannerInstallButton.getId());
    sponsoredTextViewLayoutParams
        .setMargins(0, 0, 0, ViewUtils.dpToPx(5, context));
    bannerSponsoredTextView.setLayoutParams(sponsoredTextViewLayoutParams);

    topRelativeLayout.addView(bannerSponsoredTextView);

    LinearLayout bannerLayout = new LinearLayout(context);
    bannerLayout.setOrientation(LinearLayout.VERTICAL);
    bannerLayout.setGravity(Gravity.CENTER_VERTICAL);
    // MATCH_PARENT together with RIGHT_OF the image and LEFT_OF the button makes the column fill
    // exactly the space between them, less 10dp on each side. Its children stack vertically and
    // are centered as a group.
    RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    bannerLayoutParams.addRule(RelativeLayout.RIGHT_OF, bannerImageView.getId());
    bannerLayoutParams.addRule(RelativeLayout.LEFT_OF, bannerInstallButton.getId());
    bannerLayoutParams.setMargins(ViewUtils.dpToPx(10, context), 0,
        ViewUtils.dpToPx(10, context), 0);
    bannerLayout.setLayoutParams(bannerLayoutParams);

    bannerTitleTextView = new TextView(context);
    bannerTitleTextView.setTextColor(XMLAttributes.getInstance(context).getBannerTitleTextColor());
    bannerTitleTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
    LinearLayout.LayoutParams titleTextViewLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    titleTextViewLayoutParams.setMargins(0, 0, 0, ViewUtils.dpToPx(2, context));
    bannerTitleTextView.setLayoutParams(titleTextViewLayoutParams);

    bannerLayout.addView(bannerTitleTextView);

    bannerDescriptionTextView = new TextView(context);
    bannerDescriptionTextView
        .setTextColor(XMLAttributes.getInstance(context).getBannerDescriptionTextColor());
    bannerDescriptionTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
    bannerDescriptionTextView.setEllipsize(TextUtils.TruncateAt.END);
    LinearLayout.LayoutParams descriptionTextViewLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    bannerDescriptionTextView.setLayoutParams(descriptionTextViewLayoutParams);

    bannerLayout.addView(bannerDescriptionTextView);

    bannerRatingBar = new CustomRatingBar(context);

    LinearLayout.LayoutParams ratingBarLayoutParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    ratingBarLayoutParams.setMargins(0, ViewUtils.dpToPx(3, context), 0, 0);
    bannerRatingBar.setLayoutParams(ratingBarLayoutParams);
    bannerRatingBar.setPadding(ViewUtils.dpToPx(-1, context), 0, 0, 0);
    bannerRatingBar.setStarPadding(ViewUtils.dpToPx(1, context));

    // A single SvgFontView is rendered twice: first with the on color for the filled star, then
    // recolored and rendered again for the empty star. The first render must happen before the
    // color change, or both images would use the off color.
    SvgFontView starViewOn = new SvgFontView(context, "\ue907");
    starViewOn.setColor(XMLAttributes.getInstance(context).getRatingStarOnColor());
    starViewOn.setSize(12);
    bannerRatingBar.setStarOnResource(ViewUtils.renderSvgFontView(context, starViewOn));
    starViewOn.setColor(XMLAttributes.getInstance(context).getRatingStarOffColor());
    bannerRatingBar.setStarOffResource(ViewUtils.renderSvgFontView(context, starViewOn));
    // setupStars comes after every star setting, so any new star option has to be set before that
    // call.
    bannerRatingBar.setOnlyForDisplay(true);
    bannerRatingBar.setHalfStars(false);
    bannerRatingBar.setupStars();

    bannerLayout.addView(bannerRatingBar);

    topRelativeLayout.addView(bannerLayout);

    //Separator line below
    View separator = new View(getContext());
    // A FrameLayout stacks its children, so with BOTTOM gravity the separator overlays the bottom
    // edge of the row instead of adding height below it.
    LayoutParams separatorLayoutParams = new LayoutParams(
        LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(
        XMLAttributes.getInstance(context).getCardSeparatorHeight(), getContext()));

    separatorLayoutParams.gravity = Gravity.BOTTOM;
    separator.setLayoutParams(separatorLayoutParams);
    separator.setBackgroundColor(XMLAttributes.getInstance(context).getCardSeparatorColor());

    // The separator is added last so that it draws on top of the row's content.
    addView(topRelativeLayout);
    addView(separator);
  }

  /**
   * The getters below return the same instances built in init and never return null once
   * construction has finished.
   */
  public ImageView getBannerImageView() {
    return bannerImageView;
  }

  public TextView getBannerTitleTextView() {
    return bannerTitleTextView;
  }

  public TextView getBannerDescriptionTextView() {
    return bannerDescriptionTextView;
  }

  public CustomRatingBar getBannerRatingBar() {
    return bannerRatingBar;
  }

  public Button getBannerInstallButton() {
    return bannerInstallButton;
  }

  public TextView getBannerSponsoredTextView() {
    return bannerSponsoredTextView;
  }

  /**
   * Builds a transparent rounded rectangle with a 1dp stroke in the button stroke color and 4dp
   * corners. Each call returns a new drawable, so views never share drawable state.
   */
  public static Drawable installButtonShape(Context context) {
    GradientDrawable shape = new GradientDrawable();
    shape.setStroke(ViewUtils.dpToPx(1, context),
        XMLAttributes.getInstance(context.getApplicationContext()).getBannerButtonStrokeColor());
    shape.setColor(Color.TRANSPARENT);
    shape.setCornerRadius(ViewUtils.dpToPx(4, context));

    return shape;
  }

  /**
   * Needs at least three bitmaps: index 0 becomes the background, 1 the secondary progress and 2
   * the progress layer. The layers get the standard android ids so that a progress-style view can
   * find each layer by id.
   */
  private Drawable buildRatingBarDrawables(Bitmap[] bitmaps) {
    // layer ids: background, secondary progress and progress
    final int[] ids = new int[]{
        android.R.id.background,
        android.R.id.secondaryProgress,
        android.R.id.progress
    };
    // Eight values give the x and y radius for each of the four corners; these are raw pixels, not
    // dp.
    float[] roundedCorners = new float[]{
        5,
        5,
        5,
        5,
        5,
        5,
        5,
        5
    };
    Drawable[] layers = new Drawable[3];

    for (int i = 0; i < layers.length; i++) {
      // build a generic (rounded) rectangle
      RoundRectShape rect = new RoundRectShape(roundedCorners, null, null);
      ShapeDrawable shape = new ShapeDrawable(rect);

      // REPEAT tiles the bitmap across the width, so one star image repeats along the bar, while
      // CLAMP stretches its edge pixels vertically.
      BitmapShader s = new BitmapShader(bitmaps[i], Shader.TileMode.REPEAT,
          Shader.TileMode.CLAMP);
      shape.getPaint().setShader(s);

      // make the drawable to be clipped
      ClipDrawable clip = new ClipDrawable(shape, Gravity.LEFT,
          ClipDrawable.HORIZONTAL);

      if (i == 0) { // the background layer is not clipped
        layers[0] = shape;
      } else {
        layers[i] = clip;
      }
    }

    LayerDrawable layerDrawable = new LayerDrawable(layers);
    for (int i = 0; i < layers.length; i++) {
      layerDrawable.setId(i, ids[i]);
    }
    return layerDrawable;
  }

  private ShapeDrawable applyBackground() {
    ShapeDrawable background = new ShapeDrawable();
    background.getPaint().setStyle(Paint.Style.FILL);
    background.getPaint().setColor(Color.TRANSPARENT);

    background.getPaint().setStyle(Paint.Style.STROKE);
    background.getPaint().setStrokeWidth(1);
    background.getPaint().setColor(Color.RED);
    return null;
  }

}
