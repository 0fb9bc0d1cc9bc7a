/*
 * Four event-name constants, each string equal to its own constant's name.
 */
package jp.jalsanor.misc;

public class Notification {
	public final static String OPEN_SETTINGS = "OPEN_SETTINGS";

	public final static String OPEN_BOOKSHELF = "OPEN_BOOKSHELF";

	public final static String LOAD_PAGE = "LOAD_PAGE";

	public final static String LOGIN_STATUS_CHANGED = "LOGIN_STATUS_CHANGED";

}
