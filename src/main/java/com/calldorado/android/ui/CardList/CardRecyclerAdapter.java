/*
 * Feeds a RecyclerView with cards built from a list of CardListItem. getItemViewType returns each
 * item's type, and onCreateViewHolder uses it to pick one of two layouts; each CardViewHolder
 * looks up its child views once and applies the themed colours. onBindViewHolder then either drops
 * an item's own content view into the card or fills the generic header, body, image, badge and
 * rating slots. It also wires click handlers to the item's listener, adds side action views when
 * the client config enables them, and records the bound card by position. setCards only replaces
 * the list reference and makes no notify call.
 */
package com.calldorado.android.ui.CardList;

import android.app.Activity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.calldorado.analytics.StatsReceiver;
import com.calldorado.android.CalldoradoApplication;
import com.calldorado.android.ClientConfig;
import com.calldorado.android.DebugLog;
import com.calldorado.android.R;
import com.calldorado.android.XMLAttributes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public final class CardRecyclerAdapter extends RecyclerView.Adapter {
    /**
     * Card view last bound at each adapter position, written at the end of onBindViewHolder.
     */
    private Map<Integer, CardView> cardHolderMap;
    /**
     * Backing list; RecyclerView positions index straight into it, so its size and order must
     * match what the RecyclerView was last told.
     */
    private ArrayList<CardListItem> cards;
    Activity activity;
    /**
     * Fetched once in the constructor; binding writes the current type of a self-contained card
     * into it, and the catch block reads that value back for its log line.
     */
    private ClientConfig clientConfig;
    
    /**
     * Keeps references to one inflated card's child views so binding does not search the tree
     * again; background and text colours come from XMLAttributes here, so they are set once per
     * holder, not on every bind.
     */
    public static final class CardViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView headerText;
        TextView bodyText;
        FrameLayout largeImageLayout;
        FrameLayout smallImageLayout;
        FrameLayout ratingLayout;
        LinearLayout textLayout;
        FrameLayout leftAction, rightAction;

        public CardViewHolder(CardView itemView, Activity activity) {
            super(itemView);
            cardView = itemView;
            headerText = (TextView) itemView
                    .findViewById(R.id.card_listitem_tvheader);
            bodyText = (TextView) itemView.findViewById(R.id.card_listitem_tvbody);
            largeImageLayout = (FrameLayout) itemView.findViewById(R.id.card_listitem_imagelarge);
            smallImageLayout = (FrameLayout) itemView.findViewById(R.id.card_listitem_imagesmall);
            ratingLayout = (FrameLayout) itemView.findViewById(R.id.card_listitem_ratinglayout);
            textLayout = (LinearLayout) itemView.findViewById(R.id.card_listitem_textlayout);
            leftAction = (FrameLayout) itemView.findViewById(R.id.action_left);
            rightAction = (FrameLayout) itemView.findViewById(R.id.action_right);

            cardView.setCardBackgroundColor(XMLAttributes.getInstance(activity)
                    .getCardBackgroundColor());

            headerText.setTextColor(XMLAttributes.getInstance(activity)
                    .getCardHeaderTextColor());
            bodyText.setTextColor(XMLAttributes.getInstance(activity)
                    .getCardBodyTextColor());

        }

    }

    /**
     * True when the item at pos has a leading or a trailing action view; pos must be a valid index
     * into cards.
     */
    public final boolean hasActionViews(int pos) {
        return cards.get(pos).getLeadingContainer() != null || cards.get(pos).getTrailingContainer() != null;
    }

    /**
     * Returns the card type as the item id, so items with equal types report equal ids.
     */
    @Override
    public final long getItemId(int position) {
        return cards.get(position).getType();
    }

    /**
     * The type drives the layout choice in onCreateViewHolder, and RecyclerView only reuses a
     * holder for a position with the same view type, so type-specific settings such as the 510
     * line limit stay with holders of that type.
     */
    @Override
    public final int getItemViewType(int position) {
        return cards.get(position).getType();
    }

    @Override
    public final int getItemCount() {

        return cards.size();
    }

    public final void setCards(ArrayList<CardListItem> cards) {
        this.cards = cards;
    }

    /**
     * cards must not be null, because its size is logged before anything else runs.
     */
    public CardRecyclerAdapter(Activity activity, ArrayList<CardListItem> cards) {
        DebugLog.log("CardRecyclerAdapter",
                "RecyclerAdapter constructor cards.size = " + cards.size());
        this.cards = cards;
        this.activity = activity;
        this.cardHolderMap = new HashMap<>();
        clientConfig = CalldoradoApplication.getInstance(activity).getClientConfig();
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 330 gets its own layout; every other type, including those that later swap in their
        // own content view, starts from the generic list item.
        int layout = R.layout.cdo_card_generic_list_item;
        if (viewType == 330) {
            layout = R.layout.cdo_card_list_item_reengagement;
        }

        // attachToRoot is false because RecyclerView attaches the view itself; passing parent
        // still lets the layout params be built for it.
        CardView itemView = (CardView) LayoutInflater.from(parent.getContext())
                .inflate(layout,
                        parent, false);


        return new CardViewHolder(itemView, activity);
    }

    /**
     * Collapse state for type 510 cards, read and flipped by the text click handler; while it is
     * true the body shows three lines, and a tap sets it false and removes the limit. It is a
     * single adapter field, so every 510 card reads the same value.
     */
    boolean expanded = true;

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only creates CardViewHolder instances.
        final CardViewHolder cardHolder = (CardViewHolder) holder;

        // Any exception thrown while binding is caught below and logged, leaving the holder as far
        // as binding got.
        try {
            final CardListItem item = cards.get(position);

            // These card types bring their own content view instead of the generic layout
            if (item.getType() == 410 ||
                    item.getType() == 480 ||
                    item.getType() == 420 ||
                    item.getType() == 400 ||
                    item.getType() == 351 ||
                    item.getType() == 500 ||
                    item.getType() == 360 ||
                    item.getType() == 490) {
                // The catch block logs this stored value, so it reports the most recently stored
                // type.
                clientConfig.setCardType(item.getType());

                DebugLog.log("CardRecyclerAdapter",
                        "cardView at position: " + position + " not null" +
                                " type = " + item.getType());

                // When the item has no content view the card's current children are left
                // unchanged.
                if (item.getContentView() != null) {
                    // Clears the card first because a recycled holder may still carry the previous
                    // item's views.
                    cardHolder.cardView.removeAllViews();
                    cardHolder.cardView.addView(item.getContentView());
                }
            } else {

                // A null or empty title hides the header with GONE so it takes no space; the body
                // text below follows the same rule.
                if (item.getTitle() != null && !item.getTitle().isEmpty()) {
                    cardHolder.headerText.setText(item.getTitle());
                    cardHolder.headerText.setVisibility(View.VISIBLE);
                } else {
                    cardHolder.headerText.setVisibility(View.GONE);
                }


                if (item.getBodyText() != null && !item.getBodyText().isEmpty()) {
                    cardHolder.bodyText.setText(item.getBodyText());
                    cardHolder.bodyText.setVisibility(View.VISIBLE);
                } else {
                    cardHolder.bodyText.setVisibility(View.GONE);
                }

                // Type 510 starts with the body limited to three lines and a trailing ellipsis.
                if (item.getType() == 510) {
                    cardHolder.bodyText.setMaxLines(3);
                    cardHolder.bodyText.setEllipsize(TextUtils.TruncateAt.END);
                }

                // The icon container goes into the large image slot, replacing any view left by a
                // recycled holder.
                if (item.getIconContainer() != null) {
                    DebugLog.log("CardRecyclerAdapter",
                            "iconLarge at position: " + position + " not null" +
                                    " type = " + item.getType());
                    cardHolder.largeImageLayout.removeAllViews();
                    cardHolder.largeImageLayout.addView(item.getIconContainer());
                    cardHolder.largeImageLayout.setVisibility(View.VISIBLE);
                } else {
                    cardHolder.largeImageLayout.setVisibility(View.GONE);
                }

                if (item.getBadgeContainer() != null) {
                    DebugLog.log("CardRecyclerAdapter",
                            "iconSmall at position: " + position + " not null" +
                                    " type = " + item.getType());

                    // The badge reacts to taps only when the item has a listener and its kind is
                    // TWO. setOnClickListener(null) does not reset clickability, which is why
                    // setClickable(false) follows it.
                    if (item.getListener() != null && item.getPosition() == CardListItem
                            .ItemKind.TWO) {
                        cardHolder.smallImageLayout.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                item.getListener().onItemClick(item);
                            }
                        });
                    } else {
                        cardHolder.smallImageLayout.setOnClickListener(null);
                        cardHolder.smallImageLayout.setClickable(false);
                    }

                    cardHolder.smallImageLayout.removeAllViews();
                    cardHolder.smallImageLayout.addView(item.getBadgeContainer());
                    cardHolder.smallImageLayout.setVisibility(View.VISIBLE);
                } else {
                    cardHolder.smallImageLayout.setVisibility(View.GONE);
                }

                // The text container, when present, is shown in the rating slot; without one the
                // slot is hidden.
                if (item.getTextContainer() == null) {
                    cardHolder.ratingLayout.setVisibility(View.GONE);
                } else {
                    cardHolder.ratingLayout.removeAllViews();
                    cardHolder.ratingLayout.addView(item.getTextContainer());
                    cardHolder.ratingLayout.setVisibility(View.VISIBLE);
                }
                cardHolder.textLayout.setGravity(Gravity.CENTER_VERTICAL);

                // The card's view id becomes its adapter position; for example the third card gets
                // id 2.
                cardHolder.cardView.setId(position);


                // Type 510 puts the tap on the text area to toggle the body; kind ONE with a
                // listener makes the whole card call onItemClick; any other item has its card
                // listener cleared so a recycled card stops calling an earlier item's handler.
                if (item.getType() == 510) {

                    // Toggles the body text between collapsed and fully expanded
                    cardHolder.textLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Trace: expanded starts true, so the first tap sets it false and
                            // allows Integer.MAX_VALUE lines with no ellipsis; the second tap sets
                            // it true and returns to three lines.
                            if (!expanded) {
                                expanded = true;

                                cardHolder.bodyText.setMaxLines(3);
                                cardHolder.bodyText.setEllipsize(TextUtils.TruncateAt.END);
                            } else {
                                expanded = false;
                                cardHolder.bodyText.setMaxLines(Integer.MAX_VALUE);
                                cardHolder.bodyText.setEllipsize(null);
                            }

                            // The event name depends on isSelected(): selected items send
                            // search_click_history, others aftercall_click_history.
                            if (item.isSelected()) {
                                StatsReceiver.broadCastAfterCallClickEvent(activity,
                                        "search_click_history");
                            } else {
                                StatsReceiver.broadCastAfterCallClickEvent(activity,
                                        "aftercall_click_history");
                            }
                        }
                    });
                } else if (item.getListener() != null && item.getPosition() == CardListItem
                        .ItemKind.ONE) {

                    cardHolder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            item.getListener().onItemClick(item);
                        }
                    });
                } else {
                    cardHolder.cardView.setOnClickListener(null);
                }
            }
            // Runs for every type, including cards with their own content view, and reads the
            // client config afresh instead of the cached field.
            if (CalldoradoApplication.getInstance(activity).getClientConfig().isCardActionsEnabled()) {

                // Both action slots call onActionClick with the same item, so the listener cannot
                // tell left from right by the call alone.
                if (item.getLeadingContainer() != null) {
                    cardHolder.leftAction.removeAllViews();
                    cardHolder.leftAction.addView(item.getLeadingContainer());
                    cardHolder.leftAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (item.getListener() != null) {
                                item.getListener().onActionClick(item);
                            }
                        }
                    });

                }

                if (item.getTrailingContainer() != null) {
                    cardHolder.rightAction.removeAllViews();
                    cardHolder.rightAction.addView(item.getTrailingContainer());
                    cardHolder.rightAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (item.getListener() != null) {
                                item.getListener().onActionClick(item);
                            }
                        }
                    });
                }
            }

            // Only the last card gets the outer margin on all four sides; with five cards that is
            // position 4.
            if (position == cards.size() - 1) {

                final int m = activity.getResources()
                        .getDimensionPixelSize(R.dimen.card_view_margin_outer);

                ((ViewGroup.MarginLayoutParams) cardHolder.cardView.getLayoutParams())
                        .setMargins(m, m, m, m);
                // Changing margin values on the params in place does not trigger a layout pass, so
                // one is requested.
                cardHolder.cardView.requestLayout();
            }


            DebugLog.log("CardRecyclerAdapter",
                    "Saving in map..  position = " + position +
                            ",      cardHolderMap.size() = " + cardHolderMap.size());

            // Keyed by position, so binding a position again replaces the card view stored for it.
            cardHolderMap.put(position, cardHolder.cardView);

        } catch (Exception e) {
            e.printStackTrace();

            DebugLog.logError("CardRecyclerAdapter", "cardType " + clientConfig.getCardType());
        }
    }
}
