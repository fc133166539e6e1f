/*
 * Checks Preferences against the DranetecData shared preferences file. A phone UUID found only
 * there is returned and kept in Preferences' own store, a value already in that store wins over
 * it, and clear empties both.
 */
package jp.co.dranetec.dranetec_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences shared = context.getSharedPreferences("DranetecData", Context.MODE_PRIVATE);

	@Test
	public void aPhoneUuidLeftInSharedPreferencesIsFoundAndMovedToTheTable() {
		shared.edit().putString(Preferences.phoneUuid, "from-before").commit();
		assertEquals("from-before", new Preferences(context).phoneUuid());
		// The file is emptied, yet the value is still found, so the first read copied it over.
		shared.edit().clear().commit();
		assertEquals("from-before", new Preferences(context).phoneUuid());

		new Preferences(context).setPhoneUuid("stored");
		shared.edit().putString(Preferences.phoneUuid, "from-before").commit();
		// With a value already stored, the one in the file is ignored.
		assertEquals("stored", new Preferences(context).phoneUuid());
	}

	@Test
	public void clearEmptiesBothStores() {
		Preferences preferences = new Preferences(context);
		preferences.setPhoneUuid("stored");
		preferences.setLastDeviceId("0A1B");
		shared.edit().putString(Preferences.phoneUuid, "from-before").commit();
		// Clearing through a second instance still empties what the first instance reads.
		new Preferences(context).clear();
		assertNull(preferences.phoneUuid());
		assertNull(preferences.lastDeviceId());
		assertNull(shared.getString(Preferences.phoneUuid, null));
	}
}
