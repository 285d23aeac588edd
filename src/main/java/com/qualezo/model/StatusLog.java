package com.qualezo.model;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

/**
 * The saved block sequence ("2,4,1,..."), kept in a private file of the app.
 */
public class StatusLog {

	private static final String FILE_NAME = "status.log";

	/**
	 * The context is ignored; each method takes its own.
	 */
	public StatusLog(Context context) {
	}

	/** The saved sequence, or "" when there is none. */
	public String loadFile(Context context) {
		StringBuilder text = new StringBuilder();
		try (Reader reader = new InputStreamReader(context.openFileInput(FILE_NAME), "UTF-8")) {
			char[] buffer = new char[1024];
			for(int n; (n = reader.read(buffer)) > 0; )
				text.append(buffer, 0, n);
		} catch (IOException e) {
			return "";
		}
		return text.toString();
	}

	public void saveFile(Context context, String sequence) {
		// MODE_PRIVATE replaces any earlier content; a failed write is printed, not passed on.
		try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
			out.write(sequence.getBytes("UTF-8"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
