/*
 * Search box that inflates its layout into itself and forwards every text change to one listener.
 * That includes typing and setText calls. The callback carries no argument, so the listener reads
 * search_content itself.
 */
package com.priratia.yingyu.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.priratia.yingyu.R;

/**
 * Search box. Every change of its text calls the AutoSearchListener.
 */
public class SearchButton extends LinearLayout {

	/**
	 * Public, so callers can read or set the query; setting it also fires the listener.
	 */
	public EditText search_content;
	private AutoSearchListener searchListener;

	public SearchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.search_button, this);
		search_content = (EditText) findViewById(R.id.search_content);
		search_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Changes made before a listener is set are dropped, not queued.
				if (searchListener != null) {
					searchListener.autoSearch();
				}
			}
		});
	}

	public void setSearchListener(AutoSearchListener searchListener) {
		this.searchListener = searchListener;
	}

	public interface AutoSearchListener {
		void autoSearch();
	}
}
