/*
 * Shows the end-of-book screen: a "read again" button and up to three recommended-book thumbnail
 * buttons in one centred row, with a progress bar while recommendations load. onCreateView looks
 * up the views, then updateLayouts sizes and places them from the window size. loadRecommendations
 * either uses the book's cached list or calls reloadRecommendations, whose HTTP callbacks call
 * layoutBookButtons to show thumbnails on the UI thread. Taps are passed to the host's Delegate.
 * setBook must be called before loading recommendations or handling book taps, since mBook is used
 * without a null check.
 */
package jp.jalsanor.app.book_reader;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.model.Book;

import org.apache.http.Header;

public class LastPageFragment extends Fragment {
    protected FrameLayout mBaseLayout;

    protected Button mReadAgainButton;
    /**
     * Both vectors are filled in the same order, so index i of each refers to the same on-screen
     * slot and to recommendation i.
     */
    protected Vector<RelativeLayout> mBookButtons = new Vector<RelativeLayout>();
    protected Vector<ImageView> mBookImageViews = new Vector<ImageView>();
    /**
     * Reused by updateLayouts, which fills it with the current window size.
     */
    protected Point mDisplaySize = new Point();

    protected Book mBook;

    public Book getBook() {
        return mBook;
    }

    public void setBook(Book book) {
        mBook = book;
    }

    protected Delegate mDelegate;
    protected ProgressBar mProgressBar;

    public Delegate getDelegate() {
        return mDelegate;
    }

