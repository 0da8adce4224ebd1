/*
 * Shows one of the user's master-learn entries from a string map as an inflated row with an image,
 * name, author, label and a checkbox. The checkbox is shown only in the adapter's multi-selection
 * mode. It is checked when this position is among the adapter's selected positions, so selection
 * state lives in the adapter and the row only mirrors it. Equality is by identity of the map.
 */
package com.syvolin.mirrorlesscamera.view;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.syvolin.mirrorlesscamera.R;

import eu.davidea.viewholders.FlexibleViewHolder;
import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;
import java.util.Map;

public class MyMasterLearnItem extends AbstractFlexibleItem<MyMasterLearnItem.MyMasterLearnViewHolder> {

    private Map<String, String> masterLearn;

    public MyMasterLearnItem(Map<String, String> masterLearn) {
        this.masterLearn = masterLearn;
    }

    public Map<String, String> getMasterLearn() {
        return masterLearn;
    }

    @Override
    public int getLayoutId() {
        return R.layout.my_master_learn_item_view;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof MyMasterLearnItem) {
            MyMasterLearnItem inItem = (MyMasterLearnItem) o;
            return inItem.getMasterLearn() == getMasterLearn();
        }
        return false;
    }

    @Override
    public MyMasterLearnViewHolder createViewHolder(FlexibleAdapter adapter, LayoutInflater inflater, ViewGroup parent) {
        return new MyMasterLearnViewHolder(inflater.inflate(getLayoutId(), parent, false), adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, MyMasterLearnViewHolder holder, int position, List payloads) {
        // String.valueOf turns a missing key into the text "null". That text is then parsed as the
        // image URI or shown in the text views.
        holder.image.setImageURI(Uri.parse(String.valueOf(masterLearn.get("listUrl"))));
        holder.fileName.setText(String.valueOf(masterLearn.get("picName")));
        holder.author.setText(String.valueOf(masterLearn.get("author")));
        holder.label.setText(String.valueOf(masterLearn.get("label")));
        // mode 2: multi selection
        holder.checkBox.setVisibility(adapter.getMode() == 2 ? View.VISIBLE : View.GONE);
        // The checkbox is set in both branches, so a recycled row never keeps another row's check.
        // Example: selected positions {0, 3} at position 3 check the box, but the box stays hidden
        // unless the mode is 2.
        if(adapter.getSelectedPositions().contains(position)) {
            holder.checkBox.setChecked(true);
        } else {
            holder.checkBox.setChecked(false);
        }
    }

    class MyMasterLearnViewHolder extends FlexibleViewHolder {
        private SimpleDraweeView image;
        private CheckBox checkBox;
        private TextView fileName;
        private TextView author;
        private TextView label;

        /**
         * Child views are looked up once here; bindViewHolder reads these private fields directly
         * from the enclosing item.
         */
        public MyMasterLearnViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            image = (SimpleDraweeView) view.findViewById(R.id.sdv_iv);
            checkBox = (CheckBox) view.findViewById(R.id.cb);
            fileName = (TextView) view.findViewById(R.id.file_name_tv);
            author = (TextView) view.findViewById(R.id.author_tv);
            label = (TextView) view.findViewById(R.id.label_tv);
        }
    }
}
