package tw.zenretix.buddhistdict;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;

public class SearchActivity extends Activity {
	
	Intent mIntent;
	
	RadioGroup mRadioGroup;
	
	Button mButtonOK;
	Button mButtonCancel;

	int mSearchMode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_search);
		
		// 一、取得 MainActivity 傳來的初值
		mIntent = this.getIntent();
		// The modes are MainActivity's SEARCH_ values, one for each button.
		mSearchMode = mIntent.getIntExtra("SearchMode", MainActivity.SEARCH_DEFAULT);
		
		// 二、建立搜尋模式選項鈕
		mRadioGroup = (RadioGroup) findViewById(R.id.vSearchRadioGroup);
		switch (mSearchMode) {
			case MainActivity.SEARCH_EXACTLY: mRadioGroup.check(R.id.vSearchRadioExactly); break;
			case MainActivity.SEARCH_STRICTLY: mRadioGroup.check(R.id.vSearchRadioStrictly); break;
			case MainActivity.SEARCH_ENTIRELY: mRadioGroup.check(R.id.vSearchRadioEntirely); break;
			// Any unknown mode, including an out-of-range value, shows as the default choice.
			default: mRadioGroup.check(R.id.vSearchRadioDefault); break;
		}
		// The listener is attached after check() so the initial selection does not trigger it.
		mRadioGroup.setOnCheckedChangeListener(new RadioListener());
		
		// 三、建立 確定 / 取消 按鈕
		mButtonOK = (Button) findViewById(R.id.vSearchButtonOK);
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIntent.putExtra("Activity", "SearchMode");
				// OK and Cancel both send mSearchMode; only the result code tells the caller
				// whether to apply it.
				mIntent.putExtra("SearchMode", mSearchMode);
				setResult(RESULT_OK, mIntent);	// 第一個參數仍為 "Result OK" 或 "Result Cancel"
				finish();
			}
		});
		mButtonCancel = (Button) findViewById(R.id.vSearchButtonCancel);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mIntent.putExtra("Activity", "SearchMode");
				mIntent.putExtra("SearchMode", mSearchMode);
				setResult(RESULT_CANCELED, mIntent);	// 第一個參數仍為 "Result OK" 或 "Result Cancel"
				finish();
			}
		});
	}

    // 【回主選單】
    // Android 裝置為了使用方便皆提供了 4 個按鍵，其中一個就是 BACK，按下 BACK 表示回到上一個 Activity。
    // 在本程式應也能具有此功能，因為使用者可能習慣使用此功能，而並不使用【回主選單】按鈕。
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
           
    	boolean result = true;
    	
    	/* 攔截 BACK 鍵 */
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
			mIntent.putExtra("Activity", "SearchMode");
			mIntent.putExtra("SearchMode", mSearchMode);
			setResult(RESULT_CANCELED, mIntent);	// 第一個參數仍為 "Result OK" 或 "Result Cancel"
			finish();
    	} 
    	else {
    		// 預設的動作
    		result = super.onKeyDown(keyCode, msg);
    	}

        // true for BACK consumes the key so the default Back does not also finish with its own
        // result.
        return (result);
    }	
	    
    // 【搜尋模式】選項按鈕監聽類別
    class RadioListener implements RadioGroup.OnCheckedChangeListener {
    	public void onCheckedChanged(RadioGroup group, int checkedId) {
    		switch(checkedId) {
    			case R.id.vSearchRadioExactly: mSearchMode = MainActivity.SEARCH_EXACTLY; break;
    			case R.id.vSearchRadioStrictly: mSearchMode = MainActivity.SEARCH_STRICTLY; break;
    			case R.id.vSearchRadioEntirely: mSearchMode = MainActivity.SEARCH_ENTIRELY; break;
    			// Default button or any unknown id falls back to the default mode.
    			default: mSearchMode = MainActivity.SEARCH_DEFAULT; break;
    		}
    	}
    }
    	
}
