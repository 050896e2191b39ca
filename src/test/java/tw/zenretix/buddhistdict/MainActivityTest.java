/*
 * Drives MainActivity under Robolectric through its own controls and checks the first-start
 * dictionary copy, searches in each mode, the picker for several matches, the history list and how
 * it is stored, links inside a shown page, and exiting. Each test starts the activity with
 * Start.launch, which waits for the copy thread to finish. It then acts through the static helpers
 * search and choose. Results are read from the HTML file the WebView last loaded, from the latest
 * alert, from the BUDDICT preferences, or from static MainActivity fields such as mHistory and
 * mSearchMode, which some tests also set directly.
 */
package tw.zenretix.buddhistdict;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;

import java.io.File;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Opens the private BUDDICT preferences that the assertions read keys from, such as
     * KEY_VERSION and KEY_HISTORYnnn; MenuTest reads the same file through this helper.
     */
    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("BUDDICT", Context.MODE_PRIVATE);
    }

    /** Types the word and presses the search button. */
    static void search(MainActivity activity, String word) {
        activity.mEditWord.setText(word);
        activity.findViewById(R.id.mainButtonSearch).performClick();
    }

    /** Picks the item from the options menu that MainActivity builds. */
    static void choose(MainActivity activity, int item) {
        // RoboMenu lets onCreateOptionsMenu fill a menu without a real action bar, so findItem can
        // return the item to select; the id passed in must be one the activity adds.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(item));
    }

    static AlertDialog latestAlert() {
        // This returns whichever alert was built last, so callers read it right after the action
        // that should open the dialog they expect.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The progress dialog must end at 100 and be closed, KEY_VERSION must become 6, both tables
     * must load, and word.html must show the welcome text with default.css beside it.
     */
    @Test
    public void firstStartCopiesDictionaryAndShowsWelcomeOnce() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        File dictionary = new File(MainActivity.gPath + "BuddhistDict.dic");
        assertTrue(dictionary.length() > 0);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(100, progress.getProgress());
        assertFalse(progress.isShowing());
        assertEquals(6, prefs().getInt("KEY_VERSION", 0));
        assertEquals("BASIC", activity.mDictionaries[0].mTableName);
        assertEquals("TERMS", activity.mDictionaries[1].mTableName);
        assertEquals("file://" + MainActivity.gPath + "word.html", shadowOf(activity.mWebView).getLastLoadedUrl());
        assertTrue(Start.shownPage(activity).contains("歡迎使用佛學辭典"));
        assertTrue(new File(MainActivity.gPath + "default.css").exists());

        controller.pause().stop().destroy();
        // Backdating both files to time 0 lets the second start show that it neither copies the
        // dictionary again nor rewrites word.html, since either write would move the time away
        // from 0.
        dictionary.setLastModified(0);
        new File(MainActivity.gPath + "word.html").setLastModified(0);
        // The dialog count must not grow on the second start, so no new progress dialog opens once
        // KEY_VERSION is stored.
        int dialogs = ShadowDialog.getShownDialogs().size();
        MainActivity second = Start.launch().get();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(0, dictionary.lastModified());
        assertEquals(0, new File(MainActivity.gPath + "word.html").lastModified());
        assertEquals(2, second.mDictionaries.length);
    }

    @Test
    public void failedCopyKeepsVersionUnsetAndSearchShowsFailPage() throws Exception {
        // A directory now stands where the dictionary file would be written, so the copy cannot
        // create that file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "ZenreTix/Dictionary/BuddhistDict.dic").mkdirs());
        MainActivity activity = Start.launch().get();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The progress dialog still closes, but KEY_VERSION keeps its unset value of 0.
        assertEquals(0, prefs().getInt("KEY_VERSION", 0));
        search(activity, "佛陀");
        assertTrue(Start.shownPage(activity).contains("查無此詞條"));
    }

    /**
     * A single match for 佛陀 is shown at once, with one titled section for each of the two sample
     * dictionaries, and the word stays in the field.
     */
    @Test
    public void searchShowsEveryDictionarysExplanationOfTheOneMatch() throws Exception {
        MainActivity activity = Start.launch().get();
        search(activity, "佛陀");
        String page = Start.shownPage(activity);
        assertTrue(page.contains("<p class=\"BookName\">佛陀</p>"));
        assertTrue(page.contains("<p class=\"Title\">佛學常用詞彙（示例）</p>"));
        assertTrue(page.contains("<p class=\"Title\">佛教名相簡釋（示例）</p>"));
        assertTrue(page.contains("釋迦牟尼"));
        assertEquals("佛陀", activity.mEditWord.getText().toString());
    }

    @Test
    public void severalMatchesOpenAPickerAndThePickIsShown() throws Exception {
        MainActivity activity = Start.launch().get();
        search(activity, "佛");
        AlertDialog picker = latestAlert();
        // The title carries the count: in the default mode 佛 matches four words in the sample
        // data.
        assertEquals("找到4個詞條，請選擇", shadowOf(picker).getTitle().toString());
        // Looking up the index of 成佛 keeps the test independent of the picker's item order.
        int pick = Arrays.asList(shadowOf(picker).getItems()).indexOf("成佛");
        shadowOf(picker).clickOnItem(pick);
        assertTrue(Start.shownPage(activity).contains("<p class=\"BookName\">成佛</p>"));
        assertEquals("成佛", activity.mEditWord.getText().toString());
    }

    @Test
    public void noMatchShowsFailPageAndEmptyFieldOnlyAlerts() throws Exception {
        MainActivity activity = Start.launch().get();
        search(activity, "寂滅");
        assertTrue(Start.shownPage(activity).contains("查無此詞條"));

        search(activity, "");
        assertEquals("未輸入詞條", shadowOf(latestAlert()).getTitle().toString());
        // Slot 0 still reads <Undefined>, so neither the unmatched 寂滅 nor the empty search entered
        // the history.
        assertEquals("<Undefined>", MainActivity.mHistory[0]);
    }

    @Test
    public void eachSearchModeMatchesItsPattern() throws Exception {
        MainActivity activity = Start.launch().get();
        // mSearchMode is static, so setting it here changes the next search without the settings
        // screen; for 佛, exact, strict and entire modes give 0, 3 and 5 matches, against 4 in the
        // default mode.
        MainActivity.mSearchMode = MainActivity.SEARCH_EXACTLY;
        search(activity, "佛");
        assertTrue(Start.shownPage(activity).contains("查無此詞條"));
        MainActivity.mSearchMode = MainActivity.SEARCH_STRICTLY;
        search(activity, "佛");
        assertEquals("找到3個詞條，請選擇", shadowOf(latestAlert()).getTitle().toString());
        MainActivity.mSearchMode = MainActivity.SEARCH_ENTIRELY;
        search(activity, "佛");
        assertEquals("找到5個詞條，請選擇", shadowOf(latestAlert()).getTitle().toString());
        // In entire mode 寂滅 finds exactly one entry, 涅槃, whose word does not contain 寂滅, while the
        // default mode found nothing for it.
        search(activity, "寂滅");
        assertTrue(Start.shownPage(activity).contains("<p class=\"BookName\">涅槃</p>"));
    }

    @Test
    public void helpButtonShowsHelpPage() throws Exception {
        MainActivity activity = Start.launch().get();
        activity.findViewById(R.id.mainButtonHelp).performClick();
        assertEquals("file:///android_asset/help.html", shadowOf(activity.mWebView).getLastLoadedUrl());
        // AssetManager.open throws when the asset is missing, so this line fails the test unless
        // help.html is packaged.
        activity.getAssets().open("help.html").close();
    }

    @Test
    public void historyListsWordsAndAPickSearchesAgain() throws Exception {
        ActivityController<MainActivity> controller = Start.launch();
        MainActivity activity = controller.get();
        search(activity, "菩提");
        search(activity, "佛陀");
        activity.findViewById(R.id.mainButtonHistory).performClick();
        AlertDialog history = latestAlert();
        assertEquals("查詢紀錄", shadowOf(history).getTitle().toString());
        // The list is newest first: 佛陀, searched last, is item 0, and 菩提 is item 1.
        assertEquals("佛陀", shadowOf(history).getItems()[0].toString());
        shadowOf(history).clickOnItem(1);
        assertTrue(Start.shownPage(activity).contains("<p class=\"BookName\">菩提</p>"));

        // Back shows a fresh list dialog, as assertNotEquals proves, and 菩提 now leads it because
        // picking it searched it again.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertNotEquals(history, latestAlert());
        assertEquals("菩提", shadowOf(latestAlert()).getItems()[0].toString());
        // Pausing alone writes the history, index 0 newest, to KEY_HISTORY000 onward.
        controller.pause();
        assertEquals("菩提", prefs().getString("KEY_HISTORY000", null));
        assertEquals("佛陀", prefs().getString("KEY_HISTORY001", null));
        controller.stop().destroy();
        Start.launch();
        assertEquals("菩提", MainActivity.mHistory[0]);
    }

    @Test
    public void historyIsNewestFirstWithoutRepeatsAndDropsTheOldest() throws Exception {
        SharedPreferences.Editor editor = prefs().edit();
        // Filling every slot with w0 upward makes the history full, so the next new word must push
        // out the oldest.
        for (int i = 0; i < MainActivity.HISTORY_MAX; i++) {
            editor.putString(String.format("KEY_HISTORY%03d", i), "w" + i);
        }
        editor.commit();
        MainActivity activity = Start.launch().get();
        search(activity, "菩提");
        // Trace with 50 slots: 菩提 goes in front of w0..w48, so w49 drops and w48 sits at index 49.
        assertEquals("w48", MainActivity.mHistory[49]);
        search(activity, "佛陀");
        search(activity, "菩提");
        // 佛陀 drops w48; searching 菩提 again moves it to the front instead of adding a copy, giving
        // 菩提, 佛陀, w0, …, w47, so w47 ends at index 49.
        assertArrayEquals(new String[] {"菩提", "佛陀", "w0"}, Arrays.copyOf(MainActivity.mHistory, 3));
        assertEquals("w47", MainActivity.mHistory[49]);
    }

    @Test
    public void dictionaryLinkLooksUpTheLinkedWord() throws Exception {
        MainActivity activity = Start.launch().get();
        search(activity, "佛陀");
        Matcher link = Pattern.compile("href=\"(dictionary://[^\"]+)\"").matcher(Start.shownPage(activity));
        assertTrue(link.find());
        // Calling the WebViewClient's onPageFinished with the link URL is enough to make the
        // activity look up the linked word and show it.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, link.group(1));
        assertTrue(Start.shownPage(activity).contains("<p class=\"BookName\">菩提</p>"));
    }

    @Test
    public void exitSavesHistoryAndFinishes() throws Exception {
        MainActivity activity = Start.launch().get();
        search(activity, "般若");
        // The history is already saved in KEY_HISTORY000 after exit, although the activity was
        // never paused.
        choose(activity, R.id.item_exit);
        assertTrue(activity.isFinishing());
        assertEquals("般若", prefs().getString("KEY_HISTORY000", null));
    }
}
