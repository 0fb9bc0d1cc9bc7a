/*
 * Shows a cross image that can pulse, growing to 1.3 times its size about its centre and back
 * again, repeating with no limit. beginAnimation and endAnimation are synchronized and share the
 * mAnimating flag, so a start and a stop cannot interleave. onCreateView calls one right after the
 * other, which creates and attaches the animation but leaves it stopped.
 */
package jp.jalsanor.app.bookshelf;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import jp.jalsanor.R;

public class DeleteFromBookshelfFragment extends Fragment {
    protected RelativeLayout mBaseLayout;

    protected ImageView mDeleteImageView;
    protected ScaleAnimation mScaleAnimation;
    protected boolean mAnimating;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBaseLayout = (RelativeLayout)inflater.inflate(R.layout.fragment_delete_from_bookshelf, container, false);

        mDeleteImageView = (ImageView)mBaseLayout.findViewById(R.id.deleteImageView);

        // Running begin then end creates the animation object, so later calls never see it null
        // while mAnimating is true.
        beginAnimation();
        endAnimation();

        return mBaseLayout;
    }

    /**
     * Resets and cancels only a running animation, but always clears the flag so the next
     * beginAnimation restarts it.
     */
    public synchronized void endAnimation() {
        if (mScaleAnimation != null && mAnimating) {
            mScaleAnimation.reset();
            mScaleAnimation.cancel();
        }
        mAnimating = false;
    }

    // バツ画像のアニメーションを始める
    public synchronized void beginAnimation() {
        // mScaleAnimation is assigned before mAnimating is ever set to true. So when this
        // short-circuit reaches hasEnded, the animation is never null.
        if (!mAnimating || mScaleAnimation.hasEnded()) {
            if (mScaleAnimation == null) {
                mScaleAnimation = new ScaleAnimation(
                        1f,
                        1.3f,
                        1f,
                        1.3f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f);
            }

            // 0.3秒
            mScaleAnimation.setDuration(300L);
            // 無限
            mScaleAnimation.setRepeatCount(Animation.INFINITE);
            // With a 300 ms duration and reverse mode, each pulse grows for 300 ms and then
            // shrinks for 300 ms.
            mScaleAnimation.setRepeatMode(Animation.REVERSE);
            // Without fill-after, the image goes back to its normal size when the animation is
            // cancelled.
            mScaleAnimation.setFillAfter(false);

            mDeleteImageView.setAnimation(mScaleAnimation);

            mAnimating = true;
            mScaleAnimation.startNow();
            mDeleteImageView.invalidate();
        }
    }
}
