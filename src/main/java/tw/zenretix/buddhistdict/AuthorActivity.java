/*
 * Builds an "about" screen entirely in code: a vertical layout holding a title, four lines of text
 * and a centred return button. Both the return button and the BACK key send the same result to the
 * launching screen. Each one puts "Activity" = "About" into the intent that started this screen
 * and finishes with RESULT_CANCELED, so the caller tells this screen apart by that extra, not by
 * the result code. mIntent is set at the start of onCreate, so it is ready before either exit path
 * can run.
 */
package tw.zenretix.buddhistdict;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AuthorActivity extends Activity {

	/**
	 * Intent that started this screen, reused as the result data, so it must be assigned in
	 * onCreate before any click or key event uses it.
	 */
	Intent mIntent;
	
	Button mButtonReturn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mIntent = this.getIntent();
		
		// 建立排版控制
		LinearLayout vlayout = new LinearLayout(this);
		vlayout.setOrientation(LinearLayout.VERTICAL);		// 垂直排列
		// The layout is attached before its children exist; the addView calls below still show
		// because the attached layout is live.
		this.setContentView(vlayout);
		vlayout.setBackgroundColor(Color.rgb(255, 255, 204));
		
		// 建立說明文字
		TextView textTitle = new TextView(this);
		textTitle.setTextSize(48);
		textTitle.setBackgroundColor(Color.rgb(204, 255, 153));
		textTitle.setGravity(Gravity.CENTER_HORIZONTAL);
		textTitle.setText("關於程式");
		
		TextView textAuthor = new TextView(this);
		textAuthor.setTextSize(24);
		textAuthor.setText("程式開發：王大同");
		
		TextView textAddress = new TextView(this);
		textAddress.setTextSize(24);
		textAddress.setText("住　　址：範例市範例區");
		
		TextView textTelephone = new TextView(this);
		textTelephone.setTextSize(24);
		textTelephone.setText("聯絡電話：02-0000000, 0900-000000");
		
		TextView textEmail = new TextView(this);
		textEmail.setTextSize(24);
		textEmail.setText("電子信箱：author@mail.example");
		
		// 建立回主選單按鈕
		mButtonReturn = new Button(this);
		mButtonReturn.setText("回主選單");
		// WRAP_CONTENT keeps the button only as wide as its text, so the horizontal wrapper's
		// gravity has room to centre it.
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		mButtonReturn.setLayoutParams(params);
		mButtonReturn.setGravity(Gravity.CENTER);
		// This wrapper exists only so its CENTER_HORIZONTAL gravity can centre the button; added
		// straight to vlayout it would sit at the left edge.
		LinearLayout hlayout = new LinearLayout(this);
		hlayout.setOrientation(LinearLayout.HORIZONTAL);		// 水平排列
		hlayout.setGravity(Gravity.CENTER_HORIZONTAL);
		hlayout.addView(mButtonReturn);
		
		vlayout.addView(textTitle);				// VIEW 加到 LAYOUT
		vlayout.addView(textAuthor);		// VIEW 加到 LAYOUT
		vlayout.addView(textAddress);		// VIEW 加到 LAYOUT
		vlayout.addView(textTelephone);		// VIEW 加到 LAYOUT
		vlayout.addView(textEmail);			// VIEW 加到 LAYOUT
		vlayout.addView(hlayout);
		
		// 設定監聽事件
		mButtonReturn.setOnClickListener(new ButtonReturnListener());
	}
	
    class ButtonReturnListener implements Button.OnClickListener {
    	@Override
    	public void onClick(View view) {
    		// The result is always RESULT_CANCELED, even on a deliberate return; the "About" extra
    		// is what identifies the screen.
    		mIntent.putExtra("Activity", "About");
    		setResult(RESULT_CANCELED, mIntent);	// 第一個參數仍為 "Result OK" 或 "Result Cancel"
    		finish();
    	}
    }
	
    // 【回主選單】
    // Android 裝置為了使用方便皆提供了 4 個按鍵，其中一個就是 BACK，按下 BACK 表示回到上一個 Activity。
    // 在本程式應也能具有此功能，因為使用者可能習慣使用此功能，而並不使用【回主選單】按鈕。
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
           
    	// Stays true when BACK is handled, reporting the key as consumed; any other key takes the
    	// default handler's answer.
    	boolean result = true;
    	
    	/* 攔截 BACK 鍵 */
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		// Same extra and result as the return button, so both ways out look identical to the
    		// caller.
    		mIntent.putExtra("Activity", "About");
    		setResult(RESULT_CANCELED, mIntent);	// 第一個參數仍為 "Result OK" 或 "Result Cancel"
    		finish();
    	} 
    	else {
    		// 預設的動作
    		result = super.onKeyDown(keyCode, msg);
    	}

        return (result);
    }
}
