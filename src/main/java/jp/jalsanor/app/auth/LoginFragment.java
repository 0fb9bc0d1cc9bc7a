/*
 * Shows the sign-in screen, picking a tablet or phone layout, and signs the user in with email and
 * password. The Facebook button hands off to the hosting TutorialActivity, and the forgot-password
 * label opens a separate screen. An email login checks reachability and non-empty fields, shows a
 * progress dialog, opens a login transaction on the default User, then calls the authentication
 * API. A response with a true cond flag commits the transaction and notifies the delegate. A false
 * flag, a parse error or an HTTP failure rolls it back. With no delegate set, a successful login
 * still commits, and no callback is made.
 */
package jp.jalsanor.app.auth;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.jalsanor.R;
import jp.jalsanor.api.AuthenticationAPI;
import jp.jalsanor.app.tutorial.TutorialActivity;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.User;
import jp.jalsanor.view.LabelledTextField;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class LoginFragment extends RoboFragment {
    //Member variables
    protected Delegate mDelegate;

    //ProgressDialogHelper
    @Inject
    protected ProgressDialogHelper mProgressDialogHelper;

    //Views
    @InjectView(R.id.facebookButtonLayout)
    protected RelativeLayout mFacebookButtonLayout;

    @InjectView(R.id.loginButton)
    protected RoundedRectButton mLoginButton;

    @InjectView(R.id.emailLabelledField)
    protected LabelledTextField mEmailLabelledField;

    @InjectView(R.id.passwordLabelledField)
    protected LabelledTextField mPasswordLabelledField;

    @InjectView(R.id.forgotPasswordLabel)
    protected TextView mForgotPasswordLabel;

    //Status
    protected boolean mAuthenticatingFacebook;

    /**
     * Receives the fragment after a successful email login, once the user id, login method and
     * credentials have been committed to the default User.
     */
    public interface Delegate {
        void onFinishLogin(LoginFragment fragment);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Chooses the tablet layout when TabletDetector reports a tablet; both layouts are
        // expected to provide every view id injected above.
        return TabletDetector.isTablet(getActivity()) ?
                inflater.inflate(R.layout.fragment_login_tablet, container, false) :
                inflater.inflate(R.layout.fragment_login, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The super call is where RoboGuice fills the @InjectView fields, so the listeners and
        // styling below must come after it.
        super.onViewCreated(view, savedInstanceState);

        mFacebookButtonLayout.setOnClickListener(new View.OnClickListener() {
            // Casts the host to TutorialActivity, so hosting this fragment in any other activity
            // makes this click throw ClassCastException.
            @Override public void onClick(View v) {
                ((TutorialActivity) getActivity()).loginWithFacebook();
            }
        });

        mLoginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginWithEmail();
            }
        });

        mForgotPasswordLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showForgotPasswordView();
            }
        });

        //Set underline style on label
        mForgotPasswordLabel.setPaintFlags(mForgotPasswordLabel.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        //Set button color
        mLoginButton.setButtonColor(getResources().getColor(R.color.yellow));
    }

    // パスワード忘れ
    public void showForgotPasswordView() {
        // Opens the password reset screen sliding up while this screen stays put;
        // overridePendingTransition has to follow startActivity to apply to that transition.
        Intent intent = new Intent(getActivity(), ForgotPasswordActivity.class);
        startActivity(intent);
        getActivity().overridePendingTransition(R.anim.slide_in_up, R.anim.do_nothing);
    }

    /// Authentication

    // Log in with email and password
    public void loginWithEmail() {
        // When the network is unreachable only the network error dialog is shown, and no
        // transaction or request is started.
        if (Reachability.isReachable(getActivity())) {
            //Validate input (ensure that non-blank inputs have been entered)
            if (mEmailLabelledField.getInputText().length() == 0 || mPasswordLabelledField.getInputText().length() == 0) {
                // getActivity() returns null once the fragment is detached, so the dialog is
                // skipped in that case.
                if (getActivity() != null) {
                    ErrorDialogHelper.showErrorDialogWithMessage(getActivity(),
                            getActivity().getString(R.string.Input_email_and_password_),
                            getActivity().getString(R.string.ok));
                }
                return;
            }

            // Both onSuccess and onFailure hide this dialog first, so each response path closes
            // it.
            mProgressDialogHelper.showProgressDialog(getActivity());

            // Opened only after validation passes; the callbacks below end it with a commit when
            // the login succeeds or a rollback when it does not.
            User.getDefaultUser().beginLoginTransaction();

            //Strip trailing spaces from the email
            final String email = mEmailLabelledField.getInputText().toString().replaceAll(" +$", "");

            AuthenticationAPI.loginWithUserName(email, mPasswordLabelledField.getInputText().toString(), new AsyncHttpResponseHandler() {
                @Override public void onSuccess(int i, Header[] headers, byte[] bytes) {
                    // dialog非表示
                    mProgressDialogHelper.hideProgressDialog(getActivity());

                    try {
                        //Parse response
                        String response = new String(bytes, "UTF-8");
                        // A body that is not a JSON object throws JSONException, which goes to the
                        // rollback and network error dialog below.
                        JSONObject jsonObject = new JSONObject(response);
                        // A missing cond key is treated the same as cond false.
                        if (jsonObject.has("cond") && jsonObject.getBoolean("cond")) {
                            //Store User information
                            Map<String, String> userInfo = new HashMap<String, String>();
                            // The stored email is the trimmed value that was sent to the server.
                            userInfo.put("email", email);
                            userInfo.put("password", mPasswordLabelledField.getInputText().toString());
                            // The commit happens before the delegate callback, so the delegate
                            // already sees the logged-in user. If user_id is missing, getString
                            // throws, nothing is committed and the transaction is rolled back.
                            User.getDefaultUser().commitLoginTransactionWithUserIdAndMethod(jsonObject.getString("user_id"), User.LoginMethod.EMAIL, userInfo);

                            // set app access key
                            if (jsonObject.has("app_access_key")) {
                                // The access key is optional; when the response lacks it, no key
                                // is set here.
                                User.getDefaultUser().setAppAccessKey(jsonObject.getString("app_access_key"));
                            }

                            //Callback
                            if (getDelegate() != null) {
                                // By this point the access key, if any, is stored as well, so the
                                // delegate sees the full login state.
                                getDelegate().onFinishLogin(LoginFragment.this);
                            }
                        }
                        else {
                            //Roll back login transaction
                            User.getDefaultUser().rollbackLoginTransaction();

                            //Display error dialog with the returned message
                            if (getActivity() != null) {
                                // The server's msg text is shown as is; if msg is absent,
                                // getString throws and the JSONException handler rolls back and
                                // shows the network error dialog instead.
                                ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), jsonObject.getString("msg"),
                                        getActivity().getString(R.string.ok));
                            }
                        }
                    }
                    catch (UnsupportedEncodingException e) {}
                    catch (JSONException e) {
                        // Reached for an unparseable body, a missing user_id on success, or a
                        // missing msg on failure.
                        User.getDefaultUser().rollbackLoginTransaction();
                        ErrorDialogHelper.showNetworkErrorDialog(getActivity());
                    }

                    super.onSuccess(i, headers, bytes);
                }

                // Runs for non-2xx responses and connection errors; only the dialog and the
                // transaction are cleaned up here, with no error dialog.
                @Override public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                    // progressdialog非表示
                    mProgressDialogHelper.hideProgressDialog(getActivity());

                    //Roll back login transaction
                    User.getDefaultUser().rollbackLoginTransaction();

                    super.onFailure(i, headers, bytes, throwable);
                }
            });
        }
        else {
            ErrorDialogHelper.showNetworkErrorDialog(getActivity());
        }
    }

    /// Getters and setters

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }
}
