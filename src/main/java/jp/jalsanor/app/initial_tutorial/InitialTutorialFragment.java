/*
 * Shows the initial tutorial screen and fills its help label with a formatted count of total
 * books. The count can be set before or after the view exists, because onViewCreated applies the
 * stored value again.
 */
package jp.jalsanor.app.initial_tutorial;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import jp.jalsanor.R;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

public class InitialTutorialFragment extends RoboFragment {
    protected int mNumberOfTotalBooks;

    @InjectView(R.id.label2)
    protected TextView mHelpLabel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_initial_tutorial, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        setNumberOfTotalBooks(mNumberOfTotalBooks);
    }

    /**
     * Always stores the count, but formats the label only while the fragment is attached to an
     * activity.
     */
    public void setNumberOfTotalBooks(int numberOfTotalBooks) {
        mNumberOfTotalBooks = numberOfTotalBooks;

        if (getActivity() != null) {
            mHelpLabel.setText(String.format(getActivity().getString(R.string.with_pibo__), mNumberOfTotalBooks));
        }
    }
}
