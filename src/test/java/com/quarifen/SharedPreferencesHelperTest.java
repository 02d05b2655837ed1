/*
 * Checks SharedPreferencesHelper's string round trip against the real preference file, and how it
 * behaves when no context has been set.
 */
package com.quarifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesHelperTest {

	@Test
	public void putsReadsAndRemovesStrings() {
		SharedPreferencesHelper.initContext(RuntimeEnvironment.getApplication());
		assertTrue(SharedPreferencesHelper.putSrting("download_length", "42"));
		assertEquals("42", SharedPreferencesHelper.getValue("download_length"));
		// Reads the preference file named wzjhupdateversion (mode 0, private) directly, which
		// shows the helper writes to that file.
		assertEquals("42", RuntimeEnvironment.getApplication()
				.getSharedPreferences("wzjhupdateversion", 0).getString("download_length", null));
		assertTrue(SharedPreferencesHelper.removeString("download_length"));
		// Once the key is removed, reading it gives an empty string rather than null.
		assertEquals("", SharedPreferencesHelper.getValue("download_length"));
	}

	@Test
	public void beforeInitContextReturnsEmptyAndFalse() {
		// Clears the static context, as if initContext had never been called;
		// putsReadsAndRemovesStrings calls initContext itself, so the order the tests run in does
		// not matter.
		ReflectionHelpers.setStaticField(SharedPreferencesHelper.class, "mContext", null);
		assertFalse(SharedPreferencesHelper.putSrting("k", "v"));
		assertEquals("", SharedPreferencesHelper.getValue("k"));
		assertFalse(SharedPreferencesHelper.removeString("k"));
	}
}
