/*
 * Shows album files in a four-column staggered grid grouped under date headers, and lets the user
 * select files. loadAlbumItems() fills items once in onCreate(), before the adapter is built from
 * it. Each file becomes an AlbumSelectItem, and all files of one day share a single
 * AlbumDateHeaderItem through headerByDate. The selection lives in the adapter: getAlbumsByPath()
 * holds chosen files keyed by originalPath, and getCheckedStates() holds header flags by position.
 * A long press enters select mode, after which taps toggle single files or whole date sections.
 */
package com.syvolin.mirrorlesscamera.activity;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;

import com.syvolin.mirrorlesscamera.R;
import com.syvolin.mirrorlesscamera.adapter.AlbumSelectionAdapter;
import com.syvolin.mirrorlesscamera.util.AlbumLoader;
import com.syvolin.mirrorlesscamera.util.DateUtils;
import com.syvolin.mirrorlesscamera.bean.AlbumFile;
import com.syvolin.mirrorlesscamera.view.AlbumSelectItem;
import com.syvolin.mirrorlesscamera.view.AlbumDateHeaderItem;

import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.flexibleadapter.items.IHeader;
import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class TestActivity2 extends BaseActivity implements FlexibleAdapter.OnItemClickListener,FlexibleAdapter.OnItemLongClickListener {
    private TextView selectAllView;
    private  AlbumSelectionAdapter albumAdapter;
    /**
     * Maps a yyyy/MM/dd key to its header so every file of that day reuses one header object; only
     * loadAlbumItems() fills it.
     */
    HashMap<String,AlbumDateHeaderItem> headerByDate=new HashMap<>();
    /**
     * The list handed to the adapter. The header loops read items.get(i+1) next to
     * albumAdapter.getItemViewType(i+1), so they assume both share one indexing.
     */
    private List<IFlexible> items=new ArrayList<>();

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test2);

        final RecyclerView rcv=(RecyclerView)findViewById(R.id.rcv);
        // Four spans, scrolling vertically.
        StaggeredGridLayoutManager layoutManager = new StaggeredGridLayoutManager(4, StaggeredGridLayoutManager.VERTICAL);
        rcv.setLayoutManager(layoutManager);

        selectAllView=(TextView)findViewById(R.id.select_all_tv);
        // Must run before the adapter is constructed, because the adapter receives items in its
        // constructor.
        loadAlbumItems();

        albumAdapter = new AlbumSelectionAdapter(items, this, findViewById(R.id.sticky_header_container));
        // Expanding a section neither scrolls nor collapses the others, and headers stick to the
        // top inside the container passed to the constructor.
        albumAdapter.setAutoScrollOnExpand(false)
                .setAutoCollapseOnExpand(false);
        albumAdapter.setStickyHeaders(true);
        albumAdapter.initialize();

        rcv.setAdapter(albumAdapter);

        selectAllView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current label picks the action: while it reads select all, a tap selects
                // everything, and any other text clears the selection.
                if(selectAllView.getText().equals(getString(R.string.album_select_all))){
                    selectAll(true);
                }else {
                    selectAll(false);
                }
                // A full refresh is needed because selectAll() changes the state of every row
                // without notifying any of them.
                albumAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Sets every header flag to status, then either selects every file or empties the selection,
     * and finally flips the label. Entries that are not IHeader are cast to AlbumSelectItem, so items
     * must hold nothing else.
     */
    private void selectAll(boolean status){
        for(int i=0;i<items.size();i++){
            IFlexible item=items.get(i);
            if(item instanceof IHeader){
                albumAdapter.getCheckedStates().put(i,status);
            }else {
                if(status){
                    AlbumSelectItem albumSelectItem=(AlbumSelectItem)item;
                    albumAdapter.getAlbumsByPath().put(albumSelectItem.getAlbumFile().originalPath, albumSelectItem.getAlbumFile());
                }else {
                    // The map is cleared once for each non-header entry, so after the first pass
                    // it is already empty; if items is empty the loop never runs and the map is
                    // left as it was.
                    albumAdapter.getAlbumsByPath().clear();
                }
            }
        }
        if(status){
            selectAllView.setText(getString(R.string.album_unselect_all));
        }else {
            selectAllView.setText(getString(R.string.album_select_all));
        }
    }


    /**
     * 根据选中的item数量修改全选按钮
     */
    private void updateSelectAllText(){
        // The unselect-all text appears only when headerSelections has exactly as many entries as
        // albumAdapter.getHeaderItems() and none of them is false. Any other case shows select all.
        if(albumAdapter.getHeaderItems().size()!=albumAdapter.getCheckedStates().size()||albumAdapter.getCheckedStates().containsValue(false)){
            selectAllView.setText(getString(R.string.album_select_all));
        }else {
            selectAllView.setText(getString(R.string.album_unselect_all));
        }
    }

    /**
     *初始化数据源
     */
    private void loadAlbumItems() {
        // Files are sorted by their own natural ordering before grouping, so each day's header is
        // created when that day's first file in sorted order is reached.
        AlbumLoader albumLoader = new AlbumLoader(this);
         ArrayList<AlbumFile> allList = albumLoader.getAllAlbums();
        Collections.sort(allList);

        for(AlbumFile albumFile:allList){
            // Example: 1234567890 has 10 digits and becomes 1234567890000, while a 13-digit value
            // is kept as it is.
            long date = albumFile.createTime;
            // Timestamps given in seconds are converted to milliseconds
            if (String.valueOf(date).length() == 10)
                date = date*1000;
            // The label and key include the year, so files from 03/05 of two different years get
            // separate headers (headers compare by label).
            String dateKey = DateUtils.formatDate("yyyy/MM/dd",date);
            // Two files with the same key share one header: the first creates and stores it, and
            // the second finds and reuses it. Only AlbumSelectItem objects are added to items;
            // each header is referenced only by its items.
            if (headerByDate.containsKey(dateKey)){
                AlbumDateHeaderItem dateHeaderItem =  headerByDate.get(dateKey);
                AlbumSelectItem albumSelectItem = new AlbumSelectItem(albumFile,dateHeaderItem);
                items.add(albumSelectItem);
            }else {
                AlbumDateHeaderItem dateHeaderItem = new AlbumDateHeaderItem();
                dateHeaderItem.setDate(dateKey);
                headerByDate.put(dateKey, dateHeaderItem);
                AlbumSelectItem albumSelectItem = new AlbumSelectItem(albumFile,dateHeaderItem);
                items.add(albumSelectItem);
            }
        }
    }


    /**
     * Outside select mode, a long press on a file enters select mode with that file selected and
     * redraws everything. Inside select mode it toggles the file as a tap would. Long presses on
     * headers do nothing.
     */
    @Override
    public void onItemLongClick(int position) {
        // A header's view type is its layout, as in the phone album; it is handled as a header
        // here and in onItemClick().
        if(albumAdapter.getItemViewType(position)==R.layout.album_sticky_date_header){
            //Header
        }else{
            //Item
            AlbumSelectItem albumSelectItem=(AlbumSelectItem)albumAdapter.getItem(position);
            if(!albumAdapter.isSelectMode())
            {
                albumAdapter.setSelectMode(true);
                albumAdapter.getAlbumsByPath().put(albumSelectItem.getAlbumFile().originalPath, albumSelectItem.getAlbumFile());
                albumAdapter.notifyDataSetChanged();
            }else {
                toggleItem(position,albumSelectItem);
            }
            updateHeaderSelection(albumSelectItem);
            updateSelectAllText();
        }
    }

    private void updateHeaderSelection(AlbumSelectItem albumSelectItem) {
        AlbumDateHeaderItem headerItem= (AlbumDateHeaderItem) albumSelectItem.getHeader();
        int headerIndex=items.indexOf(headerItem);
        for(int i=headerIndex;i<items.size()-1;i++){
            if(albumAdapter.getItemViewType(i+1)==R.layout.album_sticky_date_header){ //遍历到header
                break;
            }else{
                //遍历到Item
                AlbumSelectItem i1 = (AlbumSelectItem)items.get(i+1);
                if(albumAdapter.getAlbumsByPath().containsKey(i1.getAlbumFile().originalPath)){ //是否选中

                }else{
                    //item未被选中

                    break;
                }
            }
        }
    }


    /**
     * Sets the header's select-all text and selection state and stores the state by position.
     */
    private void updateItemView(int position, boolean checkedAll, TextView headerView) {
        // checkedAll is true when the header shows any label other than select all. The header is
        // then deselected and reset to select all; otherwise it is selected. The stored flag is
        // read back from the view, so it matches what the header now shows.
        if(checkedAll){
            headerView.setSelected(false);
            headerView.setText(getString(R.string.album_select_all));
        }else {
            headerView.setSelected(true);
            headerView.setText(getString(R.string.album_unselect_all));
        }
        albumAdapter.getCheckedStates().put(position,headerView.isSelected());

    }


    /**
     * Item点击事件
     */
    @Override
    public boolean onItemClick(int position) {
        if(albumAdapter.getItemViewType(position)==R.layout.album_sticky_date_header){
            AlbumDateHeaderItem headerItem=(AlbumDateHeaderItem)albumAdapter.getItem(position);
            // findViewHolderForAdapterPosition() returns a holder only for a row that is currently
            // laid out, so the label is read from the header on screen at that position.
            TextView headerView = ((AlbumDateHeaderItem.AlbumDateHeaderViewHolder) ((RecyclerView) findViewById(R.id.rcv))
                    .findViewHolderForAdapterPosition(position)).selectAllText;
            // True when the section currently shows as selected, so this tap clears it.
            boolean needChecked = !headerView.getText().equals(getString(R.string.album_select_all));
            updateItemView(position,needChecked,headerView);

            // Walks the rows after the header until the next header or the end of items, adding
            // each file when the header is now selected and removing it otherwise. Example: a
            // header at 0 with files at 1 to 3 and the next header at 4 updates rows 1, 2 and 3,
            // then stops.
            for (int i = position;i<items.size()-1;i++){
                if(albumAdapter.getItemViewType(i+1)==R.layout.album_sticky_date_header){
                    break;
                }
                AlbumSelectItem headerR = (AlbumSelectItem)items.get(i+1);
                if(headerView.isSelected()){
                    albumAdapter.getAlbumsByPath().put(headerR.getAlbumFile().originalPath, headerR.getAlbumFile());
                }else {
                    albumAdapter.getAlbumsByPath().remove(headerR.getAlbumFile().originalPath);
                }
                albumAdapter.notifyItemChanged(i+1);
            }
        }else{
            //Item
            AlbumSelectItem albumSelectItem=(AlbumSelectItem)albumAdapter.getItem(position);
            // A tap outside select mode does nothing. Only onItemLongClick() turns select mode on.
            if(!albumAdapter.isSelectMode())
            {
            }else {
                toggleItem(position, albumSelectItem);
                updateHeaderSelection(albumSelectItem);
            }
        }

        // Runs for header and file taps alike, so the select-all label follows every change made
        // here.
        updateSelectAllText();

        return false;
    }

    /**
     * Membership in getAlbumsByPath() is the selection: a present path is removed and an absent
     * one is added. Files sharing an originalPath therefore share one entry.
     */
    private void toggleItem(int position, AlbumSelectItem albumSelectItem) {
        if(albumAdapter.getAlbumsByPath().containsKey(albumSelectItem.getAlbumFile().originalPath)){
            albumAdapter.getAlbumsByPath().remove(albumSelectItem.getAlbumFile().originalPath);
        }else {
            albumAdapter.getAlbumsByPath().put(albumSelectItem.getAlbumFile().originalPath,albumSelectItem.getAlbumFile());
        }
        albumAdapter.notifyItemChanged(position);
    }

    /**
     * Back never finishes the activity here, because super is not called. It only leaves select
     * mode, clears the file selection and resets the label.
     */
    @Override
    public void onBackPressed() {
        exitSelectMode();
    }

    private void exitSelectMode() {
        albumAdapter.setSelectMode(false);
        selectAll(false);
        albumAdapter.notifyDataSetChanged();
    }

}
