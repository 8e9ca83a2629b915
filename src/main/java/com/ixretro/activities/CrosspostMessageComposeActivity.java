/*
 * Lets the user edit a crosspost message and returns it to the caller. The initial text, a length
 * cap (140 when absent) and the done-button label ("Done" when absent) come from Intent extras in
 * initData, and setupView applies them to the EditText. Either the menu's done item or any editor
 * action returns the text under CROSSPOST_MESSAGE with RESULT_OK.
 */
package com.ixretro.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.TextView;

import com.ixretro.ActivitySkin;
import com.ixretro.v2.R;

public class CrosspostMessageComposeActivity extends SYBaseActivity {
	
	private static final String TAG = CrosspostMessageComposeActivity.class.getSimpleName();
	
	private int maxMessageLength = 140;
	private String message;
	private String btnText = "Done";
	private EditText msgText;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_crosspost_message_compose);
		ActivitySkin.defaultSystemBarTint(this);
		
		initData();
		initUIElements();
		setupView();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.simple_done_menu, menu);
		
		// Relabels the first inflated menu item with the label read in initData.
		menu.getItem(0).setTitle(this.btnText);

		
		final ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setTitle("Edit Post");
			ab.setDisplayShowTitleEnabled(true);
			ab.setDisplayHomeAsUpEnabled(true);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			case R.id.menu_done:
				finishEditing();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	
	private void initData() {
		if(getIntent().getExtras() != null) {
			
			message = getIntent().getExtras().getString(ExtraConstants.CROSSPOST_MESSAGE);
			// A missing length extra keeps 140; a null label falls back to "Done" below.
			maxMessageLength = getIntent().getExtras().getInt(ExtraConstants.MESSAGE_MAX_LENGTH, 140);
			btnText = getIntent().getExtras().getString(ExtraConstants.MESSAGE_BTN_TEXT);
			if (btnText == null) {
				btnText = "Done";
			}
		}
		else {
			finish();
		}
		
		
	}
	
	private void initUIElements() {
		msgText = (EditText) findViewById(R.id.msg_text);
	}
	
	private void setupView() {
		msgText.setText(message);
		// Caps typed and pasted text at maxMessageLength characters; turning off horizontal
		// scrolling and allowing unlimited lines lets long text wrap.
		msgText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxMessageLength) });
		msgText.setHorizontallyScrolling(false);
		msgText.setMaxLines(Integer.MAX_VALUE);
		msgText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				finishEditing();
				// Returning false leaves the default editor-action handling in place after the
				// result is set.
				return false;
			}
		});
	}
	
	private void finishEditing() {
		Bundle data = new Bundle();
		// CheckInActivity reads this key back in onActivityResult.
		data.putString(ExtraConstants.CROSSPOST_MESSAGE, msgText.getText().toString());
		Intent i = new Intent();
		i.putExtras(data);
		setResult(RESULT_OK, i);
		finish();
	}
}
