/*
 * Holds the data for one card (title, body text, integer type, bitmaps, rating text, selection
 * flag, and a listener with its position) and builds small view containers for it on demand.
 * applyTypeIcon and setReengagementIcon fill the icon container, applyTypeBadge fills the badge
 * container, and buildLeadingIcon and buildTrailingIcon fill the side containers. Each builder
 * creates a new FrameLayout and replaces the previous field value, so a container getter returns
 * null until its builder has run. The card type chosen at construction or through setType decides
 * which icon and badge the switch statements pick.
 */
package com.calldorado.android.ui.CardList;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.ui.views.SvgFontView;
import com.calldorado.util.ViewUtils;

/**
 * Generic card list item data structure.
 */
public final class CardListItem {

  /**
   * This view is only stored and returned here; callers decide what it holds.
   */
  private View contentView;


  private int position;
  private boolean hasBanner;
  private Bitmap icon, bannerImage;
  private String title, bodyText;
  private int type;

  /**
   * These containers stay null until the matching build or apply method runs, and each later run
   * replaces the previous instance.
   */
  private FrameLayout iconContainer = null;
  private FrameLayout badgeContainer = null;
  private LinearLayout textContainer = null;

  private String ratingText;
  private int rating = -1;

  private boolean selected = false;

  private CardListItemListener listener;

  public CardListItemListener getListener() {
    return listener;
  }

  public int getPosition() {
    return position;
  }

  private FrameLayout leadingContainer = null;
  private FrameLayout trailingContainer = null;

  /**
   * The listener and position are set only together here; getPosition returns 0 until this has
   * been called.
   */
  public void setListener(CardListItemListener listener, int position) {
    this.listener = listener;
    this.position = position;
  }

  public View getContentView() {return contentView;}

  public void setContentView(View contentView) {this.contentView = contentView;}

  /**
   * Interface for listening to ui interactions with the cards.
   */
  public interface CardListItemListener {

    void onItemClick(CardListItem clickedItem);

    void onActionClick(CardListItem item);
  }

  public boolean isSelected() {
    return selected;
  }

  public void setSelected(boolean selected) {
    this.selected = selected;
  }

  /**
   * Every field keeps its default value; type 0 falls to the default branch of both switches, so
   * no icon or badge is built for it.
   */
  public CardListItem() {}

  /**
   * @param title    The title of the card
   * @param bodyText The text of the card
   * @param type     The card type
   */
  public CardListItem(final String title, final String bodyText, final int type) {
    this.title = title;
    this.bodyText = bodyText;
    this.type = type;
  }

  //Returns null if not set
  public String getTitle() {
    return title;
  }

  public String getBodyText() {
    return bodyText;
  }

  public int getType() {
    return type;
  }

  /**
   * Sets the icon for the card
   *
   * @param bitmap the bitmap image
   */
  public void setIcon(final Bitmap bitmap) {
    icon = bitmap;
  }

  public void setTitle(final String title) {
    this.title = title;
  }


  public void setType(int type) {
    this.type = type;
  }

  /**
   * The flag is stored as hasBanner and is read only by toString.
   */
  public void setHasBanner(boolean parCdoInSdk) {
    this.hasBanner = parCdoInSdk;
  }

  public void setBannerImage(Bitmap bannerImage) {
    this.bannerImage = bannerImage;
  }

  public FrameLayout getIconContainer() {
    return iconContainer;
  }

  public FrameLayout getBadgeContainer() {
    return badgeContainer;
  }

  public LinearLayout getTextContainer() {
    return textContainer;
  }


  public void setRatingText(String ratingText) {
    this.ratingText = ratingText;
  }

  public String getRatingText() {
    return ratingText;
  }


  public FrameLayout getLeadingContainer() {
    return leadingContainer;
  }

  public FrameLayout getTrailingContainer() {
    return trailingContainer;
  }

  /**
   * Bitmaps appear through their own toString, so the output identifies the objects, not their
   * pixels.
   */
  @Override
  public String toString() {
    return "CardListItem{" +
        "icon=" + icon +
        ", title='" + title + '\'' +
        ", bodyText='" + bodyText + '\'' +
        ", type=" + type +
        ", hasBanner=" + hasBanner +
        ", bannerImage=" + bannerImage +
        ", rating=" + rating +
        '}';
  }

  /**
   * Int-based enumeration of item kinds.
   */
  public static final class ItemKind {

    public static final int ONE = 1;
    public static final int TWO = 2;

    public static final int THREE = 3;

    private static final int[] VALUES = new int[]{
        ItemKind.ONE,
        ItemKind.TWO,
        ItemKind.THREE
    };

    /**
     * Returns a copy so callers cannot change the shared VALUES array.
     */
    public static int[] values() {
      return VALUES.clone();
    }

    protected ItemKind() {
    }
  }

