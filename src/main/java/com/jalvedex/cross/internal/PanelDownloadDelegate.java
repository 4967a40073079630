/*
 * Callback for reporting a panel download's state as an int.
 */
package com.jalvedex.cross.internal;

public  interface PanelDownloadDelegate {
      
	
	void notifyChange(int state) ;
}
