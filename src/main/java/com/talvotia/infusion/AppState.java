/*
 * Lazily creates one shared holder for the sound flag, camera status and current camera activity.
 */
package com.talvotia.infusion;

public class AppState 
{
	boolean soundon;
	
	short infusionStatus;
	public InfusionActivity infusionActivity;
	
	private static AppState appState = null;

	static AppState getInstance()
	{
		if (appState!=null)
			return appState;
		appState = new AppState();
		return appState;
	}
}
