/*
 * Checks resources the code relies on, apart from actual play. Each layout is inflated and
 * searched for the view ids and view types the activities look up. The BitmapManager's public
 * Bitmap fields are checked after initialize. The main menu is rendered to a bitmap, and its pixel
 * colours show the two labelled buttons. GraphicsMode NATIVE makes Robolectric draw real pixels,
 * which the colour counts rely on.
 */
package com.cylafen.tilecollapse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {

	@Test
	public void everyLayoutHasTheViewsTheCodeLooksUp() throws Exception {
		AppDriver.startToMenu();
		// Each call passes a layout, then pairs of view id and expected class. A subclass of the
		// expected class also passes, since check uses isInstance.
		check(R.layout.activity_ask,
				R.id.btnSubmit, Button.class,
				R.id.webview, WebView.class);
		check(R.layout.activity_askrating,
				R.id.btnCancel, Button.class,
				R.id.btnDontlikeCancel, Button.class,
				R.id.btnSend, Button.class,
				R.id.btnSubmit, Button.class,
				R.id.edtFeedback, EditText.class,
				R.id.imgDontlike, ImageView.class,
				R.id.imgGift, ImageView.class,
				R.id.imgLike, ImageView.class,
				R.id.imgOkay, ImageView.class,
				R.id.layDontlike, LinearLayout.class,
				R.id.layLike, LinearLayout.class,
				R.id.ratebuttons, LinearLayout.class,
				R.id.txtMessage, TextView.class,
				R.id.txtMessageIntro, TextView.class,
				R.id.txtTitle, TextView.class);
		check(R.layout.activity_levelselectlistviewtitle,
				R.id.btnNewLevel, Button.class,
				R.id.btnPlayLevel, Button.class,
				R.id.layHeader, RelativeLayout.class,
				R.id.layLevels, RelativeLayout.class,
				R.id.lstLevels, ListView.class,
				R.id.txtLoading, TextView.class,
				R.id.txtTitle, TextView.class);
		check(R.layout.activity_packfinished,
				R.id.btnContinue, Button.class,
				R.id.imgGift, ImageView.class,
				R.id.imgGiftGlow, ImageView.class,
				R.id.layFlash, LinearLayout.class,
				R.id.layStar, RelativeLayout.class,
				R.id.txtMessageIntro, TextView.class,
				R.id.txtTitle, TextView.class);
		// Here btnContinue must be an ImageView, while the other layouts expect a Button under the
		// same id, so each layout is checked against its own types.
		check(R.layout.activity_gift,
				R.id.btnContinue, ImageView.class,
				R.id.imgGift, ImageView.class,
				R.id.txtMessage, TextView.class,
				R.id.txtTitle, TextView.class);
		check(R.layout.activity_help,
				R.id.btnContact, Button.class,
				R.id.btnContinue, Button.class,
				R.id.btnPrivacy, Button.class,
				R.id.txtText1, TextView.class,
				R.id.txtText2, TextView.class,
				R.id.txtText4, TextView.class,
				R.id.txtTitle1, TextView.class,
				R.id.txtTitle2, TextView.class,
				R.id.txtTitle3, TextView.class,
				R.id.txtTitle4, TextView.class,
				R.id.txtTitle5, TextView.class,
				R.id.txtTitle6, TextView.class);
		check(R.layout.activity_intro,
				R.id.btnTryAgain, Button.class,
				R.id.imgLoading, ImageView.class,
				R.id.imgLogo, ImageView.class,
				R.id.layTryAgain, LinearLayout.class,
				R.id.txtLoading, TextView.class,
				R.id.txtMessage, TextView.class,
				R.id.txtTitle, TextView.class);
		// editorView must be a DrawView, the view that ServerTest draws on with touch events.
		check(R.layout.activity_leveleditor,
				R.id.btnDraw, ImageView.class,
				R.id.btnErase, ImageView.class,
				R.id.btnFill, ImageView.class,
				R.id.btnHelp, ImageView.class,
				R.id.btnSave, ImageView.class,
				R.id.editorView, DrawView.class,
				R.id.edtName, EditText.class,
				R.id.txtLoading, TextView.class);
		check(R.layout.grid_v_level,
				R.id.imgLocked, ImageView.class,
				R.id.imgPicture, ImageView.class,
				R.id.imgStars, ImageView.class,
				R.id.txtExtra, TextView.class,
				R.id.widget44, LinearLayout.class);
		check(R.layout.list_v_level,
				R.id.imgPicture, ImageView.class,
				R.id.imgStars, ImageView.class,
				R.id.txtDetails, TextView.class,
				R.id.txtExtra, TextView.class,
				R.id.txtName, TextView.class,
				R.id.txtNew, TextView.class);
		check(R.layout.activity_levelselectgridview,
				R.id.btnClearedToPackSelect, Button.class,
				R.id.btnKeepGoing, Button.class,
				R.id.btnToPackSelect, Button.class,
				R.id.grdLevels, GridView.class,
				R.id.imgAutoplay, ImageView.class,
				R.id.imgBackground, ImageView.class,
				R.id.layCleared, RelativeLayout.class,
				R.id.layFade, RelativeLayout.class,
				R.id.layLevels, RelativeLayout.class,
				R.id.txtAutoplay, TextView.class,
				R.id.txtClearedDescription, TextView.class,
				R.id.txtClearedTitle, TextView.class,
				R.id.txtStatus, TextView.class,
				R.id.txtSubtitle, TextView.class,
				R.id.txtTitle, TextView.class);
		check(R.layout.activity_mainmenu,
				R.id.btnArcade, ImageView.class,
				R.id.btnHelp, ImageView.class,
				R.id.btnSettings, ImageView.class,
				R.id.btnSoundDisabled, ImageView.class,
				R.id.btnSoundEnabled, ImageView.class,
				R.id.imgBackground, ImageView.class,
				R.id.imgCommunity, ImageView.class,
				R.id.imgEditor, ImageView.class,
				R.id.imgFreeboosters, ImageView.class,
				R.id.imgLevels, ImageView.class,
				R.id.imgLogo, ImageView.class,
				R.id.imgPlane, ImageView.class,
				R.id.layFade, RelativeLayout.class);
		check(R.layout.activity_levelselectlistview,
				R.id.btnCancel, Button.class,
				R.id.btnWatchVideo, Button.class,
				R.id.imgBackground, ImageView.class,
				R.id.imgFreeboosters, ImageView.class,
				R.id.layFade, RelativeLayout.class,
				R.id.layLevels, RelativeLayout.class,
				R.id.layLoading, LinearLayout.class,
				R.id.layMain, RelativeLayout.class,
				R.id.layUnlockPack, RelativeLayout.class,
				R.id.lstLevels, ListView.class,
				R.id.txtLoadMessage, TextView.class,
				R.id.txtLoading, TextView.class,
				R.id.txtPackDescription, TextView.class,
				R.id.txtPackName, TextView.class,
				R.id.txtSubtitle, TextView.class,
				R.id.txtTitle, TextView.class,
				R.id.txtUnlockTitle, TextView.class);
		check(R.layout.list_v_pack,
				R.id.imgLocked, ImageView.class,
				R.id.imgPicture, ImageView.class,
				R.id.imgProgress, ImageView.class,
				R.id.txtExtra, TextView.class,
				R.id.txtName, TextView.class);
	}

	/**
	 * Expects an even count of arguments after the layout, alternating an Integer id with a Class.
	 * An odd count makes idsAndTypes[i + 1] go past the end. The layout is inflated with no
	 * parent, so only its own view tree is searched.
	 */
	private static void check(int layout, Object... idsAndTypes) {
		// A bare Activity supplies the layout inflater and the resources. Its own content is never
		// used.
		Activity activity = Robolectric.buildActivity(Activity.class).create().get();
		View root = activity.getLayoutInflater().inflate(layout, null);
		for (int i = 0; i < idsAndTypes.length; i += 2) {
			View view = root.findViewById((Integer) idsAndTypes[i]);
			// The failure message is the id's resource entry name, so a missing view is reported
			// as, for example, txtTitle rather than as a number.
			assertNotNull(activity.getResources().getResourceEntryName((Integer) idsAndTypes[i]), view);
			// When the type does not match, the message gives the class actually found.
			assertTrue(view.getClass().getName(), ((Class<?>) idsAndTypes[i + 1]).isInstance(view));
		}
	}

	@Test
	public void theBitmapManagerDecodesEveryBitmap() throws Exception {
		AppDriver.startToMenu();
		BitmapManager bitmaps = Singleton.getInstance().getBitmapManager();
		// initialize returns true when it succeeds and fills the Bitmap fields that the loop below
		// reads by reflection.
		assertTrue(bitmaps.initialize());
		java.util.List<String> missing = new java.util.ArrayList<>();
		// getFields lists only public fields, so a non-public Bitmap would not be checked.
		// mTileBonus is an array, not of type Bitmap, so it is checked on its own below.
		for (Field field : BitmapManager.class.getFields()) {
			if (field.getType() == Bitmap.class && field.get(bitmaps) == null) {
				missing.add(field.getName());
			}
		}
		// only the level's background waits for initBackground
		assertEquals("[mBackgroundBitmap]", missing.toString());
		assertNotNull(bitmaps.mTileBonus[0]);
		// DrawView draws every tile with the size of one of them
		assertEquals(bitmaps.mTileDarkblueBitmap.getWidth(), bitmaps.mTileGlass.getWidth());
		assertEquals(bitmaps.mTileDarkblueBitmap.getHeight(), bitmaps.mTileGlass.getHeight());
	}

	@Test
	public void theMainMenuShowsItsLabelledButtons() throws Exception {
		MainMenuActivity menu = AppDriver.startToMenu();
		Bitmap picture = AppDriver.screenshot(menu, "target/mainmenu-test.png");
		// Only pixels of exactly this opaque ARGB value count, so blended edge pixels add nothing
		// toward the threshold.
		assertTrue(count(picture, 0xff2563eb) > 2000); // LEVELS
		assertTrue(count(picture, 0xffea580c) > 2000); // ARCADE
		assertTrue(count(picture, 0xffffffff) > 500); // their words
	}

	/**
	 * Visits every pixel with getPixel, column by column, and counts exact matches on the full
	 * ARGB value, alpha included. For example, a 10 by 10 bitmap whose left half is the colour
	 * gives 50. An empty bitmap gives 0.
	 */
	private static int count(Bitmap picture, int color) {
		int n = 0;
		for (int x = 0; x < picture.getWidth(); x++) {
			for (int y = 0; y < picture.getHeight(); y++) {
				if (picture.getPixel(x, y) == color) {
					n++;
				}
			}
		}
		return n;
	}
}
