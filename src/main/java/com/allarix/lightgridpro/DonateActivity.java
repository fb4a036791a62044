/*
 * Shows a donation prompt as a dialog over an otherwise empty activity. Choosing to donate opens a
 * payment page in the browser through a view intent, and every way of leaving the dialog ends the
 * activity so no blank screen is left behind.
 */
package com.allarix.lightgridpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

public class DonateActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Donation Info");
		builder.setMessage("We accept donations to help further development of Light Grid.  The button below will open up your browser for a secure transaction via PayPal, where you can contribute as much as you like.");
		// Cancelable, so the back key dismisses the dialog; that path reaches only the cancel
		// listener below, which is why it finishes too.
		builder.setCancelable(true);

		builder.setPositiveButton("Donate!", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				// The browser is launched before finish, while this activity can still start it.
				doDonate();
				dialog.cancel();
				finish();
			}
		});

		builder.setNegativeButton("Maybe Later...", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				dialog.cancel();
				finish();
			}
		});

		builder.setOnCancelListener(new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				finish();
			}
		});

		AlertDialog alert = builder.create();
		alert.show();
	}

	private void doDonate()
	{
		// ACTION_VIEW on an https URI lets the system choose a browser; startActivity throws
		// ActivityNotFoundException if no app can handle it.
		Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri
				.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID"));
		startActivity(viewIntent);
	}

}
