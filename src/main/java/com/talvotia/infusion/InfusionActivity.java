/*
 * Measures drip rate from the camera. A tap-driven status shared through AppState moves from 0 (no
 * preview) to 1 (preview open) to 2 (recording). While recording, each preview frame becomes a
 * rotated 300 by 600 bitmap. After recsecs one-second ticks the camera is stopped, and
 * recordanalyse scans seven horizontal bands in parallel, runs each band's periodicity calculation
 * and keeps the band with the highest estimation. That band's period gives the milliseconds
 * between drops, which recordend returns to the caller under timerresult.
 */
package com.talvotia.infusion;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class InfusionActivity extends Activity implements Camera.PreviewCallback,View.OnClickListener
{
    private Camera mCamera;
    private MySurfaceView mySurfaceView;
    Handler recordingHandler;
    Runnable recordingRunnable;
    /**
     * Recording length in seconds, which is also the number of one-second ticks before analysis.
     */
    short recsecs = 5;
    /**
     * result holds the milliseconds between drops once analysis finishes.
     */
    int recordtimer,result;
    List<BmpArea> areas = new ArrayList<BmpArea>();
    List<Bitmap> bitmaps = new ArrayList<Bitmap>();
    
    AppState appState = AppState.getInstance();
    
    /**
     * savebmp and savefilenum dump frames and signals to /sdcard, and loadinsteadofcamera makes a
     * tap analyse 150 saved frames instead.
     */
    boolean savebmp=false;
    boolean loadinsteadofcamera=false;
    int savefilenum=0;
	
	public void onCreate(Bundle savedInstanceState) 
	{
		// This is set first because the runnable and the click listener below are reached through
		// appState.infusionActivity.
		appState.infusionActivity=this;
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
	                                   WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    super.onCreate(savedInstanceState);
	    FrameLayout r;
	    r = new FrameLayout(this);
	    mySurfaceView = new MySurfaceView(this);
        mySurfaceView.getHolder().addCallback(mySurfaceView);
        r.addView(mySurfaceView,new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        appState.infusionStatus=0;
        recordingHandler=new Handler(this.getMainLooper());
        mySurfaceView.setText("Tap to start preview");
        setContentView(r);
        // Opens the preview after 200 ms and only then installs the click listener, so taps before
        // that do nothing.
        appState.infusionActivity.recordingRunnable=new Runnable ()
       	{
		 	public void run()
		 	{
		 			mySurfaceView.setText("Tap to start recording");
		 			recordpreview();
		 			appState.infusionStatus = 1;
		 			mySurfaceView.setOnClickListener(appState.infusionActivity);
		 	}
		};
		recordingHandler.postDelayed(appState.infusionActivity.recordingRunnable,200);
   }

	
	@Override
    public void onPreviewFrame(byte[] data, Camera camera)
    {
			Camera.Parameters parameters;
			int w,h;
			
			// Frames that arrive during preview only, at status 1, are displayed but not stored.
			if (appState.infusionStatus<2)
				return;
			parameters = camera.getParameters();
			
		    
			w = parameters.getPreviewSize().width;
		    h = parameters.getPreviewSize().height;
		    
		    
		    // The raw preview bytes are compressed to JPEG at quality 50 so they can be decoded
		    // into a Bitmap; the two intermediate bitmaps are recycled and only the final one is
		    // kept.
		    YuvImage yuvImage = new YuvImage(data, parameters.getPreviewFormat(), w, h, null);

		    
		    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

		    yuvImage.compressToJpeg(new Rect(0, 0, w, h), 50, outputStream);
		    
		    byte [] jpeg = outputStream.toByteArray();
		    Bitmap bmp = BitmapFactory.decodeByteArray(jpeg,0, jpeg.length);
			Bitmap bmp2 = RotateBitmap(bmp,90);
			// Rotating by 90 turns the landscape frame upright, and FILL stretches it to 300 by
			// 600 without keeping the aspect ratio, so the fixed band coordinates fall inside the
			// frame.
			Bitmap bmp3 = ScalBitmap(bmp2,300,600);
			bmp.recycle();
			bmp2.recycle();
			
			bitmaps.add(bmp3);
			Log.i("xxx","added bitmap x "+bmp3.getWidth()+" y "+bmp3.getHeight());
    }
	
	
	void recordpreview()
	{
		mySurfaceView.invalidate();
		mCamera = Camera.open();
		Camera.Parameters parameters = mCamera.getParameters();
		List<Camera.Size> l = parameters.getSupportedPreviewSizes();
		int i,mp;
		mp=0;
		//pick the smallest preview width
		for (i=1;i<l.size();i++)
			if (l.get(mp).width>l.get(i).width)
			mp=i;
		parameters.setPreviewSize(l.get(mp).width,l.get(mp).height);
		 
		    List<int[]> fps = parameters.getSupportedPreviewFpsRange();
		    
		    // The supported fps ranges are listed from small to large, so the last entry gives the
		    // highest frame rate available.
		    parameters.setPreviewFpsRange(fps.get(fps.size()-1)[0],(fps.get(fps.size()-1)[1]));
		    
		 mCamera.setParameters(parameters);
		 
		 mCamera.setDisplayOrientation(90);
		 // Preview frames are delivered on the thread that opened the camera, which here is the
		 // main thread.
		 mCamera.setPreviewCallback(this);
		 
		 try {
			mCamera.setPreviewDisplay(mySurfaceView.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		 
		 // Frames from a previous recording are dropped before new ones arrive.
		 bitmaps.clear();
    	 mCamera.startPreview();
	}
	void recordstart()
	{
	
	}
	void recordstop()
	{
		// The callback is removed before release so no further frame reaches onPreviewFrame.
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
	}
	
	
	static public Bitmap RotateBitmap(Bitmap source, float angle)
	{
	      Matrix matrix = new Matrix();
	      matrix.postRotate(angle);
	      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
	}
	
	static public Bitmap ScalBitmap(Bitmap source, int x2, int y2)
	{
		Matrix m = new Matrix();
		//RectF(left, top, right, bottom)
		RectF r1 = new RectF(0,0,source.getWidth(),source.getHeight());
		RectF r2 = new RectF(0,0,x2,y2);
		m.setRectToRect(r1,r2,Matrix.ScaleToFit.FILL);
		return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
	}
	
	void savebitmap(Bitmap bmp,String filename)
	{
		FileOutputStream f=null;
		try
		{
			f = new FileOutputStream("/sdcard/"+filename);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, f);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (f!=null)
			{
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	Bitmap loadbitmap(String filename)
	{
		Bitmap b;
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
		b=BitmapFactory.decodeFile(filename, opt);
		return b;
	}
	
	
	void savedatatotext(List<Integer> l,String filename)
	{
		FileOutputStream f=null;
		try
		{
			f = new FileOutputStream("/sdcard/"+filename);
			int ii;
			for (ii=0;ii<l.size();ii++)
			{
				String s=""+String.valueOf(l.get(ii));
				f.write(s.getBytes());
				s="\n\r";
				f.write(s.getBytes());
			}
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (f!=null)
			{
				try {
					f.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	
	//---------------------------------------
	
	void createsmallarea(int x,int y)
	{
		int x1=x-5;
		int x2=x+5;
		int y1=y-5;
		int y2=y+5;
		areas.add(new BmpArea(x1,y1,x2,y2));
	}	
	
	void createbigarea(int cx)
	{
		// Each band spans columns 100 to 200 and rows cx-5 to cx+5 of the 300 by 600 frame, an
		// 11-row strip centred on cx.
		areas.add(new BmpArea(100,cx-5,200,cx+5));
	}
	
	void createslicearea(int x)
	{
		areas.add(new BmpArea(100,x-5,200,x+5));
	}
	
	void createsmallslicearea(int x)
	{
		// Covers columns 140 to 160 only, a narrower strip than the other band creators.
		areas.add(new BmpArea(140,x-5,160,x+5));
	}
	
	void recordanalyse()
	{
		mySurfaceView.setText("Results:...");
		int ii;
		areas.clear();
		// Seven areas are analysed, and each one's list index plus one is the number shown in the
		// result text.
		createbigarea(125);
		createbigarea(250);
		createbigarea(375);
		createslicearea(190);
		createslicearea(270);
		createslicearea(350);
		createslicearea(365);
		
		
		if (savebmp==true)
		{
			for (ii=0;ii<bitmaps.size();ii++)
			{
				savebitmap(bitmaps.get(ii),"file"+ii+".png");
			}
		}
		
		int mmm;
		
		int bmps = bitmaps.size();
		
		Log.i("xxx","Calc all 0");
        // Each area gets its own thread. Each thread writes only its own raw signal and only reads
        // bitmaps. The latch blocks the calling main thread until every thread has counted down.
        final CountDownLatch areasCountDownLatch = new CountDownLatch(areas.size());
		
		//collects the brightness signal of one area over all frames
		class calcbmpRunnable implements Runnable
		{
			int ii;
			calcbmpRunnable(int i)
			{
				ii=i;
			}
		 	public void run()
		 	{
		 		int jj;
		 		for (jj=0;jj<bmps;jj++)
		 			areas.get(ii).addbmpvalues(bitmaps.get(jj));
		 		areasCountDownLatch.countDown();
		 	}
		};
		
		for (mmm=0;mmm<areas.size();mmm++)
		{
			new Thread(new calcbmpRunnable(mmm)).start();
		}
		try {
			areasCountDownLatch.await();
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		if (savefilenum!=0)
		for (mmm=0;mmm<areas.size();mmm++)
		{
			// savefilenum rises once per area, so starting at 1 the files are 1-1.txt, 2-2.txt and
			// so on up to 7-7.txt.
			savedatatotext(areas.get(mmm).rawSignal.values,(savefilenum++)+"-"+(mmm+1)+".txt");
		}
		
		for (mmm=0;mmm<areas.size();mmm++)
		{
			areas.get(mmm).caclulate();
		}
		
		int maxir=0;
		// Ties keep the earlier area, since only a strictly higher estimation replaces maxir.
		for (mmm=1;mmm<areas.size();mmm++)
			if (areas.get(mmm).estimation>areas.get(maxir).estimation)
				maxir=mmm;
		
		Log.i("xxx","Calc all 1");
		
		double bres=0;
		
		//drops per second: frames divided by the period in frames, over the 5 second recording
		bres=bitmaps.size();
		// For example, 150 frames with a 30-frame period over 5 seconds give 1 drop per second and
		// a result of 1000 ms. A zero period makes bres infinite and the result 0.
		bres=bres/areas.get(maxir).result;
		bres=bres/recsecs;
		
		//milliseconds between drops
		result=(int)(1000/bres);
		
		
		Log.i("xxx","Result ["+(maxir+1)+"] "+String.format("%.2f", bres)+" drops/sec ----> return value "+result);
		
		mySurfaceView.setText("Result ["+(maxir+1)+"] "+String.format("%.2f", bres)+" drops/sec");
		// The frames are recycled after analysis, and recordpreview clears the list before the
		// next recording.
		for (mmm=0;mmm<bitmaps.size();mmm++)
		{
			bitmaps.get(mmm).recycle();
		}
	}
	
	void recordend()
	{
		Intent intent=new Intent();
		// Stored as a long under timerresult for the activity that started this one.
		intent.putExtra("timerresult", (long)result);
		setResult(RESULT_OK, intent);
		finish();
		
	}
	
	public void onDestroy()
	{
		// Drops the pending preview opening or recording tick.
		recordingHandler.removeCallbacks(recordingRunnable);
		// Status 1 or 2 means the camera was opened and not yet stopped, because the recording
		// tick resets status to 0 after stopping it.
		if (appState.infusionStatus >= 1)
		{
			recordstop();
			mCamera.release();
		}
		super.onDestroy();
		appState.infusionActivity=null;
	}
	
	void loadbitmaps()
	{
		int ii;
		Bitmap b;
		bitmaps.clear();
		// Reads file0.png through file149.png, the names written when savebmp is set; a file that
		// cannot be decoded adds null.
		for (ii=0;ii<150;ii++)
		{
			b=loadbitmap("/sdcard/file"+ii+".png");
			bitmaps.add(b);
		}
		
	}
	
	@Override
	public void onClick(View v) 
	{
		 // This test path analyses saved frames and skips recordend, so the activity stays open.
		 if (loadinsteadofcamera==true)
		 {
			 loadbitmaps();
			 mySurfaceView.setText("Analysing...");
		 	 recordanalyse();
		 	 appState.infusionStatus=0;
		 }
		 else if (appState.infusionStatus == 0)
		 {
			 mySurfaceView.setText("Tap to start recording");
			 recordpreview();
			 appState.infusionStatus = 1;
		 }
		 else if (appState.infusionStatus == 1)
		 {
			 	// recordstart does nothing here; setting status 2 is what makes onPreviewFrame
			 	// start storing frames.
			 	recordstart();
			 	appState.infusionStatus=2;
			 	recordtimer=0;
				mySurfaceView.setText("Rec ["+(recsecs-recordtimer)+"]");
				// Ticks once a second, showing 5, 4, 3, 2, 1. On the fifth tick the camera stops,
				// the frames are analysed and the result is returned.
				recordingHandler.postDelayed(recordingRunnable=new Runnable ()
		       	{
				 	public void run()
				 	{
				 		recordtimer++;
				 		if (recordtimer==recsecs)
				 		{
				 			recordstop();
				 			appState.infusionStatus=0;
				 			mySurfaceView.setText("Analysing...");
				 			recordanalyse();
				 			recordend();
				 		}
				 		else
				 		{
				 			mySurfaceView.setText("Rec ["+(recsecs-recordtimer)+"]");
				 			recordingHandler.postDelayed(this,1000);
				 		}
				 	}
				},1000);
		 }
		 
            Log.i("xxx","Clicked");
	}

}
