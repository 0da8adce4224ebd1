/*
 * Runs the filter picker panel: start inflates a horizontal list of six entries into the
 * container. Tapping entry 0 toggles one-key beautify, and tapping entries 1 to 5 opens an
 * effectadjust panel. That panel calls back through mefl, which builds a FilterUnit from the
 * slider value and runs it on PicUtil's current edit bitmap: through previewProcessor for live
 * previews, or through processor for saves. Both processors end up in processListener, which
 * either refreshes the GPUView or hands the bitmap to the FilterListener's onSave, depending on
 * the shared issave flag. start must run first, because it sets the views and creates both
 * processors.
 */
package com.pd.picedit;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pd.R;
import com.pd.activity.LocalPicEditActivity;
import com.pd.adapter.BaseRecyclerAdapter;
import com.pd.util.PicUtil;
import com.priberex.common.util.YLinearLayoutManager;

import java.util.ArrayList;
import java.util.List;

//滤镜特效管理类：
public class PicEffect implements View.OnClickListener
{

	/**
	 * One icon and label per entry, indexed by list position; nameList holds matching names in the
	 * same order.
	 */
	private List<Pair<Integer, String>> filterList = new ArrayList<>();
	private List<String> nameList = new ArrayList<String>();

	private FilterListener mListener;
	private PicUtil gcapp;
	private RecyclerView mRecyclerView;

	private View mView;

	private Bitmap filtedBitmap;// 执行后的结果

	private GPUView ivImage;// 效果变化view
	private Bitmap sourceBitmap;// 传入的原始bitmap

	private RelativeLayout rlProgress;

	/**
	 * The adapter compares this value with each position it binds to decide which entry is
	 * highlighted.
	 */
	private int selectedPosition = -1;// 存储选中滤镜位置 -1 表示未选中

	private Activity mActivity;
	private ShiftActivity shift;

	private PicEditUnit selectedUnit;

	private PicEditProcessor processor;

	private PicEditProcessor previewProcessor;

	private ViewGroup vg_cur, vg_pre, mvg, mContentView;

	private effectadjust fadjust;

	private EffectListener mefl;

	private ArrayList<Bitmap> ary_bitmap;

	/**
	 * Holds 0 or 1 and flips on each tap on entry 0, deciding whether that tap beautifies or sends
	 * back beaucpy.
	 */
	private int beauflag;

	private Bitmap beaucpy;

	private Bitmap bmpsmall;

	/**
	 * Position of the last tapped filter entry (1 to 5). onProcess needs it because that callback
	 * receives only a progress value.
	 */
	private int postion;

	private Bitmap beaupre;

	public static PicEffect of(Bitmap bitmap)
	{
		return new PicEffect(bitmap);
	}

	private PicEffect(Bitmap bitmap)
	{
		sourceBitmap = bitmap;
	}

	public PicEffect setListener(FilterListener l)
	{
		this.mListener = l;
		return this;
	}

