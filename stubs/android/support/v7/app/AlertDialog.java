// Stand-in for the support library's AlertDialog: the Builder builds a real framework alert dialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog
{
	protected AlertDialog(Context context)
	{
		super(context);
	}

	public static class Builder
	{
		private final AlertDialog dialog;

		public Builder(Context context)
		{
			dialog = new AlertDialog(context);
		}

		public Builder setView(View view)
		{
			dialog.setView(view);
			return this;
		}

		public Builder setPositiveButton(int textId, DialogInterface.OnClickListener listener)
		{
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(textId), listener);
			return this;
		}

		public Builder setMessage(CharSequence message)
		{
			dialog.setMessage(message);
			return this;
		}

		public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
		{
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(textId), listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
		{
			dialog.setOnCancelListener(listener);
			return this;
		}

		public AlertDialog create()
		{
			// Each call returns the one dialog made in the constructor; the support Builder makes
			// a new dialog per create().
			return dialog;
		}
	}
}
