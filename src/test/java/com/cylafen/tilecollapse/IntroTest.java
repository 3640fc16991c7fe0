/*
 * Checks what the app's first start leaves behind, run under Robolectric through AppDriver. It
 * looks at the Singleton's login and level state and at the pack and lock flags written to the
 * "jewelcollapsefile" preferences. It also covers the try-again layout shown when no server
 * answers and the retry that follows. A stored user name sends the intro through the gift screen
 * before the menu.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {

	@Test
	public void firstStartLogsInLoadsLevelsAndOpensTheMenu() throws Exception {
		AppDriver.startToMenu();
		Singleton singleton = Singleton.getInstance();
		assertTrue(singleton.isLoggedIn());
		assertEquals(1, singleton.mLastLevelNr);
		// Six levels in all, split over the two packs that the nrpacks check below counts.
		assertEquals(6, singleton.getLevelManager().getNrLevels());
		Context app = RuntimeEnvironment.getApplication();
		assertEquals(2, app.getSharedPreferences("jewelcollapsefile", 0).getInt("nrpacks", 0));
		// the first pack and every level up to the last level nr the server gave are unlocked
		assertEquals(false, app.getSharedPreferences("jewelcollapsefile", 0).getBoolean("lvlLocked0", true));
		assertEquals(true, app.getSharedPreferences("jewelcollapsefile", 0).getBoolean("packLocked1", false));
		// the intro's 40 s load timeout ends with the load and does not mark the server offline
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(41));
		assertFalse(singleton.serverOffline);
	}

	@Test
	public void withNoServerTheFirstStartShowsTryAgainAndARetryLoads() throws Exception {
		AppDriver.newProcess();
		String port = System.getProperty("https.proxyPort");
		// Setting the HTTPS proxy to port 1 makes every server call fail. The old port is kept in
		// port so that both the retry and the finally block can restore it.
		System.setProperty("https.proxyPort", "1");
		try {
			IntroActivity intro = AppDriver.launch();
			View tryAgain = intro.findViewById(R.id.layTryAgain);
			// Loading runs off the main looper, so the test idles until the try-again layout
			// appears instead of checking at once.
			AppDriver.idleUntil(() -> tryAgain.getVisibility() == View.VISIBLE);
			assertEquals(View.GONE, intro.findViewById(R.id.txtLoading).getVisibility());
			assertTrue(Singleton.getInstance().mOfflineMode);

			// Restoring the port before the click lets the retry reach the server. The finally
			// block repeats this in case an assertion above fails, so later tests still get a
			// working connection.
			System.setProperty("https.proxyPort", port);
			intro.findViewById(R.id.btnTryAgain).performClick();
			AppDriver.next(intro, MainMenuActivity.class);
			assertEquals(6, Singleton.getInstance().getLevelManager().getNrLevels());
		} finally {
			System.setProperty("https.proxyPort", port);
		}
	}

	@Test
	public void aGiftMessageLeadsToTheGiftScreenAndOnToTheMenu() throws Exception {
		AppDriver.newProcess();
		// The intro is expected to log in as this stored user, for whom the server sends the gift
		// message checked below. The intro therefore opens GiftActivity and not the menu.
		RuntimeEnvironment.getApplication().getSharedPreferences("jewelcollapsefile", 0).edit()
				.putString("username", "giftreceiver").commit();
		GiftActivity gift = AppDriver.next(AppDriver.launch(), GiftActivity.class);
		assertEquals("Thanks for playing! Enjoy the new levels.",
				((TextView) gift.findViewById(R.id.txtMessage)).getText().toString());
		gift.findViewById(R.id.btnContinue).performClick();
		// Robolectric records the started intent instead of launching the activity, so the test
		// reads the class name from the intent's component.
		assertEquals(MainMenuActivity.class.getName(),
				shadowOf(gift).getNextStartedActivity().getComponent().getClassName());
	}
}
