/*
 * Draws a stroked arc whose sweep animates. The inner animations set the view's start angle when
 * they are built. On each frame they write the current sweep into the view and request a redraw,
 * and onDraw reads both angles.
 */
package com.ixretro.controls;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class AnimatedCircle  extends View {
	
	/**
	 * Built on the first draw and reused afterwards, so the stroke width must be set before that
	 * first draw.
	 */
	private RectF boundaries;
	private Paint paint;
	float mStartAngle;
	float mCurrAngle = 0;
	
	public AnimatedCircle(Context context) {
		super(context);
		initView();
	}

	public AnimatedCircle(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}
	
	private void initView() {
		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
	}

	public void setColor(int color){
		paint.setColor(color);
	}
	
	public void setStrokeWidth(float width){
		paint.setStrokeWidth(width);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		if (boundaries == null){
			float strokePadding = paint.getStrokeWidth() / 2;
			int width = getWidth();
			int height = getHeight();
			
			//Inset the square bounds by half the stroke width so the stroke is not clipped
			int smallestDim = ((width < height) ? width : height) - (int)strokePadding;
			// For a 200x300 view with stroke 10: padding is 5 and the side is 195, giving bounds
			// (5,5,195,195), so the stroke spans 0 to 200.
			boundaries = new RectF(strokePadding, strokePadding, smallestDim, smallestDim);
		}
		canvas.drawArc(boundaries, mStartAngle, mCurrAngle, false, paint);
	}
	
	/***************************************************
	 * Custom animations that sweep the circle's arc
	 ***************************************************/

	
	public class ImprovingHangoutsAnimation extends CloseLoop
	{
		public ImprovingHangoutsAnimation()
		{
			//Starts at the top of the circle and sweeps a full loop
			super(-90, 360, 700);	
		}
	}
	
	
	public class CloseLoop extends Animation
	{
		float mSweepAngle;

		public CloseLoop(int startAngle, int sweepAngle, long duration){

			// This writes the enclosing view's field as soon as the animation is constructed,
			// before it starts.
			mStartAngle = startAngle;
			mSweepAngle = sweepAngle;
			
			setDuration(duration);
			this.setInterpolator(new LinearInterpolator());
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// With the linear interpolator, halfway through a 360 sweep this gives 180 degrees;
			// invalidate makes onDraw paint it.
			mCurrAngle = mSweepAngle * interpolatedTime;
			invalidate();
		}
	}
}
