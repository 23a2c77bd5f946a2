/*
 * Stopwatch screen for drop timing that builds its layout in code. The first button press records
 * the start time and refreshes the display every 20 ms. The second press divides the elapsed
 * milliseconds by the entered drop count and returns the result as the timerresult extra with
 * RESULT_OK. The drop count is remembered in the activity's private preferences.
 */
package com.talvotia.infusion;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableRow;
import android.widget.TextView;

public class TimerActivity extends Activity {
    /**
     * 0 means not started; startstoptimer uses it to choose between starting and finishing.
     */
    long tStart=0;
    Handler handler;  
    Runnable timerrunnable;  
    Button button;
    TextView timertv; 
    EditText et1;  
    /**
     * Drops counted during the timing; read from the field on stop and saved for the next opening.
     */
    int timerdrops;
    

    @Override  
    public void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        requestWindowFeature(Window.FEATURE_NO_TITLE); 
        

        
        //Main Layout of application
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setGravity(Gravity.LEFT);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setBackgroundColor(0x556666);
        LayoutParams mainLayoutParams = new LayoutParams(
          LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mainLayout.setLayoutParams(mainLayoutParams);

        
        // the text view (header)
        TextView textview = new TextView(this);
        textview.setText("Flow timer");
        textview.setTextSize(20);
        mainLayout.addView(textview, new TableRow.LayoutParams(
             LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,0.0f));

        // the number of drops input ( horizontal layout)
        LinearLayout h1 = new LinearLayout(this);
        mainLayout.addView(h1, new LinearLayout.LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        
        textview = new TextView(this);
        textview.setText("Num of drops: ");
        textview.setTextSize(20);
        h1.addView(textview, new LinearLayout.LayoutParams(
        		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));


         et1 = new EditText(this);
         et1.setInputType(InputType.TYPE_CLASS_NUMBER);
         // Defaults to 1 drop when nothing has been saved.
         timerdrops=this.getPreferences(MODE_PRIVATE).getInt("timerdrops", 1);
         et1.setText(String.format("%d",timerdrops));
         h1.addView(et1, new TableRow.LayoutParams(
                 LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,0.0f));

         timertv = new TextView(this);  
         timertv.setText("0,00");  
         timertv.setTextSize(40);  
         mainLayout.addView(timertv, new TableRow.LayoutParams(
              LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,0.0f));

        button = new Button(this);
        button.setText("Start");
        button.setTextSize(50);
        handler = new Handler();
                
        // On Button Click Listener
        button.setOnClickListener(new OnClickListener() { 
	        @Override 
	        public void onClick(View v) { 
	        	startstoptimer();
	        }	              
        }); 
        
        mainLayout.addView(button, new TableRow.LayoutParams(
        		LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT,0.5f));

        
        setContentView(mainLayout);
       
    }  

	/**
	 * Shows elapsed seconds with two decimals and reposts itself every 20 ms until removed on
	 * stop or when the screen closes.
	 */
	void updatetimer(){
		timertv.setText( String.format("%.2f", (System.currentTimeMillis() - tStart)/1000.0));

        // Each tick stores its new runnable, so removeCallbacks on stop and in onDestroy reaches
        // the one still pending.
        timerrunnable = new Runnable() {
			public void run() {	
				updatetimer();
			}
		};

		handler.postDelayed( timerrunnable, 20 );		
	}

	void startstoptimer()
	{

		if( tStart==0 ){
			tStart = System.currentTimeMillis();
			button.setText("Stop");

	        timerrunnable = new Runnable() {
				public void run() {	
					updatetimer();
				}
			};

			handler.postDelayed( timerrunnable, 20 );		
		} else
		{
			// get number of drops ...
			try {
				// Empty or non-numeric input becomes 0, and the next check turns 0 into 1, so the
				// period division is never by zero.
				timerdrops=Integer.parseInt(et1.getText().toString());
			} catch (NumberFormatException e) {
				timerdrops=0;
			}
			// Per-drop period example: 10 drops over 15000 ms gives 1500, which the main screen
			// turns into 40 drops/min.
			if( timerdrops == 0 ) timerdrops=1;
			
			// get period for one drop...
			long t = (System.currentTimeMillis() - tStart)/timerdrops;

			// Stops the 20 ms refresh before the result is returned.
			handler.removeCallbacks( timerrunnable );

			// save numdrops to preferences for next use
			SharedPreferences.Editor sp = this.getPreferences(MODE_PRIVATE).edit();
			sp.putInt("timerdrops", timerdrops);
			// commit writes synchronously, so the count is stored before the screen finishes.
			sp.commit();
			
			Intent answer = new Intent();
			answer.putExtra("timerresult", t);
			setResult(RESULT_OK, answer);
			finish();		
		}
	}

	@Override
	public void onDestroy() {
		// Leaving with Back stops a running timer.
		handler.removeCallbacks( timerrunnable );
		super.onDestroy();
	}

}
