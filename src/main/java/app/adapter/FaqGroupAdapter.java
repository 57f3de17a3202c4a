/*
 * Adapts an FAQGroups source to an animated expandable list: each group row shows the group name
 * and each child row shows one FAQ title. A group with no FAQs still reports one child, and
 * getChildItemView fills that row with a placeholder string instead of calling getChild. The count
 * and the view must agree on this case. Both group and child rows inflate their layout only once
 * and keep a holder in the view tag for reuse.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alsarel.tulip.R;
import com.alsarel.tulip.Type.FAQGroups;
import com.alsarel.tulip.Utils.AnimatedExpandableListView;

public class FaqGroupAdapter extends AnimatedExpandableListView.AnimatedExpandableBaseAdapter {

    /**
     * Used to inflate rows and to read the placeholder string.
     */
    Context context;
    /**
     * Read on every call and never cached, so counts and texts always reflect its current
     * contents.
     */
    FAQGroups groups;

    /**
     * Stored in the row's tag, so findViewById runs only when a row is first inflated.
     */
    class GroupViewHolder {
        public TextView nameView;
    }

    class ChildViewHolder {
        public TextView titleView;
    }

    public FaqGroupAdapter(Context context, FAQGroups groups) {
        this.context = context;
        this.groups = groups;

    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The child id is only the index inside its group; for example, the second FAQ of any
        // group has id 1.
        return childPosition;
    }


    @Override
    public int getGroupCount() {
        return groups.getGroupCount();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }


    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupViewHolder holder;
        // A null convertView means a fresh row; a recycled row brings its holder back through the
        // tag.
        if (convertView == null) {
            holder = new GroupViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_faq_group, parent, false);
            holder.nameView = (TextView) convertView.findViewById(R.id.group_name);
            convertView.setTag(holder);
        } else {
            holder = (GroupViewHolder) convertView.getTag();
        }
        holder.nameView.setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildItemView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        ChildViewHolder holder;
        if (convertView == null) {
            holder = new ChildViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.adapter_faq, null);
            holder.titleView = (TextView) convertView.findViewById(R.id.faq_title);
            convertView.setTag(holder);
        } else {
            holder = (ChildViewHolder) convertView.getTag();
        }
        // A zero count means the single row reported by getChildItemCount is the placeholder, so
        // getChild is never asked for index 0 of an empty group.
        if (groups.getGroup(groupPosition).getFAQCount() == 0) {
            holder.titleView.setText(context.getString(R.string.no_faq_in_group));
        } else {
            holder.titleView.setText(getChild(groupPosition, childPosition));
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    // An empty group still shows one row with a placeholder message
    @Override
    public int getChildItemCount(int groupPosition) {
        // For example, a group with 3 FAQs gives 3 rows and a group with 0 FAQs gives 1.
        if (groups.getGroup(groupPosition).getFAQCount() == 0)
            return 1;
        return groups.getGroup(groupPosition).getFAQCount();
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Reads the title of the FAQ at childPosition within the chosen group.
        return (groups.getGroup(groupPosition).getFAQ(childPosition).title);
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.getGroup(groupPosition).name;
    }
}
