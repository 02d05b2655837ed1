/*
 * Contract for update checking: context and callback setup, check, dialog dismissal.
 */
package com.quarifen;

import android.content.Context;

public interface UpdateInterface {

	
	public void DismissDialog();
	public void checkUpdate();
	
	public void setContext(Context ct,String callback);
}
