/*
 * Maps each DirectoryType to one of the app context's storage directories. The context comes from
 * ApplicationSingleton, so it must have been set before this is called.
 */
package jp.jalsanor.misc;

import android.os.Environment;

import java.io.File;

public class ApplicationDirectory {
	public enum DirectoryType {
		INTERNAL_CACHE, EXTERNAL_CACHE, IN_APP, EXTERNAL_PUBLIC
	}

	public static File getDirectoryForDirectoryType(
			DirectoryType directoryType) {

		File directory;

		switch (directoryType) {
		case INTERNAL_CACHE:
			directory = ApplicationSingleton.getInstance()
					.getApplicationContext().getCacheDir();
			break;
		case EXTERNAL_CACHE:
			directory = ApplicationSingleton.getInstance()
					.getApplicationContext().getExternalCacheDir();
			break;
		case IN_APP:
			directory = ApplicationSingleton.getInstance()
					.getApplicationContext().getFilesDir();
			break;
		// This is the app-specific Pictures folder on external storage. Like EXTERNAL_CACHE, the
		// platform returns null for it when external storage is unavailable.
		case EXTERNAL_PUBLIC:
			directory = ApplicationSingleton.getInstance()
					.getApplicationContext()
					.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			break;
		// All four enum values have their own case, so this fallback to the files directory is not
		// reached by any current value.
		default:
			directory = ApplicationSingleton.getInstance()
					.getApplicationContext().getFilesDir();
			break;
		}

		return directory;
	}
}
