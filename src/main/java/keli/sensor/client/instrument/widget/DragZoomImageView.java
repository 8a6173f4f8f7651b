/*
 * Lets the user drag and pinch-zoom an image by moving and resizing the view's own frame with
 * layout and setFrame, not by transforming its drawable. onTouchEvent sends each action to
 * onTouchDown, onPointerDown or onTouchMove, which share the mode, the last touch point and the
 * two isControl flags. setScale sets a flag when the image comes to cover the screen on that axis,
 * and dragging only moves along covered axes. Lifting a second finger after a shrink that leaves
 * neither axis covered starts MyAsyncTask, which grows the frame back toward the bounds recorded
 * at the first layout. setActivity, setScreenWidth and setScreenHight must be called first,
 * because the clamping and the animation read those fields.
 */
package keli.sensor.client.instrument.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

public class DragZoomImageView extends ImageView {

    // 用于动画的处理
    private int mStartLeft = -1, mStartTop = -1, mStartRight = -1, mStartBottom = -1;
    private int mBitmapWidth;

    private int mBitmapHeight;

    /**
     * 屏幕宽高
     */
    private int mScreenWidth;
    private int mScreenHeight;

    private int mCurrentLeft, mCurrentTop, mCurrentRight, mCurrentBottom;
    /**
     * ImageView最大能放到得宽高
     */
    private int mMaxWidth;
    private int mMaxHeight;

    /**
     * 最小宽高，为图片宽高的1/2
     */
    private int mMinWidth;
    private int mMinHeight;



    /**
     * 上次移动的最后一个点的坐标
     */
    private  int currentX, currentY;

    /**
     * startX is the touch x inside the view and startY is the raw y minus the view's top, so
     * currentX - startX and currentY - startY give a top-left that keeps the touched point under
     * the finger.
     */
    private  int startX, startY;

    /**
     * 记录两指放下时的长度和当前长度
     */
    private  float  mBeforeLength,mAfterLength ;


    private Activity mActivity;



    private ScaleAnimation  mScaleAnimation;

    public DragZoomImageView(Context context) {
        super(context);
    }

