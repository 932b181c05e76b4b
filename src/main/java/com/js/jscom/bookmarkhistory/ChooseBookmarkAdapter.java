/*
 * Adapts the bookmark list so the user can pick several bookmarks at once. Each group header gets
 * an "all choose" check box, and each child row gets a check box. All check state lives in one set
 * of bookmark ids. Rows and headers are redrawn from that set, so recycled views always show the
 * current selection. Clicks change the set and then call notifyDataSetChanged, and getChoose later
 * reads the same set back against the adapter's current children.
 */
package com.js.jscom.bookmarkhistory;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.js.jscom.App;
import com.js.jscom.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class ChooseBookmarkAdapter extends BookmarkAdapter {
    /**
     * Ids of the chosen bookmarks across all groups. It is the only record of selection; views
     * never hold check state of their own.
     */
    private HashSet<Integer> checkedIds = new HashSet<>();
    private ChooseBookmarkListView listView;

    public ChooseBookmarkAdapter(Context context, ChooseBookmarkListView listView) {
        super(context);
        this.listView = listView;
    }

    /**
     * Returns the chosen bookmarks in group order, then child order, by testing each child's id
     * against the set. If one id appears under two groups, it is returned once per occurrence. Ids
     * in the set that no longer match any child are ignored.
     */
    public List<BookMark> getChoose() {
        List<BookMark> result = new ArrayList<>();

        int size = getGroupCount();
        for (int j = 0; j < size; j++) {
            int childsize = getChildrenCount(j);
            for (int i = 0; i < childsize; i++) {
                BookMark bm = getChild(j, i);
                if (checkedIds.contains(bm.bookmarkId)) {
                    result.add(bm);
                }
            }
        }

        return result;
    }

    /**
     * Flips one id in or out of the set. It does not redraw; callers follow it with
     * notifyDataSetChanged.
     */
    public void toggle(int bid) {
        if (checkedIds.contains(bid)) {
            checkedIds.remove(bid);
        } else {
            checkedIds.add(bid);
        }
    }

    /**
     * True only if every child id of the group is in the set. A group with no children counts as
     * checked, because the loop never runs.
     */
    private boolean isGroupChecked(int groupPosition) {
        int childsize = getChildrenCount(groupPosition);
        for (int i = 0; i < childsize; i++) {
            BookMark bm = getChild(groupPosition, i);
            if (!checkedIds.contains(bm.bookmarkId)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        LinearLayout linearLayout;
        // A recycled header already carries its text view and check box, so the child views are
        // built only when the layout is empty. The code below finds them by index 0 and 1.
        if (convertView == null) {
            linearLayout = new LinearLayout(context);
        } else {
            linearLayout = (LinearLayout) convertView;
        }

        linearLayout.setBackgroundResource(R.drawable.btn_dark_grey);
        linearLayout.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        if (linearLayout.getChildCount() == 0) {
            TextView textView = new TextView(context);
            int tvpadding = (int) App.convertDpi(12);
            textView.setPadding(tvpadding, tvpadding, tvpadding, tvpadding);
            textView.setCompoundDrawablePadding(tvpadding);
            textView.setTextColor(ContextCompat.getColor(context, R.color.text_white));
            linearLayout.addView(textView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

            CheckBox checkBox = new CheckBox(context);
            checkBox.setText(R.string.Commons_AllChoose);
            checkBox.setTextSize(14);
            checkBox.setTextColor(context.getResources().getColor(R.color.dialog_message_color));
            checkBox.setButtonDrawable(R.drawable.checkbox_white);
            linearLayout.addView(checkBox);
        }

        TextView textView = (TextView) linearLayout.getChildAt(0);
        // A group with a null or empty key is shown under the default group's name.
        String group = groupKeys.get(groupPosition);
        if (TextUtils.isEmpty(group)) {
            group = context.getString(R.string.EditBookmarkActivity_DefaultGroup);
        }
        textView.setText(group);
        textView.setCompoundDrawablesWithIntrinsicBounds(isExpanded ? R.drawable.icon_arrow_top : R.drawable.icon_arrow_bottom,
                0, 0, 0);
        CheckBox checkBox = (CheckBox) linearLayout.getChildAt(1);
        // The listener is set again on every bind because it captures groupPosition, so a recycled
        // check box must act on the group it now shows.
        checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // By the time onClick runs, the box has already toggled, so isChecked gives the
                // new state to apply to the whole group.
                boolean ischecked = ((CheckBox) view).isChecked();
                int childsize = getChildrenCount(groupPosition);
                for (int i = 0; i < childsize; i++) {
                    BookMark bm = getChild(groupPosition, i);
                    if (ischecked) {
                        checkedIds.add(bm.bookmarkId);
                    } else {
                        checkedIds.remove(bm.bookmarkId);
                    }
                }

                // Redraws the child rows and this header, so both match the updated set.
                ChooseBookmarkAdapter.this.notifyDataSetChanged();
            }
        });
        // setChecked does not fire the click listener, so drawing the header never changes the
        // selection.
        checkBox.setChecked(isGroupChecked(groupPosition));
        return linearLayout;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        final BookMark bm = getChild(groupPosition, childPosition);

        if (convertView == null) {
            convertView = View.inflate(context, R.layout.bookmarkhistory_bookmarkrow_checkbox, null);
        }
        ((TextView) convertView.findViewById(R.id.BookmarkRow_Title)).setTextColor(
                ContextCompat.getColor(context, R.color.text_white));
        ((TextView) convertView.findViewById(R.id.BookmarkRow_Title)).setText(bm.title);
        ((TextView) convertView.findViewById(R.id.BookmarkRow_Url)).setTextColor(
                ContextCompat.getColor(context, R.color.text_white));
        ((TextView) convertView.findViewById(R.id.BookmarkRow_Url)).setText(bm.url);

        ((CheckBox) convertView.findViewById(R.id.checkbox)).setChecked(checkedIds.contains(bm.bookmarkId));
        // The check box ignores taps, so a tap goes to the row listener below, which updates
        // checkedIds. The box therefore never shows a state the set does not hold.
        convertView.findViewById(R.id.checkbox).setClickable(false);

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling the set and then redrawing rebuilds this row's box and its group header
                // from the set.
                toggle(bm.bookmarkId);
                notifyDataSetChanged();
            }
        });

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Rows must be selectable, or the row click listener that toggles the selection would not
        // be reached.
        return true;
    }

    @Override
    public void onGroupCollapsed(int groupPosition) {
        super.onGroupCollapsed(groupPosition);

        // When there is only one group, collapsing it re-expands it at once, so its rows cannot be
        // hidden.
        if (groupPosition == 0 && getGroupCount() == 1) {
            listView.expandGroup(0);
        }
    }
}
