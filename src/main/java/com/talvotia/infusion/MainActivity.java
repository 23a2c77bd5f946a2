/*
 * Infusion calculator screen: onCreate restores the solution amount, time, drop set and flow rate
 * from the activity's private preferences into the text fields, and onDestroy writes them back.
 * The calculate button reads the fields. It treats any empty or unparsable field as 0 and solves
 * flow = amount × drops per ml / minutes for the one missing quantity. The flow field can also be
 * filled from the timer or camera screen through onActivityResult. A sound toggle starts a
 * self-reposting beep on the handler, whose interval follows the flow rate, and beeprunnable holds
 * the pending beep so it can be cancelled.
 */
package com.talvotia.infusion;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

public class MainActivity extends Activity { 
	
	Handler handler;
	Runnable beeprunnable;
	SoundPoolPlayer beepsound; 

	AppState appState=AppState.getInstance();
	/**
	 * Fallback drops per minute for the beep when the flow field is empty; 60 gives one beep every
	 * 1000 ms, and calclulate replaces it with the truncated computed flow.
	 */
	int calculated_f = 60;

	Button soundbutton;
	
    EditText et1;  
    EditText et2;  
    EditText et3;  
    EditText et4;  
    EditText et5;  
    
	float l;// amount of solution
	float t;// time in minutes
	float d;// dropping set (drops per ml)
	float f;// flow rate
	
	Button button; 
	TextView tv;
	TextView resulttv; // result text
	TextView resulttv2; // result text

