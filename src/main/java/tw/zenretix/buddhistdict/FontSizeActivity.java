/*
 * Lets the user choose a text size with a seek bar or preset radio buttons, then returns it to the
 * launching screen. The size starts from the "FontSize" extra, defaulting to 16, and both controls
 * are set from it before their listeners are attached. mFontSize is the shared state. A radio
 * choice sets it and moves the bar, while the bar writes it only when a drag stops. OK clamps it
 * to 8..72 and returns RESULT_OK. Cancel and BACK return RESULT_CANCELED with the current
 * unclamped size, so the caller must check the result code before using it.
 */
package tw.zenretix.buddhistdict;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public class FontSizeActivity extends Activity {
	
	Intent mIntent;
	
	TextView mTextTitle;
	SeekBar mSeekBar;
	TextView mTextSize;
	RadioGroup mRadioGroup;
	RadioButton mRadioMedium;
	RadioButton mRadioSmall;
	RadioButton mRadioLarge;
	RadioButton mRadioXLarge;
	RadioButton mRadioZCup;
	
	Button mButtonOK;
	Button mButtonCancel;

	/**
	 * Working size read by every exit path; it can be below 8 after a seek bar drag until OK
	 * clamps it.
	 */
	int mFontSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fontsize);
		
		// 一、取得 MainActivity 傳來的初值
		mIntent = this.getIntent();
		// 16 when the extra is missing, matching the Medium preset chosen by the default branch
		// below.
		mFontSize = mIntent.getIntExtra("FontSize", 16);
		
		// 二、建立文字大小之標籤：「字型大小」
		mTextTitle = (TextView) findViewById(R.id.vTextTitle);		// 使用畫面配置檔之介面
		
		// 三、建立文字大小標籤：「設置字型大小為 : 16」
		mTextSize = (TextView) findViewById(R.id.vTextSize);
		mTextSize.setGravity(Gravity.CENTER_HORIZONTAL);
		mTextSize.setText(getString(R.string.size_message) + " : " + mFontSize);
		
		// 四、建立 SeekBar 以便操作選取文字大小。
		mSeekBar = (SeekBar) findViewById(R.id.vSeekBar);
		// The bar starts at 0, so a drag can yield sizes under 8; only the OK handler raises them.
		mSeekBar.setMax(72);					// 最大 72 號
		// The listener is attached only after this call, so setting the initial progress runs no
		// listener code.
		mSeekBar.setProgress(mFontSize);		// 設定為目前的字型大小
		mSeekBar.setOnSeekBarChangeListener(new SeekBarListener());
		
		// 五、建立文字大小參數調整鈕
		mRadioGroup = (RadioGroup) findViewById(R.id.vRadioGroup);
		// Only exact preset sizes select their button; any other size, e.g. 20, shows Medium. The
		// listener is attached after this switch, so selecting Medium does not overwrite 20 with
		// 16.
		switch (mFontSize) {							// 設定除目次畫面字型大小
			case 12: mRadioGroup.check(R.id.vRadioSmall); break;
			case 18: mRadioGroup.check(R.id.vRadioLarge); break; 
			case 24: mRadioGroup.check(R.id.vRadioXLarge); break;
			case 36: mRadioGroup.check(R.id.vRadioZCup); break;
			default: mRadioGroup.check(R.id.vRadioMedium); break;	// 中@16
		}
		mRadioGroup.setOnCheckedChangeListener(new RadioListener());
		
		// 六、建立 確定 / 取消 按鈕
		mButtonOK = (Button) findViewById(R.id.vButtonOK);
		mButtonOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 確定字型大小 8 <= 字型大小 <= 72
				if (mFontSize < 8) {				// 最小 8 號
					mFontSize = 8;
				}
				if (mFontSize > 72) {				// 最大 72 號
					mFontSize = 72;
				}
				mIntent.putExtra("Activity", "FontSize");
				mIntent.putExtra("FontSize", mFontSize);
				setResult(RESULT_OK, mIntent);	// 第一個參數仍為 "Result OK" 或 "Result Cancel"
				finish();
			}
		});
		mButtonCancel = (Button) findViewById(R.id.vButtonCancel);
		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel still sends the current size, unclamped; the caller must rely on
				// RESULT_CANCELED to ignore it.
				mIntent.putExtra("Activity", "FontSize");
				mIntent.putExtra("FontSize", mFontSize);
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
           
    	// True reports BACK as consumed; other keys return the default handler's answer.
    	boolean result = true;
    	
    	/* 攔截 BACK 鍵 */
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Same result as the Cancel button, so both ways out are indistinguishable to the
    		// caller.
    		mIntent.putExtra("Activity", "FontSize");
    		mIntent.putExtra("FontSize", mFontSize);
    		setResult(RESULT_CANCELED, mIntent);		// 第一個參數仍為 "Result OK" 或 "Result Cancel"
    		finish();
    	} 
    	else {
    		// 預設的動作
    		result = super.onKeyDown(keyCode, msg);
    	}

        return (result);
    }	
	
	// 【文字大小】滑桿監聽類別
    class SeekBarListener implements SeekBar.OnSeekBarChangeListener {
        // 拖曳時只更新顯示，停止拖曳時才記錄字型大小
        public void onProgressChanged(SeekBar seek, int progressChanged, boolean fromUser) {
    		// While dragging only the label follows the thumb; mFontSize changes in
    		// onStopTrackingTouch.
    		mTextSize.setText(getString(R.string.size_message) + " : " + progressChanged);
        }
        public void onStartTrackingTouch(SeekBar seek) {
        	// 本程式並不實作
        }
        public void onStopTrackingTouch(SeekBar seek) {
        	// Reads the bar's final position once the drag ends; this is the only place the seek
        	// bar changes mFontSize.
        	mFontSize = mSeekBar.getProgress();
    		mTextSize.setText(getString(R.string.size_message) + " : " + mFontSize);
        }
    }
    
    // 【文字大小】選項按鈕監聽類別
    class RadioListener implements RadioGroup.OnCheckedChangeListener {
    	public void onCheckedChanged(RadioGroup group, int checkedId) {
    		switch(checkedId) {
    			case R.id.vRadioSmall: mFontSize = 12; break;
    			case R.id.vRadioLarge: mFontSize = 18; break;
    			case R.id.vRadioXLarge: mFontSize = 24; break;
    			case R.id.vRadioZCup: mFontSize = 36; break;
    			// The Medium button and any unrecognised id both fall back to 16.
    			default: mFontSize = 16; 			// 中@16
    		}
    		// Moves the bar to match the preset; any onProgressChanged this triggers only rewrites
    		// the label, leaving the size just set intact.
    		mSeekBar.setProgress(mFontSize);
    		mTextSize.setText(getString(R.string.size_message) + " : " + mFontSize);
    	}
    }
    	
}
