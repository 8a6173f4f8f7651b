/*
 * A vertical value picker that draws the selected entry as flat text between two dividers and its
 * neighbours as text bent onto a cylinder. The neighbouring rows are drawn on an offscreen bitmap
 * each frame and then drawn through a precomputed vertex mesh. Touch moves and Scroller animations
 * both go through scrollBy, which shifts mCurrentScrollOffset and moves the mSelectorIndices
 * window one row at a time, updating mValue as it goes. onLayout with a changed frame sets up the
 * bitmap, offsets and divider positions that onDraw relies on. setDisplayedValues, setMinValue and
 * setMaxValue rebuild the window and the wheel width.
 */
package keli.sensor.client.instrument.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

import java.util.Locale;

import keli.sensor.client.smartInstrument.R;

public class Wheel3DPicker_1 extends View {

    /**
     * Gets the previous and new value each time a scroll step moves the middle row; setValue does
     * not call it.
     */
    public interface OnValueChangedListener_1 {
        void onValueChanged_1(Wheel3DPicker_1 picker, int oldVal, int newVal);
    }

    /**
     * Gets the new state only when it differs from the last one reported.
     */
    public interface OnScrollListener {
        int SCROLL_STATE_IDLE = 0;
        int SCROLL_STATE_TOUCH_SCROLL = 1;
        int SCROLL_STATE_FLING = 2;

        void onScrollStateChanged(Wheel3DPicker_1 view, int scrollState);
    }

    private static final float DEFAULT_ITEM_ROTATE_DEGREE = 10f;
    private static final float TOP_AND_BOTTOM_FADING_EDGE_STRENGTH = 0.9f;
    /**
     * Even counts from XML are raised by one, so this default of five also serves as the base row
     * count when computing the wheel height.
     */
    private static final int DEFAULT_SELECTOR_ITEM_COUNT = 5;
    private static final int SELECTOR_ADJUSTMENT_DURATION_MILLIS = 800;
    private static final int DEFAULT_TEXT_LIGHT_COLOR = Color.rgb(26, 26, 26);
    private static final int DEFAULT_TEXT_DIM_COLOR = Color.rgb(173, 173, 173);
    /**
     * The mesh has 21 by 41 vertices, each row of 21 sharing one rotation.
     */
    private static final int MESH_WIDTH_ROW = 20;
    private static final int MESH_HEIGHT_ROW = 40;

    private final Camera mCamera = new Camera();
    private final Matrix mMatrix = new Matrix();
    private final Canvas mBmpCanvas = new Canvas();

    /**
     * Scratch point reused by the mesh calculation so no array is allocated per vertex.
     */
    private final float[] mDirtyPoint = new float[2];
    /**
     * Vertex x,y pairs in row-major order, filled by calculateWheelContentMeshWarp and read by
     * drawBitmapMesh.
     */
    private final float[] mVerts;

    private final float mTotalRotateDegree;
    private final float mZAxisRadius;

    /**
     * Keyed by value index; indices outside min..max map to an empty string so the ends of a
     * non-wrapping wheel show blank rows.
     */
    private final SparseArray<String> mSelectorIndexToStringCache = new SparseArray<>();
    private final int mSelectorItemCount;
    /**
     * Window of value indices shown top to bottom; the middle slot is the selected value.
     */
    private final int[] mSelectorIndices;

    private OnScrollListener mScrollStateListener;
    private OnValueChangedListener_1 mOnValueChangedListener;

    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
    /**
     * Baseline y of the first row in the window; rows below it are one element height apart.
     */
    private int mCurrentScrollOffset;
    /**
     * Resting value of mCurrentScrollOffset, at which the middle row sits on the centred baseline.
     */
    private int mInitialScrollOffset;
    /**
     * How far the offset may move from rest before the window shifts by one row.
     */
    private int mSelectorTextGapHeight;
    private int mSelectionBasedlineOffset;
    private int mValue;

    private int mMinValue;
    private int mMaxValue;

    private int mTopSelectionDividerTop;
    private int mBottomSelectionDividerBottom;
    private final Drawable mSelectionDivider;
    private final int mSelectionDividerHeight;
    private final int mSelectionDividerDistance;

    private VelocityTracker mVelocityTracker;
    private final Paint mWheelContentPaint;
    private final Paint mWheelSelectionPaint;
    private final Paint mWheelClearPaint;
    private final Scroller mFlingScroller;
    private final Scroller mAdjustScroller;
    private final int mSolidColor;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private final int mTextSize;
    private final int mTextLightColor;
    private final int mTextDimColor;

