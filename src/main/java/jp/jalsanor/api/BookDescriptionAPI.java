package jp.jalsanor.api;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.misc.Server;

/**
 * This provides APIs abourt information of books.
 */
public class BookDescriptionAPI extends API {
    /**
     * apiType is passed to the server unchanged as "type".
     */
    public static void getBookDescriptionsWithAPIType(String apiType, AsyncHttpResponseHandler callback) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("type", apiType);
        RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                params, callback);
    }

     public static void getBookDescriptionsWithTheme(String theme, AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         // "thema" is the spelling of both the server's type value and its key, so do not correct
         // it.
         params.put("type", "thema");
         params.put("thema", theme);
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * The age is sent as its number, so _3 sends "3" and NONE sends "0".
      */
     public static void getBookDescriptionsWithAgeType(AgeType ageType, AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         params.put("type", "age");
         params.put("age", String.valueOf(ageType.getValue()));
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * page goes out as a decimal string. NONE sends an empty sort and age "0".
      */
     public static void searchBookDescriptionsWithTheme(String theme, AgeType ageType, Order order, int page, AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         params.put("type", "search");
         params.put("thema", theme);
         params.put("age", String.valueOf(ageType.getValue()));
         params.put("sort", order.getKey());
         params.put("page", String.valueOf(page));
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * This uses the same type as getBookDescriptionsWithTheme but without a "thema" value. The
      * server tells the two apart only by that absence.
      */
     public static void getBookThemes(AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         params.put("type", "thema");
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * This uses the "search" type with no filters, which separates it from
      * searchBookDescriptionsWithTheme.
      */
     public static void getBookThemesForSearch(AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         params.put("type", "search");
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * The book detail shares the list endpoint and is selected by type "detail".
      */
     public static void getBookDescriptionDetailWithBookID(String bookID, AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         params.put("type", "detail");
         params.put("book_id", bookID);
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * page goes out as a decimal string.
      */
     public static void getBookReadHistoryAtPage(int page, AsyncHttpResponseHandler callback) {
         Map<String, String> params = new HashMap<String, String>();
         params.put("type", "history");
         params.put("page", String.valueOf(page));
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_BOOK_LIST),
                 params, callback);
     }

     /**
      * The total has its own endpoint and takes no parameters.
      */
     public static void getTotalNumberOfBooks(AsyncHttpResponseHandler callback) {
         RESTClient.getDefaultClient().get(Server.getAbsoluteURLForEndpoint(Server.Endpoint.GET_TOTAL_NUMBER_OF_BOOKS), (Map<String, String>) null, callback);
     }

     /**
      * The key is the server's "sort" value.
      */
     static public enum Order {
         NONE(""),
         SORT_BY_DATE("new"),
         SORT_BY_RANK("ranking");

         Order() {
             mKey = "";
         }

         Order(String key) {
             mKey = key;
         }

         String mKey;

         public String getKey() {
             return mKey;
         }

         /**
          * null gives NONE and "new" gives SORT_BY_DATE. Every other string gives SORT_BY_RANK.
          */
         public static Order ofKey(String key) {
             return (key == null) ? NONE : (key.equals("new")) ? SORT_BY_DATE : SORT_BY_RANK;
         }
     }

     /**
      * The value is the number sent as "age", from 0 for NONE to 6. _0_1 is sent as 1.
      */
     static public enum AgeType {
         NONE(0),
         _0_1(1),
         _2(2),
         _3(3),
         _4(4),
         _5(5),
         _6(6);

         AgeType(int value) {
            setValue(value);
        }

        int mValue;

        public int getValue() {
            return mValue;
        }

        public void setValue(int value) {
            mValue = value;
        }

         /**
          * Values outside 0 to 6 fall back to NONE.
          */
         public static  AgeType ofValue(int value) {
             AgeType type = NONE;
             switch (value) {
             case 0:
                 type = NONE;
                 break;
             case 1:
                 type = _0_1;
                 break;
             case 2:
                 type = _2;
                 break;
             case 3:
                 type = _3;
                 break;
             case 4:
                 type = _4;
                 break;
             case 5:
                 type = _5;
                 break;
             case 6:
                 type = _6;
                 break;
             }
             return type;
         }
     }
}
