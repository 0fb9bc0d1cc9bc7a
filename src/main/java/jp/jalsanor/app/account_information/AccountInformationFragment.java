/*
 * Shows an account's details as a list of non-selectable rows and lets the user act on them. When
 * the network is reachable, Adapter.reload() fetches the account from AccountAPI, parses the JSON
 * into mAccount, rebuilds the row list from the account's permission flags and refreshes the list;
 * onResume repeats this once the view exists. Labels and buttons inside the rows send clicks
 * through onClick to screens for password change, registration and unsubscribing, to a
 * confirm-then-delete flow, or to connecting or disconnecting Facebook. A failed fetch or
 * disconnect gives ReAuthenticationHandler the status code and a retrying callback, which is also
 * kept in mCurrentCallback. Scrolling shows or hides a button on the host
 * AccountInformationActivity.
 */
package jp.jalsanor.app.account_information;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.AccountAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.app.change_password.ChangePasswordActivity;
import jp.jalsanor.app.delete_account.DeleteAccountActivity;
import jp.jalsanor.app.switch_with_facebook.FacebookLoginOrRegisterActivity;
import jp.jalsanor.app.unsubscribe.UnsubscribeActivity;
import jp.jalsanor.app.unsubscribe_appstore.UnsubscribeAppStoreActivity;
import jp.jalsanor.app.unsubscribe_google_play.UnsubscribeGooglePlayActivity;
import jp.jalsanor.misc.Application;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.model.not_persistent.Account;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboListFragment;

public class AccountInformationFragment extends RoboListFragment implements View.OnClickListener, AbsListView.OnScrollListener {

    /**
     * Kinds of list row. The ordinal doubles as the adapter's view type, and each kind maps to its
     * own cell layout in getView.
     */
    enum RowType {
        PIBO_ID,
        STATUS,
        ACCOUNT_INFORMATION,
        ACCOUNT_INFORMATION_WITH_REMOVE_ACCOUNT,
        ACCOUNT_INFORMATION_WITH_CHANGE_PASSWORD_AND_REMOVE_ACCOUNT,
        UNSUBSCRIBE,
        STATUS_WITH_REGISTRATION,
    }

