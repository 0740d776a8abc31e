/*
 * Stand-in for the support library's shrunk AlertDialog (not served here) and its builder c.a,
 * with the builder's stripped setters that the screens call, over the framework's AlertDialog.
 */
package android.support.v7.app;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c extends AlertDialog {
	c(Context context) {
		super(context);
	}

	public static class a {
		private final c dialog;

		public a(Context context) {
			dialog = new c(context);
		}

		/**
		 * The title setter, stripped: the dialog has no title.
		 */
		public a a() {
			return (this);
		}

		public a a(View view) {
			dialog.setView(view);
			return (this);
		}

		public a b(CharSequence message) {
			dialog.setMessage(message);
			return (this);
		}

		public a a(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return (this);
		}

		public a b(DialogInterface.OnClickListener listener) {
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return (this);
		}

		public a a(DialogInterface.OnCancelListener listener) {
			dialog.setOnCancelListener(listener);
			return (this);
		}

		public c b() {
			return (dialog);
		}
	}
}
