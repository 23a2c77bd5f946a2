package com.talvotia.infusion;

import java.util.ArrayList;
import java.util.List;

/**
 * Integer sample series. Most operations overwrite values and return this for chaining.
 */
public class MySignal {
	MySignal() {
		super();
	}

	List<Integer> values = new ArrayList<Integer>();
	int maxvalue,minvalue,maxvaluepos,minvaluepos;

	MySignal copy(MySignal ms){
		values.clear();
		for (int i=0;i<ms.values.size(); ++i) values.add(ms.values.get(i));
		return this;
	}

	/**
	 * First-order high-pass: y[0] = 0 and y[i] = k*(y[i-1] + x[i] - x[i-1]), truncated to int at
	 * each step. A constant input becomes all zeros.
	 */
	MySignal hpf(float k){
		List<Integer> v2 = new ArrayList<Integer>();
		v2.add(0);
		for (int i=1;i<values.size(); ++i) 
			v2.add((int)(k*v2.get(i-1) + k*(values.get(i) - values.get(i-1))));
		
		values = v2;
		
		return this;
	}

	
	void bubbleshort(){
	    for (int i = 0; i < values.size() - 1; i++) 
	    {
	        for (int j = values.size() - 2; j>=i; j--) 
	        {
	            if (values.get(j) > values.get(j + 1)) 
	            {
	                int t = values.get(j);
	                values.set(j,values.get(j + 1));
	                values.set(j + 1,t);
	            }
	        }
	    }
	}
	
	double average(){
		// use round average instead of direct to avoid 
		// int overflow in large number of values ...
		int n=0;
		// A long sum avoids int overflow. An empty list gives 0/0, which is NaN.
		long s=0;
		for (int i=0;i<values.size(); ++i){
			s += values.get(i);
			++n;			
		}
		// return float value
		return (s+0.0f)/n;
	}


    // totally unoptimized min-max, better use only max in arrays


	int max(){
		// An empty list returns 0 and leaves maxvaluepos unchanged.
		if( values.size() == 0 ) return 0;
		maxvaluepos = 0;
		maxvalue=values.get(0);
		for (int i=1;i<values.size(); ++i) 
			if (values.get(i)>maxvalue){
				maxvaluepos=i;
				maxvalue=values.get(i);
			}
		return maxvalue;
	}

	int min(){
		if( values.size() == 0 ) return 0;
		minvaluepos = 0;
		minvalue=values.get(0);
		for (int i=1;i<values.size(); ++i) 
			if (values.get(i)<minvalue){
				minvaluepos=i;
				minvalue=values.get(i);
			}
		return minvalue;
	}

	double variance(){
		// use round average instead of direct to avoid 
		// int overflow in large number of values ...
		double av = average();
		double v=0;
		for (int i=0;i<values.size(); ++i)
			v += Math.pow(values.get(i)-av,2)/values.size();
		return v;
	}
	
	/**
	 * Autocorrelation at lag offs: mean product over the n-offs overlapping pairs, normalised by
	 * variance. Lag 0 gives 1.0.
	 */
	double autoc(int offs){
		
		int n=values.size();
		double c=0;
		double av = average();
		

		for (int i=0;i<n-offs; ++i)
			c += (values.get(i)-av)*(values.get(i+offs)-av);
		
		
		return c/(n-offs)/variance();
		
	}


	/**
	 * Collects indices of local maxima at least offs apart. If a higher value follows within offs
	 * samples, the candidate is dropped and the scan resumes at that value.
	 */
	MySignal findpeakpos(MySignal x0,int offs){
		values.clear();
		for (int i=0;i<x0.values.size()-1; ++i) {
			
			// only positive areas are considered...
			if( x0.values.get(i) < x0.values.get(i+1))
				continue;


			// filter peaks in 3 digits like 0 1 0...
			if( i>0 && x0.values.get(i) < x0.values.get(i-1))
				continue;
			
			// keep the max value position within offs area
			int j;
			for( j=i;j<i+offs; ++j){
				if( j<x0.values.size() && x0.values.get(i) < x0.values.get(j))
					break;
			}
			
			// change i when higher max found ( j > i )
			if( j != i+offs ) { 
				i=j-1;
				continue;
			}
			
			// get he max pos within this the limits offs
			values.add(i);
			
			// move outside peak area...
			i+=offs-1;
		}
		
		return this;
	}

	/**
	 * Keeps only peaks at least peakr times the highest one, e.g. peakr 0.5 with max 80 drops
	 * peaks below 40.
	 */
	MySignal findpeakposmax(MySignal x0,int offs, double peakr){
		findpeakpos(x0, offs);
	
		// check and delete leftovers...
		if( values.size() <= 1 )
			return this;
		
		int maxval = x0.values.get(values.get(0));
							
		for (int i=1;i<values.size(); ++i)
			if (x0.values.get(values.get(i)) > maxval)
				maxval = x0.values.get(values.get(i));
		
		for( int j=values.size()-1;j>=0; --j)
			if( x0.values.get(values.get(j)) < maxval*peakr )
				values.remove(j);
				
		return this;
	}
	
	
	/**
	 * Autocorrelation of ats for lags offs to offs2-1, scaled by 100 and truncated, e.g. 0.876
	 * becomes 87.
	 */
	MySignal autoc(MySignal ats,int offs,int offs2){
		values.clear();
		int n=offs2;
		for (int i=offs;i<n; ++i){
			int y=(int) (ats.autoc(i)*100);
			values.add(y);
		}			
			
	
		
		
		
		return this;
	}

	
	
	
}
