/*
 * Shows a static information screen: two text views are filled with credits and usage instructions
 * for the drip calculator, and one button closes the screen, returning to whatever started it.
 */
package com.talvotia.infusion;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

public class AboutActivity extends Activity 
{	
  TextView tv;
  Button button;
	
  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
	  super.onCreate(savedInstanceState);
		
	  // Window features must be requested before setContentView, or Android throws when the
	  // content is added, so this order has to stay.
	  requestWindowFeature(Window.FEATURE_NO_TITLE);
	 
	  setContentView(R.layout.about);
	  
	  tv = (TextView)this.findViewById(R.id.textView2);
	  
	  tv.setText("\nBiomrdical Technology Unit\nof Univercity of Patras\nProgramming: Jane Doe\nemail: jane.doe@mail.example\n\n");
	  
	  // The same field is reused, and from here on it refers to the second text view, which
	  // receives the formula and the camera and timer instructions.
	  tv = (TextView)this.findViewById(R.id.textView3);
      
      tv.setText("The application calculates drip parameters. The calculations use the formula:\n\n L=F*T/D\n\nwhere\nL: Amount of Liquid (ml)\nT: Time period(min)\nD: Drop factor(gtts/ml)\nF: Flow rate (drops/min)\n\nFill all the parameters except one of the L,T,F and press 'CALCULATE' to calculate the missing parameter. Parameter 'F' can also be calculated using smartphone's camera or a timer by pressing the relevant button.\n\nMeasure Flow rate from camera.\n If the flow rate is between 0.5 - 3 drops per second, it is possible to use camera to measure it. Press button 'GET FLOW RATE FROM CAMERA'. This will activate the camera. Hold the phone near the drip such a way that drops follow the red vertical line that appears on the screen. Tap on the screen and wait for 5 seconds for the recording. At the end of the recording the measured flow rate will be appeared on Flow Rate field. During recording the smartphone must be as steady as possible.\n\nMeasure Flow rate with timer\nPress button 'GET FLOW RATE FROM TIMER'. The application can use a timer to measure the time between a number of drops (filled in 'Num of drops' field). Press 'START' and the first drop and 'STOP' after the last one. The calculated Flow Rate will appeared on relevant field.\n By pressing sound button in main screen you can hear a beep in the frequency of the drop rate given in drop rate field, or in the calculated drop rate frequency. This can help to adjust the drop rate of the drip.");
      
      button = (Button)findViewById(R.id.button);
      // The label is set in code, so it replaces any text the layout gives the button.
      button.setText("Close");
      
      button.setOnClickListener(new View.OnClickListener() 
      {	  
    	  @Override
    	  public void onClick(View arg0) 
    	  {
    		  // Finishing without setResult leaves the default canceled result for any caller
    		  // waiting on one.
    		  AboutActivity.this.finish();
    	  }
      });
  }

}
