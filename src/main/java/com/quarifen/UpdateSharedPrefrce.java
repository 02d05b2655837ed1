/*
 * Holds one eagerly created instance with a Context passed to SetContext; the private constructor
 * prevents creating any other instance.
 */
package com.quarifen;

import android.content.Context;

public class UpdateSharedPrefrce {
	private static UpdateSharedPrefrce ins = new UpdateSharedPrefrce();
	private Context m_context = null;

	private UpdateSharedPrefrce() {
	}

	public static UpdateSharedPrefrce GetInstance() {
		return ins;
	}

	public void SetContext(Context context) {
		m_context = context;
	}
}