    public void setDelegate(Delegate delegate) {
        mDelegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mBaseLayout = (FrameLayout)inflater.inflate(R.layout.fragment_last_page, container, false);

        // タッチができるボタン・イメージビュー群を生成
        mReadAgainButton = (Button)mBaseLayout.findViewById(R.id.readAgainButton);
        // Clearing first means a recreated view does not keep entries from an earlier layout, so
        // each vector holds exactly three views.
        mBookButtons.clear();
        mBookImageViews.clear();
        mBookButtons.add((RelativeLayout)mBaseLayout.findViewById(R.id.bookButton1));
        mBookButtons.add((RelativeLayout)mBaseLayout.findViewById(R.id.bookButton2));
        mBookButtons.add((RelativeLayout)mBaseLayout.findViewById(R.id.bookButton3));
        mBookImageViews.add((ImageView)mBaseLayout.findViewById(R.id.bookImageView1));
        mBookImageViews.add((ImageView)mBaseLayout.findViewById(R.id.bookImageView2));
        mBookImageViews.add((ImageView)mBaseLayout.findViewById(R.id.bookImageView3));

        for (RelativeLayout button : mBookButtons) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onButtonClick(v);
                }
            });
        }

        mProgressBar = (ProgressBar)mBaseLayout.findViewById(R.id.progressBar);
        // This runs only after mReadAgainButton, mProgressBar and mBookButtons are assigned,
        // because updateLayouts reads all of them.
        updateLayouts();

        mReadAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDelegate() != null) {
                    getDelegate().lastPageFragmentRequestedReadingAgain(LastPageFragment.this);
                }
            }
        });

        // Registering a listener makes the base layout clickable, so taps on the background are
        // consumed here.
        mBaseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getDelegate() != null) {
                }
            }
        });

        return mBaseLayout;
    }

    // アプリのウィンドウの大きさを計算しレイアウトを調整する
    public void updateLayouts() {
        ApplicationSingleton.getInstance().getDisplaySize(getActivity(), mDisplaySize);

        // 画像ボタンの大きさを取得
        // 画像の領域を幅と高さを一緒にする（正規化）
        Point buttonSize = new Point();
        // Buttons are square with a side of one sixth of the width; for example, a 1200-pixel
        // width gives 200.
        buttonSize.x = buttonSize.y = mDisplaySize.x / 6;

        // 「もう一回よむ」ボタンの位置とサイズを調整
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)mReadAgainButton.getLayoutParams();
        // The row is four cells wide: read-again plus three books. With a 1200x800 window this is
        // 800 pixels, so the left margin is (1200-800)/2 = 200 and the top margin is (800-200)/2 =
        // 300. Subtracting 10 leaves a gap between neighbouring cells.
        params.setMargins((mDisplaySize.x - (buttonSize.x * 4)) / 2, (mDisplaySize.y - buttonSize.y) / 2, 0, 0);
        params.width = buttonSize.x - 10;
        params.height = buttonSize.y - 10;
        mReadAgainButton.setLayoutParams(params);

        // プログレスバー の位置とサイズを調整
        params = (FrameLayout.LayoutParams)mProgressBar.getLayoutParams();
        // getWidth and getHeight return 0 before the bar has been laid out, so on the first call
        // from onCreateView this centres the bar's top-left corner.
        params.setMargins((mDisplaySize.x - mProgressBar.getWidth()) / 2, (mDisplaySize.y - mProgressBar.getHeight()) / 2, 0, 0);

        // おすすめの本の画像ボタンの位置とサイズを調整
        int count = 0;
        for (RelativeLayout button : mBookButtons) {
            params = (FrameLayout.LayoutParams)button.getLayoutParams();
            // 「もう一回よむ」の右側に配置する
            // 画像の幅x番ぶんだけよこに広げる
            params.leftMargin = ((mDisplaySize.x - (buttonSize.x * 4)) / 2) + (buttonSize.x * (count + 1));
            params.topMargin = (mDisplaySize.y - buttonSize.y) / 2;
            params.width = buttonSize.x - 10;
            params.height = buttonSize.y - 10;
            button.setLayoutParams(params);

            ++count;
        }

        mBaseLayout.invalidate();
    }

    // 画像ボタンに画像を読み込む
    public void layoutBookButtons() {
        if (getActivity() != null) {
            // The UI work is posted to the UI thread because this is called from HTTP response
            // callbacks. Every button is hidden first, so slots without a recommendation stay
            // hidden; an empty list leaves all three hidden.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    for (RelativeLayout layout : mBookButtons) {
                        layout.setVisibility(View.GONE);
                    }

                    int count = 0;
                    if (mBook.getRecommendations() != null) {
                        // Loops over a clone rather than the book's own list.
                        List<Book> copy = (List<Book>)mBook.getRecommendations().clone();

                        for (Book book : copy) {
                            // 3つまでしか表示しない
                            if (count >= 3) {
                                break;
                            }

                            mBookButtons.get(count).setVisibility(View.VISIBLE);
                            // Ion loads the thumbnail into the image view for this slot in the
                            // background. The callback redraws the view once the load finishes.
                            Ion.with(mBookImageViews.get(count))
                                    .load(book.getThumbnailUrl())
                                    .setCallback(new FutureCallback<ImageView>() {
                                        @Override
                                        public void onCompleted(Exception e, ImageView result) {
                                            if (result != null) {
                                                result.postInvalidate();
                                            }
                                        }
                                    });

                            ++count;
                        }
                    }
                    mBaseLayout.invalidate();
                }
            });
        }
    }

    // 今読んでいる本に対して おすすめの本 を知りたいときは、
    // サーバーに新しく問い合わせをする
    public void reloadRecommendations() {
        // Both outcomes lay out the buttons and hide the progress bar. After a failure,
        // layoutBookButtons shows whatever list the book already holds, or hides every slot if
        // that list is still null.
        mBook.getRecommendations(new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                super.onSuccess(i, headers, bytes);

                layoutBookButtons();
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }

            @Override
            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                super.onFailure(i, headers, bytes, throwable);

                if (getActivity() != null) {
                    layoutBookButtons();
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                }
            }
        });
    }

    // 「おすすめ本」を表示する
    public void loadRecommendations() {
        // A null list means no fetch has been made yet. Any non-null list, even an empty one,
        // counts as cached.
        if (mBook.getRecommendations() == null) {
            // サーバーから取ってくる
            reloadRecommendations();
        } else {
            // 既にキャッシュがあればそれを表示する
            layoutBookButtons();
        }
    }

    /**
     * Maps each button id to a recommendation index from 0 to 2. A button is made visible only
     * when that index existed in the list at layout time.
     */
    public void onButtonClick(View button) {
        if (button.getId() == R.id.bookButton1) {
            if (getDelegate() != null) {
                getDelegate().lastPageFragmentRequestedReadingAnotherBook(LastPageFragment.this, mBook.getRecommendations().get(0));
            }
        } else if (button.getId() == R.id.bookButton2) {
            if (getDelegate() != null) {
                getDelegate().lastPageFragmentRequestedReadingAnotherBook(LastPageFragment.this, mBook.getRecommendations().get(1));
            }
        } else if (button.getId() == R.id.bookButton3) {
            if (getDelegate() != null) {
                getDelegate().lastPageFragmentRequestedReadingAnotherBook(LastPageFragment.this, mBook.getRecommendations().get(2));
            }
        }
    }

    /**
     * Callbacks the host implements to act on the choices made on this page.
     */
    public interface Delegate {
        public void lastPageFragmentRequestedReadingAgain(LastPageFragment fragment);
        public void lastPageFragmentRequestedReadingAnotherBook(LastPageFragment fragment, Book book);
        public void lastPageFragmentBackgroundTapped(LastPageFragment fragment);
    }
}
