/*
 * Shows the user's gift codes fetched from the server and lets them register a new code or use an
 * unused one. The inner Adapter keeps two vectors (unused and used codes) plus two existence
 * flags, and maps list positions onto a fixed registration row, an optional usable header with its
 * codes, and an optional used header with its codes. Marker objects returned by getItem tell
 * getView and getItemViewType which kind of row to build. Register, use and reload each call
 * GiftCodeAPI asynchronously. A successful register or use triggers a reload, and an HTTP failure
 * stores a retrying callback in mCurrentCallback and passes it to ReAuthenticationHandler.
 */
package jp.jalsanor.app.gift_code;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.loopj.android.http.AsyncHttpResponseHandler;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Vector;

import jp.jalsanor.R;
import jp.jalsanor.api.GiftCodeAPI;
import jp.jalsanor.api.ReAuthenticationHandler;
import jp.jalsanor.misc.ApplicationSingleton;
import jp.jalsanor.misc.ErrorDialogHelper;
import jp.jalsanor.misc.ProgressDialogHelper;
import jp.jalsanor.misc.Reachability;
import jp.jalsanor.misc.TabletDetector;
import jp.jalsanor.model.not_persistent.GiftCode;
import jp.jalsanor.view.LabelledTextField;
import jp.jalsanor.view.RoundedRectButton;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.fragment.RoboListFragment;

public class GiftCodeFragment extends RoboListFragment implements AbsListView.OnScrollListener {

	/**
	 * Marker returned by getItem for position 0. getView and getItemViewType test it with
	 * instanceof, and a new instance is made on each call, so its identity carries no meaning.
	 */
	static class RegisterGiftCodeProxy {
		// this is the dummy class which has no implementation
	}

	/**
	 * Marker for the header row above the unused codes, present only while mUsableGiftCodeExist is
	 * true.
	 */
	static class UsableGiftCodeHeaderProxy {
		// this is the dummy class which has no implementation
	}

	/**
	 * Marker for the header row above the used codes, present only while mUsedGiftCodeExist is
	 * true.
	 */
	static class UsedGiftCodeHeaderProxy {
		// this is the dummy class which has no implementation
	}

	/**
	 * Row source for the list. Row order is fixed: registration cell, then usable section, then
	 * used section. getCount, getItem and getItemViewType must agree on that order, and reload
	 * replaces the data behind them.
	 */
	class Adapter extends BaseAdapter {

		protected Vector<GiftCode> mUsableGiftCodes = new Vector<GiftCode>();
		/**
		 * Set in reload to whether mUsableGiftCodes is non-empty. getCount and getItem branch on
		 * this flag rather than on the list size.
		 */
		protected boolean mUsableGiftCodeExist;

		protected Vector<GiftCode> mUsedGiftCodes = new Vector<GiftCode>();
		/**
		 * Set in reload to whether mUsedGiftCodes is non-empty. It decides whether the used header
		 * and its rows are counted.
		 */
		protected boolean mUsedGiftCodeExist;

		public Adapter() {
			super();
		}

		@Override
		public boolean isEnabled(int position) {
			// No row is selectable as a whole. Taps are handled only by the buttons inside the
			// cells, which get their own click listeners in getView.
			return false;
		}

