/*
 * Draws a full-screen overlay whose content follows the shared infusion status. With status 0 it
 * paints black and draws up to the first six entries of the infusion screen's areas list;
 * otherwise it clears to transparent and draws red guide lines. The current text is drawn on top
 * in both cases, and surfaceChanged records the size the guide lines use.
 */
package com.talvotia.infusion;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class MySurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	
	String mytext;
	int w,h;
	AppState appState=AppState.getInstance();
 

	/**
	 * Enables onDraw for this surface view, registers for surface size changes and starts with
	 * empty text.
	 */
	public MySurfaceView(InfusionActivity context) {
        super(context);

       
        // register our interest in hearing about changes to our surface
        setWillNotDraw(false); 
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        
        setText("");

    }

    void setText(String s){
    	mytext = new String(s);
    	invalidate();
    }
    
    
    
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		Paint paint = new Paint();
       	Log.i("xxx","onDraw Called");
       	
       	if( appState.infusionStatus == 0 ){
        	    		
           	canvas.drawColor(Color.BLACK);
      
           	for(int i=0;i<appState.infusionActivity.areas.size(); ++i){
           		// Only indices 0 to 5 are drawn, stacked 170 px apart from y 120; e.g. index 2
           		// lands at y 460.
           		if( i<=5 )
           			appState.infusionActivity.areas.get(i).draw(canvas,175,i*170+120);
           	}
       	} 
       	else {
           	canvas.drawColor(Color.TRANSPARENT);
           	paint.setColor(Color.RED);
           	paint.setStrokeWidth(4);
           	// A thick horizontal line spans the middle third at two-thirds height, and a thin
           	// vertical line runs at the centre from h/6 down to it; with w 600 the horizontal one
           	// spans 200 to 400.
           	canvas.drawLine(w/2 - w/6, h/2 + h/6, w/2 + w/6, h/2 + h/6, paint);
           	
        	paint.setStrokeWidth(1);
           	canvas.drawLine(w/2, h/6, w/2, h/2 + h/6, paint);

       	}    


       	paint.setColor(Color.RED);
       	paint.setTextSize(50);
       	canvas.drawText(mytext, 30, paint.getTextSize() + 15, paint );
       	
       	
       	
	}
	
	
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    	
        w=width;
        h=height;
       
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
	
}
