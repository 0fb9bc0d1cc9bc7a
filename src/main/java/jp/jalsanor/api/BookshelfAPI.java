/*
 * Keeps the user's bookshelf ordering in step with the server. Local changes are flagged by a
 * stored "shouldUploadOrdering" setting. synchronize first uploads the local orderings if that
 * flag is set, clearing it when the server's JSON answer carries cond=true. It then downloads the
 * orderings changed since the last sync, merges them, and uploads again if the flag is still set.
 * startSynchronizationTimer repeats this on a Timer thread, skipping rounds when Reachability
 * reports the network unsuitable.
 */
package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.Server;
import jp.jalsanor.misc.Setting;
import jp.jalsanor.model.Book;
import jp.jalsanor.model.BookOrdering;
import jp.jalsanor.model.User;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * APIs about rank of books for a specified user.
 */
public class BookshelfAPI extends API {
    public static void getOrderingsChangedAfter(Date date, AsyncHttpResponseHandler callback) {
        RequestParams params = new RequestParams();
        // The date is sent in whole seconds, moved back 10 seconds and floored at 0: a date of
        // 1,000,000 ms sends 990, and the epoch itself sends 0 rather than -10. The window thus
        // overlaps the previous sync by 10 seconds.
        params.add("update", String.valueOf(Math.max(date.getTime() / 1000 - 10, 0)));
        params.add("app_access_key", User.getDefaultUser().getAppAccessKey());

        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_LATEST_ORDER_IN_BOOKSHELVES),
                params, callback);
    }
  public static void getOrderingsChangedAfterDateWithUploadingLocalOrderingsBeforehand(final Date date, final AsyncHttpResponseHandler callback) {
      // Deleted orderings are included in the upload; they are purged locally only after the
      // server confirms with cond=true.
      if (shouldUploadOrdering()) {
            updateOrderings(BookOrdering.allSortedWithSequenceIncludingDeleted(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    super.onSuccess(i, headers, response);
                    String responseStr;
                    try {
                        responseStr = new String(response, "UTF-8");
                        JSONObject json = new JSONObject(responseStr);
                        // A missing or false cond leaves the flag set and the deleted rows in
                        // place, but the download below still runs.
                        if (json.has("cond") && json.getBoolean("cond")) {
                            BookOrdering.removeDeleted();
                            setShouldUploadOrdering(false);
                            Book.updateThresholdDateToSave();
                        }
                    } catch (UnsupportedEncodingException e) {
                        // An unreadable response is reported to the caller as a failure and the
                        // download is skipped.
                        callback.onFailure(i, headers, response, e);
                        return;
                    } catch (JSONException e) {
                        callback.onFailure(i, headers, response, e);
                        return;
                    }

                    // The download starts only after the upload's answer has been handled, which
                    // orders the two requests.
                    getOrderingsChangedAfter(date, callback);
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
                    super.onFailure(i, headers, response, throwable);
                    callback.onFailure(i, headers, response, throwable);
                }
            });
        } else {
            getOrderingsChangedAfter(date, callback);
        }
    }

    /**
     * The orderings are posted as a JSON array body rather than form fields. The raw client is
     * therefore used, with basic authentication headers taken from the default client and the app
     * access key appended to the URL as a query string.
     */
    public static void updateOrderings(List<BookOrdering> orderings, AsyncHttpResponseHandler callback) {
        JSONArray array = BookOrdering.getDictionaryRepresentationsForOrderings(orderings);
        StringEntity params = null;
        try {
            params = new StringEntity(array.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e1) {
        }

        Header[] headers = RESTClient.getDefaultClient().getBasicAuthenticationHeaders();
        RESTClient.getDefaultClient().getRawClient().post(
            ApplicationSingleton.getInstance().getApplicationContext(),
            Server.getAbsoluteURLForEndpoint(Server.Endpoint.UPDATE_ORDER_IN_BOOKSHELVES).concat(
            String.format("?app_access_key=%s", User.getDefaultUser().getAppAccessKey())),
        headers, params, "application/json", callback);
    }

    public static void getBookInfo(Book book, AsyncHttpResponseHandler callback) {
        getBookInfo(book, callback, 0);
    }

    public static void getBookInfo(Book book, AsyncHttpResponseHandler callback, long priority) {
        RequestParams params = new RequestParams();
        params.add("book_id", String.valueOf(book.getRemoteID()));

        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_INFO),
                params, callback);
    }

    /**
     * Uploads the current orderings without deleted entries; on cond=true it clears the upload
     * flag and stores all pages, while parse errors and failures are ignored.
     */
    public static void updateAllOrderings() {
        updateOrderings(BookOrdering.allSortedWithSequence(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] response) {
                super.onSuccess(i, headers, response);
                String responseStr;
                try {
                    responseStr = new String(response, "UTF-8");

                    JSONObject json;
                    json = new JSONObject(responseStr);
                    if (json.has("cond") && json.getBoolean("cond")) {
                        setShouldUploadOrdering(false);
                        Book.storeAllPages(new AsyncHttpResponseHandler());
                    }
                } catch (UnsupportedEncodingException | JSONException e) {
                    return;
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
                super.onFailure(i, headers, response, throwable);
            }
        });
    }

    public static void synchronize() {
        BookshelfAPI.getOrderingsChangedAfterDateWithUploadingLocalOrderingsBeforehand(
            BookOrdering.getLastSync(), new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int i, Header[] headers, byte[] response) {
                    super.onSuccess(i, headers, response);
                    String responseStr;
                    try {
                        responseStr = new String(response, "UTF-8");
                        JSONObject json;
                        json = new JSONObject(responseStr);
                        if (json.has("cond") && json.getBoolean("cond")) {
                            if (json.has("shelves")) {
                                // Orderings changed on the server are merged into the local ones,
                                // and the save threshold is moved on.
                                List<BookOrdering> orderings = BookOrdering.getBookOrderingsWithDictionaryArray(json.getJSONArray("shelves"));
                                BookOrdering.mergeOrderings(orderings);

                                Book.updateThresholdDateToSave();
                            }
                        }

                        // This check runs whether or not cond was true, so a still-pending local
                        // change triggers a full upload after the merge.
                        if (shouldUploadOrdering()) {
                            updateAllOrderings();
                        }
                    } catch (UnsupportedEncodingException | JSONException e) {
                        return;
                    }
                }

                @Override
                public void onFailure(int i, Header[] headers, byte[] response, Throwable throwable) {
                    super.onFailure(i, headers, response, throwable);
                }
            }
        );
    }

    public static void setShouldUploadOrdering(boolean shouldUploadOrdering) {
        // The flag is stored as the string "true" or "false".
        Setting.putValue("shouldUploadOrdering", String.valueOf(shouldUploadOrdering));

    }

    protected static Timer sSynchronizationTimer;

    /**
     * Cancels any earlier timer before making a new one, so only the newest timer keeps
     * scheduling; the first round runs after 20 seconds and then every 120 seconds.
     */
    public static void startSynchronizationTimer() {
        if (sSynchronizationTimer != null) {
            sSynchronizationTimer.cancel();
        }

        sSynchronizationTimer = new Timer();
        sSynchronizationTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                 synchronizeOnce(sSynchronizationTimer);
            }
        }, 20 * 1000, 120 * 1000);
    }

    public static void synchronizeOnce(Timer timer) {
        // Rounds where the network is reported unsuitable for synchronization are skipped, and the
        // next round comes 120 seconds later.
        if (Reachability.isReachableForSynchronization(ApplicationSingleton.getInstance().getApplicationContext())) {
            synchronize();
        }
    }

    public static boolean shouldUploadOrdering() {
        boolean shouldUploadOrdering = false;
        String val = Setting.getValue("shouldUploadOrdering");
        // A missing setting is initialised to "false" and read as false; otherwise
        // Boolean.parseBoolean accepts "true" in any letter case and treats anything else as
        // false.
        if (val == null) {
            setShouldUploadOrdering(false);
        } else {
            shouldUploadOrdering = Boolean.parseBoolean(val);
        }
        return shouldUploadOrdering;
    }

    public static void getLruCachedBookListInBookshelf(int limit, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        // Asks for only book_id and read_at of the limit most recently read books, newest first.
        params.put("fields", "book_id,read_at");
        params.put("limit", String.valueOf(limit));
        params.put("orderby", "read_at,desc");

        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOKS_IN_BOOKSHELF),
                params, callback);
    }
}
