/*
 * Builds a full-width card with the card background color that holds an empty horizontally
 * centering LinearLayout, exposed through getAdviewContainer for callers to fill, plus a separator
 * line along the bottom. Every constructor calls init, so the container exists once construction
 * finishes.
 */
package com.calldorado.android.ui.CardList;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.calldorado.android.XMLAttributes;
import com.calldorado.util.ViewUtils;

public class BannerCardViewSimple extends FrameLayout {

  private LinearLayout adviewContainer;

  public LinearLayout getAdviewContainer() {
    return adviewContainer;
  }

  public BannerCardViewSimple(Context context) {
    super(context);
    init(context);
  }

  // for the xml layout
  public BannerCardViewSimple(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public BannerCardViewSimple(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    init(context);
  }

  @TargetApi(21)
  public BannerCardViewSimple(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    init(context);
  }

  /**
   * init is public; a second call would add another container and separator and repoint the field
   * at the new container.
   */
  public void init(Context context) {

    setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    setBackgroundColor(XMLAttributes.getInstance(context).getCardBackgroundColor());

    adviewContainer = new LinearLayout(context);

    // Whatever is later added to the container is centered horizontally across the card width.
    adviewContainer.setGravity(Gravity.CENTER_HORIZONTAL);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
            android.view.ViewGroup.LayoutParams.WRAP_CONTENT);


    //Separator line below
    View separator = new View(getContext());
    LayoutParams separatorLayoutParams = new LayoutParams(
            LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(
            XMLAttributes.getInstance(getContext()).getCardSeparatorHeight(), getContext()));

    // With BOTTOM gravity in this FrameLayout, the separator overlays the lower edge of the
    // container and is drawn over it because it is added last.
    separatorLayoutParams.gravity = Gravity.BOTTOM;
    separator.setLayoutParams(separatorLayoutParams);
    separator.setBackgroundColor(XMLAttributes.getInstance(getContext()).getCardSeparatorColor());

    addView(adviewContainer,layoutParams);
    addView(separator,separatorLayoutParams);
  }


}
