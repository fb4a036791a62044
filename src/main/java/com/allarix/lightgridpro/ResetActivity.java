package com.allarix.lightgridpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Shows only a dialog asking to reset every setting; yes writes the defaults of R.xml.settings
 * back and returns OK, while no or cancel ends the activity without a change.
 */
public class ResetActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Reset To Defaults");
		builder.setMessage("Put every setting back to its default value?");
		builder.setCancelable(true);

		builder.setPositiveButton("Yes", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int id)
			{
				doReset();
				setResult(RESULT_OK);
				dialog.dismiss();
				finish();
			}
		});

		builder.setNegativeButton("No", new DialogInterface.OnClickListener()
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

	private void doReset()
	{
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		PreferenceManager.setDefaultValues(this, R.xml.settings, true);
	}

}
