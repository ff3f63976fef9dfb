/*
 * Feeds an expandable list of goods classes, where each group is a GoodClass and its children list
 * holds the entries shown under it. Group and child rows inflate the same item layout; each row
 * kind makes its own section visible and caches its looked-up views in a ViewBinder stored as the
 * row's tag. One selected group index and one selected child index drive which rows render
 * selected, and setSelectPosition changes them and refreshes the list. Groups with children show
 * an arrow that follows expansion, and the last child of a group swaps to a second divider.
 */
package com.talrivio.user.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.talrivio.user.R;
import com.talrivio.user.model.GoodClass;

import java.util.List;

public class GoodsClassAdapter extends BaseExpandableListAdapter {

    private Context mContext;

    /**
     * Held by reference as passed in; every element's children list must be non-null, because
     * counts and both row builders call size or get on it.
     */
    private List<GoodClass> mData;

    /**
     * Both indexes start at 0, so the first group and its first child render selected until
     * setSelectPosition is called.
     */
    private int groupSelectPosition = 0;

    private int childSelectPosition = 0;

    /**
     * One holder serves both row kinds: group rows fill groupLayout, name and arrow, child rows
     * fill childName and the two dividers, and goodClass holds the item bound most recently.
     */
    class ViewBinder {
        public View groupLayout;
        public TextView name;
        public ImageView arrow;
        public GoodClass goodClass;

        public TextView childName;
        public View divider;
        public View divider2;
    }

    public GoodsClassAdapter(Context mContext, List<GoodClass> mData) {
        super();
        this.mContext = mContext;
        this.mData = mData;
    }

    @Override
    public int getGroupCount() {
        return mData.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mData.get(groupPosition).children.size();
    }

    /**
     * A -1 leaves that index unchanged. For example setSelectPosition(2, -1) after (0, 1) selects
     * group 2 but keeps child index 1, so child 1 under group 2 renders selected.
     */
    public void setSelectPosition(int groupPosition, int childPosition) {
        if (groupPosition != -1) {
            this.groupSelectPosition = groupPosition;
        }
        if (childPosition != -1) {
            this.childSelectPosition = childPosition;
        }
        this.notifyDataSetChanged();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mData.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return mData.get(groupPosition).children.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds is false, so an id names whatever item sits at
        // that position now.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        ViewBinder binder;
        // A recycled row already carries its binder in the tag, so views are looked up only when a
        // row is first inflated.
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.good_class_item, null);
            binder = new ViewBinder();
            binder.groupLayout = convertView.findViewById(R.id.group_layout);
            binder.name = (TextView) convertView.findViewById(R.id.group_name);
            binder.arrow = (ImageView) convertView.findViewById(R.id.arrow);
            binder.arrow.setFocusable(false);
            binder.groupLayout.setVisibility(View.VISIBLE);
            convertView.setTag(binder);
        } else {
            binder = (ViewBinder) convertView.getTag();
        }

        if (groupPosition == this.groupSelectPosition) {
            convertView.findViewById(R.id.group_layout).setSelected(true);
            binder.name.setSelected(true);
        } else {
            convertView.findViewById(R.id.group_layout).setSelected(false);
            binder.name.setSelected(false);
        }

        binder.goodClass = mData.get(groupPosition);

        binder.name.setText(binder.goodClass.stc_name);

        // Groups with children get a fixed background and an up or down arrow by expansion state;
        // leaf groups use a selector background and hide the arrow with INVISIBLE, which still
        // takes up its space.
        if (binder.goodClass.children.size() > 0 ) {
            binder.groupLayout.setBackgroundResource(R.drawable.good_class_bg);
            binder.arrow.setVisibility(View.VISIBLE);

            if (isExpanded) {
                binder.arrow.setImageResource(R.drawable.icon_arrow3_up);
            } else {
                binder.arrow.setImageResource(R.drawable.icon_arrow3_down);
            }
        } else {
            binder.groupLayout.setBackgroundResource(R.drawable.good_class_bg_selector);
            binder.arrow.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ViewBinder binder;
        if (convertView == null) {
            convertView = View.inflate(mContext, R.layout.good_class_item, null);
            convertView.findViewById(R.id.child_layout).setVisibility(View.VISIBLE);
            binder = new ViewBinder();

            binder.childName = (TextView) convertView.findViewById(R.id.child_name);
            binder.divider = convertView.findViewById(R.id.divider);
            binder.divider2 = convertView.findViewById(R.id.divider2);

            convertView.setTag(binder);
        } else {
            binder = (ViewBinder) convertView.getTag();
        }

        // A child renders selected only when both its group and its own index match, so the same
        // child index in other groups stays unselected.
        if (groupPosition == this.groupSelectPosition && childPosition == this.childSelectPosition) {
            binder.childName.setSelected(true);
        } else {
            binder.childName.setSelected(false);
        }

        binder.goodClass = mData.get(groupPosition).children.get(childPosition);

        binder.childName.setText(binder.goodClass.stc_name);

        // With three children, position 2 gives 3 == 3, hiding divider and showing divider2;
        // positions 0 and 1 show divider instead.
        if (mData.get(groupPosition).children.size() == childPosition + 1) {
            binder.divider.setVisibility(View.GONE);
            binder.divider2.setVisibility(View.VISIBLE);
        } else {
            binder.divider.setVisibility(View.VISIBLE);
            binder.divider2.setVisibility(View.GONE);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