	/**
	 * Replaces everything in the container with the panel and resets PicUtil's selection to -1.
	 * The activity must be a LocalPicEditActivity, or the cast throws. Neither processor keeps
	 * history, because both are initialized with false.
	 */
	public void start(Activity activity, ViewGroup container,
			GPUView iv, RelativeLayout rlProgress, ViewGroup vg_pre,
			ViewGroup vg_cur, ViewGroup mvg)
	{
		this.mActivity = activity;
		this.mContentView = container;
		this.ivImage = iv;
		this.rlProgress = rlProgress;
		this.vg_cur = vg_cur;
		this.vg_pre = vg_pre;
		this.mvg = mvg;
		this.beauflag = 0;
		mView = LayoutInflater.from(mActivity).inflate(
				R.layout.view_paster_bottom, null);

		container.removeAllViews();
		container.addView(mView, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		gcapp = ((LocalPicEditActivity) activity).getApp();
		gcapp.setOpsel(-1);
		init();

		processor = PicEditProcessor.newInstance().init(processListener, false);
		previewProcessor = PicEditProcessor.newInstance().init(previewListener, false);

	}

	private void init()
	{
		mRecyclerView = (RecyclerView) mView.findViewById(R.id.rvPaster);

		LinearLayoutManager ymanager = new YLinearLayoutManager(mActivity);
		// 0 is LinearLayoutManager.HORIZONTAL, so the entries scroll sideways.
		ymanager.setOrientation(0);
		mRecyclerView.setLayoutManager(ymanager);

		initFilterArray();
		postion = -1;
		mefl = new EffectListener()
		{// 滤镜效果回调函数

			public void onCancel()
			{// 效果界面取消函数

				mListener.onCancel();// 效果界面跳转出去，同时取消效果
				resetView();
			}

			// Each slider change builds a new FilterUnit for postion and runs it on gcapp's edit
			// bitmap rather than on the last preview result, so successive slider values do not
			// compound.
			public void onProcess(int progress)
			{
				// 滤镜效果调节，返回更新的图片
				FilterUnit unit = new FilterUnit(postion, filterList,
						mActivity.getBaseContext());
				unit.setparam1(progress);
				selectedUnit = unit;
				// issave decides what processListener does on success: false only refreshes the
				// preview, true passes the result to mListener.onSave. Previews run on their own
				// processor, so one still running when a save is asked for is not taken as it.
				issave = false;
				previewProcessor.doProcess(gcapp.getBmpedit(), selectedUnit);// 处理结果通过previewListener返回
			}

			// Uses the position passed in rather than postion; the result reaches mListener.onSave
			// through processListener.
			public void onSave(int position, int progress)
			{
				// 滤镜效果保存并跳转页面

				resetView();

				FilterUnit unit = new FilterUnit(position, filterList,
						mActivity.getBaseContext());

				unit.setparam1(progress);
				selectedUnit = unit;
				issave = true;
				processor.doProcess(gcapp.getBmpedit(), selectedUnit);
			}

			// A null bitmap only clears the highlight and is not passed on.
			public void onSaveBmp(Bitmap bmp)
			{

				resetView();// 恢复设置
				if (bmp != null)
				{
					mListener.onSave(bmp, null);
				}

			}
		};

		final FilterAdapter adapter = new FilterAdapter(filterList,
				ary_bitmap);
		adapter.setItemClickListener(new BaseRecyclerAdapter.OnItemClickListener()
		{
			public void onItemClick(View view, int position)
			{
				// 判断加载框显示时，不做任何点击处理
				if (rlProgress.getVisibility() == View.VISIBLE)
					return;

				selectedPosition = position; // 记录选中的位置
				vg_cur.removeAllViews();// 移除所有的子view
				vg_cur.setVisibility(View.GONE);// 隐藏vg_cur
				vg_pre.setVisibility(View.VISIBLE);// 显示vg_pre

				// 处理一键美化等
				Bitmap bmpedits = gcapp.getBmpedit();
				// A tap when no edit bitmap is available stops here, after the panels have already
				// been switched.
				if (bmpedits == null)
					return;

				if (position == 0)
				{// 一键美化

					// On the first tap issave is true, so the beautified result goes straight to
					// mListener.onSave; the second tap sends the saved copy through onSave without
					// any processing.
					if (beauflag == 0)
					{// 首次点击：保存副本并执行一键美化
						beauflag = 1;
						issave = true;
						beaucpy = bmpedits.copy(bmpedits.getConfig(), true);
						processor.doProcess(bmpedits, new BeautifyUnit());
					} else
					{// 再次点击：恢复美化前的副本
						beauflag = 0;
						mListener.onSave(beaucpy, null);
					}

					// These steps run on every tap on entry 0, without waiting for the background
					// beautify to finish.
					gcapp.setOneKeyBeautified();

					gcapp.setOpsel(-1);
					mvg.findViewById(R.id.back).setVisibility(View.VISIBLE);
					mvg.findViewById(R.id.tvSave).setVisibility(
							gcapp.isEdited() ? View.VISIBLE : View.INVISIBLE);

					((TextView) mvg.findViewById(R.id.tvshow)).setText("");

				} else if (position > 0 && position <= 5)
				{// 滤镜
					if (gcapp.getOpsel() != 1)
						gcapp.setOpsel(1);

					postion = position;
					// A fresh effectadjust is created for each tap and wired to mefl, so its
					// slider and save callbacks come back to this class.
					fadjust = new effectadjust();
					fadjust.setEffectListener(mefl);
					fadjust.start(mActivity, vg_cur, vg_pre, ivImage, bmpedits,
							mListener, position, mvg);
				}

				adapter.notifyDataSetChanged();// 更新recycleview，通知数据适配器
			}

		});
		mRecyclerView.setAdapter(adapter);

	}

	/**
	 * Clears the highlight and rebinds every entry.
	 */
	private void resetView()
	{
		selectedPosition = -1;
		mRecyclerView.getAdapter().notifyDataSetChanged();
	}

	private void initFilterArray()
	{
		// The order here fixes each entry's position: 0 is one-key beautify, and 1 to 5 are the
		// filters that the click handler passes to effectadjust.
		filterList.add(new Pair<Integer, String>(R.drawable.edit_auto,
				(mActivity.getString(R.string.pic_edit_filter_onekeybeauty))));
		nameList.add("一键美化");
		filterList.add(new Pair<Integer, String>(R.drawable.edit_hdr,
				(mActivity.getString(R.string.pic_edit_filter_hdr))));
		nameList.add("HDR");
		filterList.add(new Pair<Integer, String>(R.drawable.edit_beauty,
				(mActivity.getString(R.string.pic_edit_filter_beautify))));
		nameList.add("beauty");
		filterList.add(new Pair<Integer, String>(R.drawable.edit_planet_alpha,
				(mActivity.getString(R.string.pic_edit_filter_star_a))));
		nameList.add("Tiny Planet");
		filterList.add(new Pair<Integer, String>(R.drawable.edit_planet_beta,
				(mActivity.getString(R.string.pic_edit_filter_star_b))));
		nameList.add("Half Planet");
		filterList.add(new Pair<Integer, String>(R.drawable.edit_planet,
				(mActivity.getString(R.string.pic_edit_filter_spin))));
		nameList.add("Spiral Galaxy");
	}

	/**
	 * Read by processListener and by cancel. It is set true by onSave and by the first beautify
	 * tap, and false by onProcess.
	 */
	private boolean issave = false;

	/**
	 * Hands preview results to processListener while no save is asked for, and drops those that
	 * come in after, so neither the save nor the image shown takes an older slider value.
	 */
	private PicEditProcessor.ProcessListener previewListener = new PicEditProcessor.ProcessListener()
	{
		@Override
		public void onSuccess(Bitmap bitmap)
		{
			if (!issave)
			{
				processListener.onSuccess(bitmap);
			}
		}

		@Override
		public void onFail()
		{
			processListener.onFail();
		}

		@Override
		public void onStartProcess()
		{
			processListener.onStartProcess();
		}

		@Override
		public void doNothing()
		{

		}
	};

	private PicEditProcessor.ProcessListener processListener = new PicEditProcessor.ProcessListener()
	{
		@Override
		public void onSuccess(Bitmap bitmap)
		{
			// Keeps the newest result so refreshImageView and onSaveClicked can use it.
			if (bitmap != null && bitmap != filtedBitmap)
			{
				filtedBitmap = bitmap;
			}

			// Progress is hidden on both paths here, and also in onFail.
			if (issave)
			{
				mListener.onSave(bitmap, null);

			} else
			{
				refreshImageView();
			}
			hideProgress();
		}

		@Override
		public void onFail()
		{
			hideProgress();
		}

		@Override
		public void onStartProcess()
		{
			showProgress();
		}

		@Override
		public void doNothing()
		{

		}
	};

	private void refreshImageView()
	{
		if (filtedBitmap != null)
			ivImage.setImage(filtedBitmap);
	}

	/**
	 * True only for positions 1 through 5, the filter entries; -1 and 0 give false.
	 */
	private boolean useFilterdBitmap(int position)
	{
		return position > 0 && position < filterList.size();
	}

	@Override
	public void onClick(View v)
	{
		int i = v.getId();
		if (i == R.id.ivCancel)
		{
			cancel();

		} else if (i == R.id.ivOk)
		{
			onSaveClicked();

		}
	}

	public void cancel()
	{
		mContentView.removeView(mView);

		mListener.onCancel();

		// After cancel the last preview result is recycled unless it was handed to onSave, and the field is cleared.
		if (filtedBitmap != null && !issave)
		{
			filtedBitmap.recycle();
		}
		filtedBitmap = null;
	}

	private void onSaveClicked()
	{
		// A selected filter that has a result is saved together with its unit; anything else,
		// including entry 0 or no result yet, is handled as a cancel.
		if (useFilterdBitmap(this.selectedPosition) && filtedBitmap != null)
		{
			mListener.onSave(filtedBitmap, selectedUnit);

			mContentView.removeView(mView);

			nameList.size();
			int selectedPosition = this.selectedPosition;
		} else
		{
			cancel();
		}
	}

	private void showProgress()
	{
		rlProgress.setVisibility(View.VISIBLE);
	}

	private void hideProgress()
	{
		rlProgress.setVisibility(View.GONE);
	}

	public interface FilterListener
	{

		void onCancel();

		void onSave(Bitmap inputBitmap, PicEditUnit unit);// 存储滤镜列表
	}

	public interface EffectListener
	{
		void onCancel();

		void onProcess(int progress);

		void onSave(int position, int progress);// 滤镜position，progress

		void onSaveBmp(Bitmap bmp);// bmp
	}

	public class FilterAdapter extends BaseRecyclerAdapter
	{
		private List<Pair<Integer, String>> filterList;
		private ArrayList<Bitmap> bitmaplist;

		public FilterAdapter(List filterList)
		{
			super(R.layout.view_common_recycler_item);
			this.filterList = filterList;
		}

		public FilterAdapter(List filterList, ArrayList<Bitmap> bitmaplist)
		{
			super(R.layout.view_common_recycler_item);
			this.filterList = filterList;
			this.bitmaplist = bitmaplist;
		}

		@Override
		public void onBindViewData(BaseRecyclerAdapter.ViewHolder holder, final int position)
		{
			int left = filterList.get(position).first;
			String description = filterList.get(position).second;

			holder.getTextView(R.id.effect_type_tv)
					.setCompoundDrawablesWithIntrinsicBounds(null,
							ContextCompat.getDrawable(mActivity, left), null,
							null);
			holder.getTextView(R.id.effect_type_tv).setText(description);

			if (selectedPosition == position)
			{
				holder.getTextView(R.id.effect_type_tv).setSelected(true);
			} else
			{
				holder.getTextView(R.id.effect_type_tv).setSelected(false);
			}

			// Entry 0 is highlighted only while beauflag is 1, so after a second tap sends back
			// the copy it is drawn unselected even though selectedPosition is 0.
			if (position == 0 && beauflag == 0)
			{
				holder.getTextView(R.id.effect_type_tv).setSelected(false);
			}
		}

		@Override
		public int getItemCount()
		{
			return filterList.size();
		}
	}
}
