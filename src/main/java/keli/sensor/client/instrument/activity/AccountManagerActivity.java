/*
 * Account settings screen that offers a password change, a user limit page, cache clearing and
 * logout. One shared click listener dispatches the four rows by view id. The cache size is
 * measured once in onCreate. Clearing runs on a worker thread and blanks the size label through
 * runOnUiThread on success. Logout goes through mConfirmDialog, whose confirm button reaches
 * onConfirmListener and starts loginTask: Logout runs in the background, then the client state is
 * saved to a file under CTab.SdPath() and the application's onTerminate is called.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.DataCleanManager;
import keli.sensor.client.instrument.utils.DataStoragedManager;
import keli.sensor.client.instrument.widget.ConfirmDialog;
import keli.sensor.client.smartInstrument.R;

public class AccountManagerActivity extends SuperActivity implements ConfirmDialog.onDialogItemClickListener
{
	/**
	 * Shared by the four clickable rows wired in onCreate; it dispatches on view id, and an id
	 * outside these cases does nothing.
	 */
	private View.OnClickListener mClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View view)
		{
			switch(view.getId())
			{
				case R.id.modify_user_password:
					Intent intent = new Intent(AccountManagerActivity.this, ModifyUserPasswordActivity.class);
					startActivity(intent);
					break;
				case R.id.clean_cache_text:
					cleanAppCache();
					break;
				case R.id.exit_current_account:
					exitCurrentAccount();
					break;
				case R.id.user_limit_state_text:
					startActivity(new Intent(AccountManagerActivity.this, UserLimitStateActivity.class));
					break;
			}
		}
	};
	
	private ConfirmDialog mConfirmDialog;
	
	@Override
	protected void onCreate(Bundle savedInstances)
	{
		super.onCreate(savedInstances);
		
		setContentView(R.layout.activity_account_manager_layout);		
		setCustomTitle(getString(R.string.account_manager_title));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});
		
		((TextView) findViewById(R.id.modify_user_password)).setOnClickListener(mClickListener);
		((TextView) findViewById(R.id.exit_current_account)).setOnClickListener(mClickListener);
		((TextView) findViewById(R.id.clean_cache_text)).setOnClickListener(mClickListener);
		((TextView) findViewById(R.id.user_limit_state_text)).setOnClickListener(mClickListener);
		// calculatCacheSize returns an empty string when measuring fails, so the label is then
		// blank; a formatted size of "0K" is also shown as blank.
		String cacheSize = calculatCacheSize();
		if(cacheSize.equals("0K")) {
			((TextView) findViewById(R.id.cache_size_text)).setText("");	
		}else {			
			((TextView) findViewById(R.id.cache_size_text)).setText(cacheSize);
		}		
		mConfirmDialog = new ConfirmDialog(this);
	}
	
	/**
	 * Sums the cache folder with DataCleanManager.getFolderSize and formats it with getFormatSize;
	 * any exception is printed and the initial empty string is returned.
	 */
	private String calculatCacheSize()
	{
		String cacheSize = "";
		try
		{
			long size = DataCleanManager.getFolderSize(new File(DataStoragedManager.getCachePath(getApplicationContext())));
			cacheSize = DataCleanManager.getFormatSize(size);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return cacheSize;
	}
	
	private void cleanAppCache()
	{
		// The deletion loop runs off the UI thread; the label change on success is posted with
		// runOnUiThread because Android views may only be changed from the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean flag = false;
				showWaitingDialog(getString(R.string.clean_app_cache_oning));
				// deleteDir is tried at most three times; a folder that stays undeletable ends in
				// the failure tip.
				int tries = 0;
				while(!flag && tries++ < 3)
				{
					if(DataCleanManager.deleteDir(new File(DataStoragedManager.getCachePath(getApplicationContext()))))
					{
						flag = true;
					}
				}
				// Only the success path blanks the size label; on failure the previously measured
				// size stays on screen.
				if(flag)
				{
					hidenWaitingDialog();
					showTip(getString(R.string.clean_app_cache_ok));
					runOnUiThread(new Runnable() {
					
						@Override
						public void run()
						{
							((TextView) findViewById(R.id.cache_size_text)).setText("");
							
						}
					});
															
				}
				else
				{
					hidenWaitingDialog();
					showTip(getString(R.string.clean_app_cache_fail));
				}
			}
		});
		thread.start();			
	}
	
	
	/**
	 * The dialog's buttons report back through onConfirmListener and onCancelListener, which this
	 * activity implements.
	 */
	private void exitCurrentAccount()
	{
		mConfirmDialog.show(getSupportFragmentManager(), "dialog");
		mConfirmDialog.setWarnText(getString(R.string.exit_current_account_message));
		mConfirmDialog.setCancelText(getString(R.string.exit_cancle));
		mConfirmDialog.setConfirmText(getString(R.string.exit_ok));
	}
	
	/**
	 * onPreExecute shows a tip, doInBackground runs Logout off the UI thread, and onPostExecute,
	 * whatever the returned Boolean, saves the client state to "zjr.txt" under CTab.SdPath(),
	 * hides the waiting dialog and calls onTerminate.
	 */
	private class loginTask extends AsyncTask<Void, Void, Boolean>
	{

		@Override
		protected void onPreExecute()
		{
			showTip(getString(R.string.exit_app_waiting));
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
			getSmartApplication().getCUserClient().SaveToFile(CTab.SdPath() + "zjr.txt");
			hidenWaitingDialog();
			getSmartApplication().onTerminate();
		}

		@Override
		protected Boolean doInBackground(Void... arg0)
		{
			return getSmartApplication().getCUserClient().Logout();
		}

	}
	@Override
	public void onConfirmListener(View v)
	{
		// Only the confirm button starts the logout; any other view id leaves the dialog open.
		if(v.getId() == R.id.dialog_confirm_btn)
		{
			new loginTask().execute();
			mConfirmDialog.dismiss();
		}
		
	}

	@Override
	public void onCancelListener(View v)
	{
		mConfirmDialog.dismiss();
	}
}