    private boolean mWrapSelectorWheel;
    private String[] mDisplayedValues;
    private float mLastDownEventY;
    /**
     * Last Scroller y applied; zero means a new animation has not yet taken its start position.
     */
    private int mPreviousScrollerY;
    private float mLastDownOrMoveEventY;

    private Bitmap mContentBitmap;
    private int mWheelWidth;
    private int mWheelHeight;
    /**
     * Top-left of the wheel bitmap inside the view, used to map view coordinates into the bitmap
     * and back.
     */
    private int mWheelXOffset;
    private int mWheelYOffset;

    public Wheel3DPicker_1(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Wheel3DPicker_1(Context context) {
        this(context, null);
    }

    public Wheel3DPicker_1(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        TypedArray xmlAttributeArray = context.obtainStyledAttributes(attrs, R.styleable.Wheel3DPicker, defStyleAttr, 0);

        int selectorItemCount = xmlAttributeArray.getInt(R.styleable.Wheel3DPicker_selectorWheelItemCount, DEFAULT_SELECTOR_ITEM_COUNT);
        // Forces an odd count so there is a single middle row: 4 becomes 5 and 6 becomes 7.
        mSelectorItemCount = selectorItemCount % 2 == 0 ? selectorItemCount + 1 : selectorItemCount;

        mTotalRotateDegree = xmlAttributeArray.getFloat(R.styleable.Wheel3DPicker_totalRotateDegree, DEFAULT_ITEM_ROTATE_DEGREE);
        mSolidColor = xmlAttributeArray.getColor(R.styleable.Wheel3DPicker_solidColor, 0);
        mSelectionDivider = xmlAttributeArray.getDrawable(R.styleable.Wheel3DPicker_selectionDivider);
        // Falls back to the drawable's intrinsic height; with no drawable the height is zero, so
        // rows are spaced only by the divider distance.
        mSelectionDividerHeight = mSelectionDivider != null ? xmlAttributeArray.getDimensionPixelSize(R.styleable.Wheel3DPicker_selectionDividerHeight, mSelectionDivider.getIntrinsicHeight()) : 0;
        mSelectionDividerDistance = xmlAttributeArray.getDimensionPixelSize(R.styleable.Wheel3DPicker_selectionDivederDistance, 0);

        mTextSize = xmlAttributeArray.getDimensionPixelSize(R.styleable.Wheel3DPicker_textSize, 0);
        mTextLightColor = xmlAttributeArray.getColor(R.styleable.Wheel3DPicker_textLightColor, DEFAULT_TEXT_LIGHT_COLOR);
        mTextDimColor = xmlAttributeArray.getColor(R.styleable.Wheel3DPicker_textDimColor, DEFAULT_TEXT_DIM_COLOR);

        xmlAttributeArray.recycle();

        mWheelContentPaint = new Paint();
        mWheelContentPaint.setAntiAlias(true);
        mWheelContentPaint.setTextAlign(Paint.Align.CENTER);
        mWheelContentPaint.setTextSize(mTextSize);
        mWheelContentPaint.setColor(mTextDimColor);

        mWheelSelectionPaint = new Paint(mWheelContentPaint);
        mWheelSelectionPaint.setColor(mTextLightColor);

        mWheelClearPaint = new Paint();
        mWheelClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mWheelClearPaint.setStyle(Paint.Style.FILL);

        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();

        // The fling scroller uses the flywheel option; the adjust scroller eases out, so the snap
        // back slows as it lands.
        mFlingScroller = new Scroller(context, null, true);
        mAdjustScroller = new Scroller(context, new DecelerateInterpolator(2.5f));

        // An odd XML count gives five element heights and an even one six; e.g. height 2 and
        // distance 48 give 250 px. The radius makes an arc of that height span the total angle:
        // 250 * 180 / (10 * pi) is about 1432 px for 10 degrees.
        mWheelHeight = (mSelectionDividerHeight + mSelectionDividerDistance)
                * (mSelectorItemCount - (selectorItemCount - DEFAULT_SELECTOR_ITEM_COUNT));
        // radius of the virtual cylinder the items are drawn on
        mZAxisRadius = mWheelHeight * 180f / (mTotalRotateDegree * (float) Math.PI);

        mSelectorIndices = new int[mSelectorItemCount];
        setVerticalFadingEdgeEnabled(true);

        // (40 + 1) * (20 + 1) vertices times two coordinates is 1722 floats.
        mVerts = new float[(MESH_HEIGHT_ROW + 1) * (MESH_WIDTH_ROW + 1) * 2];
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int heightPadding = getPaddingTop() + getPaddingBottom();
        int widthPadding = getPaddingLeft() + getPaddingRight();

        int resultWidth = resolveSizeAndStateRespectingMinSize(mWheelWidth + widthPadding,
                getMeasuredWidth(), widthMeasureSpec);

        // Height is the wheel height plus padding, capped by an AT_MOST limit and replaced by the
        // given size when EXACTLY.
        int resultHeight = makeMeasureSpec(heightMeasureSpec, mWheelHeight + heightPadding);

        setMeasuredDimension(resultWidth, resultHeight);
    }

    private int resolveSizeAndStateRespectingMinSize(int minSize, int measuredSize, int measureSpec) {
        return resolveSizeAndState(Math.max(minSize, measuredSize), measureSpec, 0);
    }

    /**
     * UNSPECIFIED gives maxSize and AT_MOST gives the smaller of the two, e.g. a 400 limit and 270
     * wanted give 270; both come back as an EXACTLY spec, while an EXACTLY spec is returned as it
     * is.
     */
    private int makeMeasureSpec(int measureSpec, int maxSize) {
        int specSize = View.MeasureSpec.getSize(measureSpec);
        int specMode = View.MeasureSpec.getMode(measureSpec);
        switch (specMode) {
            case View.MeasureSpec.UNSPECIFIED:
                measureSpec = View.MeasureSpec.makeMeasureSpec(maxSize, View.MeasureSpec.EXACTLY);
                break;
            case View.MeasureSpec.AT_MOST:
                measureSpec = View.MeasureSpec.makeMeasureSpec(Math.min(specSize, maxSize), View.MeasureSpec.EXACTLY);
                break;
            case View.MeasureSpec.EXACTLY:
                break;
            default:
                throw new IllegalArgumentException("Unknown measure mode: " + specMode);
        }

        return measureSpec;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Layout values are only recomputed when the frame changes, so scroll offsets survive
        // plain relayouts.
        if (changed) {
            initializeSelectorWheelIndices();

            int heightPadding = getPaddingTop() + getPaddingBottom();
            int contentHeight = bottom - top - heightPadding;

            initializeContentBitmap();

            int difference = ((mSelectionDividerHeight + mSelectionDividerDistance));
            Paint.FontMetricsInt metrics = mWheelSelectionPaint.getFontMetricsInt();
            // Centres the text vertically: with content 250, font top -40 and bottom 10, (250 + 40
            // - 10) / 2 = 140 plus top padding.
            mSelectionBasedlineOffset = (contentHeight - metrics.top - metrics.bottom) / 2 + getPaddingTop();
            // Puts the first row half the window above the centre, e.g. 140 - 50 * 2 = 40 for five
            // rows, so the middle row lands on the centre baseline.
            mInitialScrollOffset = mSelectionBasedlineOffset - (difference) * (mSelectorItemCount / 2);
            mCurrentScrollOffset = mInitialScrollOffset;

            // With content 250, distance 48 and divider height 2, the top divider spans 99 to 101
            // and the bottom one ends at 99 + 50 + 2 = 151, leaving the distance between them.
            mTopSelectionDividerTop = (contentHeight - mSelectionDividerDistance) / 2 - mSelectionDividerHeight + getPaddingTop();
            mBottomSelectionDividerBottom = mTopSelectionDividerTop + difference + mSelectionDividerHeight;
            // With element 50 and text 20 the threshold is 30, so a drag must pass 30 px before
            // the value changes.
            mSelectorTextGapHeight = difference - mTextSize;

            // Padding is taken off contentHeight here as well, which already excludes it.
            setFadingEdgeLength((contentHeight - heightPadding - difference) / 2);
        }
    }

    private void initializeContentBitmap() {
        int heightPadding = getPaddingTop() + getPaddingBottom();
        int widthPadding = getPaddingRight() + getPaddingLeft();

        // Centres the fixed-size wheel bitmap inside the padded area; before layout the view size
        // is zero, so onLayout recomputes these offsets.
        mWheelYOffset = ((getHeight() - heightPadding - mWheelHeight) / 2) + getPaddingTop();
        mWheelXOffset = ((getWidth() - widthPadding - mWheelWidth) / 2) + getPaddingLeft();

        // The previous bitmap is released before a new one of the current wheel size replaces it;
        // mBmpCanvas is then bound to the new one.
        if (mContentBitmap != null) mContentBitmap.recycle();

        mContentBitmap = Bitmap.createBitmap(mWheelWidth, mWheelHeight, Bitmap.Config.ARGB_8888);
        mBmpCanvas.setBitmap(mContentBitmap);

        // The mesh depends on the bitmap width and height, so it is rebuilt every time the bitmap
        // is.
        calculateWheelContentMeshWarp();
    }

    private void setWrapSelectorWheel(boolean wrapSelectorWheel) {
        // Wrapping can only be turned on when the range is at least the window length; turning it
        // off is always allowed. E.g. 0..4 with five rows stays non-wrapping.
        boolean isWrapSelectorWheelUsable = (mMaxValue - mMinValue) >= mSelectorIndices.length;
        if ((!wrapSelectorWheel || isWrapSelectorWheelUsable)
                && wrapSelectorWheel != mWrapSelectorWheel) {
            mWrapSelectorWheel = wrapSelectorWheel;
        }
    }

    private void initializeSelectorWheelIndices() {
        mSelectorIndexToStringCache.clear();
        int[] selectorIndices = mSelectorIndices;
        int current = getValue();
        for (int i = 0; i < selectorIndices.length; i++) {
            // Centres the window on the value: value 7 with five rows gives 5, 6, 7, 8, 9.
            int selectorIndex = current + (i - (mSelectorItemCount / 2));
            if (mWrapSelectorWheel) {
                selectorIndex = getWrappedSelectorIndex(selectorIndex);
            }
            selectorIndices[i] = selectorIndex;
            ensureCachedScrollSelectorValue(selectorIndices[i]);
        }
    }

    private void ensureCachedScrollSelectorValue(int selectorIndex) {
        SparseArray<String> cache = mSelectorIndexToStringCache;
        String scrollSelectorValue = cache.get(selectorIndex);
        if (scrollSelectorValue != null) {
            return;
        }
        // Out-of-range indices only occur when not wrapping, and give blank rows past the ends.
        if (selectorIndex < mMinValue || selectorIndex > mMaxValue) {
            scrollSelectorValue = "";
        } else {
            if (mDisplayedValues != null) {
                // Displayed values are indexed from the minimum, so index min maps to element 0.
                int displayedValueIndex = selectorIndex - mMinValue;
                scrollSelectorValue = mDisplayedValues[displayedValueIndex];
            } else {
                scrollSelectorValue = formatNumber(selectorIndex);
            }
        }
        cache.put(selectorIndex, scrollSelectorValue);
    }

    public String formatNumber(int value) {
        return Integer.toString(value);
    }

    private int getWrappedSelectorIndex(int selectorIndex) {
        if (selectorIndex > mMaxValue) {
            // Examples for 0..9: 10 gives 0 + 1 % 9 - 1 = 0 and 11 gives 1; below, -1 gives 9 - 1
            // + 1 = 9 and -2 gives 8.
            return mMinValue + (selectorIndex - mMaxValue) % (mMaxValue - mMinValue) - 1;
        } else if (selectorIndex < mMinValue) {
            return mMaxValue - (mMinValue - selectorIndex) % (mMaxValue - mMinValue) + 1;
        }
        return selectorIndex;
    }

    public int getValue() {
        return mValue;
    }

    public String[] getDisplayedValues() {
        return mDisplayedValues;
    }

    /**
     * Max is set before min is reset to 0, so indices are never rebuilt against the old max;
     * setMinValue's check cannot fail since max is at least 0. An empty array makes max -1, which
     * setMaxValue rejects, and a null array fails on length.
     */
    public void setDisplayedValues(String[] mDisplayedValues) {
        if (this.mDisplayedValues != mDisplayedValues) {
            this.mDisplayedValues = mDisplayedValues;
            setMaxValue(mDisplayedValues.length - 1);
            setMinValue(0);
            // The setters skip their rebuild when max and min are unchanged, so this refreshes the
            // cached strings when an array of the same length is swapped in.
            initializeSelectorWheelIndices();
            // Width must follow the new strings even when the range is the same.
            tryComputeWheelWidth();
        }
    }

    private void tryComputeWheelWidth() {
        int maxTextWidth = 0;
        if (mDisplayedValues == null) {
            float maxDigitWdith = 0;
            for (int i = 0; i <= 9; i++) {
                float digitWidth = mWheelSelectionPaint.measureText(formatNumberWidthLocale(i));
                if (digitWidth > maxDigitWdith) {
                    maxDigitWdith = digitWidth;
                }
            }
            int numberOfDigits = 0;
            int current = mMaxValue;
            // Counts decimal digits of the maximum, e.g. 120 gives three.
            while (current > 0) {
                numberOfDigits++;
                current = current / 10;
            }
            // The widest digit is multiplied before the cast; e.g. 9.6 px and a max of 120
            // give (int) 28.8 = 28. A max of 0 counts no digits, so the width is 0.
            maxTextWidth = (int) (maxDigitWdith * numberOfDigits);
        } else {
            final int valueCount = mDisplayedValues.length;
            for (int i = 0; i < valueCount; i++) {
                final float textWidth = mWheelSelectionPaint.measureText(mDisplayedValues[i]);
                if (textWidth > maxTextWidth) {
                    // Rounds to the nearest pixel; later entries are compared against this rounded
                    // width.
                    maxTextWidth = (int) (textWidth + 0.5f);
                }
            }
        }

        // Only a real width change rebuilds the bitmap and mesh and redraws.
        if (mWheelWidth != maxTextWidth) {
            mWheelWidth = maxTextWidth;
            initializeContentBitmap();
            invalidate();
        }
    }

    private void calculateWheelContentMeshWarp() {
        float w = mContentBitmap.getWidth();
        float h = mContentBitmap.getHeight();
        float centerX = w / 2;
        float centerY = h / 2;
        int index = 0;

        // Rows go from +half the total angle at the top to -half at the bottom, e.g. +5, 0 at row
        // 20, and -5 degrees for 10 degrees total.
        float rotateDegree = mTotalRotateDegree / 2f;
        float swapDegree = mTotalRotateDegree / (float) MESH_HEIGHT_ROW;

        for (int y = 0; y <= MESH_HEIGHT_ROW; y++) {
            float fy = h * y / MESH_HEIGHT_ROW;

            mCamera.save();
            // The row is moved to the centre, pushed back by the radius, tilted about X and
            // brought forward, so it pivots about an axis the radius away. For row y the angle in
            // radians times the radius equals h/2 - fy, so each row's arc matches its distance
            // from the centre.
            mCamera.translate(0, h / 2 - fy, -mZAxisRadius);
            mCamera.rotateX(rotateDegree);
            mCamera.translate(0, 0, mZAxisRadius);
            mCamera.getMatrix(mMatrix);
            // Moves the projection centre to the bitmap centre, so the perspective is symmetric
            // about it.
            mMatrix.preTranslate(-centerX, -centerY);
            mMatrix.postTranslate(centerX, centerY);
            mCamera.restore();

            rotateDegree -= swapDegree;

            for (int x = 0; x <= MESH_WIDTH_ROW; x++) {
                float fx = w * x / MESH_WIDTH_ROW;

                mDirtyPoint[0] = fx;
                mDirtyPoint[1] = fy;
                mMatrix.mapPoints(mDirtyPoint);

                // Each vertex of a row goes through that row's matrix; index advances row-major to
                // match drawBitmapMesh.
                setXY(mVerts, index, mDirtyPoint[0], mDirtyPoint[1]);
                index++;
            }
        }
    }

    private static void setXY(float[] array, int index, float x, float y) {
        array[index * 2 + 0] = x;
        array[index * 2 + 1] = y;
    }

    private static String formatNumberWidthLocale(int value) {
        return String.format(Locale.getDefault(), "%d", value);
    }

    public int getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(int maxValue) {
        if (mMaxValue != maxValue) {
            // The check runs only for a new value; a negative maximum is rejected before any state
            // changes.
            if (maxValue < 0) {
                throw new IllegalArgumentException("maxValue must be >= 0");
            }
            mMaxValue = maxValue;
            // Keeps the value within the new maximum; listeners are not told of this clamp.
            if (mMaxValue < mValue) {
                mValue = mMaxValue;
            }
            // Uses at least the window length as the wrap condition, while setMinValue requires
            // more than it.
            setWrapSelectorWheel(mMaxValue - mMinValue >= mSelectorIndices.length);
            initializeSelectorWheelIndices();
            tryComputeWheelWidth();
            invalidate();
        }
    }

    public int getMinValue() {
        return mMinValue;
    }

    public void setMinValue(int minValue) {
        if (mMinValue != minValue) {
            if (minValue < 0 || minValue > mMaxValue) {
                throw new IllegalArgumentException("minValue must be properly between 0 and " + mMaxValue);
            }
            mMinValue = minValue;
            if (mMinValue > mValue) {
                mValue = mMinValue;
            }
            // Requires the range to exceed the window length, one more than setMaxValue requires.
            setWrapSelectorWheel(mMaxValue - mMinValue > mSelectorIndices.length);
            initializeSelectorWheelIndices();
            tryComputeWheelWidth();
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Horizontal centre of the view; both paints centre text on it.
        float x = (getRight() - getLeft()) / 2.0f;
        float y = mCurrentScrollOffset;

        final int topDividerTop = mTopSelectionDividerTop;
        final int topDividerBottom = topDividerTop + mSelectionDividerHeight;

        final int bottomDividerBottom = mBottomSelectionDividerBottom;
        final int bottomDividerTop = bottomDividerBottom - mSelectionDividerHeight;
        final int selectorElementHeight = (mSelectionDividerDistance + mSelectionDividerHeight);


        // The bitmap is cleared to transparent each frame because rows are redrawn at new scroll
        // positions.
        mBmpCanvas.drawRect(0f, 0, mWheelWidth, mWheelHeight, mWheelClearPaint);
        mBmpCanvas.save();
        // Shifts view coordinates into bitmap coordinates, so both canvases can use the same x and
        // y.
        mBmpCanvas.translate(-mWheelXOffset, -mWheelYOffset);

        canvas.save();
        // The flat highlighted copy is clipped to the band between the dividers.
        canvas.clipRect(0, topDividerBottom, getWidth(), bottomDividerTop);

        final int[] selectorIndices = mSelectorIndices;
        for (int i = 0; i < selectorIndices.length; i++) {
            int selectorIndex = selectorIndices[i];
            String scrollSelectorValue = mSelectorIndexToStringCache.get(selectorIndex);
            // Each index in the window was cached when it entered the window, so a string is
            // found.
            canvas.drawText(scrollSelectorValue, x, y, mWheelSelectionPaint);
            // The same rows go dim into the bitmap, which feeds the curved areas above and below
            // the band.
            mBmpCanvas.drawText(scrollSelectorValue, x, y, mWheelContentPaint);
            y += selectorElementHeight;
        }

        canvas.restore();
        mBmpCanvas.restore();

        canvas.save();
        // The curved bitmap is drawn in two passes clipped above the top divider and below the
        // bottom one, so it never covers the flat middle band.
        canvas.clipRect(0, 0, getWidth(), topDividerTop);
        canvas.translate(mWheelXOffset, mWheelYOffset);

        // The translate undoes the bitmap offset, so warped rows line up with the flat text at the
        // band edges.
        canvas.drawBitmapMesh(mContentBitmap, MESH_WIDTH_ROW, MESH_HEIGHT_ROW, mVerts, 0, null, 0, null);

        canvas.restore();
        canvas.save();
        canvas.clipRect(0, bottomDividerBottom, getWidth(), getHeight());
        canvas.translate(mWheelXOffset, mWheelYOffset);

        canvas.drawBitmapMesh(mContentBitmap, MESH_WIDTH_ROW, MESH_HEIGHT_ROW, mVerts, 0, null, 0, mWheelContentPaint);

        canvas.restore();

        // Dividers are drawn last, on top of both the flat and curved text.
        if (mSelectionDivider != null) {
            mSelectionDivider.setBounds(0, topDividerTop, getRight(), topDividerBottom);
            mSelectionDivider.draw(canvas);
            mSelectionDivider.setBounds(0, bottomDividerTop, getRight(), bottomDividerBottom);
            mSelectionDivider.draw(canvas);
        }
    }

    @Override
    public int getSolidColor() {
        return mSolidColor;
    }

    @Override
    protected float getTopFadingEdgeStrength() {
        return TOP_AND_BOTTOM_FADING_EDGE_STRENGTH;
    }

    @Override
    protected float getBottomFadingEdgeStrength() {
        return TOP_AND_BOTTOM_FADING_EDGE_STRENGTH;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The down position anchors the slop test; the last position anchors per-move
                // deltas.
                mLastDownOrMoveEventY = mLastDownEventY = event.getY();

                // Keeps a scrolling parent from taking over the vertical drag.
                getParent().requestDisallowInterceptTouchEvent(true);

                // Touching stops any running animation; only a stopped fling is reported as a
                // return to idle.
                if (!mFlingScroller.isFinished()) {
                    mFlingScroller.forceFinished(true);
                    mAdjustScroller.forceFinished(true);
                    onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
                } else if (!mAdjustScroller.isFinished()) {
                    mAdjustScroller.forceFinished(true);
                    mFlingScroller.forceFinished(true);
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float currentMoveY = event.getY();
                // The first move past the touch slop only enters TOUCH_SCROLL; scrolling starts
                // with the next move.
                if (mScrollState != OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    int deltaDownY = (int) Math.abs(currentMoveY - mLastDownEventY);
                    if (deltaDownY > mTouchSlop) {
                        onScrollStateChanged(OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
                    }
                } else {
                    // The delta since the last event is cut to whole pixels before scrolling.
                    int deltaMoveY = (int) (currentMoveY - mLastDownOrMoveEventY);
                    scrollBy(0, deltaMoveY);
                    invalidate();
                }
                // Updated on every move, so a drag does not jump by the slop distance when
                // scrolling starts.
                mLastDownOrMoveEventY = currentMoveY;
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                final VelocityTracker velocityTracker = mVelocityTracker;
                // Velocity is in pixels per second, capped at the system maximum.
                velocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                int initialVelocity = (int) velocityTracker.getYVelocity();

                // A fast release flings; a slow one snaps the nearest row back to the centre.
                if (Math.abs(initialVelocity) > mMinFlingVelocity) {
                    fling(initialVelocity);
                    onScrollStateChanged(OnScrollListener.SCROLL_STATE_FLING);
                } else {
                    ensureScrollWheelAdjusted();
                    onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
                }

                // The tracker is released after each gesture and obtained again on the next event.
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    public void computeScroll() {
        Scroller scroller = mFlingScroller;
        // A running fling takes priority; the adjust scroller only moves once the fling is
        // finished.
        if (scroller.isFinished()) {
            scroller = mAdjustScroller;
            if (scroller.isFinished()) {
                return;
            }
        }
        scroller.computeScrollOffset();

        int currentScrollerY = scroller.getCurrY();
        // The zero sentinel set by fling and ensureScrollWheelAdjusted is replaced by the start y,
        // so the first frame moves only by the progress made.
        if (mPreviousScrollerY == 0) {
            mPreviousScrollerY = scroller.getStartY();
        }
        scrollBy(0, currentScrollerY - mPreviousScrollerY);
        mPreviousScrollerY = currentScrollerY;
        // A finished scroller gets no new invalidate, which ends the computeScroll loop.
        if (scroller.isFinished()) {
            onScrollerFinished(scroller);
        } else {
            invalidate();
        }
    }

    @Override
    public void scrollBy(int x, int y) {
        int[] selectorIndices = mSelectorIndices;
        int selectorMiddleItemIndex = mSelectorItemCount / 2;

        // Without wrapping, a downward drag at the minimum or an upward one at the maximum resets
        // to rest and ignores the move.
        if (!mWrapSelectorWheel && y > 0
                && selectorIndices[selectorMiddleItemIndex] <= mMinValue) {
            mCurrentScrollOffset = mInitialScrollOffset;
            return;
        }
        if (!mWrapSelectorWheel && y < 0
                && selectorIndices[selectorMiddleItemIndex] >= mMaxValue) {
            mCurrentScrollOffset = mInitialScrollOffset;
            return;
        }

        // Positive y moves the rows down, bringing lower values in from the top.
        mCurrentScrollOffset += y;

        int selectorElementHeight = (mSelectionDividerDistance + mSelectionDividerHeight);
        // Each pass moves the window one row lower. E.g. rest 40, gap 30, element 50 and an offset
        // of 75: 75 becomes 25, the window 5..9 becomes 4..8 and the value goes from 7 to 6.
        while (mCurrentScrollOffset - mInitialScrollOffset > mSelectorTextGapHeight) {
            mCurrentScrollOffset -= selectorElementHeight;
            decrementSelectorIndices(selectorIndices);
            setValueInternal(selectorIndices[selectorMiddleItemIndex], true);
            // Stops the loop at the minimum by returning the offset to rest.
            if (!mWrapSelectorWheel && selectorIndices[selectorMiddleItemIndex] <= mMinValue) {
                mCurrentScrollOffset = mInitialScrollOffset;
            }
        }
        while (mCurrentScrollOffset - mInitialScrollOffset < -mSelectorTextGapHeight) {
            mCurrentScrollOffset += selectorElementHeight;
            incrementSelectorIndices(selectorIndices);
            setValueInternal(selectorIndices[selectorMiddleItemIndex], true);
            if (!mWrapSelectorWheel && selectorIndices[selectorMiddleItemIndex] >= mMaxValue) {
                mCurrentScrollOffset = mInitialScrollOffset;
            }
        }

    }

    public void setValue(int value) {
        setValueInternal(value, false);
    }

    private void setValueInternal(int current, boolean notifyChange) {
        // Checked before wrapping or clamping, so only the exact current value returns early.
        if (mValue == current) {
            return;
        }
        // Wrapping maps out-of-range values around the range; otherwise they are clamped to
        // min..max.
        if (mWrapSelectorWheel) {
            current = getWrappedSelectorIndex(current);
        } else {
            current = Math.min(Math.max(current, mMinValue), mMaxValue);
        }
        int previous = mValue;
        mValue = current;
        if (notifyChange) {
            // The listener runs before the window is rebuilt around the new value.
            notifyChange(previous, current);
        }
        // The window is rebuilt from the new value, replacing the one-row shift made in scrollBy.
        initializeSelectorWheelIndices();
        invalidate();
    }

    private void incrementSelectorIndices(int[] selectorIndices) {
        int count = selectorIndices.length - 1;
        for (int i = 0; i < count; i++) {
            selectorIndices[i] = selectorIndices[i + 1];
        }
        // After the left shift, the slot before the last holds the old last index, so the new one
        // is one past it.
        int nextScrollSelectorIndex = selectorIndices[count - 1] + 1;
        // Past the maximum, a wrapping wheel starts again at the minimum; otherwise the index
        // stays out of range and shows blank.
        if (mWrapSelectorWheel && nextScrollSelectorIndex > mMaxValue) {
            nextScrollSelectorIndex = mMinValue;
        }
        selectorIndices[count] = nextScrollSelectorIndex;
        ensureCachedScrollSelectorValue(nextScrollSelectorIndex);
    }

    private void notifyChange(int previous, int current) {
        if (mOnValueChangedListener != null) {
            mOnValueChangedListener.onValueChanged_1(this, previous, current);
        }
    }

    private void decrementSelectorIndices(int[] selectorIndices) {
        for (int i = selectorIndices.length - 1; i > 0; i--) {
            selectorIndices[i] = selectorIndices[i - 1];
        }
        // After the right shift, slot 1 holds the old first index, so the new first is one below
        // it.
        int nextScrollSelectorIndex = selectorIndices[1] - 1;
        if (mWrapSelectorWheel && nextScrollSelectorIndex < mMinValue) {
            nextScrollSelectorIndex = mMaxValue;
        }
        selectorIndices[0] = nextScrollSelectorIndex;
        ensureCachedScrollSelectorValue(nextScrollSelectorIndex);
    }

    private boolean ensureScrollWheelAdjusted() {
        // Distance back to rest, e.g. rest 40 and offset 55 give -15, which snaps the rows up 15
        // px.
        int deltaY = mInitialScrollOffset - mCurrentScrollOffset;
        boolean isAdjusted = false;
        if (deltaY != 0) {
            mPreviousScrollerY = 0;
            int selectorElementHeight = (mSelectionDividerDistance + mSelectionDividerHeight);
            // A distance over one element height is cut by one element toward zero, so the snap
            // moves less than a full row.
            if (Math.abs(deltaY) > selectorElementHeight) {
                deltaY += deltaY > 0 ? -selectorElementHeight : selectorElementHeight;
            }
            // The animation starts at 0, so the zero sentinel in computeScroll reads a start of 0
            // and applies only the change.
            mAdjustScroller.startScroll(0, 0, 0, deltaY, SELECTOR_ADJUSTMENT_DURATION_MILLIS);
            invalidate();
            isAdjusted = true;
        }
        return isAdjusted;
    }

    private void fling(int velocityY) {
        mPreviousScrollerY = 0;

        // A downward fling runs up from 0 and an upward one down from Integer.MAX_VALUE, so either
        // direction stays within the 0..MAX_VALUE bounds and only deltas are applied.
        if (velocityY > 0) {
            mFlingScroller.fling(0, 0, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        } else {
            mFlingScroller.fling(0, Integer.MAX_VALUE, 0, velocityY, 0, 0, 0, Integer.MAX_VALUE);
        }

        invalidate();
    }

    private void onScrollerFinished(Scroller scroller) {
        // Only the end of a fling triggers the snap and the idle report; the adjust scroller ends
        // without further steps.
        if (scroller == mFlingScroller) {
            ensureScrollWheelAdjusted();
            onScrollStateChanged(OnScrollListener.SCROLL_STATE_IDLE);
        }
    }

    private void onScrollStateChanged(int scrollState) {
        // The state is stored even when no listener is set, so later changes are compared against
        // it.
        if (mScrollState != scrollState && mScrollStateListener != null) {
            mScrollStateListener.onScrollStateChanged(this, scrollState);
        }
        mScrollState = scrollState;
    }

    public void setOnScrollStateChangedListener(OnScrollListener scrollStateListener) {
        this.mScrollStateListener = scrollStateListener;
    }

    public void setOnValueChangedListener(OnValueChangedListener_1 onValueChangedListener) {
        mOnValueChangedListener = onValueChangedListener;
    }
}
