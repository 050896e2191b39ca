/*
 * Exercises MainActivity's options menu. The search-mode, font-size and about screens are started
 * from their menu items, driven through their own controls and handed back; the display-style list
 * is picked inside MainActivity. Each screen goes through open, which checks that the intent
 * targets the expected class and builds the screen from that intent. It then goes through
 * giveBack, which passes the screen's result code and intent to MainActivity and must only be
 * called once the screen has finished. Outcomes are read from the WebView settings, the static
 * mSearchMode and the BUDDICT preferences.
 */
package tw.zenretix.buddhistdict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /** Opens the screen that the menu item starts, as Android would, with the intent MainActivity sent. */
    static <T extends Activity> T open(MainActivity main, int item, Class<T> screen) {
        MainActivityTest.choose(main, item);
        // This takes the latest startActivityForResult request, so the chosen item must have
        // started a screen just now.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // Building the screen from MainActivity's own intent matters later: receiveResult matches
        // this intent to find the request code.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Hands the finished screen's result back to MainActivity. */
    static void giveBack(MainActivity main, Activity screen) {
        // The screen must already have finished, by a button or by back, before its result is
        // read.
        assertTrue(screen.isFinishing());
        ShadowActivity shadow = shadowOf(screen);
        shadowOf(main).receiveResult(screen.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
    }

    static void pressBack(Activity screen) {
        // Only the key-down event is sent, and that is enough for these screens to finish.
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void searchModeOkIsStoredAndUsedByTheNextSearch() throws Exception {
        MainActivity main = Start.launch().get();
        SearchActivity screen = open(main, R.id.item_search, SearchActivity.class);
        RadioGroup modes = screen.findViewById(R.id.vSearchRadioGroup);
        // The screen opens with the default mode checked when nothing is stored yet.
        assertEquals(R.id.vSearchRadioDefault, modes.getCheckedRadioButtonId());
        screen.findViewById(R.id.vSearchRadioStrictly).performClick();
        screen.findViewById(R.id.vSearchButtonOK).performClick();
        giveBack(main, screen);
        // OK stores the choice, and the next search of 佛 then finds the 3 entries that strict mode
        // gives.
        assertEquals(MainActivity.SEARCH_STRICTLY, MainActivityTest.prefs().getInt("KEY_SEARCH", -1));
        MainActivityTest.search(main, "佛");
        assertEquals("找到3個詞條，請選擇", shadowOf(MainActivityTest.latestAlert()).getTitle().toString());
    }

    @Test
    public void searchModeCancelAndBackKeepTheMode() throws Exception {
        MainActivity main = Start.launch().get();
        SearchActivity screen = open(main, R.id.item_search, SearchActivity.class);
        screen.findViewById(R.id.vSearchRadioExactly).performClick();
        screen.findViewById(R.id.vSearchButtonCancel).performClick();
        giveBack(main, screen);
        screen = open(main, R.id.item_search, SearchActivity.class);
        screen.findViewById(R.id.vSearchRadioEntirely).performClick();
        pressBack(screen);
        giveBack(main, screen);
        // Neither Cancel after picking Exactly nor back after picking Entirely changes the mode,
        // and KEY_SEARCH is never written, so the -1 fallback comes back.
        assertEquals(MainActivity.SEARCH_DEFAULT, MainActivity.mSearchMode);
        assertEquals(-1, MainActivityTest.prefs().getInt("KEY_SEARCH", -1));
    }

    @Test
    public void displayStyleCopiesItsStylesheetOverDefaultCss() throws Exception {
        MainActivity main = Start.launch().get();
        MainActivityTest.choose(main, R.id.item_style);
        AlertDialog styles = MainActivityTest.latestAlert();
        // Six styles are offered; item 1 is the one backed by the black.css asset.
        assertEquals(6, shadowOf(styles).getItems().length);
        shadowOf(styles).clickOnItem(1);
        byte[] black;
        try (InputStream in = main.getAssets().open("black.css")) {
            black = in.readAllBytes();
        }
        // The style is applied by copying the asset over default.css byte for byte, storing its
        // name and index, and reloading the WebView exactly once.
        assertArrayEquals(black, Files.readAllBytes(Paths.get(MainActivity.gPath, "default.css")));
        assertEquals("black.css", MainActivityTest.prefs().getString("KEY_CSS", null));
        assertEquals(1, MainActivityTest.prefs().getInt("KEY_STYLE", 0));
        assertEquals(1, shadowOf(main.mWebView).getReloadInvocations());
    }

    @Test
    public void fontSizePresetIsAppliedAndStored() throws Exception {
        MainActivity main = Start.launch().get();
        FontSizeActivity screen = open(main, R.id.item_font, FontSizeActivity.class);
        SeekBar slider = screen.findViewById(R.id.vSeekBar);
        // 16 is the starting size, and the XLarge preset moves the slider to 24.
        assertEquals(16, slider.getProgress());
        screen.findViewById(R.id.vRadioXLarge).performClick();
        assertEquals(24, slider.getProgress());
        screen.findViewById(R.id.vButtonOK).performClick();
        giveBack(main, screen);
        assertEquals(24, main.mWebView.getSettings().getDefaultFontSize());
        assertEquals(24, MainActivityTest.prefs().getInt("KEY_FONTSIZE", 0));
    }

    @Test
    public void fontSizeSliderIsClampedOnOkAndCancelOrBackKeepsTheSize() throws Exception {
        MainActivity main = Start.launch().get();
        FontSizeActivity screen = open(main, R.id.item_font, FontSizeActivity.class);
        SeekBar slider = screen.findViewById(R.id.vSeekBar);
        slider.setProgress(3);
        // onStopTrackingTouch is called by hand, as when a drag ends, because setProgress does not
        // call it; 3 is below the floor, and OK then applies 8.
        shadowOf(slider).getOnSeekBarChangeListener().onStopTrackingTouch(slider);
        screen.findViewById(R.id.vButtonOK).performClick();
        giveBack(main, screen);
        assertEquals(8, main.mWebView.getSettings().getDefaultFontSize());

        screen = open(main, R.id.item_font, FontSizeActivity.class);
        // ZCup and Small are picked but discarded by Cancel and back, so the earlier 8 stays in
        // both the WebView and KEY_FONTSIZE.
        screen.findViewById(R.id.vRadioZCup).performClick();
        screen.findViewById(R.id.vButtonCancel).performClick();
        giveBack(main, screen);
        screen = open(main, R.id.item_font, FontSizeActivity.class);
        screen.findViewById(R.id.vRadioSmall).performClick();
        pressBack(screen);
        giveBack(main, screen);
        assertEquals(8, main.mWebView.getSettings().getDefaultFontSize());
        assertEquals(8, MainActivityTest.prefs().getInt("KEY_FONTSIZE", 0));
    }

    @Test
    public void aboutScreenClosesByButtonOrBackChangingNothing() throws Exception {
        MainActivity main = Start.launch().get();
        AuthorActivity screen = open(main, R.id.item_about, AuthorActivity.class);
        screen.mButtonReturn.performClick();
        giveBack(main, screen);
        screen = open(main, R.id.item_about, AuthorActivity.class);
        pressBack(screen);
        giveBack(main, screen);
        // Back leaves RESULT_CANCELED, and neither way of closing changes the font size from 16 or
        // the search mode.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertEquals(16, main.mWebView.getSettings().getDefaultFontSize());
        assertEquals(MainActivity.SEARCH_DEFAULT, MainActivity.mSearchMode);
    }
}
