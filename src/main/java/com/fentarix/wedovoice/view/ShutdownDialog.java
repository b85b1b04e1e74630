package com.fentarix.wedovoice.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.fentarix.wedovoice.R;
import com.fentarix.wedovoice.utils.RootShellCmd;

/**
 * Asks before a shutdown (extra "shutdown" 1) or a reboot (0). OK does it through the root shell;
 * Cancel just closes the dialog, and with it this activity.
 */
public class ShutdownDialog extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnDismissListener {

	private boolean isShutdown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isShutdown = getIntent().getIntExtra("shutdown", 0) == 1;
		new AlertDialog.Builder(this)
				.setMessage(isShutdown ? R.string.shutdown_ion : R.string.reboot_ion)
				.setPositiveButton(android.R.string.ok, this)
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(this)
				.show();
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		RootShellCmd.exec(isShutdown ? "reboot -p" : "reboot");
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
}