    @Override  
    public void onCreate(Bundle savedInstanceState) {  
		// read previous used values...
	    l = this.getPreferences(MODE_PRIVATE).getFloat("l", 0);
	    t = this.getPreferences(MODE_PRIVATE).getFloat("t", 0);
	    d = this.getPreferences(MODE_PRIVATE).getFloat("d", 0);
	    f = this.getPreferences(MODE_PRIVATE).getFloat("f", 0);

        super.onCreate(savedInstanceState);
        
		// Must run before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
        
        setContentView(R.layout.main);
        
        // Sound always starts off on a new screen, matching the nomic icon set on the button
        // below.
        appState.soundon = false;
        
        // amount of solution
        et1 = (EditText)findViewById(R.id.et1);  
        // A stored 0 means the value was unknown, so the field is left empty instead of showing 0.
        if( l == 0) 
        	et1.setText("");
        else
        	et1.setText(String.format("%.0f",l));

        // string array containing spinner values
        ArrayList<String> stringvalues = new ArrayList<String>();
        // The empty first entry is the initial selection, and the listener skips it, so the
        // spinner's first onItemSelected call does not overwrite the restored amount.
        stringvalues.add("");
        stringvalues.add("250");
        stringvalues.add("500");
        stringvalues.add("1000"); 
        // spinner ( dropdown list)
        Spinner olist = (Spinner) findViewById(R.id.spinner);
        olist.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, stringvalues ));

        // set spinner listener
        olist.setOnItemSelectedListener(new OnItemSelectedListener() {
			     public void onItemSelected(AdapterView<?> parent, View view,
			       int position, long id)
			     {
					 if( parent.getItemAtPosition(position).toString().equals("") == false)
			    	 et1.setText(parent.getItemAtPosition(position).toString());
			     }

			     public void onNothingSelected(AdapterView<?> arg0)
			     {
			     }
			  });


        // time in hours
        et2 = (EditText)findViewById(R.id.et2);  
        // The cast binds to t before the division, so the stored minutes split into whole hours
        // here and the remainder below; e.g. t = 250 shows 4 and 10.
        if( (int)t/60 == 0) 
        	et2.setText("00");
        else
        	et2.setText(String.format("%d", (int)t/60));
       
        // time in minutes
        et3 = (EditText)findViewById(R.id.et3);  
        et3.setInputType(InputType.TYPE_CLASS_NUMBER);
        if( t%60 == 0) 
        	et3.setText("00");
        else
        	et3.setText(String.format("%.0f", t%60));

        // drops per ml (dropping set)
        et4 = (EditText)findViewById(R.id.et4);  
        et4.setInputType(InputType.TYPE_CLASS_NUMBER);
        if( d == 0) 
        	et4.setText("");
        else
        	et4.setText(String.format("%.0f",d));

        // string array containing spinner 2 values
        ArrayList<String> stringvalues2 = new ArrayList<String>();
        // Empty first entry, as for the amount spinner, keeps the restored drop set when the
        // spinner reports its initial selection.
        stringvalues2.add("");
        stringvalues2.add("10");
        stringvalues2.add("15");
        stringvalues2.add("20");
        stringvalues2.add("60");
        // spinner ( dropdown list)
        Spinner olist2 = (Spinner) findViewById(R.id.spinner2);
        olist2.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, stringvalues2 ));

        // set spinner listener
        olist2.setOnItemSelectedListener(new OnItemSelectedListener() {
			     public void onItemSelected(AdapterView<?> parent, View view,
			       int position, long id)
			     {
					 if( parent.getItemAtPosition(position).toString().equals("") == false)
			    	 et4.setText(parent.getItemAtPosition(position).toString());
			     }

			     public void onNothingSelected(AdapterView<?> arg0)
			     {
			     }
			  });

        // flow rate
        et5 = (EditText)findViewById(R.id.et5);  
        
        if( f == 0) 
        	et5.setText("");
        else
        	et5.setText(String.format("%.0f",f));
 

        // sound button
        soundbutton = (Button)findViewById(R.id.button6);  
        soundbutton.setBackgroundResource(R.drawable.nomic);
        
        // the handler for beep sound
        handler = new Handler();
        // Null means no beep is pending; the toggle and onDestroy check this before removing
        // callbacks.
        beeprunnable = null;
        
        beepsound = new SoundPoolPlayer(this);
        soundbutton.setOnClickListener(new OnClickListener() { 

	        @Override 
	        public void onClick(View v) { 
	        	appState.soundon = !appState.soundon;// toggle
	        	if( appState.soundon ){ 
	                soundbutton.setBackgroundResource(R.drawable.mic);

	                // The first beep comes 200 ms after switching on; makebeep then reposts itself
	                // at the flow interval.
	                beeprunnable = new Runnable() {
						public void run() {	
							makebeep();
						}
					};
		            handler.postDelayed( beeprunnable, 200);

	        	} else {
	                soundbutton.setBackgroundResource(R.drawable.nomic);

	        		// Removing the stored runnable ends the chain, because makebeep always stores
	        		// the runnable it has just posted.
	        		if( beeprunnable != null )
	        			handler.removeCallbacks( beeprunnable );
	        		
	        		beeprunnable = null;
	        	}
	        }	              
        }); 


        
        // camera start activity button
        button = (Button)findViewById(R.id.button2);  
        button.setOnClickListener(new OnClickListener() { 
	        @Override 
	        public void onClick(View v) { 
	            startcameractivity();
	        }	              
        }); 
        
        // timer activity button
        button = (Button)findViewById(R.id.button3);  
        button.setOnClickListener(new OnClickListener() { 
	        @Override 
	        public void onClick(View v) { 
	            starttimeractivity();
	        }	              
        }); 
        
        // calculate button
        button = (Button)findViewById(R.id.button4);  
        button.setOnClickListener(new OnClickListener() { 
	        @Override 
	        public void onClick(View v) { 
	        	calclulate();
	        }	              
        }); 
        
        resulttv = (TextView)findViewById(R.id.resulttv);  
        resulttv2 = (TextView)findViewById(R.id.resulttv2);  
        resulttv.setText("Result: ..."); 
        
        // about activity button ( ? )
        button = (Button)findViewById(R.id.button5);  
        button.setText("?");
        
        button.setOnClickListener(new OnClickListener() { 
	        @Override 
	        public void onClick(View v) { 
	            startaboutactivity();
	        }	              
        }); 
        
        
       
    }  
 
    
	/**
	 * Turns a field into a number; empty or non-numeric text gives 0, which calclulate reads as
	 * the unknown quantity.
	 */
	float getfloatfromtext(EditText et){
		float f;
		
		try {
			f = Float.parseFloat(et.getText().toString()); 
		}
		// handle error by ignoring it..
		catch(NumberFormatException n){
			f = 0;
		};
		 
		return f;
	}  

	
	/**
	 * Plays one beep and schedules the next after 60000 / flow ms, re-reading the flow field each
	 * time so edits apply from the next beat; e.g. 40 drops/min gives 1500 ms, and an empty field
	 * falls back to calculated_f.
	 */
	void makebeep(){
		// get flow rate and make sound
		f = getfloatfromtext(et5);

		// use calculation when no flow rate is given
		int dt = (int)(1000*60/(f == 0 ? calculated_f : f));
		beepsound.playShortResource(R.raw.beep);

        // Kept in beeprunnable so the sound toggle and onDestroy can remove the pending beep.
        beeprunnable = new Runnable() {
			public void run() {	
				makebeep();
			}
		};

		handler.postDelayed( beeprunnable, dt );		
		
	}
	
	void getedittexts(){
		// update values from text fields...
		l = getfloatfromtext(et1);  
		// Time is kept in minutes: hours field × 60 plus minutes field, e.g. 2 h 30 min gives 150.
		t = getfloatfromtext(et2)*60 + getfloatfromtext(et3); 	
		d = getfloatfromtext(et4);  
		f = getfloatfromtext(et5);  
	}
	
	void startaboutactivity(){
		Intent i = new Intent(this, AboutActivity.class);
		startActivity(i);
	}
	
	void starttimeractivity(){
		Intent i = new Intent(this, TimerActivity.class);
		
		// Request code 1 marks the timer; onActivityResult handles it together with code 2 from
		// the camera screen.
		startActivityForResult(i, 1);
	}

	// request the camera permission first on API 23 and later
	void startcameractivity(){
	    // Below API 23 the camera permission is granted at install, so the screen opens directly.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.CAMERA}, 201);
		        
				// The camera screen is opened later from onRequestPermissionsResult, which calls
				// this method again once access is granted and the check passes.
				return;
	        }
	    }
	    

		Intent i = new Intent(this, InfusionActivity.class);
		
		startActivityForResult(i, 2);
		
	}
	

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    switch (requestCode) {
	        case 201: {
	            // permission granted
	            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	startcameractivity();
	            }
	            return;
	        }

	    	// something else..
	    	default:
	    		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	    }
	}

	
	
	/**
	 * Exactly one of flow, time and amount must be 0 (unknown), with the other two and the drop
	 * set given. The first matching case wins, and any other mix, including none unknown, ends in
	 * the failure message.
	 */
	void calclulate(){
		// update values from text fields...
		getedittexts();
		
		// Flow in drops/min: e.g. 500 ml × 20 drops/ml / 240 min = 41.67, also shown as 0.69
		// drops/sec and 1.44 sec/drop; the truncated 41 becomes the beep fallback.
		if( f == 0 && t != 0 && l != 0 && d != 0)
		{
			f = l * d / t;				
			calculated_f = (int)f;
			resulttv.setText("Flow Rate:  " + String.format("%.2f",f) + "drops/min");
			resulttv2.setText("   [" + String.format("%.2f",f/60) + "drops/sec]   [" + String.format("%.2f",60/f) + "sec/drop]");
			return;
		}

		// Minutes from volume and flow: 500 × 20 / 40 = 250 min, shown as 04:10.
		if( t == 0 && f != 0 && l != 0 && d != 0)
		{
			t = l * d / f;
			
			resulttv.setText("Time Period:  " + String.format("%02d",(int)t/60) + ":" + String.format("%02d",(int)t%60) + " [h:mm]");
			resulttv2.setText("");
			return;
		}

		// Millilitres from time and flow: 240 × 40 / 20 = 480 ml.
		if( l == 0 && d != 0 && t != 0 && f != 0)
		{
			l = t * f / d;
			resulttv.setText("Amount of Liquid:  " + String.format("%.2f",l) + "[ml]");
			resulttv2.setText("");
			return;
		}

		resulttv.setText("Can't procced to calculation");
		resulttv2.setText("");
	}
	

	/**
	 * The returned value is milliseconds per drop and becomes drops per minute in the flow field;
	 * e.g. 1500 ms gives 60 / 1.5 = 40. It passes through t, which getedittexts overwrites from
	 * the time fields before any later use.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// check if timer request finished with result...
		if ( (requestCode == 1 || requestCode == 2) && resultCode == RESULT_OK) { 
			t = data.getLongExtra("timerresult", 1); 
			et5.setText(String.format("%.0f", 60/(t/1000.0)));

		}
	}

	/**
	 * Values come from the fields rather than the last calculation, so a result that was only
	 * shown and never typed in is not saved; commit writes synchronously.
	 */
	@Override
	public void onDestroy() {
		// update values from text fields...
		getedittexts();
		
		// save all values to preferences...
		SharedPreferences.Editor sp = this.getPreferences(MODE_PRIVATE).edit();
		sp.putFloat("l", l);
		sp.putFloat("t", t);
		sp.putFloat("d", d);
		sp.putFloat("f", f);
		sp.commit();
		
		// The pending beep is removed before the player is released, since a later makebeep would
		// otherwise play through the released player.
		if(beeprunnable != null)
			handler.removeCallbacks(beeprunnable);
		
		beepsound.release();
		super.onDestroy();
	}
    
	
	
}
