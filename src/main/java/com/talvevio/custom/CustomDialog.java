/*
 * Builds a CustomDialog from values stored on its Builder. The setters only record the title, the
 * text, a content view or layout id and the button handlers. create() inflates dialog_custom,
 * fills its parts and hides each part left unset. The dialog is 85% of the screen width and wraps
 * its height. Each button passes the dialog and its BUTTON_POSITIVE or BUTTON_NEGATIVE code to its
 * listener.
 */
package com.talvevio.custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalrito.www.R;

/**
 * Dialog with a title, a message or a content view, and up to two buttons. A button never
 * dismisses the dialog by itself; its listener does.
 */
public class CustomDialog extends Dialog {

	public CustomDialog(Context context, int theme) {
		super(context, theme);
	}

	/**
	 * The dialog width: 85% of the screen width.
	 */
	public static int getDialogWidth(Context context) {
		// For a 1080-pixel-wide screen this gives 918; the cast drops the fraction.
		return (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private View contentView;
		/**
		 * Zero means no layout was given; in create() a view set with setContentView(View) takes
		 * precedence over it.
		 */
		private int contentLayoutId;
		private String positiveButtonText;
		private String negativeButtonText;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(int title) {
			this.title = context.getString(title);
			return this;
		}

		public Builder setMessage(int message) {
			this.message = context.getString(message);
			return this;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		/**
		 * The layout is inflated in create(), so its views can be found on the dialog right after.
		 */
		public Builder setContentView(int layoutId) {
			this.contentLayoutId = layoutId;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(int text, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = context.getString(text);
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(int text, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = context.getString(text);
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog create() {
			final CustomDialog dialog = new CustomDialog(context, R.style.Dialog);
			// The title bar must be turned off before any content is added to the dialog, or the
			// window raises an error.
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Inflated with no parent, so its size comes from the layout params passed to
			// addContentView below.
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_custom, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(getDialogWidth(context),
					ViewGroup.LayoutParams.WRAP_CONTENT));

			TextView tvTitle = (TextView) layout.findViewById(R.id.title);
			if (title != null) {
				tvTitle.setText(title);
			} else {
				tvTitle.setVisibility(View.GONE);
			}

			TextView tvMessage = (TextView) layout.findViewById(R.id.dialogMessage);
			if (message != null) {
				tvMessage.setText(message);
			} else {
				tvMessage.setVisibility(View.GONE);
			}

			FrameLayout layoutContent = (FrameLayout) layout.findViewById(R.id.dialogContent);
			View content = contentView;
			// A view given directly wins over a layout id; with neither, the content frame is
			// hidden.
			if (content == null && contentLayoutId != 0) {
				// Inflated against the frame without attaching, so the layout's own root params
				// are kept and the view is added only once, below.
				content = LayoutInflater.from(context).inflate(contentLayoutId, layoutContent, false);
			}
			// A view built in code has no layout params yet, so it is given full width and its own
			// height.
			if (content != null && content.getLayoutParams() == null) {
				layoutContent.addView(content, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			} else if (content != null) {
				layoutContent.addView(content);
			} else {
				layoutContent.setVisibility(View.GONE);
			}

			initButton(dialog, (Button) layout.findViewById(R.id.positiveButton),
					positiveButtonText, positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			initButton(dialog, (Button) layout.findViewById(R.id.negativeButton),
					negativeButtonText, negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			return dialog;
		}

		private void initButton(final CustomDialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			// A button whose text was never set is hidden, so a dialog can have zero, one or two
			// buttons.
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					listener.onClick(dialog, which);
				}
			});
		}
	}
}
