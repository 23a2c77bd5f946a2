/*
 * Tracks one rectangle of the captured frames: each frame adds the rectangle's mean brightness to
 * a raw signal. A native library then turns that signal into a repeat period in frames and a
 * confidence estimate. caclulate drives the native functions in start, add, configure, compute,
 * read, end order. method1 fills the same result and estimation fields through MySignal filtering,
 * autocorrelation and peak search, and draw plots the signals with both numbers.
 */
package com.talvotia.infusion;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;

public class BmpArea 
{
	public native void ic_start(int signallen);
	public native void ic_add_value(int value);
	public native void ic_set_parameters(double min, double max, double confidence);
	public native void ic_make_calculation();
	public native int 	ic_get_result();
	public native int 	ic_get_estimation();
	public native void ic_end();
	static
	{
		System.loadLibrary("infusioncalculation");
	}
	
	
	/**
	 * These are inclusive pixel bounds, where x is the column and y the row passed to getPixel.
	 */
	int x1,x2,y1,y2;
	MySignal rawSignal = new MySignal();
	MySignal filteredSignal = new MySignal();
	MySignal correlation = new MySignal();
	MySignal peaks = new MySignal();
	MySignal intervals = new MySignal();
	
	int result;
	int estimation;
	static short xsize = 400;
	static short ysize = 160;
	
	BmpArea(int x1t,int y1t,int x2t,int y2t)
	{	
		x1=x1t;
		x2=x2t;
		y1=y1t;
		y2=y2t;
	}
	
	/**
	 * Sums the three low byte channels of every pixel in the inclusive rectangle and appends their
	 * per-pixel mean, 0 to 765; a 101 by 11 band averages 1111 pixels per frame.
	 */
	void addbmpvalues(Bitmap bmp)
	{
		int xval,yval;
		int c;
		int r,g,b;
		long av=0;
		int counter=0;
		for (xval=x1;xval<=x2;xval++)
		for (yval=y1;yval<=y2;yval++)
		{
			c=bmp.getPixel(xval, yval);
			c=c & 0xffffff; //clear alpha
			r = c % 256;
			g = ( c/256 ) % 256;
			b = ( c/65536) % 256;
			av=av+r+g+b;
			counter++;
		}
		rawSignal.values.add((int)(av/counter));
	}
	
	int estimate()
	{
		if (peaks.values.size()==0)
		{
			estimation=0;
			return 0;
		}

		estimation=correlation.max();
		return estimation;
	}

	int estimate2()
	{
		intervals.values.clear();
		
		int iii;
		
		for (iii=1;iii<peaks.values.size();iii++)
		{
			intervals.values.add(peaks.values.get(iii)-peaks.values.get(iii-1));
		}
		if (intervals.values.size()==0)
		{
			// With fewer than two peaks there is no spacing to compare, so half credit is given
			// only when the period spans at least half the signal; the estimation field is left
			// unchanged here.
			if (result>=rawSignal.values.size()/2)
				return 50;
			return 0;
		}
		else
		{
			int average = (int)intervals.average();
			double kostot=Math.abs(result-average);
			// This is the percentage deviation of the mean peak spacing from the period: result 20
			// and average 18 give 10, so estimation becomes 90.
			kostot=kostot*100/result;
			
			estimation=(int)(100-kostot);
			return estimation;
		}
	}
	
	
	
	int method1()
	{
		int maxs;
		maxs=rawSignal.values.size()/5;
		
		int startpos;
		int endpos;
		filteredSignal.copy(rawSignal);
		filteredSignal.hpf(0.666f);
		Log.i("xxx","s2size"+filteredSignal.values.size()+"  "+rawSignal.values.size());
		if (filteredSignal.variance()==0)
		{
			//ok the calcul is made and is 0 the correct value
			estimation=0;
			correlation.values.clear();
			peaks.values.clear();
			result=0;
			return result;
		}

		// The searched lags scale with the signal: 150 samples give maxs 30, startpos 8 and endpos
		// 91. Peak positions are relative to startpos, which is why startpos is added to the
		// result below.
		startpos=(int)( 0.33*maxs-1);
		endpos=3*maxs+1;
		Log.i("xxx","firstp "+startpos+" lastp "+endpos);
		correlation.autoc(filteredSignal,startpos,endpos);
		if (correlation.max()==0)
		{
			estimation=0;
			correlation.values.clear();
			peaks.values.clear();
			Log.i("xxx","calculation failed1");
			result=0;
			return result;
		}
		peaks.findpeakposmax(correlation,7,0.35f);
		Log.i("xxx","retvalue "+peaks.values.get(0));
		result=peaks.values.get(0)+startpos;
				
		estimate();
				
	 	return result;
	}
	
	
	void caclulate()
	{
		Log.i("xxx","Start caclulate");
		int ii;
		ic_start(rawSignal.values.size());

		for(ii=0;ii<rawSignal.values.size();ii++)
			ic_add_value(rawSignal.values.get(ii));

		ic_set_parameters(0.19,2.0,0.35);

		ic_make_calculation();

		// InfusionActivity reads result as the drop period in frames and estimation as the score
		// used to choose the best area.
		result=ic_get_result();

		estimation=ic_get_estimation();

		ic_end();

		Log.i("xxx","result ["+result+"] "+",estimation ["+estimation+"]");
		return;

	}
	
	void drawsignal(MySignal s,int xo,int yo,Canvas canvas,int color)
	{
		Paint p;
		p = new Paint();
		p.setColor(color);
		if (s.values.size()>1)
		{
			s.max();
			s.min();
			// A flat signal would divide by zero in the scaling below, and a single point would
			// divide by zero in the x step, so neither is drawn.
			if (s.maxvalue==s.minvalue)
				return;
			int ii;
			int xx;
			int yy;
			
			int prevx=0;
			int prevy=0;
			for (ii=0;ii<s.values.size();ii++)
			{
				// Maps the minimum to 10 pixels above the box bottom and the maximum to 10 pixels
				// below its top, using integer division.
				yy=ysize+yo-10-((s.values.get(ii)-s.minvalue)*(ysize-20)/(s.maxvalue-s.minvalue));
				xx=xo+10+((xsize-20)*ii)/(s.values.size()-1);
				if (ii!=0)
					canvas.drawLine(prevx, prevy, xx, yy, p);
				prevx=xx;
				prevy=yy;
			}
		}
	}
	
	public void draw(Canvas canvas,int xo,int yo)
	{
		Paint p;
		
		p = new Paint();
		
		Rect r = new Rect(xo,yo,xo+xsize,yo+ysize);
		p.setStyle(Paint.Style.FILL);
		p.setColor(Color.WHITE);
		canvas.drawRect(r,p);
		
		p.setColor(Color.BLACK);
		
		canvas.drawLine(10+xo, ysize+yo-10, xsize+xo-10, ysize+yo-10, p);
		canvas.drawLine(10+xo, ysize+yo-10, xo+10, yo+10, p);
		
		drawsignal(rawSignal,xo,yo,canvas,Color.RED);
		drawsignal(filteredSignal,xo,yo,canvas,Color.GRAY);
		drawsignal(correlation,xo,yo,canvas,Color.BLUE);
		
		p.setTextSize(25);
		p.setColor(Color.WHITE);
		
		String s=""+result;
		// The numbers are drawn in white 150 pixels left of the box, outside its white background.
		canvas.drawText(s, xo-150, yo+40, p);
		s=""+estimation;
		canvas.drawText(s, xo-150, yo+70, p);
	}
	
	
}
