package com.talvevio.custom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Single choice over the CompoundButtons found anywhere inside its children, so a button may sit
 * in a wrapper beside other views. Children that hold no button are left alone.
 */
public class CustomRadioGroup extends LinearLayout {

	public interface OnCheckedChangeListener {
		void onCheckedChanged(View v);
	}

	private ArrayList<CompoundButton> buttons = new ArrayList<CompoundButton>();
	private int checkedId = -1;
	private boolean updating = false;
	private OnCheckedChangeListener listener;

	private CompoundButton.OnCheckedChangeListener buttonListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			if (updating || !isChecked) {
				return;
			}
			// Uncheck the others without coming back in here
			updating = true;
			for (CompoundButton b : buttons) {
				if (b != buttonView) {
					b.setChecked(false);
				}
			}
			updating = false;
			checkedId = buttonView.getId();
			if (listener != null) {
				listener.onCheckedChanged(buttonView);
			}
		}
	};

	public CustomRadioGroup(Context context) {
		super(context);
	}

	@Override
	public void addView(View child, int index, ViewGroup.LayoutParams params) {
		super.addView(child, index, params);
		collectButtons(child);
	}

	private void collectButtons(View view) {
		if (view instanceof CompoundButton) {
			CompoundButton button = (CompoundButton) view;
			buttons.add(button);
			button.setOnCheckedChangeListener(buttonListener);
			if (button.isChecked()) {
				buttonListener.onCheckedChanged(button, true);
			}
		} else if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectButtons(group.getChildAt(i));
			}
		}
	}

	public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
		this.listener = listener;
	}

	/**
	 * The id of the checked button, or -1 when none is checked.
	 */
	public int getCheckedCompoundButtonId() {
		return checkedId;
	}

	public void check(int id) {
		for (CompoundButton b : buttons) {
			if (b.getId() == id) {
				b.setChecked(true);
				return;
			}
		}
	}
}
