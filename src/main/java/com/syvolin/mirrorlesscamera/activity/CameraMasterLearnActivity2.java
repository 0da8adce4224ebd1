/*
 * Shows the camera's stored master-learn templates in a three-column grid fetched over the
 * camera's Wi-Fi, and lets the user multi-select and delete them or upload pending local ones.
 * getData decides on resume whether to bring up camera Wi-Fi first (BLE opens the access point and
 * mWifiListener waits for the link) or to refresh directly; both routes end in
 * getCameraMasterLearn. After a successful fetch, items queued in GlobalParams.canUploadMasterList
 * are filtered against what the camera already holds and then uploaded. Deletes and multi-item
 * uploads run on AsyncRunner threads and report through mHandler, which drives the progress
 * dialogs and final toasts on the main thread.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.app.ActionBar;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.common.BleManager;
import com.syvolin.mirrorlesscamera.common.GlobalParams;
import com.syvolin.mirrorlesscamera.common.YiWifiManager;
import com.syvolin.mirrorlesscamera.fragment.DeleteConfirmDialog;
import com.syvolin.mirrorlesscamera.fragment.LoadingDialog;
import com.syvolin.mirrorlesscamera.fragment.ProgressDialog;
import com.syvolin.mirrorlesscamera.http.callback.JsonCallback;
import com.syvolin.mirrorlesscamera.http.callback.ObjectCallback;
import com.syvolin.mirrorlesscamera.http.camera.CameraHttpApi;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;
import com.syvolin.mirrorlesscamera.util.FileUtils;
import com.priberex.common.util.AsyncRunner;
import com.syvolin.mirrorlesscamera.util.ToastUtil;
import com.syvolin.mirrorlesscamera.view.CameraMasterLearnItem;
import com.syvolin.mirrorlesscamera.view.MyMasterLearnItem;
import com.syvolin.mirrorlesscamera.widget.GridDividerItemDecoration;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CameraMasterLearnActivity2 extends BaseActivity implements
		FlexibleAdapter.OnItemClickListener, FlexibleAdapter.OnItemLongClickListener {
	private static final String TAG = CameraMasterLearnActivity2.class
			.getSimpleName();
	/**
	 * Backing list handed to mAdapter at construction, so adapter positions index straight into
	 * it; prepareData replaces its contents and each successful delete removes from it.
	 */
	private List<CameraMasterLearnItem> mCameraMasterList = new ArrayList<CameraMasterLearnItem>();
	private SwipeRefreshLayout mSwipeRefreshLayout;
	private FlexibleAdapter mAdapter;
	private SwipeRefreshLayout.OnRefreshListener mRefreshListener;
	private View originalActionBar;
	private View selectActionBar;
	private ProgressDialog mProgressDialog;
	private ProgressDialog mUploadProgressDialog;
	final private int REQUSET_CODE = 100;
	private CameraHttpApi mCameraHttpApi = new CameraHttpApi(this);
	private LoadingDialog mLoadingDialog;
	/**
	 * Set when an upload starts and cleared on success, failure or cancel; the multi-item loop
	 * polls it to stop early, and MSG_UPLOAD_FAIL only reports while it is still true, so a
	 * failure arriving after a cancel stays silent.
	 */
	private boolean isUploading;
	private Animation topInAnim, topOutAnim;
	private Animation bottomInAnim, bottomOutAnim;
	private View mToolRL;
	private TextView mSelectAllTV;
	private TextView mCountTV;

	// 监听wifi连接
	private YiWifiManager.OnWifiEventListener mWifiListener = new YiWifiManager.OnWifiEventListener() {

		@Override
		public void onWifiEnabled() {
		}

		@Override
		public void onFailure(int errCode) {
			// Removing the listener first means a later Wi-Fi event cannot re-trigger this screen
			// once the connect attempt has resolved.
			YiWifiManager.getInstance().removeListener(mWifiListener);
			// Without a camera link nothing can load, so the retry view replaces the grid, Edit is
			// hidden and pull-to-refresh is turned off.
			showRetryView(R.id.empty_view, true);
			getRightView().setVisibility(View.GONE);
			hideLoadingDialog();
			mSwipeRefreshLayout.setEnabled(false);
		}

		@Override
		public void onCameraConnected() {
			YiWifiManager.getInstance().removeListener(mWifiListener);
			// Connected: fetch the list and re-enable pull-to-refresh, which onRefresh disabled
			// before starting the connection.
			getCameraMasterLearn();
			mSwipeRefreshLayout.setEnabled(true);
		}

	};

	/**
	 * 点击事件监听
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.tv_left:
				finish();
				break;
			case R.id.tv_right:
				// -1 enters select mode with nothing preselected.
				enterSelectMode(-1);
				break;
			case R.id.left_tv: // cancel
				exitSelectMode();
				break;
			case R.id.right_tv:// select all
				// Toggles by reading the label: while it reads "select all" everything gets
				// selected, otherwise the selection is cleared; setSelectAllText keeps the label
				// in step with manual taps.
				if (mSelectAllTV.getText().equals(
						getString(R.string.album_select_all))) {
					mAdapter.selectAll();
					mSelectAllTV.setText(R.string.album_unselect_all);
				} else {
					mAdapter.clearSelection();
					mSelectAllTV.setText(R.string.album_select_all);
				}
				setTitleText();
				break;
			case R.id.del_tv:// del
				// Deleting needs the camera Wi-Fi link; without it, select mode is left and the
				// connection-failure state is shown.
				if (YiWifiManager.getInstance().isCameraConnected()) {
					if (mAdapter.getSelectedItemCount() > 0) {
						// If every selected item is locked, nothing would be deleted, so warn and
						// stop before the confirm dialog; e.g. 3 selected, all with isLock "true",
						// gives 3 == 3.
						if (getProtectedMasterLearn().size() == mAdapter
								.getSelectedItemCount()) {
							ToastUtil
									.showShort(getString(R.string.master_select_all_protected));
							return;
						}
						showConfirmDialog();
					} else {
						ToastUtil
								.showShort(R.string.album_select_an_item);
					}
				} else {
					exitSelectMode();
					setConnectFail();
				}
				break;
			}
		}
	};

	/**
	 * Codes shared by delete and upload reporting; negative values mark failures, and all of them
	 * share the handler's single progress counter.
	 */
	private static final int MSG_DEL_FAIL = -1;
	private static final int MSG_DEL_PROGRESS = 0;
	private static final int MSG_DEL_SUCCESS = 1;
	private static final int MSG_UPLOAD_SUCCESS = 2;
	private static final int MSG_UPLOAD_FAIL = -2;
	private static final int MSG_UPLOAD_PROGRESS = 3;

	/**
	 * Created while the activity is constructed on the main thread, so messages posted from
	 * AsyncRunner threads are handled on the main looper where touching views is allowed.
	 */
	private Handler mHandler = new Handler() {
		// Starts at 1, goes up by one per progress message and is reset to 1 on each terminal
		// message, so deleting 3 items shows 1, 2, 3 against a maximum of 3.
		int progress = 1;

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_UPLOAD_FAIL:
				progress = 1;
				// Drops failure reports that arrive after the user cancelled.
				if (isUploading) {
					setUploadFail();
				}
				break;

			case MSG_UPLOAD_PROGRESS:

				// For multi-item uploads the dialog maximum is the item count, so each message
				// advances by one item.
				mUploadProgressDialog.setProgress(progress++);

				break;
			case MSG_DEL_PROGRESS:
				mProgressDialog.setProgress(progress++);
				break;
			case MSG_DEL_FAIL:
				ToastUtil.showShort(getString(R.string.master_del_fail));
				exitSelectMode();
				if (mProgressDialog != null) {
					mProgressDialog.dismiss2();
				}
				progress = 1;
				break;
			case MSG_DEL_SUCCESS:
				ToastUtil.showShort(getString(R.string.master_del_success));
				exitSelectMode();

				if (mProgressDialog != null) {
					mProgressDialog.dismiss2();
				}
				progress = 1;
				// If the delete emptied the grid, hide Edit and show the empty view.
				if (mCameraMasterList.isEmpty()) {
					getRightView().setVisibility(View.GONE);
					showEmptyView(R.id.empty_view, true);
				}
				break;
			case MSG_UPLOAD_SUCCESS:
				progress = 1;
				isUploading = false;
				ToastUtil
						.showShort(getString(R.string.master_upload_success));
				mUploadProgressDialog.dismiss2();
				// The queue is cleared before the refresh, so the fetch it triggers finds nothing
				// to upload and returns without starting another upload.
				GlobalParams.canUploadMasterList.clear();

				// 重新刷新上传下来的列表
				startRefresh();
				break;

			default:
				break;
			}

		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera_masterlearn);
		initActionBar();
		initActionBarFunction();
		initUI();
		initAnim();
	}

	@Override
	protected void onStart() {
		super.onStart();
		resetNormalSystemUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only fetch when nothing is loaded, so coming back from another screen keeps the current
		// grid.
		if (mCameraMasterList.isEmpty()) {
			getData();
		}
	}

	private void getData() {
		// Continues only if the camera is reachable over BLE or Wi-Fi and phone Wi-Fi is on.
		if ((BleManager.getInstance().isCameraConnected() || YiWifiManager
				.getInstance().isCameraConnected())
				&& YiWifiManager.getInstance().isWifiEnabled()) {
			// BLE only: ask the camera to open its access point and join it; the loading dialog is
			// made once, and cancelling it drops the listener and closes the screen.
			if (!YiWifiManager.getInstance().isCameraConnected()) {
				BleManager.getInstance().openWifiAp();
				YiWifiManager.getInstance().addListener(mWifiListener);
				YiWifiManager.getInstance().connectCameraWifi();
				if (mLoadingDialog == null) {
					mLoadingDialog = showLoadingDialog(false);
					mLoadingDialog
							.setDismissListener(new LoadingDialog.OnDismissListener() {
								@Override
								public void onDissmiss() {
								}

								@Override
								public void onCancel() {
									YiWifiManager.getInstance().removeListener(
											mWifiListener);
									finish();
								}
							});
				}
			} else {
				// Already on camera Wi-Fi: hide the retry view, show Edit and fetch right away.
				showRetryView(R.id.empty_view, false);
				getRightView().setVisibility(View.VISIBLE);
				startRefresh();
			}
		} else {
			// No link at all: show retry, hide Edit and turn pull-to-refresh off.
			showRetryView(R.id.empty_view, true);
			getRightView().setVisibility(View.GONE);
			mSwipeRefreshLayout.setEnabled(false);
		}
	}

	/**
	 * Loads the slide animations used when entering and leaving select mode.
	 */
	private void initAnim() {
		bottomInAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.anim_bottom_in);
		bottomOutAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.anim_bottom_out);
		topInAnim = AnimationUtils.loadAnimation(CameraMasterLearnActivity2.this,
				R.anim.anim_top_in);
		topOutAnim = AnimationUtils.loadAnimation(CameraMasterLearnActivity2.this,
				R.anim.anim_top_out);
	}

	private void initActionBar() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setCustomView(R.layout.action_bar_layout_edit_parent);
		}
		getLeftView().setBackgroundResource(R.drawable.nav_back);
		getLeftView().setOnClickListener(clickListener);

		getCenterView().setText(R.string.master_camera_template);

		getRightView().setText(R.string.album_edit);
		getRightView().setOnClickListener(clickListener);
		getRightView().setVisibility(View.GONE);
	}

	/**
	 * Must run after initActionBar, which installs the custom view these lookups search; without
	 * an action bar these view fields stay null.
	 */
	private void initActionBarFunction() {
		ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			originalActionBar = actionBar.getCustomView().findViewById(
					R.id.actionbar_edit);
			selectActionBar = actionBar.getCustomView().findViewById(
					R.id.action_bar_album_selected);

			selectActionBar.findViewById(R.id.left_tv).setOnClickListener(
					clickListener);
			mSelectAllTV = (TextView) selectActionBar
					.findViewById(R.id.right_tv);
			mSelectAllTV.setOnClickListener(clickListener);

			mCountTV = (TextView) selectActionBar.findViewById(R.id.title_tv);
		}
	}

	private void showSelectActionBar() {
		// Only acts when hidden; the normal bar is hidden at animation end so the select bar
		// slides in over it rather than over a blank space.
		if (selectActionBar.getVisibility() == View.GONE) {
			selectActionBar.setVisibility(View.VISIBLE);

			topInAnim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {

				}

				@Override
				public void onAnimationRepeat(Animation animation) {

				}

				@Override
				public void onAnimationEnd(Animation animation) {
					originalActionBar.setVisibility(View.INVISIBLE);
				}
			});

			selectActionBar.startAnimation(topInAnim);
		}
	}

	private void hideSelectActionBar() {
		// Also resets the select-all label so the next entry into select mode starts at "select
		// all".
		if (selectActionBar.getVisibility() == View.VISIBLE) {
			selectActionBar.setVisibility(View.GONE);
			selectActionBar.startAnimation(topOutAnim);

			originalActionBar.setVisibility(View.VISIBLE);
			mSelectAllTV.setSelected(false);
			mSelectAllTV.setText(R.string.album_select_all);
		}
	}

	private void initUI() {
		mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
		mSwipeRefreshLayout.setColorSchemeResources(
				android.R.color.holo_blue_light,
				android.R.color.holo_red_light,
				android.R.color.holo_orange_light,
				android.R.color.holo_green_light);
		mRefreshListener = new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Pull is disabled for the duration of the fetch; stopRefresh enables it again.
				mSwipeRefreshLayout.setEnabled(false);
				// BLE link, Wi-Fi on and not yet on camera Wi-Fi leads to the connect path; every
				// other case fetches directly and relies on setConnectFail when the camera cannot
				// be reached.
				if ((BleManager.getInstance().isCameraConnected() && YiWifiManager
						.getInstance().isWifiEnabled())
						&& !YiWifiManager.getInstance().isCameraConnected()) {
					BleManager.getInstance().openWifiAp();
					YiWifiManager.getInstance().addListener(mWifiListener);
					YiWifiManager.getInstance().connectCameraWifi();
				} else {
					getCameraMasterLearn();
				}
			}
		};
		mSwipeRefreshLayout.setOnRefreshListener(mRefreshListener);
		RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		mRecyclerView.setLayoutManager(new GridLayoutManager(mContext,
				3));
		// Divider set up for the same three columns as the layout manager.
		mRecyclerView.addItemDecoration(new GridDividerItemDecoration(mContext,
				3, DisplayUtil.dpToPx(1.5f),
				R.color.transparent, false));
		mAdapter = new FlexibleAdapter<>(mCameraMasterList, this);
		mRecyclerView.setAdapter(mAdapter);
		mRecyclerView
				.addOnScrollListener(new RecyclerView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(RecyclerView recyclerView,
							int newState) {
						super.onScrollStateChanged(recyclerView, newState);
						if (mAdapter != null) {
							// Item animations run only while the list is idle; NEEDANIM is static,
							// so it applies to every item at once.
							CameraMasterLearnItem.NEEDANIM = (newState == RecyclerView.SCROLL_STATE_IDLE);
						}
					}
				});

		mToolRL = findViewById(R.id.tool_rl);
		findViewById(R.id.del_tv).setOnClickListener(clickListener);
	}

	/**
	 * 从camera获取 cameraMasterLearn
	 */
	private void getCameraMasterLearn() {
		mCameraHttpApi
				.getCameraMasterLearn(new ObjectCallback<List<Map<String, String>>>() {
					@Override
					public void onSuccess(List<Map<String, String>> response) {
						// A non-empty response replaces the grid; an empty one leaves
						// mCameraMasterList as it was and only hides Edit and shows the empty
						// view.
						if (!response.isEmpty()) {
							prepareData(response);
							mAdapter.notifyDataSetChanged();
							getRightView().setVisibility(View.VISIBLE);
						} else {
							getRightView().setVisibility(View.GONE);
						}
						showEmptyView(R.id.empty_view, response.isEmpty());

						stopRefresh();
						hideLoadingDialog();

						// With no user logged in nothing can be uploaded: warn only if something
						// was queued, then drop the queue.
						if (GlobalParams.user == null) {
							if (GlobalParams.canUploadMasterList != null
									&& !GlobalParams.canUploadMasterList.isEmpty()) {
								ToastUtil
										.showLong(R.string.master_upload_fail_login);
							}

							GlobalParams.canUploadMasterList = null;

						} else {
							if (GlobalParams.canUploadMasterList == null
									|| GlobalParams.canUploadMasterList
											.isEmpty()) {
								return;
							} else {

								// Size before filtering tells whether compreMasterLearn removed
								// anything; e.g. 3 queued with 1 already on the camera leaves 2,
								// so the "already exist" toast shows and 2 are uploaded, while all
								// 3 present empties the queue and the plural "no need" toast
								// shows.
								int size = GlobalParams.canUploadMasterList
										.size();

								compreMasterLearn(response);

								if (GlobalParams.canUploadMasterList.isEmpty()) {
									String txt = size > 1 ? getString(R.string.master_no_need_to_upload)
											: getString(R.string.master_no_need_to_upload2);
									ToastUtil.showShort(txt);
								} else if (size != GlobalParams.canUploadMasterList
										.size()) {
									ToastUtil
											.showShort(getString(R.string.master_clear_exist_masterlearn));
								}

								// uploadMasterLearn returns immediately when filtering emptied the
								// queue.
								uploadMasterLearn();
							}
						}
					}

					@Override
					public void onFailure(int code, String errMsg) {
						setConnectFail();
					}

					@Override
					public void onError(Exception e) {
						setConnectFail();
					}

				});
	}

	/**
	 * Clearing the list makes the next onResume fetch again; pull-to-refresh stays on only while
	 * the camera Wi-Fi is still connected.
	 */
	private void setConnectFail() {
		stopRefresh();
		hideLoadingDialog();
		mCameraMasterList.clear();
		mAdapter.notifyDataSetChanged();
		showRetryView(R.id.empty_view, true);
		getRightView().setVisibility(View.GONE);
		if (YiWifiManager.getInstance().isCameraConnected()) {
			mSwipeRefreshLayout.setEnabled(true);
		} else {
			mSwipeRefreshLayout.setEnabled(false);
		}
	}

	/**
	 * 处理数据
	 */
	private void prepareData(List<Map<String, String>> response) {
		// Each response map becomes one grid item, in response order.
		mCameraMasterList.clear();
		for (Map<String, String> map : response) {
			mCameraMasterList.add(new CameraMasterLearnItem(map));
		}

	}

	/**
	 * onItemClick
	 * 
	 * @param position
	 * @return
	 */
	@Override
	public boolean onItemClick(int position) {
		// Mode 2 is the select mode set by enterSelectMode; outside it a tap changes nothing but
		// the title, and the click is always reported as handled.
		if (mAdapter.getMode() == 2) {
			mAdapter.toggleSelection(position);
			mAdapter.notifyItemChanged(position);
			setSelectAllText();
		}
		setTitleText();
		return true;
	}

	@Override
	public void onItemLongClick(int position) {
		// A long press outside select mode enters it with the pressed item already selected.
		if (mAdapter.getMode() != 2) {
			enterSelectMode(position);
		} else {
			mAdapter.toggleSelection(position);
			mAdapter.notifyItemChanged(position);
			setSelectAllText();
		}
		setTitleText();
	}

	/**
	 * set right and center title
	 */
	private void setTitleText() {
		if (mAdapter.getMode() != 2) {
			mCountTV.setText(R.string.master_camera_template);
		} else {
			int count = mAdapter.getSelectedItemCount();
			mCountTV.setText(getString(R.string.album_selected_count_title,
					count));
		}
	}

	private void setSelectAllText() {
		// Label flips to "unselect all" only when every item is selected, e.g. 5 of 5; 4 of 5
		// keeps "select all".
		if (mAdapter.getSelectedItemCount() == mAdapter.getItemCount()) {
			mSelectAllTV.setText(R.string.album_unselect_all);
		} else {
			mSelectAllTV.setText(R.string.album_select_all);
		}
	}

	/**
	 * enter select mode
	 * 
	 * @param position
	 */
	private void enterSelectMode(int position) {
		// The full refresh lets every item redraw for select mode, and pull-to-refresh is disabled
		// so the list cannot be reloaded under an active selection.
		mAdapter.setMode(2);
		if (position != -1) {
			mAdapter.toggleSelection(position);
		}
		mAdapter.notifyDataSetChanged();
		mToolRL.setVisibility(View.VISIBLE);
		mToolRL.startAnimation(bottomInAnim);
		showSelectActionBar();
		mSwipeRefreshLayout.setEnabled(false);
	}

	private void exitSelectMode() {
		// Mode 0 is the normal browsing mode that exitSelectMode returns to.
		mAdapter.setMode(0);
		mAdapter.notifyDataSetChanged();
		mAdapter.clearSelection();
		setTitleText();
		mToolRL.setVisibility(View.GONE);
		mToolRL.startAnimation(bottomOutAnim);
		hideSelectActionBar();
		mSwipeRefreshLayout.setEnabled(true);
	}

	private void startRefresh() {
		// setRefreshing is posted so it runs after the layout is ready, and since setting it from
		// code does not fire the listener, onRefresh is called directly to do the fetch.
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(true);
			}
		});
		mRefreshListener.onRefresh();
	}

	/**
	 * 下拉刷新停止
	 */
	private void stopRefresh() {
		// Re-enables pull-to-refresh that onRefresh turned off before the spinner is hidden.
		mSwipeRefreshLayout.setEnabled(true);
		mSwipeRefreshLayout.post(new Runnable() {
			@Override
			public void run() {
				mSwipeRefreshLayout.setRefreshing(false);
			}
		});
	}

	@Override
	public void onBackPressed() {
		// In select mode the first back clears the selection, the next one leaves select mode, and
		// only outside it does back close the screen.
		if (mAdapter.getMode() == 2) {
			if (mAdapter.getSelectedItemCount() > 0) {
				mAdapter.clearSelection();
				setTitleText();
				setSelectAllText();
			} else {
				exitSelectMode();
			}
		} else {
			super.onBackPressed();
		}
	}

	private void showConfirmDialog() {
		// The title warns when the selection includes locked items, which will be skipped.
		String title=getProtectedMasterLearn().size()>0? getString(R.string.master_delete_warning):getString(R.string.master_delete_without_warning);
		DeleteConfirmDialog.getInstance(mFragmentManager)
				.setTitleText(title)
				.setPositiveListener(
						new DeleteConfirmDialog.PositiveListener() {

							@Override
							public void onClick(DeleteConfirmDialog confirmDialog) {
								confirmDialog.dismiss();
								// Maximum is the number actually deleted: selected minus locked,
								// e.g. 5 selected with 2 locked gives 3.
								showDelProgressDialog(
										getString(R.string.master_learn_deleting),
										mAdapter.getSelectedItemCount()-getProtectedMasterLearn().size());
								delCameraMasterLearn();

								
							}
						})
				.setNegativeListener(
						new DeleteConfirmDialog.NegativeListener() {

							@Override
							public void onClick(DeleteConfirmDialog confirmDialog) {
								confirmDialog.dismiss();
							}
						}).show();
		

	}

	/**
	 * 显示进度dialog
	 * 
	 * @param titleText
	 * @param maxProgress
	 */
	private void showDelProgressDialog(String titleText, int maxProgress) {
		mProgressDialog = ProgressDialog.getInstance(mFragmentManager);
		mProgressDialog.setTitleText(titleText);
		mProgressDialog.setCancelableOnTouchOutside(false);
		mProgressDialog.setMaxProgress(maxProgress);
		mProgressDialog.show2();
	}

	private void delCameraMasterLearn() {
		AsyncRunner.execute(new Runnable() {
			@Override
			public void run() {
				// Selected unlocked items are gathered before any removal, because removals shift
				// the positions that getSelectedPositions refers to.
				List<CameraMasterLearnItem> cacheList = new ArrayList<CameraMasterLearnItem>(
						mAdapter.getSelectedItemCount());
				boolean b=false;
				List<CameraMasterLearnItem> protectedMasterLearns = getProtectedMasterLearn();
				for (int position : (List<Integer>) mAdapter.getSelectedPositions()) {
					final CameraMasterLearnItem item = mCameraMasterList.get(position);
					if(!protectedMasterLearns.contains(item)){
						cacheList.add(item);
					}
				}

				// Deletes run one after another with a blocking call; each success removes the
				// item on the UI thread and advances progress, and the first failure reports
				// MSG_DEL_FAIL and stops the loop.
				for (final CameraMasterLearnItem item : cacheList) {
					String path = item.getCameraMasterLearn().get("path");
					b= mCameraHttpApi.delCameraMasterLearnSync(path);
					if (!b) {
						mHandler.obtainMessage(MSG_DEL_FAIL).sendToTarget();
						break;
					} else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								mCameraMasterList.remove(item);
								mAdapter.notifyDataSetChanged();
							}
						});
						mHandler.obtainMessage(MSG_DEL_PROGRESS).sendToTarget();
					}

				}
				// Success is reported only when the loop finished without a failed delete.
				if(b){
					mHandler.obtainMessage(MSG_DEL_SUCCESS).sendToTarget();
				}
			}
		});
	}

	private void uploadMasterLearn() {
		// More than one queued item uses a background loop with per-item progress; exactly one
		// uses the async call with percent progress.
		if (GlobalParams.canUploadMasterList == null
				|| GlobalParams.canUploadMasterList.isEmpty()) {
			return;
		}
		isUploading = true;
		showUploadProgressDialog();
		if (GlobalParams.canUploadMasterList.size() > 1) {
			AsyncRunner.execute(new Runnable() {
				@Override
				public void run() {
					doUploadMultiMasterLearn();
				}
			});
		} else if (GlobalParams.canUploadMasterList.size() == 1) {
			doUploadSingleMasterLearn();
		}
	}

	private void showUploadProgressDialog() {
		mUploadProgressDialog = ProgressDialog.getInstance(mFragmentManager);
		mUploadProgressDialog.setCancelableOnTouchOutside(false);
		mUploadProgressDialog.setTitleText(getString(R.string.master_upload_local));
		// Maximum is the item count for a multi upload and 100 for a single one, matching how each
		// path reports progress.
		mUploadProgressDialog.setMaxProgress(GlobalParams.canUploadMasterList
				.size() > 1 ? GlobalParams.canUploadMasterList.size() : 100);

		mUploadProgressDialog.setDismissListener(new ProgressDialog.OnDismissListener() {

			@Override
			public void onDissmiss() {
			}

			@Override
			public void onCancel() {
				// Cancel clears the flag so the loop stops at its next check, aborts the request
				// in flight and drops the rest of the queue.
				if (isUploading) {
					isUploading = false;
					if(mUploadProgressDialog!=null){
						mUploadProgressDialog.dismiss2();
					}
					mCameraHttpApi.cancelRequest();
					ToastUtil
							.showShort(getString(R.string.master_upload_cancel));
					GlobalParams.canUploadMasterList.clear();
				}
			}
		});
		mUploadProgressDialog.show2();
	}

	private void doUploadMultiMasterLearn() {
		// Walks from the end so removing the current item does not shift the indices still to be
		// visited.
		for (int i = GlobalParams.canUploadMasterList.size() - 1; i >= 0; i--) {
			if (!isUploading) {
				break;
			}
			final MyMasterLearnItem item = GlobalParams.canUploadMasterList
					.get(i);
			Map<String, Object> map = item.getmMasterLearn();
			// String.valueOf turns a missing value into the text "null" instead of throwing.
			String fileName = String.valueOf(map.get("downFileName"));
			String path = String.valueOf(map.get("master_learn_file"));
			try {
				// The file path is the stored value with its first six characters dropped.
				Map<?, ?> responseMap = mCameraHttpApi
						.uploadMasterLearnSync(
								new File(path.substring(6)),
								fileName);
				// The "code" value in the response is parsed from a string; 200 or 1512 counts as
				// uploaded and removes the item from the queue, any other code or any exception
				// reports failure and ends the loop.
				int code = Integer.valueOf((String) responseMap.get("code"));
				if (code == 200
						|| code == 1512) {
					GlobalParams.canUploadMasterList.remove(item);
					mHandler.obtainMessage(MSG_UPLOAD_PROGRESS)
							.sendToTarget();
				} else {
					mHandler.obtainMessage(MSG_UPLOAD_FAIL).sendToTarget();
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(MSG_UPLOAD_FAIL).sendToTarget();
				return;
			}

		}
		// The success message is skipped when the user cancelled during the loop.
		if (isUploading) {
			mHandler.obtainMessage(MSG_UPLOAD_SUCCESS).sendToTarget();
		}
	}

	/**
	 * Marks the upload as over and closes the dialog after a failure report reaches the handler.
	 */
	private void setUploadFail() {
		isUploading = false;
		ToastUtil.showShort(getString(R.string.master_upload_fail));
		mUploadProgressDialog.dismiss2();
	}

	private void doUploadSingleMasterLearn() {

		if (GlobalParams.canUploadMasterList == null
				|| GlobalParams.canUploadMasterList.isEmpty()) {
			return;
		}

		final MyMasterLearnItem item = GlobalParams.canUploadMasterList.get(0);
		Map<String, Object> map = item.getmMasterLearn();
		String fileName = String.valueOf(map.get("downFileName"));
		String path = String.valueOf(map.get("master_learn_file"));
		// The stored path must be longer than six characters and, with those removed, name an
		// existing file; otherwise the upload ends with a toast before anything is sent.
		if (TextUtils.isEmpty(path) || path.length() <= 6
				|| !FileUtils.isFile(path.substring(6))) {
			ToastUtil
					.showShort(getString(R.string.masterlearn_not_exist));
			isUploading = false;
			mUploadProgressDialog.dismiss2();
			return;
		}
		mCameraHttpApi.uploadMasterLearn(new File(
				path.substring(6)), fileName,
				new JsonCallback() {
					@Override
					public void onSuccess(String response) {
						mHandler.obtainMessage(MSG_UPLOAD_SUCCESS)
								.sendToTarget();
					}

					@Override
					public void onFailure(int code, String errMsg) {

						// Failure code 1512 is handled as a success, the same as in the multi-item
						// path.
						if (code == 1512) {
							mHandler.obtainMessage(MSG_UPLOAD_SUCCESS)
									.sendToTarget();
						} else {
							mHandler.obtainMessage(MSG_UPLOAD_FAIL)
									.sendToTarget();
						}
					}

					@Override
					public void onError(Exception e) {
						mHandler.obtainMessage(MSG_UPLOAD_FAIL).sendToTarget();
					}

					@Override
					public void inProgress(float progress) {
						super.inProgress(progress);
						// Progress fraction is scaled onto the 0 to 100 maximum, e.g. 0.42 becomes
						// 42.
						mUploadProgressDialog
								.setProgress((int) (100 * progress));
					}

				});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops listening for Wi-Fi events, leaves camera Wi-Fi, aborts any request and discards
		// the pending upload queue.
		YiWifiManager.getInstance().removeListener(mWifiListener);
		YiWifiManager.getInstance().disconnectCameraWifi();
		mCameraHttpApi.cancelRequest();
		GlobalParams.canUploadMasterList = null;
	}

	/**
	 * Returns the selected items whose isLock value equals the string "true"; any other value or a
	 * missing key counts as unlocked, and the order follows the selected positions.
	 */
	private List<CameraMasterLearnItem> getProtectedMasterLearn(){
		List<CameraMasterLearnItem> cacheList = new ArrayList<CameraMasterLearnItem>(9);
		
		List<Integer> positions = mAdapter.getSelectedPositions();
		for (int position : positions) {
			CameraMasterLearnItem cameraMasterLearnItem = mCameraMasterList.get(position);
			if("true".equals(cameraMasterLearnItem.getCameraMasterLearn().get("isLock"))){
				cacheList.add(cameraMasterLearnItem);
			}
		}
		
		return cacheList;
	}
	
	/**
	 * 需要上传的masterlearn 包含在camera中
	 *
	 * @param response
	 */
	private void compreMasterLearn(List<Map<String, String>> response) {
		// Removes from the upload queue each entry the camera already holds, along with the
		// matched response entry; both loops run backwards so removals skip nothing, and the grid
		// is unaffected because prepareData already built its own items.
		for (int i = GlobalParams.canUploadMasterList.size() - 1; i >= 0; i--) {
			String masterFileName = String.valueOf(
					GlobalParams.canUploadMasterList.get(i).getmMasterLearn()
							.get("downFileName")).toUpperCase();

			for (int j = response.size() - 1; j >= 0; j--) {
				Map<String, String> m = response.get(j);
				// Camera names are taken from the path starting at character 15 and compared with
				// the uppercased queued file name.
				String name = m.get("path").substring(15);
				if (masterFileName.equals(name)) {
					// must same
					response.remove(m);
					GlobalParams.canUploadMasterList.remove(i);
					break;
				} else if (masterFileName.substring(1).equals(name.substring(1))) {
					if (Integer.valueOf(masterFileName.substring(0, 1)) <= Integer
							.valueOf(name.substring(0, 1))) {
						response.remove(m);
						GlobalParams.canUploadMasterList.remove(i);
						break;
					}
				}
			}
		}
	}
}
