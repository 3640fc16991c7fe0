package com.cylafen.tilecollapse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, not a test: launches the app from the launcher with IntroActivity, lets its loading
 * finish until the main menu opens, and saves a picture of each screen under target/.
 * Run: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		AppDriver.newProcess();
		IntroActivity intro = AppDriver.launch();
		AppDriver.screenshot(intro, "target/intro.png");
		MainMenuActivity menu = AppDriver.next(intro, MainMenuActivity.class);
		AppDriver.screenshot(menu, "target/mainmenu.png");
	}
}
