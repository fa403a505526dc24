// Stand-in for the support library's AlertDialog (obfuscated builder names kept, see the API sheet):
// the Builder builds a real framework alert dialog.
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

		public Builder a()
		{
			return this;
		}

		public Builder a(View view)
		{
			dialog.setView(view);
			return this;
		}

		public Builder a(DialogInterface.OnClickListener listener)
		{
			dialog.setButton(BUTTON_POSITIVE, dialog.getContext().getText(android.R.string.ok), listener);
			return this;
		}

		public Builder b(CharSequence message)
		{
			dialog.setMessage(message);
			return this;
		}

		public Builder b(DialogInterface.OnClickListener listener)
		{
			dialog.setButton(BUTTON_NEGATIVE, dialog.getContext().getText(android.R.string.cancel), listener);
			return this;
		}

		public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
		{
			dialog.setOnCancelListener(listener);
			return this;
		}

		public AlertDialog b()
		{
			return dialog;
		}
	}
}
