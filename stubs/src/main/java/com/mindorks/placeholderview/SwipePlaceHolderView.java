// Stand-in for PlaceHolderView's SwipePlaceHolderView (com.mindorks:placeholderview, not on Maven
// Central): a FrameLayout showing a stack of cards. Each card object added gets its generated
// "<Card>$SwipeViewBinder" (found by name), which binds the card's layout; the top card is swiped
// in (right) or out (left) by a drag or by doSwipe, and the binder hears it.
package com.mindorks.placeholderview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SwipePlaceHolderView extends FrameLayout {
    private final List<SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor>> mBinders = new ArrayList<>();
    private SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor> mHead;
    private int mDisplayViewCount = 20;
    private SwipeDecor mSwipeDecor = new SwipeDecor();
    private final int mTouchSlop;
    private float mDownX;
    private boolean mDragging;
    /** 1 while the top card is dragged far enough to swipe in, -1 to swipe out, else 0. */
    private int mSwipeState;

    public SwipePlaceHolderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public SwipeViewBuilder<SwipePlaceHolderView> getBuilder() {
        return new SwipeViewBuilder<>(this);
    }

    void setDisplayViewCount(int displayViewCount) {
        mDisplayViewCount = displayViewCount;
        showCards();
    }

    void setSwipeDecor(SwipeDecor swipeDecor) {
        mSwipeDecor = swipeDecor;
        showCards();
    }

    /** Puts the card at the bottom of the stack, its layout bound by its binder. */
    @SuppressWarnings("unchecked")
    public <T> SwipePlaceHolderView addView(T resolver) {
        SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor> binder;
        try {
            Class<?> binderClass = Class.forName(resolver.getClass().getName() + "$SwipeViewBinder",
                    true, resolver.getClass().getClassLoader());
            binder = (SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor>)
                    binderClass.getConstructor(resolver.getClass()).newInstance(resolver);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("No SwipeViewBinder for " + resolver.getClass().getName(), e);
        }
        FrameView frame = new FrameView(getContext());
        frame.addView(LayoutInflater.from(getContext()).inflate(binder.getLayoutId(), frame, false));
        binder.mLayoutView = frame;
        binder.bindViews(resolver, frame);
        binder.bindViewPosition(resolver, mBinders.size());
        binder.bindClick(resolver, frame);
        binder.bindLongClick(resolver, frame);
        binder.bindSwipeView(frame);
        binder.resolveView(resolver);
        mBinders.add(binder);
        showCards();
        return this;
    }

    /** Swipes the top card in (true) or out (false); the next card comes up. */
    public void doSwipe(boolean isSwipeIn) {
        if (mBinders.isEmpty())
            return;
        // The top card leaves the stack at once in this stub, with no throw-out animation, unlike
        // PlaceHolderView, which animates the card off before the next one comes up.
        SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor> binder = mBinders.remove(0);
        // The stack is settled before the card hears of it, so the card may add or remove cards.
        showCards();
        if (isSwipeIn)
            binder.bindSwipeIn(binder.getResolver());
        else
            binder.bindSwipeOut(binder.getResolver());
        binder.unbind();
    }

    /** The card objects in the stack, top first. */
    public List<Object> getAllResolvers() {
        List<Object> resolvers = new ArrayList<>();
        for (SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor> binder : mBinders)
            resolvers.add(binder.getResolver());
        return resolvers;
    }

    /** Removes every card. */
    @Override
    public void removeAllViews() {
        List<SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor>> removed = new ArrayList<>(mBinders);
        mBinders.clear();
        mHead = null;
        super.removeAllViews();
        for (SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor> binder : removed)
            binder.unbind();
    }

    /** Shows the first cards of the stack, each lower and smaller than the one above it. */
    private void showCards() {
        super.removeAllViews();
        int count = Math.min(mDisplayViewCount, mBinders.size());
        for (int i = count - 1; i >= 0; i--) {
            FrameView frame = mBinders.get(i).mLayoutView;
            frame.setTranslationX(0);
            frame.setRotation(0);
            frame.setTranslationY(i * mSwipeDecor.mPaddingTop);
            frame.setScaleX(1 - i * mSwipeDecor.mRelativeScale);
            frame.setScaleY(1 - i * mSwipeDecor.mRelativeScale);
            showMessage(frame, 0);
            super.addView(frame);
        }
        if (count > 0 && mBinders.get(0) != mHead) {
            mHead = mBinders.get(0);
            mHead.bindSwipeHead(mHead.getResolver());
        }
    }

    /** Shows the swipe-in message for state 1, the swipe-out message for -1, none for 0. */
    private void showMessage(FrameView frame, int state) {
        frame.mSwipeInMsg = showMessage(frame, frame.mSwipeInMsg, mSwipeDecor.mSwipeInMsgLayoutId, state == 1);
        frame.mSwipeOutMsg = showMessage(frame, frame.mSwipeOutMsg, mSwipeDecor.mSwipeOutMsgLayoutId, state == -1);
    }

    private View showMessage(FrameView frame, View message, int layoutId, boolean show) {
        if (message == null && show && layoutId != 0) {
            message = LayoutInflater.from(getContext()).inflate(layoutId, frame, false);
            frame.addView(message);
        }
        if (message != null)
            message.setVisibility(show ? VISIBLE : GONE);
        return message;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();
            mDragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !mBinders.isEmpty()
                && Math.abs(event.getX() - mDownX) > mTouchSlop) {
            mDragging = true;
        }
        return mDragging;
    }

    /** Drags the top card sideways; released beyond a third of the width it is swiped. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mBinders.isEmpty())
            return false;
        SwipeViewBinder<Object, FrameView, SwipeOption, SwipeDecor> top = mBinders.get(0);
        float dx = event.getX() - mDownX;
        int width = Math.max(1, getWidth());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                top.mLayoutView.setTranslationX(dx);
                top.mLayoutView.setRotation(10 * dx / width);
                int state = Math.abs(dx) < width / 3f ? 0 : (dx > 0 ? 1 : -1);
                if (state != mSwipeState) {
                    mSwipeState = state;
                    showMessage(top.mLayoutView, state);
                    if (state == 1)
                        top.bindSwipeInState();
                    else if (state == -1)
                        top.bindSwipeOutState();
                    else
                        top.bindSwipeCancelState();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                int lastState = mSwipeState;
                mSwipeState = 0;
                if (lastState != 0 && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    doSwipe(lastState == 1);
                } else {
                    // A released card that was not swiped jumps straight back into place here,
                    // while PlaceHolderView animates it back onto the stack.
                    showCards();
                    if (lastState != 0)
                        top.bindSwipeCancelState();
                }
                break;
        }
        return true;
    }

    /** The frame a card's layout is shown in. */
    public static class FrameView extends FrameLayout {
        View mSwipeInMsg;
        View mSwipeOutMsg;

        public FrameView(Context context) {
            super(context);
        }
    }

    /** Per-card swipe options; the cards here use the defaults. */
    public static class SwipeOption {
    }
}
