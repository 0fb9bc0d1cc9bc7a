package jp.jalsanor.misc;

import jp.jalsanor.R;

/**
 * The app's server and the endpoints the APIs call on it. The base address is the string
 * resource server_base_url (res/values/settings.xml).
 */
public class Server {

	public enum Endpoint {
		ACTIVATE_USER, CHANGE_PASSWORD, CONNECT_TO_FACEBOOK, CONSUME_FREE_TICKET, CONTACT_ADMIN,
		CREATE_READING_HISTORY, CREATE_SESSION, CREATE_USER, CREDENTIAL_LOGIN, DELETE_ACCOUNT,
		DISCONNECT_FACEBOOK, FACEBOOK_LOGIN, FACEBOOK_LOGIN_V2, GET_ACCOUNT_INFORMATION,
		GET_AUDIO_FILES_LIST, GET_AUTHOR_LIST, GET_BOOKS_IN_BOOKSHELF, GET_BOOK_CONTENT_URLS,
		GET_BOOK_INFO, GET_BOOK_LIST, GET_DASHBOARD_MENU_LIST, GET_FREE_TICKETS_COUNT,
		GET_LATEST_ORDER_IN_BOOKSHELVES, GET_MENU_LIST, GET_RECOMMENDATIONS,
		GET_REGISTERED_GIFT_CODES, GET_TOTAL_NUMBER_OF_BOOKS, GET_USER_STATUS,
		MAKE_SUBSCRIPTION_PAYMENT_WITH_CREDIT_CARD, NOTIFY_GOOGLE_PLAY_SUBSCRIPTION, PASSWORD_LOGIN,
		PASSWORD_LOGIN_V2, REGISTER_GIFT_CODE, RESET_PASSWORD, SEND_RESET_PASSWORD_INSTRUCTION,
		SIGN_UP, SWITCH_ACCOUNT_WITH_EMAIL, SWITCH_ACCOUNT_WITH_FACEBOOK,
		UNSUBSCRIBE_PAID_SUBSCRIPTION, UPDATE_ORDER_IN_BOOKSHELVES, UPDATE_READING_HISTORIES,
		USE_REGISTERED_GIFT_CODE
	}

	/**
	 * Base address + "/api/" + the endpoint's name in lower case. No URL carries a query string,
	 * since some callers append "?app_access_key=". GET_AUDIO_FILES_LIST ends with a slash
	 * because AudioAPI appends the book id.
	 */
	public static String getAbsoluteURLForEndpoint(Endpoint endpoint) {
		String url = ApplicationSingleton.getInstance().getApplicationContext()
				.getString(R.string.server_base_url) + "/api/" + endpoint.name().toLowerCase();
		return endpoint == Endpoint.GET_AUDIO_FILES_LIST ? url + "/" : url;
	}
}
