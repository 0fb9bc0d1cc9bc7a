/*
 * Keeps one credential string in two places: an entry in the app's private SharedPreferences and
 * an encrypted file on external storage. setCredentialString writes to both places or clears both,
 * and tryReadFromStorage decrypts the file and passes the result to setCredentialString, so a
 * readable file overrides the preference value. The file is always deleted and rebuilt on write,
 * never appended to. Every encrypt and decrypt uses the one shared Encryption instance and the
 * fixed KEY.
 */
package jp.jalsanor.model.not_persistent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import jp.jalsanor.misc.ApplicationSingleton;

import se.simbio.encryption.Encryption;

public class Credential {
    /**
     * Used for both encrypt and decrypt, so a file written under one key value can only be read
     * back with that same value.
     */
    protected static final String KEY = "YOUR_ENCRYPTION_KEY";
    protected static final String PREFERENCE_NAME = "credential";
    /**
     * Preference key under which the plain credential string is stored.
     */
    protected static final String UUID = "uuid";

    /**
     * Static flags that only updateExternalStorageState sets, so every instance sees the same
     * values.
     */
    protected static boolean sExternalStorageAvailable = false;
    protected static boolean sExternalStorageWriteable = false;

    protected static Encryption sEncryption = new Encryption();

    /**
     * A mounted state sets both flags, a read-only mount sets only "available", and any other
     * state clears both.
     */
    void updateExternalStorageState() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            sExternalStorageWriteable = true;
            sExternalStorageAvailable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            sExternalStorageAvailable = true;
            sExternalStorageWriteable = false;
        } else {
            sExternalStorageWriteable = false;
            sExternalStorageAvailable = false;
        }
    }

    /**
     * Goes through the application context on every call, so every caller sees the same
     * process-wide preference file.
     */
    protected static SharedPreferences getSharedPreferences() {
        return ApplicationSingleton.getInstance().getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns false when the file can't be made writable or an IOException occurs, and true
     * otherwise. The bytes come from getBytes(), so they use the platform default charset.
     */
    public static boolean writeCredentialToFile(String credential) {
        File f = getCredentialFile();
        if (f.exists()) { f.delete(); }
        try {
            f.createNewFile();
            // The result of createNewFile is ignored, so this writability check is what decides
            // whether writing goes ahead.
            if (!f.canWrite()) { return false; }
            FileOutputStream fos = new FileOutputStream(f);
            try {
                fos.write(sEncryption.encrypt(KEY, credential).getBytes());
            } finally {
                fos.close();
            }
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    /**
     * Returns null when the file is missing or empty, or when reading or decrypting throws; in
     * that last case the stack trace is printed.
     */
    public static String readCredentialFromFile() {
        String s = null;
        File f = getCredentialFile();
        if (f.exists()) {
            try {
                String toDecrypt = getStringFromFile(f.getPath());
                // An empty file comes back as "" and is skipped rather than decrypted.
                if (toDecrypt != null && toDecrypt.length() > 0) {
                    s = sEncryption.decrypt(KEY, toDecrypt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return s;
    }

    /**
     * Adds "\n" after every line, the last one included, so a one-line "abc" comes back as
     * "abc\n". Closing the reader also closes the stream.
     */
    public static String convertStreamToString(InputStream is) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();
        return sb.toString();
    }

    public static String getStringFromFile (String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        try {
            return convertStreamToString(fin);
        } finally {
            //Make sure you close all streams.
            fin.close();
        }
    }

    /**
     * A fixed hidden file in the root of external storage, shared by the write, read and remove
     * paths.
     */
    protected static File getCredentialFile() {
        File file = Environment.getExternalStorageDirectory().getAbsoluteFile();
        return new File(file, ".jp.eversense.pibo.credential.storage");
    }

    public static void removeCredentialFile() {
        File f = getCredentialFile();
        if (f.exists()) { f.delete(); }
    }

    /**
     * Non-null input is written only when it differs from the stored preference, so if the
     * preference already matches, a deleted file is not recreated. Null clears both stores. The
     * write result is ignored.
     */
    public static void setCredentialString(String credentialString) {
        if (credentialString != null) {
            if (!credentialString.equals(getCredentialString())) {
                getSharedPreferences().edit().putString(UUID, credentialString).commit();
                writeCredentialToFile(credentialString);
            }
        } else {
            getSharedPreferences().edit().remove(UUID).commit();
            removeCredentialFile();
        }
    }

    public static String getCredentialString() {
        return getSharedPreferences().getString(UUID, null);
    }

    /**
     * A null result (no file, or a file that can't be read) leaves the preference untouched.
     */
    public static void tryReadFromStorage() {
        String credentialString = readCredentialFromFile();
        if (credentialString != null) {
            setCredentialString(credentialString);
        }
    }
}
