/*
 * Runs a dictionary lookup screen backed by a SQLite file kept in an external-storage folder. On
 * first start, or when the stored version differs from DIC_VERSION, CopyThread copies the bundled
 * database out of the assets behind a progress dialog and then loads the table list into
 * mDictionaries; otherwise the list is loaded at once. A search goes through xSearchFirst, which
 * fills mWords from every table, then xSearchSmart shows a failure page, a pick list or a direct
 * result, and xSearch writes word.html, which the WebView loads from disk. The 50-entry mHistory
 * array is shared by searches, the history dialogs and the back key, and is saved to shared
 * preferences on pause, destroy and menu exit.
 */
package tw.zenretix.buddhistdict;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageButton;

import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Fixes the size of mHistory and the number of preference keys, KEY_HISTORY000 through
     * KEY_HISTORY049, read in onCreate and written when saving.
     */
    final static int    HISTORY_MAX     = 50;
    private final static String PREFERENCE_NAME = "BUDDICT";
    /**
     * Created only when the database must be copied; CopyThread posts to it so the progress check
     * and dismiss happen on the UI thread.
     */
    private static Handler mHandler;
	/**
	 * Compared with the KEY_VERSION preference in onCreate; raising it makes the next start copy
	 * the database from the assets again.
	 */
	final static int    DIC_VERSION     = 6;
	/**
	 * Mode values stored under KEY_SEARCH and read by xSearchFirst to pick the WHERE pattern; an
	 * unknown value falls back to the default pattern.
	 */
	final static int    SEARCH_DEFAULT  = 0;
	final static int    SEARCH_EXACTLY  = 1;
	final static int    SEARCH_STRICTLY = 2;
	final static int    SEARCH_ENTIRELY = 3;
	/**
	 * The stylesheet link is relative, and word.html is written to the same folder as default.css,
	 * so every result page picks up whichever style was last copied over default.css.
	 */
	final static String gHead = "<!DOCTYPE html PUBLIC \"-//WAPFORUM//DTD XHTML Mobile 1.0//EN\" \"http://www.wapforum.org/DTD/xhtml-mobile10.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><title>Buddhistic Dictionary</title><link href=\"default.css\" rel=\"stylesheet\" type=\"text/css\" /></head><body>";
	final static String gTail = "</body></html>";
    /**
     * Caps the number of words placed in mWords for the pick list; the match count returned by
     * xSearchFirst is not capped.
     */
    final static int    WORD_MAX = 500;

    Context         mContextThis;
    WebView         mWebView = null;
    ProgressDialog  mDialog;
    /**
     * Written by CopyThread and read on the UI thread, and it stays null until a table list has
     * been loaded.
     */
    volatile Dictionary[] mDictionaries;
    EditText        mEditWord;
    ImageButton     mButtonSearch;
    ImageButton     mButtonHelp;
    ImageButton     mButtonHistory;
    int             mSelectedIndex;
    static int      mSearchMode;         //Search Mode
    static int      mFontSize;           //Font Size
    static int      mCSS;                //CSS Style
    static String   mFileCSS;            //CSS file name
    static File     gDirectory;
    static String   gPath;
    static String   gDatabase = "BuddhistDict.dic"; //Dictionary database
    static String   gFailFile = "fail.html";        //Failed html
    static String   gWordFile = "word.html";        //Explanation html
    static String   gCSSFile  = "default.css";      //Style css
    static String   gHelpFile = "file:///android_asset/help.html";      //Help html
    /**
     * Filled by xSearchFirst; null means no match or no loaded tables, otherwise it holds at most
     * WORD_MAX words.
     */
    String[]        mWords;
    /**
     * Index 0 holds the most recent word; xSearch moves a repeated word to the front, so it holds
     * no duplicates apart from the placeholder strings.
     */
    static String[] mHistory;
    static int      mDicVersion;
    /**
     * Holds the address last given to the WebView: word.html in the dictionary folder, or the help
     * asset.
     */
    static String   mUrl = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		mContextThis = this;
        // Every setting and the history come from one private preferences file, the same one
        // written by the save paths below.
        SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        mSearchMode = pref.getInt("KEY_SEARCH", SEARCH_DEFAULT);
        // Get History
        mHistory  = new String[HISTORY_MAX];
        // A null Locale makes String.format apply no localization, so the keys stay plain; for
        // example, inx 7 gives "KEY_HISTORY007".
        Locale l = null;
        for (int inx = 0; inx < HISTORY_MAX; inx++) {
            String keys = String.format(l, "KEY_HISTORY%03d", inx);
            // Slots never saved hold the placeholder text, and it appears as-is in the history
            // list.
            mHistory[inx] = pref.getString(keys, "<Undefined>");
        }
        //Check Dictionary directory
        File droot = Environment.getExternalStorageDirectory();
        File dchangsen = new File(droot, "ZenreTix");
        if (!dchangsen.exists()) {
            dchangsen.mkdir(); //ZenreTix directory
        }
        // Everything the screen reads or writes lives under this folder: the database, default.css
        // and word.html.
        gDirectory = new File(dchangsen, "Dictionary");
        if (!gDirectory.exists()) {
            gDirectory.mkdir();  //Dictionary directory
        }
        // The trailing slash lets file names be appended directly, as in gPath + gDatabase.
        gPath = gDirectory.getPath() + "/";
        // Get dictionary version
        mDicVersion = pref.getInt("KEY_VERSION", 0);
        // A stored version of 0 (first run) or any other mismatch starts the copy; the tables are
        // loaded only after the copy has been checked.
        if (mDicVersion != DIC_VERSION) {
            // Check Dictionary version
            mDialog = new ProgressDialog(this);
            mDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mDialog.setTitle(R.string.dialog_dictionary);
            mDialog.show();
            // Created here on the UI thread, so handleMessage runs there; each message from
            // CopyThread checks the progress and closes the dialog once it reaches 100.
            mHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (mDialog.getProgress() >= 100) {
                        mDialog.dismiss();
                    }
                }
            };
            //Copy Dictionary
            CopyThread thread = new CopyThread();
            thread.start();
        }
        else {
            // The database copy is already current, so the table list is read synchronously before
            // any search can run.
            mDictionaries = xGetDictionaryTable();  // Get Dictionaries table
        }
        mFileCSS = pref.getString("KEY_CSS", null); // Get CSS file name
        mCSS = pref.getInt("KEY_STYLE", 0);
        // KEY_CSS is unset only until this block first runs, so default.css and the welcome page
        // are written to disk once, and word.html starts as the welcome page.
        if (mFileCSS == null) {
            byte[] buffer = xReadAsset(gCSSFile);    // Read CSS
            xWriteFile(gCSSFile, buffer);
            buffer = xReadAsset("welcome.html"); // Read welcome.html
            xWriteFile(gWordFile, buffer);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString("KEY_CSS",gCSSFile);
            editor.apply();
        }
        //Connection setting
        mEditWord = (EditText)findViewById(R.id.mainEdit);
        mButtonSearch = (ImageButton)findViewById(R.id.mainButtonSearch);
        mButtonSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String word = mEditWord.getText().toString();
                // An empty entry shows a notice dialog instead of running a query.
                if ((word == null) || (word.length() == 0)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle(R.string.dialog_empty_title);
                    builder.setIcon(R.drawable.search);
                    builder.setMessage(R.string.dialog_empty_message);
                    builder.setPositiveButton(R.string.str_ok, null);
                    builder.show();
                }
                else {//Search Word
                    // Covers the no-match, many-match and single-match cases; see xSearchSmart.
                    xSearchSmart(word);    //Complex Search
                }
            }
        });
        mButtonHelp = (ImageButton)findViewById(R.id.mainButtonHelp);
        mButtonHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The help page is loaded straight from the assets, not from the dictionary
                // folder.
                mUrl = gHelpFile;
                mWebView.loadUrl(mUrl);
            }
        });
        mButtonHistory = (ImageButton)findViewById(R.id.mainButtonHistory);
        mButtonHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setTitle(R.string.str_history);
                // Picking an entry searches it again, so xSearch moves that word to the front of
                // the history.
                builder.setItems(mHistory, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        mSelectedIndex = which;
                        xSearchSmart(mHistory[mSelectedIndex]);
                    }
                });
                builder.setIcon(R.drawable.history);
                builder.show();
            }
        });
        mWebView = (WebView)findViewById(R.id.mainWeb);
        // Lets pages route links whose address begins with "dictionary" back into a lookup.
        mWebView.setWebViewClient(new DictionaryClient());
        mFontSize = pref.getInt("KEY_FONTSIZE", 16);
        mWebView.getSettings().setDefaultFontSize(mFontSize);
        mWebView.getSettings().setDefaultTextEncodingName("utf-8");
        // Shows the last page written to word.html: the welcome page on a first run, otherwise the
        // previous result.
        mUrl = "file://" + gPath + gWordFile;
        mWebView.loadUrl(mUrl);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

    @Override
    public boolean onOptionsItemSelected(MenuItem pItem) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (pItem.getItemId()) {
            // Each sub-screen is started with request code 1; onActivityResult tells the results
            // apart by the "Activity" extra instead.
            case R.id.item_font:
                Intent fintent = new Intent(getApplicationContext(), FontSizeActivity.class);
                fintent.putExtra("FontSize", mFontSize); //Font Size
                startActivityForResult(fintent, 1);
                break;
            case R.id.item_search:
                Intent sintent = new Intent(getApplicationContext(), SearchActivity.class);
                sintent.putExtra("SearchMode", mSearchMode); //Search Mode
                startActivityForResult(sintent, 1);
                break;
            case R.id.item_about:
                Intent aintent = new Intent(getApplicationContext(), AuthorActivity.class);
                startActivityForResult(aintent, 1);
                break;
            // The chosen row index becomes mCSS; indexes 1 to 5 pick a colour sheet and any other
            // index falls back to default.css.
            case R.id.item_style:
                builder.setTitle(R.string.menu_style);
                builder.setIcon(android.R.drawable.alert_dark_frame);
                builder.setItems(getResources().getStringArray(R.array.display_styles), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mCSS = which;
                        switch (mCSS) {
                            case 1:
                                mFileCSS = "black.css";
                                break;
                            case 2:
                                mFileCSS = "orange.css";
                                break;
                            case 3:
                                mFileCSS = "green.css";
                                break;
                            case 4:
                                mFileCSS = "blue.css";
                                break;
                            case 5:
                                mFileCSS = "pink.css";
                                break;
                            default :
                                mFileCSS = gCSSFile;
                                break;
                        }
                        // The chosen sheet is copied over default.css, so pages need no change.
                        // The cache is cleared and the page reloaded so the WebView does not keep
                        // the previous stylesheet.
                        byte[] buffer = xReadAsset(mFileCSS);
                        xWriteFile(gCSSFile, buffer);
                        SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        editor.putString("KEY_CSS", mFileCSS);
                        editor.putInt("KEY_STYLE", mCSS);
                        editor.apply();
                        mWebView.clearCache(false);
                        mWebView.reload();
                    }
                });
                builder.show();
                break;
            // Any other menu item saves the history under the same keys onCreate reads, then
            // closes the screen.
            default:
                //Save History
                Locale l = null;
                SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                for (int inx = 0 ; inx < mHistory.length; inx++) {
                    String keys = String.format(l, "KEY_HISTORY%03d", inx);
                    editor.putString(keys, mHistory[inx]);
                }
                editor.apply();
                this.finish();
                break;
        }
        return true;
    }

	@Override
    public boolean onKeyDown(int pCode, KeyEvent pEvent) {
		boolean value;
		// The back key opens the history list and returning true consumes it, so back does not
		// leave the screen; the exit menu item closes it instead.
		if (pCode == KeyEvent.KEYCODE_BACK) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.str_history);
            builder.setItems(mHistory, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    mSelectedIndex = which;
                    xSearchSmart(mHistory[mSelectedIndex]);
                }
            });
            builder.setIcon(R.drawable.history);
            builder.show();
            value = true;
        }
		else {
			value = super.onKeyDown(pCode, pEvent);
		}
		return value;
	}

    @Override
    public void onActivityResult(int reqcode, int result, Intent intent_return) {
        // Cancelled results are ignored, and the "Activity" extra names the sub-screen that
        // answered.
        if (result != RESULT_CANCELED) {
            String activity = intent_return.getStringExtra("Activity");
            if (activity.compareTo("FontSize") == 0) {
                int fsize = intent_return.getIntExtra("FontSize", 16);
                // The font size is stored and applied to the WebView only when it changed; the
                // page text picks it up through the default font size.
                if (mFontSize != fsize) {
                    mFontSize = fsize;
                    SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("KEY_FONTSIZE", mFontSize);
                    editor.apply();
                    mWebView.getSettings().setDefaultFontSize(mFontSize);
                }
            }
            if (activity.compareTo("SearchMode") == 0) {
                int sm = intent_return.getIntExtra("SearchMode", SEARCH_DEFAULT);
                // The new mode is saved only when it changed, and it takes effect at the next
                // xSearchFirst call.
                if (mSearchMode != sm) {
                    mSearchMode = sm;
                    SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("KEY_SEARCH", mSearchMode);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Writes all HISTORY_MAX entries on every pause, so the history survives even if onDestroy is
     * never reached.
     */
    @Override
    protected void onPause() {
        //Save History
        Locale l = null;
        SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for (int inx = 0 ; inx < mHistory.length; inx++) {
            String keys = String.format(l, "KEY_HISTORY%03d", inx);
            editor.putString(keys, mHistory[inx]);
        }
        editor.apply();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        //Save History
        Locale l = null;
        SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        for (int inx = 0 ; inx < mHistory.length; inx++) {
            String keys = String.format(l, "KEY_HISTORY%03d", inx);
            editor.putString(keys, mHistory[inx]);
        }
        editor.apply();
        super.onDestroy();
    }


    class CopyThread extends Thread {
	    @Override
	    public void run() {
	        // The buffer size matches the 0x10000 chunk size used below.
	        byte[] buffer = new byte[65536];
	        //Asset -> Dictionary Dir
            try (DataInputStream istream = new DataInputStream(getAssets().open(gDatabase));
                 FileOutputStream ostream = new FileOutputStream(gPath + gDatabase)) {
                float progress;
                // available() is taken as the total size of the asset.
                int qty =  istream.available();
                int inx;
                // inx counts the bytes copied once the current chunk is done. For example, with
                // qty 150000 the loop copies two full chunks (inx 65536, then 131072), stops at
                // inx 196608, and the tail below copies 65536 + 150000 − 196608 = 18928 bytes,
                // 150000 in all. With qty under 65536 the loop never runs and the tail is qty
                // bytes.
                for (inx = 0x10000; inx < qty; inx = inx + 0x10000) {
                    istream.readFully(buffer, 0, 0x10000);
                    ostream.write(buffer, 0, 0x10000);
                    // Percent of the file done; for example, 65536 of 150000 gives 43.
                    progress = (float)(100.0 * inx / qty);
                    mDialog.setProgress((int)progress);
                    // The handler closes the dialog only once progress reaches 100, so mid-copy
                    // messages just reach the UI thread.
                    mHandler.sendEmptyMessage(0);
                }
                istream.readFully(buffer, 0, 0x10000 + qty - inx);
                ostream.write(buffer, 0, 0x10000 + qty - inx);
                mDialog.setProgress(100);
                mHandler.sendEmptyMessage(0);
            } catch (Exception e) {mDialog.dismiss(); return;}
            //Check Copy OK
            try {
                // The check compares the sizes given by available() and then the first 64 KiB at
                // most; any difference returns before the version is stored.
                DataInputStream ckstream1 = new DataInputStream(getAssets().open(gDatabase));
                DataInputStream ckstream2 = new DataInputStream(new FileInputStream(gPath + gDatabase));
                int qty = ckstream1.available();
                if (qty != ckstream2.available()) {
                    ckstream1.close();
                    ckstream2.close();
                    return;
                }
                if (qty > 0x10000) qty = 0x10000;
                byte[] bak_buffer = new byte[qty];
                ckstream1.readFully(buffer, 0, qty);
                ckstream2.readFully(bak_buffer, 0, qty);
                ckstream1.close();
                ckstream2.close();
                for (int inx = 0; inx < qty; inx++) {
                    if (buffer[inx] != bak_buffer[inx]) {
                        return;
                    }
                }
            } catch (Exception e) {return;}
            // The version is recorded only after the copy and its check pass. Only then is the
            // dictionary table loaded from the copied file.
            mDicVersion = DIC_VERSION;
            SharedPreferences pref = getApplication().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("KEY_VERSION", DIC_VERSION);
            editor.apply();
            // On a first run or after a version change, mDictionaries stays null until this copy
            // thread finishes. A search started before then finds nothing.
            mDictionaries = xGetDictionaryTable();
        }
    }

    class DictionaryClient extends WebViewClient {
        /**
         * Set when a dictionary address is handled and cleared when any other page finishes, so a
         * second finish for the same dictionary address before word.html loads does not run the
         * lookup again.
         */
        boolean mDictionary = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // indexOf equal to 0 means the address begins with "dictionary"; the text after "//"
            // is URL-decoded as UTF-8 to get the word.
            if (url.indexOf("dictionary") == 0) {
                if (!mDictionary) {
                    mDictionary = true;
                    String search = null;
                    try {
                        search = URLDecoder.decode(url.substring(url.indexOf("//")+2), "UTF-8");
                    } catch (UnsupportedEncodingException e) {}
                    // Calls xSearch directly, so this is an exact WORD lookup that ignores the
                    // search mode, and it still updates the history. A failed decode leaves search
                    // null, xSearch skips it, and the last word.html is reloaded.
                    xSearch(search);
                    mUrl = "file://" + gPath + gWordFile;
                    mWebView.loadUrl(mUrl);
                }
            }
            else {
                mDictionary = false;
            }
        }
    }

    /**
     * Returns the asset bytes, or null if it cannot be opened. Its size is taken from available()
     * and read in full.
     */
    byte[] xReadAsset(String pFilename) {
        byte[] buffer = null;
        try {
            DataInputStream istream = new DataInputStream(getAssets().open(pFilename));
            int flength = istream.available();
            buffer = new byte[flength];
            istream.readFully(buffer, 0, flength);
            istream.close();
        }catch (Exception e) {e.printStackTrace();}
        return  buffer;
    }

    /**
     * Overwrites the file in the dictionary directory. Errors are ignored, and a null buffer
     * throws inside the try after the file is opened, so the file is left empty.
     */
    void xWriteFile(String pFilename, byte[] pBuffer) {
        try {
            FileOutputStream ostream = new FileOutputStream(gPath+pFilename);
            ostream.write(pBuffer, 0, pBuffer.length);
            ostream.close();
        } catch (Exception e) {}
    }

    /**
     * Reads the DICTIONARIES table from the copied file. The fifth query argument is the GROUP BY
     * clause, so one row is returned per SEQUENCE value and no ORDER BY is given. Returns null
     * when the table is empty.
     */
    Dictionary[] xGetDictionaryTable() {
        Dictionary[] dictionaries = null;
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gPath + gDatabase, null, SQLiteDatabase.OPEN_READWRITE);
        Cursor cursor = db.query("DICTIONARIES",
                new String[]{"TABLE_NAME", "DIC_NAME", "SEQUENCE", "ACTIVE"},
                null, null, "SEQUENCE", null, null);
        if (cursor != null) {
            int qty = cursor.getCount();
            if (qty > 0) {
                if (cursor.moveToFirst()) {
                    // The array is sized from getCount() and filled in cursor order; that order
                    // later sets the section order on result pages and the table order in the
                    // UNION query.
                    dictionaries = new Dictionary[qty];
                    for (int inx = 0; inx < qty; inx++) {
                        dictionaries[inx] = new Dictionary();
                        dictionaries[inx].mTableName = cursor.getString(0);
                        dictionaries[inx].mDictionaryName = cursor.getString(1);
                        dictionaries[inx].mSequence = cursor.getInt(2);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                }
            }
        }
        cursor.close();
        db.close();
        return dictionaries;
    }

    /**
     * The three branches depend on xSearchFirst: null mWords shows the failure page, more than one
     * word opens a pick list, and exactly one word goes straight to xSearch.
     */
    void xSearchSmart(String pWord) {
        int qty = xSearchFirst(pWord);
        if (mWords == null) {
            //Write Word Explanation
            try {
                // fail.html is copied over word.html, so the failure page is what gets loaded
                // below.
                byte[] buffer = xReadAsset(gFailFile);
                xWriteFile(gWordFile, buffer);
            } catch (Exception e) {
                Log.d("BUDDICT", "Oh! My God.");
            } finally {
                Log.d("BUDDICT", "Finally");
            }
            // word.html has just been rewritten under the same address, so the cache is cleared
            // before it loads.
            mWebView.clearCache(false);
            mUrl = "file://"+gPath+gWordFile;
            mWebView.loadUrl(mUrl);
        }
        else if (mWords.length > 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            if (mWords == null) {
                builder.setTitle(R.string.dialog_notfound);
                builder.setPositiveButton(R.string.str_ok, null);
            }
            else if (mWords.length == 0) {
                builder.setTitle(R.string.dialog_notfound);
                builder.setPositiveButton(R.string.str_ok, null);
            }
            else {
                // qty is the full match count, which can exceed the listed words; for example, 620
                // matches give a title with 620 and a list of 500.
                String title = getString(R.string.dialog_found) + qty + getString(R.string.dialog_select);
                builder.setTitle(title);
                builder.setItems(mWords, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedIndex = which;
                        // The chosen word is looked up exactly and also put into the edit box, so
                        // it can be searched again.
                        xSearch(mWords[mSelectedIndex]);
                        mEditWord.setText(mWords[mSelectedIndex]);
                        mWebView.clearCache(false);
                        mUrl = "file://"+gPath+gWordFile;
                        mWebView.loadUrl(mUrl);
                    }
                });
            }
            builder.setIcon(R.drawable.search);
            builder.show();
        }
        else {
            // With one match, the lookup and the page load happen without a dialog.
            xSearch(mWords[0]);
            mEditWord.setText(mWords[0]);
            mWebView.clearCache(false);
            mUrl = "file://"+gPath+gWordFile;
            mWebView.loadUrl(mUrl);
        }

    }


    /**
     * Writes a complete UTF-8 page to word.html: gHead, the word as a heading, and one Title
     * section plus the EXPLANATION text for each table that has a row whose WORD equals pWord
     * exactly, then gTail. Callers then load the file into the WebView.
     */
    void xSearch(String pWord) {
        if (pWord != null) {
            try (SQLiteDatabase db = SQLiteDatabase.openDatabase(gPath + gDatabase, null, SQLiteDatabase.OPEN_READWRITE);
                 OutputStream ostream = new FileOutputStream(new File(gDirectory, gWordFile));
                 OutputStreamWriter oswriter = new OutputStreamWriter(ostream, "UTF-8");
                 BufferedWriter bwriter = new BufferedWriter(oswriter)) {
                bwriter.write(gHead);
                String sbuffer = "<p class=\"BookName\">" + pWord + "</p>";
                bwriter.write(sbuffer);
                // Tables are visited in mDictionaries order, and only the first matching row of
                // each table is written, so each table gives at most one section.
                for (int inx = 0; inx < mDictionaries.length; inx++) {
                    Cursor cursor = db.query(mDictionaries[inx].mTableName,
                            new String[]{"WORD", "EXPLANATION"},
                            "WORD=?",
                            new String[]{pWord},
                            null, null, null);
                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            if (cursor.moveToFirst()) {
                                sbuffer = "<p class=\"Title\">" + mDictionaries[inx].mDictionaryName + "</p>";
                                bwriter.write(sbuffer);
                                // The EXPLANATION column is written as stored, so its markup
                                // becomes part of the page.
                                sbuffer = cursor.getString(1);
                                bwriter.write(sbuffer);
                            }
                        }
                    }
                    cursor.close();
                }

                bwriter.write(gTail);
                //Update history
                int inx;
                // The history changes only after the page has been written without error. A word
                // already at inx moves to the front; a new word takes slot 0 and drops the last
                // entry. For example, searching the word at index 2 turns [a, b, c, …] into [c, a,
                // b, …].
                for (inx = 0; inx < mHistory.length; inx++) {
                    if (pWord.compareTo(mHistory[inx]) == 0) break;
                }
                if (inx >= mHistory.length) inx = mHistory.length - 1;
                for (int j = inx; j >= 1 ; j--) {
                    mHistory[j] = mHistory[j-1];
                }
                mHistory[0] = pWord;
            }catch (Exception e) {e.printStackTrace();}
        }
    }

    /**
     * Builds one UNION query across all dictionary tables, so duplicate words collapse into one
     * entry. Table names are joined into the SQL text, while the search word is bound as a
     * parameter. The mode decides the pattern: EXACTLY uses "w", STRICTLY uses "w%", ENTIRELY uses
     * "%w%" on both the word and the explanation, and the default uses "%w%" on the word. It
     * returns the match count and fills mWords, which is null when nothing matches or the tables
     * are not loaded.
     */
    int xSearchFirst(String pWord) {
        if (mDictionaries == null) {    // Tables not loaded: the copy is still running or failed
            mWords = null;
            return 0;
        }
        // Opens the database for each search; every exit path below closes it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gPath+gDatabase, null, SQLiteDatabase.OPEN_READWRITE);
        String selection = "SELECT WORD FROM ";
        List<String> args = new ArrayList<String>();   // Bound values for the placeholders
        int inx;
        switch (mSearchMode) {
            case SEARCH_EXACTLY:
                // For two tables A and B this gives "SELECT WORD FROM A WHERE WORD=? UNION SELECT
                // WORD FROM B WHERE WORD=?", with args [w, w].
                selection = selection+mDictionaries[0].mTableName+" WHERE WORD=?";
                args.add(pWord);
                for (inx = 1; inx < mDictionaries.length; inx++) {
                    selection = selection+" UNION SELECT WORD FROM "+mDictionaries[inx].mTableName+" WHERE WORD=?";
                    args.add(pWord);
                }
                break;
            case SEARCH_STRICTLY:
                selection = selection+mDictionaries[0].mTableName+" WHERE WORD LIKE ?";
                args.add(pWord+"%");
                for (inx = 1; inx < mDictionaries.length; inx++) {
                    selection = selection+" UNION SELECT WORD FROM "+mDictionaries[inx].mTableName+" WHERE WORD LIKE ?";
                    args.add(pWord+"%");
                }
                break;
            case SEARCH_ENTIRELY:
                // Each table adds two placeholders, so two values are added per table to keep args
                // in step with the question marks.
                selection = selection+mDictionaries[0].mTableName+" WHERE WORD LIKE ? OR EXPLANATION LIKE ?";
                args.add("%"+pWord+"%");
                args.add("%"+pWord+"%");
                for (inx = 1; inx < mDictionaries.length; inx++) {
                    selection = selection+" UNION SELECT WORD FROM "+mDictionaries[inx].mTableName+" WHERE WORD LIKE ? OR EXPLANATION LIKE ?";
                    args.add("%"+pWord+"%");
                    args.add("%"+pWord+"%");
                }
                break;
            case SEARCH_DEFAULT:
            default:
                selection = selection+mDictionaries[0].mTableName+" WHERE WORD LIKE ?";
                args.add("%"+pWord+"%");
                for (inx = 1; inx < mDictionaries.length; inx++) {
                    selection = selection+" UNION SELECT WORD FROM "+mDictionaries[inx].mTableName+" WHERE WORD LIKE ?";
                    args.add("%"+pWord+"%");
                }
                break;
        }
        // The number of values in args must equal the number of "?" in selection, or the query
        // fails.
        Cursor cursor = db.rawQuery(selection, args.toArray(new String[0]));
        int qty;
        if (cursor == null) {
            mWords = null;
            qty = 0;
            db.close();
        }
        else {
            // getCount counts the distinct words left after the UNION, before any cap.
            qty = cursor.getCount();
            if (qty == 0) {
                mWords = null;
                cursor.close();
                db.close();
            }
            else {
                // Only the first WORD_MAX words are listed; the full count is returned
                int wqty = qty;
                // For example, 620 matches give a 500-slot mWords and a return value of 620.
                if (wqty > WORD_MAX) wqty = WORD_MAX;
                if (cursor.moveToFirst()) {
                    mWords = new String[wqty];
                    for (inx = 0; inx < wqty; inx++) {
                        mWords[inx] = cursor.getString(0);
                        if (!cursor.moveToNext()) {
                            break;
                        }
                    }
                    cursor.close();
                    db.close();
                }
                else {
                    mWords = null;
                    cursor.close();
                    db.close();
                    qty = 0;
                }
            }
        }
        return  qty;
    }
}
