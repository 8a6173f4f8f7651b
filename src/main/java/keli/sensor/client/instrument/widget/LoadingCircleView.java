package keli.sensor.client.instrument.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

/**
 * 加载进度圆圈
 * 
 */
public class LoadingCircleView extends View {

	/** 最大进度 **/
	private int max = 100;
	/** 环进度 **/
	private int mProgress;
	/** 进度百分比文字 **/
	private String mTextProgress;

	/** 画笔 **/
	private Paint mPaint;
	/** 上下文 **/
	private Context mContext;
	/** 资源信息 **/
	private Resources mResources;

	/** 进度环背景色 **/
	private int mRingBackgroundColor;
	/** 进度环颜色 **/
	private int mRingProgressColor;
	/** 进度环宽 **/
	private int mRingWidth;

	/** 文字大小 **/
	private int mProgressTextSize;
	/** 文字色彩 **/
	private int mProgressTextColor;

	/**
	 * 构造方法
	 * 
	 * @param context上下文
	 */
	public LoadingCircleView(Context context) {
		this(context, null);
	}

	/**
	 * 构造方法
	 * 
	 * @param context上下文
	 * @param attrs属性
	 */
	public LoadingCircleView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * 构造方法
	 * 
	 * @param context上下文
	 * @param attrs属性
	 * @param defStyle默认属性
	 */
	public LoadingCircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// 上下文
		mContext = context;
		// 资源信息
		mResources = mContext.getResources();
		// 画笔
		mPaint = new Paint();
		// 去锯齿
		mPaint.setAntiAlias(true);

		// 默认属性
		mRingBackgroundColor = Color.BLACK;
		mRingProgressColor = Color.WHITE;
		mRingWidth = dip2pix(context, 3.0f);
		// Raw pixels, not scaled by density.
		mProgressTextSize = 15;
		mProgressTextColor = Color.BLACK;
	}

	/**
	 * 设置最大进度
	 * 
	 * @param max进度
	 */
	public synchronized void setMax(int max) {
		// A negative max becomes 0, and progress is pulled down so that 0 <= progress <= max still
		// holds. This does not redraw.
		if (max < 0) {
			max = 0;
		}
		if (this.mProgress > max) {
			this.mProgress = max;
		}
		this.max = max;
	}

	/**
	 * 获取最大进度
	 *
	 * @return 最大进度
	 */
	public synchronized int getMax() {
		return this.max;
	}

	/**
	 * 设置当前进度
	 * 
	 * @param progress进度
	 */
	public synchronized void setProgress(int progress) {
		// Out-of-range values are ignored, not clamped.
		if (progress < 0 || progress > this.max) {
			return;
		}
		this.mProgress = progress;
		invalidate();
	}

	/**
	 * 获取当前进度
	 * 
	 * @return 当前进度
	 */
	public synchronized int getProgress() {
		return this.mProgress;
	}

	/**
	 * 设置环背景颜色
	 * 
	 * @param ringColor色彩
	 */
	public void setRingColor(int ringColor) {
		// Takes a colour resource id, not a colour value. The same applies to the other colour
		// setters. None of the setters redraws.
		mRingBackgroundColor = mResources.getColor(ringColor);
	}

	/**
	 * 设置环色
	 * 
	 * @param progressColor色彩
	 */
	public void setProgressColor(int progressColor) {
		mRingProgressColor = mResources.getColor(progressColor);
	}

	/**
	 * 设置文字色彩
	 * 
	 * @param textColor色彩
	 */
	public void setTextColor(int textColor) {
		mProgressTextColor = mResources.getColor(textColor);
	}

	/**
	 * 设置文字大小
	 * 
	 * @param textSize大小
	 */
	public void setTextSize(int textSize) {
		mProgressTextSize = textSize;
	}

	/**
	 * 设置环宽度
	 * 
	 * @param ringWidth宽度(dip)
	 */
	public void setRingWidthDip(int ringWidth) {
		mRingWidth = dip2pix(mContext, ringWidth);
	}

	/**
	 * Centre and radius come from the width alone and are used for both axes, so the view is drawn
	 * as a square of its width. The radius is inset by half the ring width so the stroke stays
	 * inside. Example: width 100, ring 6 px gives centre 50 and radius 47. The arc starts at 0
	 * degrees with an integer sweep of 360 * progress / max, or 0 when max is 0. The label is
	 * progress * 100 / max, truncated, so 37 of 50 shows "74%".
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// 圆心坐标
		int center = getWidth() / 2;
		// 半径
		int radios = center - mRingWidth / 2;

		// ------ 画进度环背景 ------
		// 空心
		mPaint.setStyle(Style.STROKE);
		// 背景色
		mPaint.setColor(mRingBackgroundColor);
		// 背景宽度
		mPaint.setStrokeWidth(mRingWidth);
		// 画圆
		canvas.drawCircle(center, center, radios, mPaint);

		// 画进度
		// 矩形
		RectF oval = new RectF(center - radios, center - radios, center + radios, center + radios);
		// 进度色
		mPaint.setColor(mRingProgressColor);
		// 画圆弧
		canvas.drawArc(oval, 0, max > 0 ? 360 * mProgress / max : 0, false, mPaint);

		// ------ 画文字 ------
		mPaint.setStyle(Style.FILL);
		// The one Paint is shared by both ring passes and the text, so style, colour and stroke
		// width are reset here, after both rings are drawn.
		mPaint.setColor(mProgressTextColor);
		mPaint.setStrokeWidth(0);
		// 大小
		mPaint.setTextSize(mProgressTextSize);
		// 加粗
		mPaint.setTypeface(Typeface.DEFAULT_BOLD);
		// 百分比
		mTextProgress = (int) (1000.0 * (mProgress / (10.0 * max))) + "%";
		// 测量文字宽度
		float textWidth = mPaint.measureText(mTextProgress);
		// 画文字
		canvas.drawText(mTextProgress, center - textWidth / 2, mProgressTextSize / 2 + center, mPaint);

		super.onDraw(canvas);
	}

	/**
	 * dip转换为像素
	 * 
	 * @param context上下文
	 * @param dipValue值
	 */
	private int dip2pix(Context context, float dipValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest pixel. For example, 3 dip at density 1.5 gives 4.5 +
		// 0.5, which truncates to 5.
		return (int) (dipValue * scale + 0.5f);
	}

}
