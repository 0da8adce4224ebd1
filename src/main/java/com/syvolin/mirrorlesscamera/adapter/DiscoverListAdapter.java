/*
 * Shows discover entries in a RecyclerView, with room for one optional header view in front of the
 * data rows. Once a header is set, adapter position 0 is the header and every data row sits one
 * position later, so getItemCount adds one and binding subtracts one before reading the list. Each
 * data row gets a title, author, time, and read and comment counts. It then gets either one wide
 * image, a row of three small images, or no image, depending on which icon URLs the item has.
 * Image sizes are computed from the screen width on every bind.
 */
package com.syvolin.mirrorlesscamera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.pd.adapter.BaseRecyclerAdapter;
import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.bean.DiscoverListItemBean;
import com.syvolin.mirrorlesscamera.util.DisplayUtil;

import java.util.List;

public class DiscoverListAdapter extends BaseRecyclerAdapter{
    private static final int TYPE_HEADER = 0;  //说明是带有Header的
    private static final int TYPE_NORMAL = 1;   //说明是不带有header和footer的
    private List<DiscoverListItemBean> items;
    /**
     * When non-null it takes position 0, and every data row shifts down by one.
     */
    private View headerView;
    private Context context;

    public DiscoverListAdapter(List<DiscoverListItemBean> items,Context context) {
        // The base class gets the row layout id, but onCreateViewHolder below inflates the same
        // layout itself.
        super(R.layout.discover_list_item);
        this.items=items;
        this.context=context;
    }

    public void setHeaderView(View headerView) {
        this.headerView = headerView;
        // Tells the RecyclerView that a row appeared at the top. Items already shown move down
        // without a full refresh.
        notifyItemInserted(0);
    }

