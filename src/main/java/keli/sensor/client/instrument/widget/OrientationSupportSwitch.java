/*
 * Draws a two-state switch whose thumb slides along a track, either horizontally or vertically as
 * set by a styled attribute, and lets the user toggle it by tapping or dragging. onMeasure sizes
 * the switch from the track and thumb drawables. onLayout places that box inside the padding by
 * gravity and sets the thumb offset from the checked state. onDraw paints the track and then the
 * clipped thumb at mThumbPosition. onTouchEvent moves the thumb during a drag, and stopDrag
 * settles it by fling direction or by which half it rests in, calling setChecked; changes reach
 * this class's own listener with a flag telling whether the user caused them.
 */
package keli.sensor.client.instrument.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;

import keli.sensor.client.smartInstrument.R;

/**
 * 继承CompoundButton实现的支持水平/垂直方向的开关。
 *
 */

public class OrientationSupportSwitch extends CompoundButton implements CompoundButton.OnCheckedChangeListener {
	/**
	 * Touch states: IDLE ignores moves, DOWN means a press landed on the thumb but has not yet
	 * moved past the touch slop, DRAGGING means the thumb follows the finger.
	 */
	private static final int TOUCH_MODE_IDLE = 0;
	private static final int TOUCH_MODE_DOWN = 1;
	private static final int TOUCH_MODE_DRAGGING = 2;
	/**
	 * Values of the orientation attribute read at index 0 of the styled array.
	 */
	private static final int HORIZONTAL = 0;
	private static final int VERTICAL = 1;

	// 开关的最小尺寸
	private int mSwitchMinSize;
	/**
	 * Both drawables come from styled attributes; onMeasure and onDraw dereference them without a
	 * null check, so the layout must supply them.
	 */
	private Drawable mTrackDrawable;
	private Drawable mThumbDrawable;
	
	//切换位置的位置
	private int mSwitchLeft;
	/**
	 * Switch box in view coordinates, set by onLayout and read by onDraw and hitThumb.
	 */
	private int mSwitchTop;
	private int mSwitchRight;
	private int mSwitchBottom;
	
	//切换位置的大小
	private int mSwitchHeight;
	private int mSwitchWidth;
	
	//触摸滑动的阈值
	private int mTouchSlop;
	
	//判定为快速滑动所需要的最小速度
	private int mMinFlingVelocity;
	
	/**
	 * Last touch point, used as the reference for slop and drag deltas; during a drag it moves
	 * only when the thumb actually moves.
	 */
	private float mTouchX;
	private float mTouchY;
	// 跟踪抛/拉 动作到轨迹中
	private VelocityTracker mVelocityTracker;
	// 触摸 mode,IDLE,变更， etc
	private int mTouchMode;

	//mThumbDrawable边界框的大小
	private int mThumbSize;
	//滑块在轨迹上的位置
	private float mThumbPosition;
	private int mOrientation;

	/**
	 * Receives checked changes; kept separate because the CompoundButton listener slot is taken by
	 * this view itself.
	 */
	private OnCheckedChangeListener mOnCheckedChangeListener;
	//状态变化是否由用户触发
	private boolean mFromUser;
	//用于获取padding的临时矩形
	private final Rect mTempRect = new Rect();



	public OrientationSupportSwitch(Context context) {
        this(context, null);
    }

	public OrientationSupportSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
	public OrientationSupportSwitch(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    //请注意将抽象的值转换认视图需要的值
	    ViewConfiguration cfg = ViewConfiguration.get(context);
        mTouchSlop = cfg.getScaledTouchSlop();
        mMinFlingVelocity = cfg.getScaledMinimumFlingVelocity();

	    // Indices 0 to 3 of the styleable array are orientation, track, thumb and minimum size.
	    TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.OrientationSupportSwitch, defStyle, 0);
        // 方向
        mOrientation = typedArray.getInt(0, HORIZONTAL);
        // 最小尺寸
        mSwitchMinSize = typedArray.getDimensionPixelSize(3, 0);
	    // 获取轨迹和pointer图片
	    mTrackDrawable = typedArray.getDrawable(1);
	    mThumbDrawable = typedArray.getDrawable(2);
	    typedArray.recycle();

        refreshDrawableState();
        // Sizes are still zero here, so this thumb position is provisional; onLayout sets it again
        // after measuring.
        setChecked(isChecked());
        