    public DragZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }


    public  void  setScreenWidth(int width){
        this.mScreenWidth = width;
    }

    public  void  setScreenHight(int height){
        this.mScreenHeight = height;
    }

    /**
     * 图片的缩放比
     */
    private float zoomScale;

    //放大或者缩小的标志符
    private boolean isScaleAnim = false;
    // 缩放和拖动的开关
    private boolean isControlVertical = false, isControlHorizontal = false;
    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // bm must be non-null, since its size is read right away. A 400x300 bitmap gives a maximum
        // of 1200x900 and a minimum of 200x150; setScale compares these limits with the view's
        // width, not the bitmap's.
        mBitmapWidth = bm.getWidth();
        mBitmapHeight = bm.getHeight();

        mMaxWidth = 3 * mBitmapWidth;
        mMaxHeight = 3 * mBitmapHeight;

        mMinWidth = mBitmapWidth / 2;
        mMinHeight = mBitmapHeight / 2;

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // -1 means the bounds are not recorded yet, so they are captured only once; later layout
        // passes leave them alone, and the animation uses them as limits.
        if (mStartTop == -1) {
            mStartLeft = left;
            mStartTop = top;
            mStartRight = right;
            mStartBottom = bottom;
        }

    }


    /**
     * 处理拖动和两指缩放
     * @param event
     */
    public   boolean onTouchEvent(MotionEvent event){
        // Masking with ACTION_MASK removes the pointer index, so second-finger down and up events
        // match ACTION_POINTER_DOWN and ACTION_POINTER_UP. Returning true claims the whole
        // gesture.
        switch(event.getAction() & MotionEvent.ACTION_MASK){
            case MotionEvent.ACTION_DOWN:
                onTouchDown( event);
                break;
            case MotionEvent.ACTION_UP:
                mode = MODE.none;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mode = MODE.none;
                // setScale sets isScaleAnim after a shrink that leaves neither axis covering the
                // screen; doScaleAnim clears it again.
                if (isScaleAnim) {
                    doScaleAnim();
                }

                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                onPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                onTouchMove(event);
                break;
        }
        return true;
    }


    private  enum MODE {none, drag, zoom;};

    private  MODE  mode = MODE.none;

    private  void onTouchDown(MotionEvent event){
        mode = MODE.drag;
        currentX = (int)event.getRawX();
        currentY = (int)event.getRawY();

        startX = (int)event.getX();
        startY = currentY - getTop();

    }


    private  void onPointerDown(MotionEvent event){
        if (event.getPointerCount() == 2) {
            mode = MODE.zoom;
            mBeforeLength = getDistance(event);
        }

    }
    // 两手指之间的距离
    private float getDistance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return FloatMath.sqrt(x * x + y * y);
    }


    private void setPosition(int left, int top, int right, int bottom) {
        layout(left, top, right, bottom);
    }

    private void setScale(float temp) {
        //缩放的参数
        int disX = (int) (getWidth() * Math.abs(1 - temp)) / 4;
        int disY = (int) (getHeight() * Math.abs(1 - temp)) / 4;


        // The test uses the width before this step, so the step that passes mMaxWidth is still
        // applied and can add up to 2*disX over the limit.
        if (temp > 1 && getWidth() <= mMaxWidth) {
            mCurrentLeft = getLeft() - disX;
            mCurrentTop = getTop() - disY;
            mCurrentRight = getRight() + disX;
            mCurrentBottom = getBottom() + disY;

            setFrame(mCurrentLeft, mCurrentTop, mCurrentRight, mCurrentBottom);

            // An axis counts as covered only when the frame reaches from 0 to the screen size or
            // beyond; only then can onTouchMove drag along it.
            if ( mCurrentTop <= 0 && mCurrentBottom >= mScreenHeight) {
                isControlVertical = true;
            } else {
                isControlVertical = false;
            }

            if (mCurrentLeft <= 0 && mCurrentRight >= mScreenWidth) {
                isControlHorizontal = true;
            } else {
                isControlHorizontal = false;
            }

        } else if (temp < 1 && getWidth() >= mMinWidth) {
            mCurrentLeft = getLeft() + disX;
            mCurrentTop = getTop() + disY;
            mCurrentRight = getRight() - disX;
            mCurrentBottom = getBottom() - disY;


            // If the shrunken top would leave a gap above, top is pinned to 0 and the whole 2*disY
            // is taken from the bottom. If that pulls the bottom inside the screen, the bottom is
            // pinned to the screen height and the axis is no longer covered. Example: screen
            // height 800, top -10, bottom 900, disY 20: top would be 10, so top becomes 0 and
            // bottom 860, and the axis stays covered.
            if (isControlVertical && mCurrentTop > 0) {
                mCurrentTop = 0;
                mCurrentBottom = getBottom() - disY * 2;
                if (mCurrentBottom < mScreenHeight) {
                    mCurrentBottom = mScreenHeight;
                    isControlVertical = false;
                }
            }

            if (isControlVertical && mCurrentBottom < mScreenHeight) {
                mCurrentBottom = mScreenHeight;
                mCurrentTop = getTop() + disY * 2;
                if (mCurrentTop > 0) {
                    mCurrentTop = 0;
                    isControlVertical = false;
                }
            }

            // The same pinning as the vertical case, applied to left and right against
            // mScreenWidth.
            if (isControlHorizontal && mCurrentLeft >= 0) {
                mCurrentLeft = 0;
                mCurrentRight = getRight() - disX * 2;
                if (mCurrentRight <= mScreenWidth) {
                    mCurrentRight = mScreenWidth;
                    isControlHorizontal = false;
                }
            }

            if (isControlHorizontal && mCurrentRight <= mScreenWidth) {
                mCurrentRight = mScreenWidth;
                mCurrentLeft = getLeft() + disX * 2;
                if (mCurrentLeft >= 0) {
                    mCurrentLeft = 0;
                    isControlHorizontal = false;
                }
            }

            // Both branches apply the frame; the grow-back animation is marked only when neither
            // axis is still covered.
            if (!isControlHorizontal && !isControlVertical) {
                setFrame(mCurrentLeft, mCurrentTop, mCurrentRight, mCurrentBottom);
                isScaleAnim = true;
            } else {
                setFrame(mCurrentLeft, mCurrentTop, mCurrentRight, mCurrentBottom);
            }
        }
    }

    private void onTouchMove(MotionEvent event) {
        int left, right, top, bottom;
        if (mode == MODE.drag) {
            // Example: with startX 50 and the last raw x at 300, left becomes 250; right adds the
            // current width, so the size does not change.
            left = currentX - startX;
            right = currentX + getWidth() - startX;
            top = currentY - startY;
            bottom = currentY - startY + getHeight();

            if (isControlHorizontal) {
                // A covered axis cannot be dragged past its edges: left is capped at 0 and right
                // is kept at or beyond the screen width, so the image still fills the screen on
                // that axis.
                if (left >= 0) {
                    left = 0;
                    right = getWidth();
                }

                if (right <= mScreenWidth) {
                    left = mScreenWidth - getWidth();
                    right = mScreenWidth;
                }
            } else {
                left = getLeft();
                right = getRight();
            }

            if (isControlVertical) {
                if (top >= 0) {
                    top = 0;
                    bottom = getHeight();
                }

                if (bottom <= mScreenHeight) {
                    top = mScreenHeight - getHeight();
                    bottom = mScreenHeight;
                }

            } else {
                top = getTop();
                bottom = getBottom();
            }


            // If neither axis is covered, the frame is not moved at all.
            if (isControlHorizontal || isControlVertical) {
                setPosition(left, top, right, bottom);
            }

            // The raw point is stored after the frame is computed, so each move places the view
            // from the point of the previous event.
            currentX = (int) event.getRawX();
            currentY = (int) event.getRawY();

        } else if (mode == MODE.zoom) {
            mAfterLength = getDistance(event);
            float gapLenght = mAfterLength - mBeforeLength;
            // Changes of 5 px or less are ignored. Once a step is applied the baseline is reset,
            // so each scale is relative to the last applied distance; for example, 200 px to 210
            // px gives 1.05.
            if (Math.abs(gapLenght) > 5f) {
                zoomScale = mAfterLength / mBeforeLength;
                setScale(zoomScale);
                mBeforeLength = mAfterLength;
            }
        }
    }

    // 缩放动画
    public void doScaleAnim() {


        myAsyncTask = new MyAsyncTask(mScreenWidth, getWidth(), getHeight());
        myAsyncTask.setPosition(getLeft(), getTop(), getRight(), getBottom());



        myAsyncTask.execute();

        isScaleAnim = false;
    }

    private  MyAsyncTask myAsyncTask;

    /**
     * onProgressUpdate is called straight from doInBackground, so the runOnUiThread call through
     * mActivity is what runs setFrame on the UI thread; mActivity must be set before this task
     * runs.
     */
    private  class  MyAsyncTask extends AsyncTask<Void, Integer, Void>{
        private  int left;
        private  int right;
        private  int top;
        private  int bottom;
        private  float  STEP = 8.0f;
        private  int  screenWidth;
        private  int currentWidth,currentHeight;
        private  float scale_WH,stepHorizontal,stepVertical;

        public  void  setPosition(int left,int top ,int right ,int bottom){
            this.left = left;
            this.top = top;
            this.right = right;
            this.bottom = bottom;
        }


        public  MyAsyncTask(int screenWidth,int currentWidth ,int currentHeight){
            this.screenWidth = screenWidth;
            this.currentWidth =currentWidth;
            this.currentHeight = currentHeight;

            // For a 200x300 frame scale_WH is 1.5, so each pass adds 8 px to each side
            // horizontally and 12 px vertically.
            scale_WH = (float) currentHeight / currentWidth;   // 高宽比
            stepHorizontal = STEP;//水平方向的step
            stepVertical = scale_WH * STEP; //竖直方向的step
        }

        @Override
        protected Void doInBackground(Void... params) {

            // The loop adds 16 px per pass to its own width count and does not account for
            // clamping. With screenWidth 480 and width 200 it runs 18 passes (200 + 16*18 = 488).
            // The edges are clamped to the start bounds from onLayout, so the frame never grows
            // past its first layout.
            while (currentWidth <= screenWidth) {
                left = (int) (left - stepHorizontal);
                top = (int) (top - stepVertical);
                right = (int) (right + stepHorizontal);
                bottom = (int) (bottom + stepVertical);
                currentWidth += 2 * stepHorizontal;
                left = Math.max(left, mStartLeft);
                top = Math.max(top, mStartTop);
                right = Math.min(right, mStartRight);
                bottom = Math.min(bottom, mStartBottom);

                onProgressUpdate(left, top, right, bottom);

                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

            }

            return null;
        }

        @Override
        protected void onProgressUpdate(final Integer... values) {
            super.onProgressUpdate(values);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setFrame( values[0], values[1], values[2], values[3]);

                }
            });


        }
    }


}