    @Override
    public int getItemViewType(int position) {
        // With no header, every position is a normal row, including position 0.
        if (null==headerView){
            return TYPE_NORMAL;
        }

       if (position==0){
           return TYPE_HEADER;
       } else {
           return TYPE_NORMAL;
       }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // With no header set, the viewType is not checked and every holder gets a freshly inflated
        // row.
        if (headerView == null) {
            View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_list_item, parent, false);
            ViewHolder vh = new ViewHolder(view1);
            return vh;
        }else if (viewType == TYPE_HEADER){
            // The header view is wrapped as it is, not inflated, so its holder shows the same view
            // object set by setHeaderView.
            return new ViewHolder(headerView);
        }
         View view1 = LayoutInflater.from(parent.getContext()).inflate(R.layout.discover_list_item, parent, false);
        ViewHolder vh = new ViewHolder(view1);
        return vh;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The position argument only decides whether this is the header. The data index comes from
        // the holder below.
        int type=getItemViewType(position);
        if (type==TYPE_HEADER)
            return;
        // Hands the base class the index into items, not the adapter position.
        super.onBindViewHolder(holder, toDataPosition(holder));


    }

    private int toDataPosition(RecyclerView.ViewHolder holder) {
        // Example: with a header, layout position 3 becomes data index 2. With no header it stays
        // 3, so row 0 of the list maps to item 0.
        int position = holder.getLayoutPosition();
        if (headerView != null)
            position--;
        return position;
    }

    @Override
    public void onBindViewData(ViewHolder holder, int position) {
        SimpleDraweeView imageView= (SimpleDraweeView) holder.getImageView(R.id.preview_large_sdv);
        SimpleDraweeView imageView_1= (SimpleDraweeView) holder.getImageView(R.id.preview_normal_sdv_1);
        SimpleDraweeView  imageView_2= (SimpleDraweeView) holder.getImageView(R.id.preview_normal_sdv_2);
        SimpleDraweeView imageView_3= (SimpleDraweeView) holder.getImageView(R.id.preview_normal_sdv_3);
        LinearLayout normalLayoutLl=holder.getLinearLayout(R.id.preview_normal_ll);
        // Three small images share the screen width less a 38 dp margin. For example, on a 1080 px
        // screen where 38 dp is 114 px, each is (1080 - 114) / 3 = 322 px wide.
        int normalWidth = (DisplayUtil.getScreenWidth()-DisplayUtil.dpToPx(38.0F))/3;
        // The height is 9/16 of the width, so 322 px wide gives 181 px tall after truncation.
        int normalHeight = (int) (normalWidth * .5625f);
        normalLayoutLl.getLayoutParams().height = normalHeight;
        // The wide image spans the screen less 26 dp at the same 9:16 ratio. On a 1080 px screen
        // where 26 dp is 78 px, that is (1002 × 0.5625) = 563 px.
        imageView.getLayoutParams().height=(int)((DisplayUtil.getScreenWidth()-DisplayUtil.dpToPx(26.0F))*0.5625f);
        // Four hierarchies are rebuilt on every bind, one per image view. Each has the same album
        // placeholder, center crop, 200 ms fade and 2 dp rounded corners.
        GenericDraweeHierarchy hierarchy = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                .setPlaceholderImage(R.drawable.album_place_holder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(200)
                .setRoundingParams(RoundingParams.fromCornersRadius((float) DisplayUtil.dpToPx(2.0F)))
                .build();
        GenericDraweeHierarchy hierarchy1 = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                .setRoundingParams(RoundingParams.fromCornersRadius((float) DisplayUtil.dpToPx(2.0F)))
                .setPlaceholderImage(R.drawable.album_place_holder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(200)
                .build();
        GenericDraweeHierarchy hierarchy2 = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                .setRoundingParams(RoundingParams.fromCornersRadius((float) DisplayUtil.dpToPx(2.0F)))
                .setPlaceholderImage(R.drawable.album_place_holder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(200)
                .build();
        GenericDraweeHierarchy hierarchy3 = GenericDraweeHierarchyBuilder.newInstance(context.getResources())
                .setRoundingParams(RoundingParams.fromCornersRadius((float) DisplayUtil.dpToPx(2.0F)))
                .setPlaceholderImage(R.drawable.album_place_holder)
                .setActualImageScaleType(ScalingUtils.ScaleType.CENTER_CROP)
                .setFadeDuration(200)
                .build();
        imageView.setHierarchy(hierarchy);
        imageView_1.setHierarchy(hierarchy1);
        imageView_2.setHierarchy(hierarchy2);
        imageView_3.setHierarchy(hierarchy3);
        ImageView videoIcon= holder.getImageView(R.id.video_icon_iv);
        View videoCover =holder.getView(R.id.video_cover);

        // Same view as normalLayoutLl above, fetched again by the same id.
        LinearLayout normalLayout = (LinearLayout) holder.getView(R.id.preview_normal_ll);
        // position is already the data index produced by toDataPosition, so the header offset must
        // not be applied again.
        DiscoverListItemBean item=items.get(position);
        TextView titleTv=holder.getTextView(R.id.discover_list_title_tv);
        titleTv.setText(item.title);

        TextView authorTv=holder.getTextView(R.id.discover_author_tv);
        authorTv.setText(item.createdByName);
        TextView createdTimeTv=holder.getTextView(R.id.discover_time_tv);
        createdTimeTv.setText(item.getCreatedTime());
        TextView readCntTv=holder.getTextView(R.id.discover_viewed_tv);
        // The read and comment count strings are built by the item with the context passed in, so
        // the item formats them itself.
        readCntTv.setText(item.getReadCnt(context));
        TextView commentCntTv=holder.getTextView(R.id.discover_subscribed_tv);
        commentCntTv.setText(item.getCommentCnt(context));
        // Only iconUrl1 set gives the wide image, with the video marker shown only when hasVideo
        // is 1. All three URLs give the three small images with no marker. Any other combination
        // hides the images and the marker.
        if (!TextUtils.isEmpty(item.iconUrl1) && TextUtils.isEmpty(item.iconUrl2)) {
            //显示wide imageview
            if(item.hasVideo == 1){
                videoIcon.setVisibility(View.VISIBLE);
                videoCover.setVisibility(View.VISIBLE);
            }else{
                videoIcon.setVisibility(View.GONE);
                videoCover.setVisibility(View.GONE);
            }
            imageView.setVisibility(View.VISIBLE);
            normalLayout.setVisibility(View.GONE);
            imageView.setImageURI(item.iconUrl1);
        } else if (!TextUtils.isEmpty(item.iconUrl1) && !TextUtils.isEmpty(item.iconUrl2) && !TextUtils.isEmpty(item.iconUrl3)) {
            // show the three normal image views
            imageView.setVisibility(View.GONE);
            // The video marker only belongs on the wide image, so it is hidden for the three-image
            // layout.
            videoIcon.setVisibility(View.GONE);
            videoCover.setVisibility(View.GONE);
            normalLayout.setVisibility(View.VISIBLE);
            imageView_1.setImageURI(item.iconUrl1);
            imageView_2.setImageURI(item.iconUrl2);
            imageView_3.setImageURI(item.iconUrl3);
        } else {
            // Covers an empty iconUrl1, and also a set iconUrl2 without iconUrl3. No image area is
            // shown.
            imageView.setVisibility(View.GONE);
            videoIcon.setVisibility(View.GONE);
            videoCover.setVisibility(View.GONE);
            normalLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Adds one row for the header when present. A null list gives zero rows even if a header
        // is set.
        if (items!=null)
            return headerView==null?items.size():items.size()+1;
        return 0;
    }
}
