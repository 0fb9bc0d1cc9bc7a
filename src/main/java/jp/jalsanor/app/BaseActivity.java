/*
 * Gives each screen that extends this activity one injected progress dialog helper; the four
 * methods below pass every call to it with this activity as the dialog's owner.
 */
package jp.jalsanor.app;

import com.google.inject.Inject;

import jp.jalsanor.misc.ProgressDialogHelper;

import roboguice.activity.RoboFragmentActivity;

public class BaseActivity extends RoboFragmentActivity {
    /**
     * RoboGuice fills this during onCreate, so the progress methods should only be called after
     * super.onCreate has run.
     */
    @Inject
    private ProgressDialogHelper mProgressDialogHelper;
    
    public void showProgress() {
        mProgressDialogHelper.showProgressDialog(this);
    }

    public void hideProgress() {
        mProgressDialogHelper.hideProgressDialog(this);
    }

    public void updateProgressMessage(final String message) {
        mProgressDialogHelper.updateProgressDialogMessage(this, message);
    }

    public void updateProgress(final int max, final int progress) {
        mProgressDialogHelper.updateProgressDialogProgress(this, max, progress);
    }
}