  /**
   * Maps the type code to a drawable through buildIconLayout. Codes 360, 380 and any unlisted
   * value leave iconContainer unchanged, so it keeps an earlier container or stays null. Code 440
   * builds a gradient circle holding a glyph instead of using a drawable.
   */
  public void applyTypeIcon(Context context) {
    switch (getType()) {
      case 300:
        buildIconLayout(context, R.drawable.cdo_ic_call_summary);
        break;
      case 310:
        buildIconLayout(context, R.drawable.cdo_ic_weather);
        break;
      case 320:
        buildIconLayout(context, R.drawable.cdo_ic_map);
        break;
      case 340:
        buildIconLayout(context, R.drawable.cdo_ic_email);
        break;
      case 350:
        buildIconLayout(context, R.drawable.cdo_ic_business);
        break;
      case 360:
        break;
      case 370:
        buildIconLayout(context, R.drawable.cdo_ic_warn);
        break;
      case 380:
        break;
      case 390:
        buildIconLayout(context, R.drawable.cdo_ic_help);
        break;
      case 400:
        buildIconLayout(context, R.drawable.cdo_ic_re_arrow);
        break;
      case 430:
        buildIconLayout(context, R.drawable.cdo_ic_greetings);
        break;
      // Builds a white glyph inside a RelativeLayout whose background is a two-color gradient
      // running from top-left to bottom-right. A 50dp radius on all eight corner values rounds
      // that background.
      case 440: {
        DebugLog.d("CardListItem", "setIconLargeCenterSmall()     iconResource = " + "\ue904");
        FrameLayout wrapper = new FrameLayout(context);
        FrameLayout.LayoutParams circleLayoutParams
            = new FrameLayout.LayoutParams(
            (int) Math
                .ceil(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                        context.getResources().getDisplayMetrics())),
            (int) Math
                .ceil(
                    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                        context.getResources().getDisplayMetrics())));
        int padding = ViewUtils.dpToPx(5, context);
        LinearLayout.LayoutParams centerLayoutParams = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        centerLayoutParams.gravity = Gravity.CENTER;

        SvgFontView iconView = new SvgFontView(context);
        iconView.setTextColor(Color.WHITE);
        iconView.setSize(40);
        iconView.setPadding(padding, padding, padding, padding);
        iconView.setGravity(Gravity.CENTER);
        iconView.setIcon("\ue904");

        int radius = ViewUtils.dpToPx(50, context);
        GradientDrawable circle = new GradientDrawable(GradientDrawable.Orientation.TL_BR,
            new int[]{Color.parseColor("#C5F2B5"), Color.parseColor("#5CEC27")});
        float[] cornerRadii = new float[]{
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius,
            radius
        };
        circle.setCornerRadii(cornerRadii);

        RelativeLayout circleLayout = new RelativeLayout(context);
        circleLayoutParams.gravity = Gravity.CENTER;
        circleLayout.setLayoutParams(circleLayoutParams);
        //noinspection deprecation
        circleLayout.setBackgroundDrawable(circle);
        circleLayout.addView(iconView);
        wrapper.addView(circleLayout, centerLayoutParams);
        iconContainer = wrapper;
        break;
      }
      case 450:
        buildIconLayout(context, R.drawable.cdo_ic_rate);
        break;
      case 460:
        buildIconLayout(context, R.drawable.cdo_ic_search);
        break;
      case 490:
        buildIconLayout(context, R.drawable.cdo_ic_news);
        break;
      case 510:
        buildIconLayout(context, R.drawable.cdo_ic_historical_facts);
        break;
      case 670:
        buildIconLayout(context, R.drawable.cdo_ic_favourite);
        break;
      default:
        break;
    }
  }

  /**
   * Codes 670 and 350 share one glyph and color, and 510 has its own; any other code leaves
   * badgeContainer unchanged.
   */
  public void applyTypeBadge(Context context) {
    switch (getType()) {
      case 670:
      case 350:
        buildBadge(context, "\ue91e", "#3cb878");
        break;
      case 510:
        buildBadge(context, "\ue92b", "#3b5f99");
        break;
      default:
        break;
    }
  }

  /**
   * -1 is the value that means "no drawable": it gives a 30dp gray glyph rotated 180 degrees, with
   * 7dp padding on the left, top and bottom but none on the right. Any other value gives a 50dp
   * ImageView showing that resource. Sizes are ceil(dp × density); for example, 50dp at density
   * 2.0 is 100px and 30dp at 1.5 is 45px. A null context gives 0px sizes through the ternaries.
   */
  private void buildIconLayout(Context context, int iconResource) {
    DebugLog.d("CardListItem", "setIconLargeCenterSmall()     iconResource = " + iconResource);
    FrameLayout wrapper = new FrameLayout(context);


    int dp = iconResource == -1 ? 30 : 50;
    //Icon / image size
    FrameLayout.LayoutParams wrapperLayoutParams
        = new FrameLayout.LayoutParams(
        context != null ? (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics())) : 0,
        context != null ? (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                    context.getResources().getDisplayMetrics())) : 0);

    View icon;
    if (iconResource == -1) {
      icon = new SvgFontView(context, "\ue924");
      ((SvgFontView) icon).setColor(Color.GRAY);
      int paddingInt = context != null ? (int) Math
          .ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7,
              context.getResources().getDisplayMetrics())) : 0;
      wrapper.setPadding(paddingInt, paddingInt, 0, paddingInt);
      icon.setRotation(180);
    } else {
      icon = new ImageView(context);
      ((ImageView) icon).setImageResource(iconResource);
    }

    icon.setLayoutParams(wrapperLayoutParams);
    wrapper.addView(icon);
    iconContainer = wrapper;
  }

  /**
   * Only type 3 produces -1 and therefore the glyph path; every other listed type and the default
   * case select a drawable, with the default using the arrow. The icon string is only logged,
   * because buildIconLayout receives just the resource id.
   */
  public void setReengagementIcon(Context context, int type) {
    String icon = "\ue911";
    int iconResource = -1;
    switch (type) {
      case 2:
        iconResource = R.drawable.cdo_ic_re_crown;
        icon = "\ue901";
        break;
      case 4:
        iconResource = R.drawable.cdo_ic_re_note;
        icon = "\ue912";
        break;
      case 6:
        iconResource = R.drawable.cdo_ic_re_pen;
        icon = "\ue913";
        break;
      case 1:
        iconResource = R.drawable.cdo_ic_re_brush;
        icon = "\ue914";
        break;
      case 5:
        iconResource = R.drawable.cdo_ic_re_paw;
        icon = "\ue915";
        break;
      case 7:
        iconResource = R.drawable.cdo_ic_re_trophy;
        icon = "\ue916";
        break;
      case 3:
        iconResource = -1;
        icon = "\ue911";
        break;
      case 9:
        iconResource = R.drawable.cdo_ic_re_weather;
        icon = "\ue911";
        break;
      case 8:
        iconResource = R.drawable.cdo_ic_re_star;
        icon = "\ue907";
        break;
      case 10:
        iconResource = R.drawable.cdo_ic_re_arrow;
        icon = "\ue917";
        break;

      default:
        iconResource = R.drawable.cdo_ic_re_arrow;
        icon = "\ue911";
        break;
    }
    DebugLog.d("CardListItem", "Set reengagement icon:     iconResource = " + icon);
    buildIconLayout(context, iconResource);
  }

  /**
   * Builds a 30dp glyph in the given color; Color.parseColor throws IllegalArgumentException if
   * the color string cannot be parsed.
   */
  private void buildBadge(Context context, String icon, String color) {
    FrameLayout wrapper = new FrameLayout(context);
    FrameLayout.LayoutParams wrapperLayoutParams
        = new FrameLayout.LayoutParams(
        context != null ? (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics())) : 0,
        context != null ? (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics())) : 0);

    SvgFontView icon2 = new SvgFontView(context);
    icon2.setSize(30);
    icon2.setGravity(Gravity.CENTER);
    icon2.setIcon(icon);
    icon2.setColor(Color.parseColor(color));
    wrapper.addView(icon2, wrapperLayoutParams);
    badgeContainer = wrapper;
  }


  /**
   * Unlike buildBadge, this method calls context.getResources() with no null check, so the context
   * must be non-null. The glyph is always black and 30dp.
   */
  public void buildLeadingIcon(Context context, String icon) {
    FrameLayout wrapper = new FrameLayout(context);
    FrameLayout.LayoutParams wrapperLayoutParams
        = new FrameLayout.LayoutParams(
        (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics())),
        (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics())));

    SvgFontView icon2 = new SvgFontView(context);
    icon2.setSize(30);
    icon2.setGravity(Gravity.CENTER);
    icon2.setIcon(icon);
    icon2.setColor(Color.BLACK);
    wrapper.addView(icon2, wrapperLayoutParams);
    leadingContainer = wrapper;
  }

  /**
   * Works the same way as buildLeadingIcon but stores the result in trailingContainer; the context
   * must also be non-null here.
   */
  public void buildTrailingIcon(Context context, String icon) {
    FrameLayout wrapper = new FrameLayout(context);
    FrameLayout.LayoutParams wrapperLayoutParams
        = new FrameLayout.LayoutParams(
        (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics())),
        (int) Math
            .ceil(
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30,
                    context.getResources().getDisplayMetrics())));

    SvgFontView icon2 = new SvgFontView(context);
    icon2.setSize(30);
    icon2.setGravity(Gravity.CENTER);
    icon2.setIcon(icon);
    icon2.setColor(Color.BLACK);
    wrapper.addView(icon2, wrapperLayoutParams);
    trailingContainer = wrapper;
  }

}
