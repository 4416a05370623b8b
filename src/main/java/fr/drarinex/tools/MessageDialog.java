/*
 * Shows a full-screen, cancelable, untitled dialog holding a message and, optionally, a title,
 * using the message_dialog layout.
 */
package fr.drarinex.tools;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;

import fr.drarinex.synapps.R;

public class MessageDialog extends Dialog {

	public MessageDialog(Context context, String message) {
		super(context, R.style.ThemeDialogCustomLight);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setCancelable(true);

		// Both window dimensions are stretched to fill the screen.
		getWindow().getAttributes().width = LinearLayout.LayoutParams.MATCH_PARENT;
		getWindow().getAttributes().height = LinearLayout.LayoutParams.MATCH_PARENT;
		setContentView(R.layout.message_dialog);
		WidgetTools.setText(findViewById(R.id.ui_message), message);
	}

	public MessageDialog(Context context, String title, String message) {
		// Reuses the message-only constructor, then fills the title view, which that constructor
		// leaves untouched.
		this(context, message);
		WidgetTools.setText(findViewById(R.id.ui_message_title), title);
	}
}