		@Override
		public int getCount() {
			// Example: with 2 usable and 3 used codes the count is 1 + (1 + 2) + (1 + 3) = 8. With
			// no codes at all it is 1, leaving only the registration row.
			int count = 0;

			// Register GiftCode + Input Field + Register Button
			++count;

			// Usable GiftCode Header + Usable GiftCodes
			if (mUsableGiftCodeExist) {
				count += 1; // Header Usable Label
				count += mUsableGiftCodes.size();
			}
			// Used GiftCode Header + Used GiftCodes
			if (mUsedGiftCodeExist) {
				++count; // Header Used Label
				count += mUsedGiftCodes.size();
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			Object item = null;

			// Example with 2 usable and 3 used codes: 0 is the register row, 1 is the usable
			// header, 2–3 map to usable index position − 2, 4 (1 + 2 + 1) is the used header, and
			// 5–7 map to used index position − 1 − 2 − 2, so 5 gives 0 and 7 gives 2.
			if (position == 0) {
				item = new RegisterGiftCodeProxy();
			} else {
				if (mUsableGiftCodeExist) {
					if (position == 1) {
						item = new UsableGiftCodeHeaderProxy();
					} else if (position < 1 + mUsableGiftCodes.size() + 1) {
						item = mUsableGiftCodes.get(position - 2);
					} else if (position == 1 + mUsableGiftCodes.size() + 1) {
						item = new UsedGiftCodeHeaderProxy();
					} else {
						item = mUsedGiftCodes.get(position - 1 - mUsableGiftCodes.size() - 2);
					}
				} else {
					// Without usable codes the used header moves up to position 1, and used codes
					// start at position 2 with index position − 2.
					if (position == 1) {
						item = new UsedGiftCodeHeaderProxy();
					} else {
						item = mUsedGiftCodes.get(position - 1 - 1);
					}
				}
			}

			return item;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, so an id names a slot in the current layout, not
			// a particular gift code.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = null;
			// The kind of row is chosen from the type of the object getItem returns for this
			// position, and each branch either reuses convertView or inflates a layout.
			final Object item = getItem(position);

			if (item instanceof RegisterGiftCodeProxy) {
				// 新しいギフトコード入力
				if (mGiftCodeCell != null) {
					view = mGiftCodeCell;
				} else {
					// A recycled view is reused only when its root id matches this row kind.
					// Otherwise the tablet or phone layout is inflated, depending on
					// TabletDetector.
					if (convertView != null && convertView.getId() == R.id.registerGiftCodeCellRootLayout) {
						// Reuse
						view = convertView;

					} else if (TabletDetector.isTablet(getActivity())) {
						// Tablet 用
						view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_registration_tablet,
								parent, false);
					} else {
						view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_registration, parent,
								false);
					}
					mGiftCodeCell = (RelativeLayout) view;
					mGiftCodeInputField = (LabelledTextField) view.findViewById(R.id.giftCodeField);
					mGiftCodeInputField.getTextField().setFocusable(true);
					mRegisterButton = (RoundedRectButton) view.findViewById(R.id.registrationButton);
					mRegisterButton.setFocusable(false);
					mRegisterButton.setButtonColor(getActivity().getResources().getColor(R.color.yellow));
					mRegisterButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// The text is read at click time, so an empty field reaches
							// registerGiftCode, which shows the input prompt instead of calling
							// the server.
							registerGiftCode(mGiftCodeInputField.getInputText().toString());
						}
					});
				}

			} else if (item instanceof UsableGiftCodeHeaderProxy) {
				if (convertView != null && convertView.getId() == R.id.usableGiftCodeHeaderRootLayout) {
					// Reuse
					view = convertView;
				} else {
					view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_unused_header, parent,
							false);
				}

			} else if (item instanceof GiftCode) {
				// Only NOT_USED codes get the cell with a use button. Every other status is drawn
				// with the used-code cell below.
				if (((GiftCode) item).getStatus() == GiftCode.Status.NOT_USED) {
					// 使用未使用のギフトコード
					if (convertView != null && convertView.getId() == R.id.usableGiftCodeCellRootLayout) {
						// Reuse
						view = convertView;
					} else if (TabletDetector.isTablet(getActivity())) {
						// タブレット用
						view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_unused_tablet, parent,
								false);
					} else {
						view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_unused, parent, false);
					}
					final GiftCode giftCode = (GiftCode) item;
					final TextView codeLabel = (TextView) view.findViewById(R.id.giftCodeLabel);
					// The label reads as the code followed by its term in parentheses, for example
					// "ABC123 (term)".
					codeLabel.setText(String.format("%s (%s)", giftCode.getCode(), giftCode.getTerm()));
					final TextView expirationDateLabel = (TextView) view.findViewById(R.id.expirationDateLabel);
					expirationDateLabel.setText(String.format("%s: %s", getActivity()
							.getString(R.string.Expiration_date), giftCode.getExpirationDate()));
					final RoundedRectButton button = (RoundedRectButton) view.findViewById(R.id.useButton);
					// The listener is set again on every bind, so a recycled cell's button always
					// acts on the code bound to it now.
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							// Asks for confirmation first. No only dismisses; Yes dismisses and
							// then calls useRegisteredGiftCode with this row's code. The message
							// is the localized prompt formatted with the code.
							final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
								}
							}).setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog, final int which) {
									dialog.dismiss();
									useRegisteredGiftCode(giftCode.getCode());
								}
							}).setMessage(
									String.format(
											getActivity().getString(
													R.string.Do_you_want_to_use_the_code_003a__0025_0040__003f),
											giftCode.getCode())).show();
						}
					});
				} else {
					// 使用済みのギフトコード
					if (convertView != null && convertView.getId() == R.id.usedGiftCodeCellRootLayout) {
						// Reuse
						view = convertView;
					} else if (TabletDetector.isTablet(getActivity())) {
						// タブレット用
						view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_used_tablet, parent,
								false);
					} else {
						view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_used, parent, false);
					}
					View topDivider = view.findViewById(R.id.topDivider);
					// Identity comparison works because getItem hands back the very object stored
					// in mUsedGiftCodes. The top divider shows only on the first used code.
					if (item == mUsedGiftCodes.get(0)) {
						topDivider.setVisibility(View.VISIBLE);
					} else {
						topDivider.setVisibility(View.GONE);
					}

					final GiftCode giftCode = (GiftCode) item;
					View innerView = view.findViewById(R.id.innerLayout);
					final TextView codeLabel = (TextView) view.findViewById(R.id.label);
					final TextView periodLabel = (TextView) view.findViewById(R.id.periodLabel);
					// CURRENTY_ACTIVE gets both labels bold, RESERVED_TO_BE_USED only the code
					// label bold, and both use the brown border background. ALREADY_USED is all
					// normal weight on the gray variant. Any other status keeps whatever typeface
					// and background the inflated or recycled view already had.
					if (giftCode.getStatus() == GiftCode.Status.CURRENTY_ACTIVE) {
						codeLabel.setTypeface(null, Typeface.BOLD);
						periodLabel.setTypeface(null, Typeface.BOLD);
						innerView.setBackgroundResource(R.drawable.brown_border_background);
					} else if (giftCode.getStatus() == GiftCode.Status.RESERVED_TO_BE_USED) {
						codeLabel.setTypeface(null, Typeface.BOLD);
						periodLabel.setTypeface(null, Typeface.NORMAL);
						innerView.setBackgroundResource(R.drawable.brown_border_background);
					} else if (giftCode.getStatus() == GiftCode.Status.ALREADY_USED) {
						codeLabel.setTypeface(null, Typeface.NORMAL);
						periodLabel.setTypeface(null, Typeface.NORMAL);
						innerView.setBackgroundResource(R.drawable.brown_border_gray_background);
					}
					codeLabel.setText(String.format("%s (%s)", giftCode.getCode(), giftCode.getTerm()));
					// Shows the usage period as "since ~ until" from the code's own strings.
					periodLabel.setText(String.format("%s ~ %s", giftCode.getUsedSince(), giftCode.getUsedUntil()));
				}
			} else if (item instanceof UsedGiftCodeHeaderProxy) {
				if (convertView != null && convertView.getId() == R.id.usedGiftCodeHeaderRootLayout) {
					// Reuse
					view = convertView;
				} else {
					view = getActivity().getLayoutInflater().inflate(R.layout.cell_gift_code_used_header, parent, false);
				}

			}

			return view;
		}

		@Override
		public int getItemViewType(int position) {
			// Each branch sets a value from 0 to 4, which must stay below getViewTypeCount,
			// because the list recycles convertView only within the same type.
			int type = 5;
			final Object item = getItem(position);
			if (item instanceof RegisterGiftCodeProxy) {
				type = 0;

			} else if (item instanceof UsableGiftCodeHeaderProxy) {
				type = 1;

			} else if (item instanceof GiftCode) {
				if (((GiftCode) item).getStatus() == GiftCode.Status.NOT_USED) {
					// 使用未使用のギフトコード
					type = 2;
				} else {
					// 使用済みのギフトコード
					type = 3;
				}
			} else if (item instanceof UsedGiftCodeHeaderProxy) {
				type = 4;
			}
			return type;
		}

		@Override
		public int getViewTypeCount() {
			// Must equal the number of distinct values getItemViewType returns: register, usable
			// header, usable code, used code and used header.
			return 5;
		}

		public void reload() {
			// Clears the typed code before fetching. This happens only once the registration cell
			// exists and the fragment is attached, and it is posted through runOnUiThread.
			if (mGiftCodeInputField != null && getActivity() != null) {
				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mGiftCodeInputField.setInputText("");
					}
				});
			}
			// When the network is unreachable, reload does nothing and shows no dialog, unlike
			// useRegisteredGiftCode.
			if (Reachability.isReachable(getActivity())) {
				mProgressDialogHelper.showProgressDialog(getActivity());
				GiftCodeAPI.getRegisteredGiftCodes(new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						// The progress dialog is hidden before parsing, and the handler's
						// failed-once flag is cleared because a request got through.
						mProgressDialogHelper.hideProgressDialog(getActivity());
						ReAuthenticationHandler.setFailedOnce(false);
						try {
							final String response = new String(responseBody, "UTF-8");
							final JSONObject jsonObject = new JSONObject(response);
							// Both arrays are parsed before either list is cleared. A missing
							// "unused" or "used" key throws JSONException, the old data stays as
							// it was and a network error is shown.
							final JSONArray unUsedJSONArray = jsonObject.getJSONArray("unused");
							final JSONArray usedJSONArray = jsonObject.getJSONArray("used");
							final List<GiftCode> unUsedGiftCodes = GiftCode.fromJSONArray(unUsedJSONArray);
							final List<GiftCode> usedGiftCodes = GiftCode.fromJSONArray(usedJSONArray);

							// Lists and flags are replaced together. notifyDataSetChanged is then
							// posted through runOnUiThread and skipped when the fragment has no
							// activity.
							mUsableGiftCodes.clear();
							mUsableGiftCodes.addAll(unUsedGiftCodes);
							mUsedGiftCodes.clear();
							mUsedGiftCodes.addAll(usedGiftCodes);
							mUsableGiftCodeExist = mUsableGiftCodes.size() > 0;
							mUsedGiftCodeExist = mUsedGiftCodes.size() > 0;
							if (getActivity() != null) {
								getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										notifyDataSetChanged();
									}
								});

							}

						} catch (final JSONException e) {
							ErrorDialogHelper.showNetworkErrorDialog(getActivity());
						} catch (final UnsupportedEncodingException e) {
						}
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
							final Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						mProgressDialogHelper.hideProgressDialog(getActivity());
						// Each failure overwrites mCurrentCallback. If re-authentication succeeds
						// the callback runs reload again; if it fails the callback shows the
						// returned message. handleStatusCode decides from statusCode what happens
						// next.
						mCurrentCallback = new ReAuthenticationHandler.Callback() {
							@Override
							public void onSuccessReAuthentication() {
								reload();
							}

							@Override
							public void onFailReAuthentication(final String errorMessage) {
								ErrorDialogHelper
										.showErrorDialogWithMessage(getActivity(), errorMessage, getString(R.string.ok));
							}
						};
						ReAuthenticationHandler.handleStatusCode(getActivity(), statusCode, mCurrentCallback);
					}
				});
			}
		}
	}

	/**
	 * Created in onCreate. reload goes through it, so nothing may call reload before onCreate.
	 */
	protected Adapter mAdapter;

	@Inject
	protected ProgressDialogHelper mProgressDialogHelper;

	/**
	 * Null until getView first builds row 0. After that it holds the single registration cell used
	 * for every bind.
	 */
	protected RelativeLayout mGiftCodeCell;

	/**
	 * Read by the register button's click handler and cleared by Adapter.reload. Both run only
	 * after the cell exists, or check for null first.
	 */
	protected LabelledTextField mGiftCodeInputField;

	protected RoundedRectButton mRegisterButton;

	/**
	 * The most recent re-authentication callback from reload, use or register, exposed through the
	 * accessors at the end of the class.
	 */
	protected ReAuthenticationHandler.Callback mCurrentCallback;

	/**
	 * First visible position seen at the last onScroll that got past its early returns. It starts
	 * at 0, so the first downward scroll from the top hides the button.
	 */
	protected int mPreviousVisibleItem;
	protected int mPreviousScrollOffset;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One adapter per fragment instance, so its lists outlive any recreation of the view.
		mAdapter = new Adapter();
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// A fresh fetch starts each time the view is created. The adapter is attached to the list
		// only in onViewCreated, after this returns.
		reload();
		return inflater.inflate(R.layout.fragment_gift_code, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getListView().setAdapter(mAdapter);
		// An empty view is added as a list footer, and a minimum height of 80dp, converted to
		// pixels, is set on the fragment's root view.
		final View footerView = new View(getActivity());
		// Lets focusable children, such as the code text field, take focus inside list rows.
		getListView().setItemsCanFocus(true);
		view.setMinimumHeight(ApplicationSingleton.getInstance().dipToPixels(80.0F));
		getListView().addFooterView(footerView);
		getListView().setOnScrollListener(this);
	}

	public void reload() {
		mAdapter.reload();
	}

	/**
	 * Asks the server to apply a registered code. If the network is unreachable, only the network
	 * error dialog is shown. An HTTP failure goes through re-authentication, and on success the
	 * same code is retried.
	 */
	public void useRegisteredGiftCode(final String giftCodeString) {
		if (Reachability.isReachable(getActivity())) {
			mProgressDialogHelper.showProgressDialog(getActivity());
			GiftCodeAPI.useRegisteredGiftCode(giftCodeString, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					super.onSuccess(statusCode, headers, responseBody);
					mProgressDialogHelper.hideProgressDialog(getActivity());
					ReAuthenticationHandler.setFailedOnce(false);
					try {
						final String response = new String(responseBody, "UTF-8");
						final JSONObject jsonObject = new JSONObject(response);
						final boolean cond = jsonObject.getBoolean("cond");
						// "cond" true means the server accepted the code, and the list is reloaded
						// to show its new status. Otherwise the server's "msg" is shown. A missing
						// key throws JSONException, which shows a network error.
						if (cond) {
							reload();
						} else {
							if (GiftCodeFragment.this.getActivity() != null) {
								ErrorDialogHelper.showErrorDialogWithMessage(
										GiftCodeFragment.this.getActivity(),
										jsonObject.getString("msg"),
										GiftCodeFragment.this.getActivity().getString(R.string.ok));
							}
						}
					} catch (final JSONException e) {
						ErrorDialogHelper.showNetworkErrorDialog(getActivity());
					} catch (final UnsupportedEncodingException e) {
					}
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
						final Throwable error) {
					super.onFailure(statusCode, headers, responseBody, error);
					mProgressDialogHelper.hideProgressDialog(getActivity());
					mCurrentCallback = new ReAuthenticationHandler.Callback() {
						@Override
						public void onSuccessReAuthentication() {
							// Retries with the same captured code string.
							useRegisteredGiftCode(giftCodeString);
						}

						@Override
						public void onFailReAuthentication(final String errorMessage) {
							ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), errorMessage,
									getString(R.string.ok));
						}
					};
					ReAuthenticationHandler.handleStatusCode(getActivity(), statusCode, mCurrentCallback);
				}
			});
		} else {
			// network error
			ErrorDialogHelper.showNetworkErrorDialog(getActivity());
		}
	}

	/**
	 * Null or empty input shows the Input_gift_code prompt instead of calling the server. When the
	 * network is unreachable nothing is shown. Success with cond true reloads the list; otherwise
	 * the server's msg is shown.
	 */
	public void registerGiftCode(final String giftCodeString) {
		if (giftCodeString == null || giftCodeString.length() <= 0) {
			if (getActivity() != null) {
				ErrorDialogHelper.showErrorDialogWithMessage(getActivity(),
						getActivity().getString(R.string.Input_gift_code), getActivity().getString(R.string.ok));
			}
		} else {
			if (Reachability.isReachable(getActivity())) {
				mProgressDialogHelper.showProgressDialog(getActivity());
				GiftCodeAPI.registerNewGiftCode(giftCodeString, new AsyncHttpResponseHandler() {

					@Override
					public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
						super.onSuccess(statusCode, headers, responseBody);
						ReAuthenticationHandler.setFailedOnce(false);
						try {
							final String response = new String(responseBody, "UTF-8");
							final JSONObject jsonObject = new JSONObject(response);
							final boolean cond = jsonObject.getBoolean("cond");
							if (cond) {
								reload();
							} else {
								if (GiftCodeFragment.this.getActivity() != null) {
									ErrorDialogHelper.showErrorDialogWithMessage(
											GiftCodeFragment.this.getActivity(),
											jsonObject.getString("msg"),
											GiftCodeFragment.this.getActivity().getString(R.string.ok));
								}
							}
						} catch (final JSONException e) {
							ErrorDialogHelper.showNetworkErrorDialog(getActivity());
						} catch (final UnsupportedEncodingException e) {
						}
						// Unlike reload and useRegisteredGiftCode, the progress dialog here is
						// hidden only after the response has been parsed and acted on.
						mProgressDialogHelper.hideProgressDialog(getActivity());
					}

					@Override
					public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody,
							final Throwable error) {
						super.onFailure(statusCode, headers, responseBody, error);
						mProgressDialogHelper.hideProgressDialog(getActivity());
						mCurrentCallback = new ReAuthenticationHandler.Callback() {
							@Override
							public void onSuccessReAuthentication() {
								// Retries the registration with the same code once
								// re-authentication succeeds.
								registerGiftCode(giftCodeString);
							}

							@Override
							public void onFailReAuthentication(final String errorMessage) {
								ErrorDialogHelper.showErrorDialogWithMessage(getActivity(), errorMessage,
										getString(R.string.ok));
							}
						};
						ReAuthenticationHandler.handleStatusCode(getActivity(), statusCode, mCurrentCallback);
					}
				});
			}
		}
	}

	@Override
	public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
		// no operation
	}

	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
			final int totalItemCount) {
		// Direction comes only from changes in the first visible position. Example: previous 3,
		// now 5 hides the button; now 2 shows it; still 3 returns early. Scrolling inside a row
		// changes nothing. The host activity must be a GiftCodeActivity for the cast.
		if (view.getChildCount() == 0) {
			// 列のサイズが0なら帰る
			return;
		}
		if (mPreviousVisibleItem == firstVisibleItem) {
			// 列が停止しても帰る
			return;
		}
		if (firstVisibleItem > mPreviousVisibleItem) {
			// 下へスクロールしたら隠れる
			((GiftCodeActivity) getActivity()).hideKidsButtonAnimated(true);
		} else {
			// 上へスクロールしたら現れる
			((GiftCodeActivity) getActivity()).showKidsButtonAnimated(true);
		}
		mPreviousVisibleItem = firstVisibleItem;
		// Reset to 0 on every direction change; no other line in this file sets or reads it.
		mPreviousScrollOffset = 0;
	}

	/**
	 * Hands out the latest stored callback, which is null before any request has failed.
	 */
	public ReAuthenticationHandler.Callback getCurrentCallback() {
		return mCurrentCallback;
	}

	/**
	 * Replaces the stored callback; the next failing request overwrites it again.
	 */
	public void setCurrentCallback(final ReAuthenticationHandler.Callback mCurrentCallback) {
		this.mCurrentCallback = mCurrentCallback;
	}
}