        // Calls the superclass setter directly, because this class's overload rejects
        // CompoundButton listeners; this view then forwards each change with the from-user flag.
        super.setOnCheckedChangeListener(this);
	}
	
	/**
	* 当需要measurement itself时调用它。
	*/
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Along the sliding axis the switch is at least the minimum size and as long as the track;
        // across it, as thick as the larger of track and thumb. The thumb size is the thumb's
        // extent along the sliding axis.
        switch(mOrientation) {
        case HORIZONTAL:
        	//坐标 x的轨迹
        	mSwitchWidth = Math.max(mSwitchMinSize, mTrackDrawable.getIntrinsicWidth());
        	//列表中的轨迹和pointer的最大值
    		mSwitchHeight = Math.max(mTrackDrawable.getIntrinsicHeight(), mThumbDrawable.getIntrinsicHeight());
    		//pointer的宽度
    		mThumbSize = mThumbDrawable.getIntrinsicWidth();
        	break;
        case VERTICAL:
        	mSwitchWidth = Math.max(mTrackDrawable.getIntrinsicWidth(), mThumbDrawable.getIntrinsicWidth());
    		mSwitchHeight = Math.max(mSwitchMinSize, mTrackDrawable.getIntrinsicHeight());
    		mThumbSize = mThumbDrawable.getIntrinsicHeight();
            break;
        }

        // Padding is added to the switch size, and resolveSize lets an exact or at-most spec from
        // the parent override the result.
        int pw = getPaddingLeft() + getPaddingRight();
        int ph = getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
        		resolveSize(mSwitchWidth + pw, widthMeasureSpec),
        		resolveSize(mSwitchHeight + ph, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The thumb position is recomputed here because the scroll range depends on the switch
        // size that onMeasure has just set.
        setThumbPosition(isChecked());
        final int switchTop;
        final int switchBottom;
        switch (getGravity() & Gravity.VERTICAL_GRAVITY_MASK) {
            case Gravity.TOP:
                switchTop = getPaddingTop();
                switchBottom = switchTop + mSwitchHeight;
                break;
            case Gravity.BOTTOM:
                switchBottom = getHeight() - getPaddingBottom();
                switchTop = switchBottom - mSwitchHeight;
                break;
            default:
                // Centres the switch inside the padding. For example, height 100, top padding 10,
                // bottom padding 0 and switch height 40 give top 35 and bottom 75.
                switchTop = (getHeight() + getPaddingTop() - getPaddingBottom() - mSwitchHeight) / 2;
                switchBottom = switchTop + mSwitchHeight;
                break;
        }
        
        final int switchLeft;
        final int switchRight;
        switch (getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) {
            case Gravity.LEFT:
            	switchLeft = getPaddingLeft();
            	switchRight = switchLeft + mSwitchWidth;
                break;
            case Gravity.RIGHT:
            	switchRight = getWidth() - getPaddingRight();
            	switchLeft = switchRight - mSwitchWidth;
                break;
            default:
            	// Same centring as the vertical case, applied to the width.
            	switchLeft = (getWidth() + getPaddingLeft() - getPaddingRight() - mSwitchWidth) / 2;
            	switchRight = switchLeft + mSwitchWidth;
                break;
        }
        
        mSwitchLeft = switchLeft;
        mSwitchTop = switchTop;
        mSwitchRight = switchRight;
        mSwitchBottom = switchBottom;
	}
	
	/**
	* 设置好滚动条的坐标
	* @param checked
	*/
	private void setThumbPosition(final boolean checked) {
		// Horizontal checked puts the thumb at the far right end; vertical checked puts it at the
		// top, offset 0, so up means on.
		switch(mOrientation) {
		case HORIZONTAL:
			mThumbPosition = checked ? getThumbScrollRange() : 0;
			break;
		case VERTICAL:
			mThumbPosition = checked ? 0 : getThumbScrollRange();
	        break;
		}
	}

	/**
	* 滑块在轨迹上可移动的范围
	*/
	private float getThumbScrollRange() {
		// Stays 0 without a track. Horizontal example: switch width 80, thumb 30 and track padding
		// 5 left and 5 right give 80 - 30 - 5 - 5 = 40 pixels of travel.
		float result = 0;
		if (mTrackDrawable != null) {
            mTrackDrawable.getPadding(mTempRect);
            switch (mOrientation) {
	            case HORIZONTAL:
	            	result = mSwitchWidth - mThumbSize - mTempRect.left - mTempRect.right;
	                break;
	            case VERTICAL:
	            	result = mSwitchHeight - mThumbSize - mTempRect.top - mTempRect.bottom;
	                break;
            }
		}
		return result;
	}

	/**
	 * 绘制轨迹和pointer的位置
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	    super.onDraw(canvas);

		int left = mSwitchLeft;
		int top = mSwitchTop;
		int right = mSwitchRight;
		int bottom = mSwitchBottom;
	    final int trackWidth = mTrackDrawable.getIntrinsicWidth();
	    final int trackHeight = mTrackDrawable.getIntrinsicHeight();

	    switch(mOrientation) {
        case HORIZONTAL:
	        // The track is centred across the sliding axis at its intrinsic thickness and
	        // stretched along it over the whole switch box.
	        mTrackDrawable.setBounds(left,
	        		(bottom + top - trackHeight) / 2,
	        		right,
	        		(bottom + top + trackHeight) / 2);
        	break;
        case VERTICAL:
	        mTrackDrawable.setBounds(
	        		(right + left - trackWidth) / 2,
	        		top,
	        		(left + right + trackWidth) / 2,
	                bottom);
	        break;
        }
	    mTrackDrawable.draw(canvas);
	    // The clip below is undone by restore at the end, so only the thumb is limited by it.
	    canvas.save();
	    mTrackDrawable.getPadding(mTempRect);
	    switch(mOrientation) {
        case HORIZONTAL:
	        left += mTempRect.left;
	        right -= mTempRect.right;
        	break;
        case VERTICAL:
	        top += mTempRect.top;
	        bottom -= mTempRect.bottom;
	        break;
        }
	    // Clipping to the track minus its padding on the sliding axis keeps the thumb from being
	    // drawn beyond the track's inner edge.
	    canvas.clipRect(left, top, right, bottom);

        mThumbDrawable.getPadding(mTempRect);
        // The offset is rounded to the nearest pixel. The thumb bounds start at the clipped track
        // edge plus this offset, are widened by the thumb's own padding, and are centred across
        // the axis.
        final int thumbPos = (int) (mThumbPosition + 0.5f);
        final int thumbWidth = mThumbDrawable.getIntrinsicWidth();
	    final int thumbHeight = mThumbDrawable.getIntrinsicHeight();
	    switch(mOrientation) {
        case HORIZONTAL:
        	left = left + thumbPos - mTempRect.left;
            right = left + mThumbSize + mTempRect.left + mTempRect.right;
            top = (bottom + top - thumbHeight) / 2;
            bottom = top + thumbHeight;
        	break;
        case VERTICAL:
        	top = top + thumbPos - mTempRect.top;
            bottom = top + mThumbSize + mTempRect.top + mTempRect.bottom;
            left = (left + right - thumbWidth) / 2;
            right = left + thumbWidth;
	        break;
        }
        mThumbDrawable.setBounds(left, top, right, bottom);
        mThumbDrawable.draw(canvas);
	    
	    canvas.restore();
	}

	@Override
	protected void drawableStateChanged() {
	    super.drawableStateChanged();

	    // Pushes the view's current state, such as pressed or checked, into both drawables so
	    // state-list drawables change look, then redraws.
	    final int[] myDrawableState = getDrawableState();

	    if (mThumbDrawable != null) {
	    	mThumbDrawable.setState(myDrawableState);
	    }

	    if (mTrackDrawable != null) {
	    	mTrackDrawable.setState(myDrawableState);
	    }
	    invalidate();
	}
	@Override
	protected boolean verifyDrawable(Drawable who) {
	    // Accepting the two drawables here lets their own invalidation requests redraw this view.
	    return super.verifyDrawable(who) || (who == mThumbDrawable) || (who == mTrackDrawable);
	}
	@TargetApi(11)
	@Override
	public void jumpDrawablesToCurrentState() {
	    super.jumpDrawablesToCurrentState();
	    mThumbDrawable.jumpToCurrentState();
	    mTrackDrawable.jumpToCurrentState();
	}
	@Override
	public int getCompoundPaddingLeft() {
	    // In horizontal mode the switch width is added to both left and right compound padding; in
	    // vertical mode the height is added to top and bottom. The superclass's TextView layout
	    // uses these values.
	    return super.getCompoundPaddingLeft() + (mOrientation == HORIZONTAL ? mSwitchWidth : 0);
	}
	@Override
	public int getCompoundPaddingRight() {
	    return super.getCompoundPaddingRight() + (mOrientation == HORIZONTAL ? mSwitchWidth : 0);
	}
	@Override
	public int getCompoundPaddingTop() {
	    return super.getCompoundPaddingTop() + (mOrientation == VERTICAL ? mSwitchHeight : 0);
	}
	@Override
	public int getCompoundPaddingBottom() {
	    return super.getCompoundPaddingBottom() + (mOrientation == VERTICAL ? mSwitchHeight : 0);
	}
	@Override
	public void setChecked(boolean checked) {
        // Reads isChecked() after super.setChecked rather than the argument, so the thumb follows
        // the stored state.
        super.setChecked(checked);
        setThumbPosition(isChecked());
        invalidate();
	}
	
    /**
     * Sends a copy of the event as ACTION_CANCEL to the superclass so the end of a drag is not
     * also handled as a click; the copy is recycled afterwards.
     */
    private void cancelSuperTouch(MotionEvent ev) {
	    MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancel);
        cancel.recycle();
	}

    private void stopDrag(MotionEvent ev) {
		mTouchMode = TOUCH_MODE_IDLE;
		// Only a release while enabled commits a new state; a cancel, or a disabled view, snaps
		// back to the current checked state.
		final boolean commitChange = ev.getAction() == MotionEvent.ACTION_UP && isEnabled();
        cancelSuperTouch(ev);
        if (commitChange) {
    		// Velocity is in pixels per second along the sliding axis. Above the system fling
    		// minimum its sign decides: upward in vertical mode or rightward in horizontal mode
    		// means checked. Otherwise the half the thumb rests in decides.
    		mVelocityTracker.computeCurrentVelocity(1000);
    		float xvel;
    		if(mOrientation == VERTICAL)
    			xvel = mVelocityTracker.getYVelocity();
    		else
    			xvel = mVelocityTracker.getXVelocity();
	        final boolean newState;
	        if (Math.abs(xvel) > mMinFlingVelocity) {
	            if(mOrientation == VERTICAL)
	            	newState = xvel < 0;	//如果是向上
	            else
	            	newState = xvel > 0;	//如果是向右
	        } else {
		    	newState = getTargetCheckedState();
	        }
	        animateThumbToCheckedState(newState);
        } else {
	        animateThumbToCheckedState(isChecked());
        }
	}
    
    private void animateThumbToCheckedState(final boolean newCheckedState) {
    	// Wraps setChecked so the listener callback sees fromUser as true; the new position is set
    	// at once.
    	mFromUser = true;
    	setChecked(newCheckedState);
    	mFromUser = false;
    }
	
    private boolean getTargetCheckedState() {
		// Example with a range of 40: horizontal position 25 is at least 20, so checked; vertical
		// position 25 is more than 20, so unchecked.
		return mOrientation == VERTICAL ? 
		mThumbPosition <= (getThumbScrollRange() / 2) : mThumbPosition >= (getThumbScrollRange() / 2);
	}
    
    private boolean hitThumb(float x, float y) {
	    int thumbLeft;
	    int thumbRight;
	    int thumbTop;
	    int thumbBottom;
	    
	    // The thumb box is grown by the touch slop on each side, and across the sliding axis it
	    // spans the whole switch box. The bounds are strict, so a touch exactly on an edge misses.
	    mThumbDrawable.getPadding(mTempRect);
	    
	    if(mOrientation == VERTICAL) {
	    	thumbTop = mSwitchTop + (int)(mThumbPosition + .5f) - mTouchSlop;
		    thumbLeft = mSwitchLeft - mTouchSlop;
		    thumbRight = mSwitchRight + mTouchSlop;
		    thumbBottom = thumbTop + mThumbSize + mTempRect.top
		    				+ mTempRect.bottom + mTouchSlop;
		    
			return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
	    } else {
	    	thumbLeft = mSwitchLeft + (int) (mThumbPosition + .5f) - mTouchSlop;
		    thumbTop = mSwitchTop - mTouchSlop;
		    thumbRight = thumbLeft + mThumbSize + mTempRect.left
		    				+ mTempRect.right + mTouchSlop;
		    thumbBottom = mSwitchBottom + mTouchSlop;
		    
			return x > thumbLeft && x < thumbRight && y > thumbTop && y < thumbBottom;
	    }
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
        //用于追踪MotionEvents来追踪推动、拉动或者扔掉的动作。
        if (mVelocityTracker == null) {
        	// One tracker is kept across events and is released on release or cancel when no drag
        	// was active.
        	mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);

        switch(ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN: {
	        float x = ev.getX();
	        float y = ev.getY();
	        // A press arms dragging only when it hits the thumb; the event still goes to the
	        // superclass, which handles taps.
	        if (isEnabled() && hitThumb(x, y)) {
	        	mTouchMode = TOUCH_MODE_DOWN;
	        	mTouchX = x;
	        	mTouchY = y;
	        }
	        break;
        }
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL: {
	        // A finished drag returns without passing the event to the superclass, so it is not
	        // also a click.
	        if(mTouchMode == TOUCH_MODE_DRAGGING) {
	        	stopDrag(ev);
	        	return true;
	        }
	        mTouchMode = TOUCH_MODE_IDLE;
	        mVelocityTracker.recycle();
	        mVelocityTracker = null;
        	
        	break;
        }
        case MotionEvent.ACTION_MOVE: {
        	switch (mTouchMode) {
        	case TOUCH_MODE_IDLE:
        		break;
        		
        	case TOUCH_MODE_DOWN:
                final float x = ev.getX();
                final float y = ev.getY();
                // Once the finger moves beyond the slop on either axis, the drag starts and the
                // parent is told not to intercept later events, so a scrolling container cannot
                // take over the gesture.
                if (Math.abs(x - mTouchX) > mTouchSlop || Math.abs(y - mTouchY) > mTouchSlop) {
	        		mTouchMode = TOUCH_MODE_DRAGGING;
	        		//通过这一行来使拖动的时候不无法响应滑动事件
	        		getParent().requestDisallowInterceptTouchEvent(true);
	        		mTouchX = x;
	        		mTouchY = y;
	        		return true;
                }
        		break;
        		
        	case TOUCH_MODE_DRAGGING:
        		if(mOrientation == VERTICAL) {
	        		final float ey = ev.getY();
	        		final float dy = ey - mTouchY;
	        		// The position is clamped to 0..range. The reference point moves only when the
	        		// thumb does, so a finger pulled past an end must come back before the thumb
	        		// follows.
	        		float newPos = Math.max(0, Math.min(mThumbPosition + dy, getThumbScrollRange()));
	        		if (newPos != mThumbPosition) {
	        			mThumbPosition = newPos;
	        			mTouchY = ey;
	        			invalidate();
	        		}
	        		return true;
        		} else {
	        		final float ex = ev.getX();
	        		final float dx = ex - mTouchX;
	        		float newPos = Math.max(0, Math.min(mThumbPosition + dx, getThumbScrollRange()));
	        		if (newPos != mThumbPosition) {
	        			mThumbPosition = newPos;
	        			mTouchX = ex;
	        			invalidate();
	        		}
	        		return true;
        		}
        	}
        }
        }
        // Taps, and any events not consumed above, go to CompoundButton, which toggles on click.
        return super.onTouchEvent(ev);
	}
    
	/**
	 * Replaces any previous listener; null stops notifications.
	 */
	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
	    mOnCheckedChangeListener = listener;
	}
	
	@Override
    public boolean performClick() {
      // Marks a toggle caused by a click as user-made; finally clears the flag even if the click
      // throws.
      mFromUser = true;
      try {
    	  return super.performClick();
      } finally {
    	  mFromUser = false;
      }
	}
	
	@Override
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        // Always throws, so callers must use the interface below, which carries the from-user
        // flag.
        throw new UnsupportedOperationException("Please use OrientationSupportSwitch.OnCheckedChangeListener");
	}

	/**
	* <p>Interface definition for a callback to be invoked when the checked state changed.</p> 
	*/
	public interface OnCheckedChangeListener {
	
		/**
		 * fromUser is true for changes from a tap or a drag release, and false for setChecked
		 * calls from code.
		 */
		public void onCheckedChanged(OrientationSupportSwitch oss, boolean isChecked, boolean fromUser);
	
	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	    if (mOnCheckedChangeListener != null) {
	    	// The cast holds because this listener is registered only on this view, in the
	    	// constructor.
	    	mOnCheckedChangeListener.onCheckedChanged((OrientationSupportSwitch)buttonView, isChecked, mFromUser);
	    }
	}
}
