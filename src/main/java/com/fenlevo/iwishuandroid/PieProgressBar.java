/*
 * Custom view that draws a filled red pie in its bounds. It shows a full disc until startToAnimate
 * runs, then a wedge that shrinks linearly to nothing over the given duration, with its end edge
 * fixed at twelve o'clock. The nested OpenPacman animation writes startAngle and sweepAngle on
 * each frame and invalidates, and onDraw reads them.
 */
package com.fenlevo.iwishuandroid;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

public class PieProgressBar extends View {
	
	private RectF ovalRect;
    private Paint brush = new Paint (Paint.ANTI_ALIAS_FLAG);
    private int width, height;
    public float startAngle, sweepAngle;
    public boolean started;
    public Animation theAnimation;

	public PieProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		brush.setColor(Color.rgb(255, 0, 0));
		startAngle = 270;
	    sweepAngle = 360;
	    started = false;
	       
	}

	
	
	@Override
    protected void onDraw(Canvas canvas) {

        super.onDraw (canvas);
    
        // Angle 0 is three o'clock and angles grow clockwise; true joins the arc to the centre, so
        // a filled wedge is drawn rather than a ring.
        if (started) canvas.drawArc(ovalRect, startAngle, sweepAngle, true, brush);
        else canvas.drawArc(ovalRect, 0, 360, true, brush);
 
    }
     
    @Override
    protected void onSizeChanged (int w, int h, int oldw, int oldh) {
    
        super.onSizeChanged (w, h, oldw, oldh);
    
        Log.d("VIDEOCAPTURE", "Real Size: " + w + " x " + h);
        
        width  = w;
        height = h;
               
        // Minus one keeps the oval inside the last pixel row and column.
        ovalRect = new RectF (0, 0, w - 1, h - 1);
 
    }
    
    public void setVisible(int x) {
        super.setVisibility(x);
    }
    
    public void startToAnimate(long duration) {
    	
    	started = true;
    	
    	Log.d("VIDEOCAPTURE", "startToAnimate()");
    	theAnimation = new OpenPacman(360, 0, duration);
        this.startAnimation(theAnimation);
    }
    
    /**
     * Expects startToAnimate to have run, since theAnimation is set only there.
     */
    public void stopAnimating() {
    	started = false;
    	this.clearAnimation();
    	this.theAnimation.cancel();
    }
    
    public class OpenPacman extends Animation {
        float mStartAngle;
        float mStopAngle;

        public OpenPacman (int startValue, int stopValue, long duration) {
                super();
                // how many degrees for cone
                mStartAngle = startValue;
                mStopAngle = stopValue;
                setDuration(duration);
                setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
                // compute change in angle for this interpolation step
                float deltaAngle = (mStartAngle - mStopAngle) * interpolatedTime;
                // update the angles in the view itself
                sweepAngle = 360 - deltaAngle;
                // At interpolatedTime 0.25, deltaAngle is 90, so the sweep is 270 and the start is
                // 0; start plus sweep stays at 270, the top of the circle.
                startAngle = -90 + deltaAngle;
                invalidate();
        }
	}

}
