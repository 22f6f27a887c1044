/*
 * Holds at most three adapter views as children, rebuilt in full when setAdapter runs or the
 * adapter reports a change, and shifted one card at a time on each swipe. A touch on the top card
 * flows through onTouch, which either calls swipe or snaps the card back. swipe removes the top
 * child, adds the next item underneath and moves the touch listener to the new top. CardStackState
 * carries topIndex, lastCount and lastPoint between these paths. setAdapter must come first,
 * because swipe reads the adapter directly.
 */
package prirato.zdarma.matcher.internals;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;

/**
 * Stacks the adapter's cards from state.topIndex on, the top card added last so it is drawn on
 * top. The top card can be dragged, tapped or swiped off. Nothing is animated: every change is
 * visible as soon as the call returns.
 */
public class CardStackView extends FrameLayout implements View.OnTouchListener {

    public interface CardEventListener {
        void onCardDragging(float percentX, float percentY);

        /**
         * Called after topIndex has moved past the swiped card.
         */
        void onCardSwiped(SwipeDirection direction);

        void onCardReversed();

        void onCardMovedToOrigin();

        void onCardClicked(int index);
    }

    /**
     * Cards kept as children at once: with topIndex 4 and ten items, items 4, 5 and 6 are shown.
     */
    private static final int VISIBLE_COUNT = 3;
    /**
     * Share of the view's width (or height) a drag must pass to swipe the card off.
     */
    private static final float SWIPE_THRESHOLD = 0.3f;

    private final CardStackState state = new CardStackState();
    private final int touchSlop;
    private ArrayAdapter<?> adapter;
    private CardEventListener cardEventListener;
    private float downX, downY;
    private boolean dragging;

    /**
     * Any data change throws the children away and rebuilds them from the current topIndex.
     * topIndex itself is not reset, so removing items before it changes which item is on top.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            state.lastCount = adapter.getCount();
            layoutCards();
        }
    };

    public CardStackView(Context context) {
        this(context, null);
    }

    public CardStackView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CardStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Movement shorter than this many pixels still counts as a tap, not a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Starts again from the adapter's first card.
     */
    public void setAdapter(ArrayAdapter<?> adapter) {
        // Unregistering keeps a replaced adapter's later changes from rebuilding this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        state.topIndex = 0;
        state.lastCount = adapter.getCount();
        layoutCards();
    }

    public void setCardEventListener(CardEventListener cardEventListener) {
        this.cardEventListener = cardEventListener;
    }

    public int getTopIndex() {
        return state.topIndex;
    }

    /**
     * Takes the top card off towards point, shows the next one and reports the direction. Does
     * nothing when no card is left.
     */
    public void swipe(Point point, SwipeDirection direction) {
        View top = getTopView();
        if (top == null) {
            return;
        }
        removeView(top);
        state.lastPoint = point;
        state.topIndex++;
        // The entering card is the third counting from the new top: with topIndex now 5 it is item
        // 7. Index 0 puts it beneath the others.
        int next = state.topIndex + VISIBLE_COUNT - 1;
        if (next < adapter.getCount()) {
            addView(adapter.getView(next, null, this), 0);
        }
        // Only the top child gets the touch listener, so the cards beneath cannot be dragged.
        listenToTopView();
        if (cardEventListener != null) {
            cardEventListener.onCardSwiped(direction);
        }
    }

    @Override
    public boolean onTouch(View card, MotionEvent event) {
        // Raw coordinates, because the card itself moves under the finger.
        float dx = event.getRawX() - downX;
        float dy = event.getRawY() - downY;
        // Drag as a share of the view's size. Math.max avoids dividing by zero before layout. For
        // example, dx 150 on a width of 500 gives 0.3, which is not past the threshold.
        float percentX = dx / Math.max(getWidth(), 1);
        float percentY = dy / Math.max(getHeight(), 1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getRawX();
                downY = event.getRawY();
                dragging = false;
                // Keeps parents such as a ViewPager from taking over the gesture mid-drag.
                requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                // Until the finger travels touchSlop, the card stays put and the gesture can still
                // end as a tap.
                if (!dragging && Math.hypot(dx, dy) < touchSlop) {
                    return true;
                }
                dragging = true;
                card.setTranslationX(dx);
                card.setTranslationY(dy);
                if (cardEventListener != null) {
                    cardEventListener.onCardDragging(percentX, percentY);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // An UP with no drag is a click on the top card. A CANCEL with no drag reports
                // nothing.
                if (!dragging) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP && cardEventListener != null) {
                        cardEventListener.onCardClicked(state.topIndex);
                    }
                    return true;
                }
                dragging = false;
                // Only a released drag past 30% of the width or height swipes. A cancel always
                // snaps back.
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        && (Math.abs(percentX) > SWIPE_THRESHOLD || Math.abs(percentY) > SWIPE_THRESHOLD)) {
                    SwipeDirection direction;
                    // Ties go to horizontal: on a square view, dx 200 and dy -200 give Right.
                    if (Math.abs(percentX) >= Math.abs(percentY)) {
                        direction = dx > 0 ? SwipeDirection.Right : SwipeDirection.Left;
                    } else {
                        direction = dy > 0 ? SwipeDirection.Bottom : SwipeDirection.Top;
                    }
                    // The pixel offset at release is kept as state.lastPoint.
                    swipe(new Point((int) dx, (int) dy), direction);
                } else {
                    card.setTranslationX(0);
                    card.setTranslationY(0);
                    if (cardEventListener != null) {
                        cardEventListener.onCardMovedToOrigin();
                    }
                }
                return true;
            default:
                return false;
        }
    }

    private void layoutCards() {
        removeAllViews();
        if (adapter != null) {
            // Children are added from the last visible index down to topIndex, so the top card
            // ends up as the last child. An empty adapter, or a topIndex past the end, adds none.
            int end = Math.min(adapter.getCount(), state.topIndex + VISIBLE_COUNT);
            for (int i = end - 1; i >= state.topIndex; i--) {
                addView(adapter.getView(i, null, this));
            }
        }
        listenToTopView();
    }

    private void listenToTopView() {
        View top = getTopView();
        if (top != null) {
            top.setOnTouchListener(this);
        }
    }

    private View getTopView() {
        // The last child is the top card because it is drawn last.
        return getChildCount() == 0 ? null : getChildAt(getChildCount() - 1);
    }
}
