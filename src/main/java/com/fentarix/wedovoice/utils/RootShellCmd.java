package com.fentarix.wedovoice.utils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Runs commands in a root shell (su). The device must be rooted; elsewhere the command is lost.
 */
public class RootShellCmd {

	public static void exec(String cmd) {
		try {
			Process process = Runtime.getRuntime().exec("su");
			OutputStream os = process.getOutputStream();
			os.write((cmd + "\nexit\n").getBytes());
			os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends one key event, as if the key were pressed: keyCode is a KeyEvent.KEYCODE_ value.
	 */
	public static void simulateKey(int keyCode) {
		exec("input keyevent " + keyCode);
	}
}