    /**
     * Null until the first successful fetch. The row list stays empty until then, so getView never
     * reads it while it is null.
     */
    protected Account mAccount;
    protected Adapter mAdapter;
    /**
     * Latest re-authentication callback. Each failed request replaces it with a callback that
     * retries that same request.
     */
    protected ReAuthenticationHandler.Callback mCurrentCallback;
    /**
     * Supplied by RoboGuice injection, so it is available once the fragment has been injected, not
     * at construction.
     */
    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;
    protected RadioGroup mSexRadioGroup;
    /**
     * Index of the first visible row at the last scroll event. onScroll compares it to the new
     * index to find the scroll direction.
     */
    protected int mPreviousVisibleItem;
    protected int mPreviousScrollOffset;

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_information, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The adapter is created here and not in onCreate because the list view only exists once
        // the view is created. onResume relies on this and skips reload while mAdapter is still
        // null.
        mAdapter = new Adapter();
        getListView().setAdapter(mAdapter);
        getListView().setOnScrollListener(this);
    }

    /**
     * Delegates to the adapter, which owns the fetch and the row list.
     */
    public void reload() {
        mAdapter.reload();
    }

    public void showChangePasswordView() {
        Intent intent = new Intent(getActivity(), ChangePasswordActivity.class);
        getActivity().startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
    }

    /**
     * Acts only when the account allows SNS linking. The same label toggles between disconnecting
     * and connecting, depending on the current Facebook state.
     */
    public void onClickSNSConnectLabel() {
        if (mAccount.canConnectToSNS()) {
            if (mAccount.isConnectedToFacebook()) {
                disconnectFacebook();
            } else {
                connectToFacebook();
            }
        }
    }

    public void onClickDeleteLabel() {
        showDeleteAccountView();
    }

    public void showDeleteAccountView() {
        if (getActivity() != null) {
            Intent intent = new Intent(getActivity(), DeleteAccountActivity.class);
            // The delete screen is told whether a subscription was bought.
            intent.putExtra("subscriptionPurchased", mAccount.isSubscriptionPurchased());
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }

    /**
     * Asks the server to unlink Facebook and reloads the account when it agrees. When the network
     * is unreachable, the method returns without a dialog.
     */
    public void disconnectFacebook() {
        if (Reachability.isReachable(getActivity())) {
            mProgressDialogHelper.showProgressDialog(getActivity());
            AccountAPI.disconnectFacebook(new AsyncHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A successful response resets the re-authentication failure flag, so a later
                    // failure is treated as a first one again.
                    ReAuthenticationHandler.setFailedOnce(false);
                    super.onSuccess(statusCode, headers, responseBody);
                    mProgressDialogHelper.hideProgressDialog(getActivity());
                    try {
                        String responseJSONString = new String(responseBody, "UTF-8");
                        JSONObject responseJSONObject = new JSONObject(responseJSONString);
                        // A false "cond" is a refusal from the server. Its "msg" is shown as is,
                        // and a missing key ends in the JSONException branch with a network error.
                        if (responseJSONObject.getBoolean("cond")) {
                            // Refetches the account so the rows reflect the unlinked state.
                            reload();
                        } else {
                            if (getActivity() != null)
                                ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), responseJSONObject.getString("msg"), getActivity().getString(R.string.ok));
                        }
                    } catch (JSONException e) {
                        ErrorDialogHelper.showNetworkErrorDialog(getActivity());
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    // The callback is stored in the field and retries the whole disconnect if
                    // re-authentication succeeds. A failed re-authentication shows the handler's
                    // message instead.
                    mCurrentCallback = new ReAuthenticationHandler.Callback() {
                        @Override
                        public void onSuccessReAuthentication() {
                            disconnectFacebook();
                        }

                        @Override
                        public void onFailReAuthentication(String errorMessage) {
                            ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), errorMessage, getActivity().getString(R.string.ok));
                        }
                    };
                    ReAuthenticationHandler.handleStatusCode(getActivity(), statusCode, mCurrentCallback);
                    // The progress dialog is hidden after the status code is handed over,
                    // whichever way re-authentication goes.
                    mProgressDialogHelper.hideProgressDialog(getActivity());
                }
            });
        }
    }

    public void connectToFacebook() {
        if (getActivity() != null) {
            ((AccountInformationActivity) getActivity()).connectToFacebook();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // An empty list reports no children, so the stored index is left alone until rows exist.
        if (view.getChildCount() == 0) {
            return;
        }

        if (mPreviousVisibleItem != firstVisibleItem) {
            if (firstVisibleItem > mPreviousVisibleItem) {
                ((AccountInformationActivity) getActivity()).hideKidsButtonAnimated(true);
            } else {
                ((AccountInformationActivity) getActivity()).showKidsButtonAnimated(true);
            }
            // Storing the new index means the next event compares against this one, so each row
            // boundary crossed triggers one show or hide.
            mPreviousVisibleItem = firstVisibleItem;
            mPreviousScrollOffset = 0;
            return;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // nop
    }

    /**
     * Backs the list with a vector of RowType values. Each position's view is built from that type
     * plus the current mAccount.
     */
    class Adapter extends BaseAdapter {
        protected Vector<RowType> mRowProxies;

        {
            // Instance initializer, so the row list is empty, never null, from construction on.
            mRowProxies = new Vector<RowType>();
        }

        @Override
        public int getCount() {
            return mRowProxies.size();
        }

        @Override
        public Object getItem(int position) {
            return mRowProxies.get(position);
        }

        public long getItemId(int position) {
            // Positions serve as ids because rows carry no ids of their own.
            return position;
        }

        /**
         * The view type is the enum ordinal, so it must stay below getViewTypeCount(). With seven
         * RowType values the ordinals run 0 to 6, and the count getViewTypeCount() returns has to
         * stay above 6 when values are added.
         */
        public int getItemViewType(int position) {
            return mRowProxies.get(position).ordinal();
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            // Stays null for any row type not handled below.
            View res = null;
            RowType rowProxy = (RowType) getItem(position);
            switch (rowProxy) {
                case ACCOUNT_INFORMATION:
                case ACCOUNT_INFORMATION_WITH_REMOVE_ACCOUNT:
                case ACCOUNT_INFORMATION_WITH_CHANGE_PASSWORD_AND_REMOVE_ACCOUNT:
                    // A recycled view is reused only if its root id matches this row's layout. A
                    // view from another row type is discarded and a fresh cell is inflated.
                    if (view != null && view.getId() == R.id.accountInformationAccountInformationCellRootLayout) {
                        res = view;
                    } else {
                        // Phone and tablet use separate cell layouts. The same view ids are looked
                        // up in both.
                        if (TabletDetector.isTablet(getActivity())) {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_account_information_tablet, parent, false);
                        } else {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_account_information, parent, false);
                        }

                        // Underlining and click listeners are applied only when a cell is
                        // inflated. A recycled cell already carries them, so they are not
                        // reattached.
                        TextView tv = (TextView) res.findViewById(R.id.changePasswordLabel);
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        tv.setOnClickListener(AccountInformationFragment.this);
                        tv = (TextView) res.findViewById(R.id.removeAccountLabel);
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        tv.setOnClickListener(AccountInformationFragment.this);
                        tv = (TextView) res.findViewById(R.id.snsConnectLabel);
                        tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                        tv.setOnClickListener(AccountInformationFragment.this);
                    }

                    // This declaration sits in the switch block's scope, so the later cases reuse
                    // tv without declaring it again. The value text is set on every call, so a
                    // recycled cell shows the current account.
                    TextView tv = (TextView) res.findViewById(R.id.valueLabel);
                    if (tv != null) {
                        tv.setText(mAccount.getAccountInfo());
                    }

                    switch (rowProxy) {
                        case ACCOUNT_INFORMATION:
                            // GONE removes both labels and the space they take.
                            res.findViewById(R.id.changePasswordLabel).setVisibility(View.GONE);
                            res.findViewById(R.id.removeAccountLabel).setVisibility(View.GONE);
                            break;

                        case ACCOUNT_INFORMATION_WITH_REMOVE_ACCOUNT:
                            // INVISIBLE hides the change-password label but keeps its space in the
                            // layout, unlike GONE above.
                            res.findViewById(R.id.changePasswordLabel).setVisibility(View.INVISIBLE);
                            res.findViewById(R.id.removeAccountLabel).setVisibility(View.VISIBLE);
                            break;

                        case ACCOUNT_INFORMATION_WITH_CHANGE_PASSWORD_AND_REMOVE_ACCOUNT:
                            res.findViewById(R.id.changePasswordLabel).setVisibility(View.VISIBLE);
                            res.findViewById(R.id.removeAccountLabel).setVisibility(View.VISIBLE);
                            break;

                        default:
                            break;
                    }
                    break;

                case PIBO_ID:
                    if (view != null && view.getId() == R.id.accountInformationPiboIDCellRootLayout) {
                        res = view;
                    } else {
                        if (TabletDetector.isTablet(getActivity())) {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_pibo_id_tablet, parent, false);
                        } else {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_pibo_id, parent, false);
                        }
                    }

                    // The PIBO_ID row shows the account id in the same valueLabel id that the
                    // other cells use.
                    tv = (TextView) res.findViewById(R.id.valueLabel);
                    if (tv != null) {
                        tv.setText(mAccount.getID());
                    }
                    break;

                case STATUS:
                    if (view != null && view.getId() == R.id.accountInformationStatusCellRootLayout) {
                        res = view;
                    } else {
                        if (TabletDetector.isTablet(getActivity())) {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_status_tablet, parent, false);
                        } else {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_status, parent, false);
                        }
                    }

                    tv = (TextView) res.findViewById(R.id.valueLabel);
                    if (tv != null) {
                        // The plain status row only shows text and has no controls.
                        tv.setText(mAccount.getStatus());
                    }
                    break;

                case STATUS_WITH_REGISTRATION:
                    if (view != null && view.getId() == R.id.accountInformationStatusWithRegisterButtonCellRootLayout) {
                        res = view;
                    } else {
                        if (TabletDetector.isTablet(getActivity())) {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_status_with_register_button_tablet, parent, false);
                        } else {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_status_with_register_button, parent, false);
                        }
                        // The register button's listener and its yellow color are set once, on
                        // inflation. invalidate() asks the view to redraw with the new color.
                        RoundedRectButton rb = (RoundedRectButton) res.findViewById(R.id.registerButton);
                        rb.setOnClickListener(AccountInformationFragment.this);
                        rb.setButtonColor(getResources().getColor(R.color.yellow));
                        rb.invalidate();
                    }

                    // Status text is refreshed on every bind, whether the cell was reused or
                    // inflated.
                    tv = (TextView) res.findViewById(R.id.valueLabel);
                    if (tv != null) {
                        tv.setText(mAccount.getStatus());
                    }
                    break;

                case UNSUBSCRIBE:
                    if (view != null && view.getId() == R.id.accountInformationAccountInformationCellRootLayout) {
                        res = view;
                    } else {
                        if (TabletDetector.isTablet(getActivity())) {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_unsubscribe_tablet, parent, false);
                        } else {
                            res = getActivity().getLayoutInflater().inflate(R.layout.cell_account_information_unsubscribe, parent, false);
                        }

                        // The label text comes from an HTML string. LinkMovementMethod makes any
                        // links in it tappable, while the click listener also routes taps on the
                        // label to showUnsubscribeView through onClick.
                        TextView textview = (TextView) res.findViewById(R.id.leaveLabel);
                        MovementMethod m = LinkMovementMethod.getInstance();
                        textview.setMovementMethod(m);
                        String s = getString(R.string.leave_subscription);
                        Spanned spanned = Html.fromHtml(s);
                        textview.setText(spanned);
                        textview.setOnClickListener(AccountInformationFragment.this);
                    }
                    break;

                default:
                    break;
            }
            return res;
        }

        @Override
        public int getViewTypeCount() {
            return 11;
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Rows are never selectable as a whole; only the labels and buttons inside them react
            // to taps.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            return false;
        }

        /**
         * Fetches the account when the network is reachable; otherwise it shows a network error at
         * once. A successful parse replaces mAccount and the rows before the list is told to
         * redraw.
         */
        public void reload() {
            if (Reachability.isReachable(getActivity())) {
                mProgressDialogHelper.showProgressDialog(getActivity());
                AccountAPI.getAccountInformation(new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        // The dialog is hidden before parsing, so a malformed or non-UTF-8 body
                        // still dismisses it. A malformed body then shows a network error.
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        ReAuthenticationHandler.setFailedOnce(false);
                        super.onSuccess(statusCode, headers, responseBody);
                        try {
                            String responseJSONString = new String(responseBody, "UTF-8");
                            JSONObject responseJSONObject = new JSONObject(responseJSONString);
                            // The parsed account replaces the old one before refreshRowProxies,
                            // which reads the new flags.
                            mAccount = Account.fromJSONObject(responseJSONObject);
                            refreshRowProxies();
                            //pull the trigger on the UI thread
                            if (getActivity() != null) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // A body that is not valid JSON, or that the parse rejects, ends here
                            // with a network error and the old rows left in place.
                            ErrorDialogHelper.showNetworkErrorDialog(getActivity());
                        } catch (UnsupportedEncodingException e) {
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // The dialog is hidden before re-authentication starts, so it is not left
                        // showing while the handler works.
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        super.onFailure(statusCode, headers, responseBody, error);
                        // The retry calls this adapter's reload, repeating the fetch after a
                        // successful re-authentication.
                        setCurrentCallback(new ReAuthenticationHandler.Callback() {
                            @Override
                            public void onSuccessReAuthentication() {
                                reload();
                            }

                            @Override
                            public void onFailReAuthentication(String errorMessage) {
                                if (getActivity() != null) {
                                    ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), errorMessage, getActivity().getString(R.string.ok));
                                }
                            }
                        });
                        ReAuthenticationHandler.handleStatusCode(getActivity(), statusCode, getCurrentCallback());
                    }
                });
            } else {
                ErrorDialogHelper.showNetworkErrorDialog(getActivity());
            }
        }

        /**
         * Rebuilds the rows from the account flags and always starts with PIBO_ID. For example,
         * with remove allowed, password change not allowed and payment stoppable, the rows are
         * PIBO_ID, STATUS, ACCOUNT_INFORMATION_WITH_REMOVE_ACCOUNT and UNSUBSCRIBE. With remove
         * not allowed, the rows are PIBO_ID and STATUS_WITH_REGISTRATION plus UNSUBSCRIBE if
         * payment can stop, because both account-information branches require the remove flag.
         */
        public void refreshRowProxies() {
            // Clearing first keeps repeated reloads from piling up duplicate rows.
            mRowProxies.clear();
            mRowProxies.add(RowType.PIBO_ID);
            if (!mAccount.isCanRemoveAccount()) {
                mRowProxies.add(RowType.STATUS_WITH_REGISTRATION);
            } else {
                mRowProxies.add(RowType.STATUS);
            }
            if (mAccount.isCanChangePassword() && mAccount.isCanRemoveAccount()) {
                mRowProxies.add(RowType.ACCOUNT_INFORMATION_WITH_CHANGE_PASSWORD_AND_REMOVE_ACCOUNT);
            } else if (mAccount.isCanRemoveAccount()) {
                mRowProxies.add(RowType.ACCOUNT_INFORMATION_WITH_REMOVE_ACCOUNT);
            }
            if (mAccount.isCanStopPayment()) {
                mRowProxies.add(RowType.UNSUBSCRIBE);
            }
        }
    }

    /**
     * Returns the last callback that a failure stored, or null before any failure.
     */
    public ReAuthenticationHandler.Callback getCurrentCallback() {
        return mCurrentCallback;
    }

    public void setCurrentCallback(ReAuthenticationHandler.Callback callback) {
        mCurrentCallback = callback;
    }

    // Click Labels
    public void onClick(View v) {
        // Dispatches on the id of the tapped view. These ids belong to the labels and the button
        // whose listeners getView sets to this fragment.
        switch (v.getId()) {
            case R.id.changePasswordLabel:
                showChangePasswordView();
                break;

            case R.id.removeAccountLabel:
                // Removal goes through a confirmation dialog first, not straight to the request.
                askIfRemoveAccount();
                break;

            case R.id.registerButton:
                showRegistrationView();
                break;

            case R.id.snsConnectLabel:
                onClickSNSConnectLabel();
                break;

            case R.id.leaveLabel:
                showUnsubscribeView();
                break;

            default:
                break;
        }
    }

    public void showRegistrationView() {
        if (getActivity() != null) {
            // Registration is offered through the Facebook login-or-register screen.
            Intent intent = new Intent(getActivity(), FacebookLoginOrRegisterActivity.class);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }

    /**
     * Opens the screen that tells how to stop the subscription where it was paid for.
     */
    public void showUnsubscribeView() {
        Account.PaymentType type = mAccount.getPaymentType();
        // Picks the screen for the payment type. Any other type, or null, gives null, and nothing
        // opens.
        Class<?> screen = type == Account.PaymentType.CreditCard ? UnsubscribeActivity.class
                : type == Account.PaymentType.GooglePlay ? UnsubscribeGooglePlayActivity.class
                : type == Account.PaymentType.AppStore ? UnsubscribeAppStoreActivity.class : null;
        if (screen != null && getActivity() != null) {
            getActivity().startActivity(new Intent(getActivity(), screen));
            getActivity().overridePendingTransition(R.anim.slide_in_right, R.anim.do_nothing);
        }
    }

    public void askIfRemoveAccount() {
        // Only the positive button goes on to removeAccount; both buttons dismiss the dialog
        // first.
        new AlertDialog.Builder(getActivity()).setMessage(R.string.remove_account_).setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                removeAccount();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Sends an analytics event, then asks the server to delete the account. When the network is
     * unreachable, a network error is shown and no event is sent.
     */
    public void removeAccount() {
        if (Reachability.isReachable(getActivity())) {
            mProgressDialogHelper.showProgressDialog(getActivity());
            Tracker tracker = ((Application) getActivity().getApplication()).getTracker();
            // The event is sent before the request, so it is counted even when the deletion later
            // fails.
            tracker.send(new HitBuilders.EventBuilder("account", "remove").build());
            AccountAPI.deleteAccount(new AsyncHttpResponseHandler() {
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    super.onSuccess(statusCode, headers, responseBody);

                    try {
                        // The dialog is hidden before parsing, so a malformed body still dismisses
                        // it.
                        mProgressDialogHelper.hideProgressDialog(getActivity());
                        String responseJSONString = new String(responseBody, "UTF-8");
                        JSONObject responseJSONObject = new JSONObject(responseJSONString);
                        // This endpoint reports its outcome in "success", where the disconnect
                        // endpoint uses "cond". A missing key throws and shows the network error.
                        if (responseJSONObject.getBoolean("success")) {
                            // Copied into a final local so the Runnable below can show it after
                            // this method returns.
                            final String message = responseJSONObject.getString("msg");
                            // The full response goes to the default user, so any authentication
                            // data in it is handled before the account is refetched.
                            User.getDefaultUser().handleAuthenticationMessage(responseJSONObject);
                            // Refetches the account so the rows match the changed state.
                            reload();
                            if (getActivity() != null) {
                                // The confirmation dialog is built on the UI thread and only while
                                // the fragment still has an activity.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setMessage(message).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                dialogInterface.dismiss();
                                            }
                                        }).show();
                                    }
                                });
                            }
                        } else {
                            if (getActivity() != null) {
                                ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), responseJSONObject.getString("msg"), getActivity().getString(R.string.ok));
                            }
                        }
                    } catch (JSONException e) {
                        ErrorDialogHelper.showNetworkErrorDialog(getActivity());
                    } catch (UnsupportedEncodingException e) {
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    super.onFailure(statusCode, headers, responseBody, error);
                    mProgressDialogHelper.hideProgressDialog(getActivity());
                    // Unlike the fetch and the disconnect, a failed deletion goes through no
                    // re-authentication and always shows the network error.
                    ErrorDialogHelper.showNetworkErrorDialog(getActivity());
                }
            });
        } else {
            ErrorDialogHelper.showNetworkErrorDialog(getActivity());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refetches on every resume, so returning from the password, delete or unsubscribe screens
        // shows current data. The null check skips a resume that comes before onViewCreated has
        // built the adapter.
        if (mAdapter != null) {
            reload();
        }
    }
}
