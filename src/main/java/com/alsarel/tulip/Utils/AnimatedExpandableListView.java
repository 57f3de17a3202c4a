package com.alsarel.tulip.Utils;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.List;

/**
 * An ExpandableListView whose groups open and close with a height animation. While a group
 * animates, its adapter shows one stand-in row for it, which draws the group's real child rows
 * and grows from 0 to their total height (or shrinks back to 0). The adapter must extend
 * AnimatedExpandableBaseAdapter and supply its children through getChildItemView and
 * getChildItemCount.
 */
public class AnimatedExpandableListView extends ExpandableListView {
    /**
     * In milliseconds, as ValueAnimator.setDuration takes it.
     */
    private static final int ANIMATION_DURATION = 300;

    private AnimatedExpandableBaseAdapter adapter;

    public AnimatedExpandableListView(Context context) {
        super(context);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        // Other adapters still work, but animateExpandGroup and animateCollapseGroup then fall
        // back to the plain calls.
        if (adapter instanceof AnimatedExpandableBaseAdapter) {
            this.adapter = (AnimatedExpandableBaseAdapter) adapter;
            this.adapter.setParent(this);
        } else {
            // Clears the previous animated adapter so it is no longer driven from here.
            this.adapter = null;
        }
    }

    /**
     * Expands the group, animating its children in when the group row is on screen with room
     * below it; otherwise the group simply expands.
     */
    public boolean animateExpandGroup(int groupPos) {
        if (adapter == null) {
            return expandGroup(groupPos);
        }
        // Clears any half-run animation and its saved height, and rebinds, so the group shows its
        // real rows at once.
        if (!hasRoomBelow(groupPos)) {
            adapter.stopAnimation(groupPos);
            adapter.notifyDataSetChanged();
            return expandGroup(groupPos);
        }
        adapter.startExpandAnimation(groupPos);
        return expandGroup(groupPos);
    }

    /**
     * Collapses the group, animating its children out when the group row is on screen with room
     * below it; otherwise the group simply collapses. The group is really collapsed once the
     * animation ends.
     */
    public boolean animateCollapseGroup(int groupPos) {
        if (adapter == null) {
            return collapseGroup(groupPos);
        }
        if (!hasRoomBelow(groupPos)) {
            adapter.stopAnimation(groupPos);
            return collapseGroup(groupPos);
        }
        adapter.startCollapseAnimation(groupPos);
        adapter.notifyDataSetChanged();
        // True right after a collapse starts, because the real collapse waits for the animation.
        return isGroupExpanded(groupPos);
    }

    /**
     * The stand-in row only animates when the list lays it out, that is when the group row is
     * visible and ends above the list's bottom edge.
     */
    private boolean hasRoomBelow(int groupPos) {
        // The flat position is negative when the group is not in the flat list; index is relative
        // to the first visible row.
        int flatPos = getFlatListPosition(getPackedPositionForGroup(groupPos));
        int index = flatPos - getFirstVisiblePosition();
        if (flatPos < 0 || index < 0 || index >= getChildCount()) {
            return false;
        }
        View groupRow = getChildAt(index);
        // Strictly above the padded bottom edge: a group row touching the edge has no room to grow
        // a child below it.
        return groupRow.getBottom() < getHeight() - getListPaddingBottom();
    }

    private int getAnimationDuration() {
        return ANIMATION_DURATION;
    }

    /**
     * Adapter base for AnimatedExpandableListView. Subclasses give their child rows through
     * getChildItemView and getChildItemCount instead of getChildView and getChildrenCount.
     */
    public static abstract class AnimatedExpandableBaseAdapter extends BaseExpandableListAdapter {
        private static final int STATE_IDLE = 0;
        private static final int STATE_EXPANDING = 1;
        private static final int STATE_COLLAPSING = 2;

        /**
         * Keyed by group position; an entry is made on first query and kept from then on.
         */
        private final SparseArray<GroupInfo> groupInfos = new SparseArray<GroupInfo>();
        private AnimatedExpandableListView parent;

        private static class GroupInfo {
            boolean animating = false;
            boolean expanding = false;
            /** Height of the stand-in row when an animation was last stopped or started, or -1. */
            int dummyHeight = -1;
        }

        public abstract View getChildItemView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        public abstract int getChildItemCount(int groupPosition);

        /** Child rows of one type by default; override both to use more. */
        public int getChildItemViewType(int groupPosition, int childPosition) {
            return 0;
        }

        public int getChildItemViewTypeCount() {
            return 1;
        }

        private void setParent(AnimatedExpandableListView parent) {
            this.parent = parent;
        }

        private GroupInfo getGroupInfo(int groupPosition) {
            GroupInfo info = groupInfos.get(groupPosition);
            if (info == null) {
                info = new GroupInfo();
                groupInfos.put(groupPosition, info);
            }
            return info;
        }

        private void startExpandAnimation(int groupPosition) {
            GroupInfo info = getGroupInfo(groupPosition);
            info.animating = true;
            info.expanding = true;
        }

        private void startCollapseAnimation(int groupPosition) {
            GroupInfo info = getGroupInfo(groupPosition);
            info.animating = true;
            info.expanding = false;
        }

        private void stopAnimation(int groupPosition) {
            GroupInfo info = getGroupInfo(groupPosition);
            info.animating = false;
            info.dummyHeight = -1;
        }

        /** The stand-in row gets the view type after the real child types, so it is never reused as one. */
        @Override
        public final int getChildType(int groupPosition, int childPosition) {
            if (getGroupInfo(groupPosition).animating) {
                return getChildItemViewTypeCount();
            }
            return getChildItemViewType(groupPosition, childPosition);
        }

        @Override
        public final int getChildTypeCount() {
            return getChildItemViewTypeCount() + 1;
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            if (getGroupInfo(groupPosition).animating) {
                return 1;
            }
            return getChildItemCount(groupPosition);
        }

        @Override
        public final View getChildView(final int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup listView) {
            final GroupInfo info = getGroupInfo(groupPosition);
            if (!info.animating) {
                return getChildItemView(groupPosition, childPosition, isLastChild, convertView, listView);
            }

            final DummyView dummyView;
            if (convertView instanceof DummyView) {
                dummyView = (DummyView) convertView;
            } else {
                dummyView = new DummyView(listView.getContext());
                // Starts at height 0, so an expanding group's first frame is empty.
                dummyView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
            }

            // Lays the group's real child rows out at the list's width, stopping once they fill
            // the list, since rows beyond that cannot be seen during the animation.
            dummyView.clearViews();
            int width = listView.getWidth();
            int widthSpec = View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY);
            int totalHeight = 0;
            int count = getChildItemCount(groupPosition);
            // Stops once the rows fill the list. Example: for a list 1000 high with rows of 300,
            // rows 1 to 4 are laid out (0, 300, 600, 900 are below 1000), then the total of 1200
            // ends the loop.
            for (int i = 0; i < count && totalHeight < listView.getHeight(); i++) {
                // A null convertView makes each row new, so these views are never list rows in
                // use.
                View child = getChildItemView(groupPosition, i, i == count - 1, null, listView);
                ViewGroup.LayoutParams lp = child.getLayoutParams();
                if (lp == null) {
                    lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    child.setLayoutParams(lp);
                }
                // A fixed positive height is kept. MATCH_PARENT (-1) and WRAP_CONTENT (-2) get
                // UNSPECIFIED, so the row takes its natural height.
                int heightSpec = lp.height > 0
                        ? View.MeasureSpec.makeMeasureSpec(lp.height, View.MeasureSpec.EXACTLY)
                        : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                child.measure(widthSpec, heightSpec);
                child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
                totalHeight += child.getMeasuredHeight();
                dummyView.addFakeView(child);
            }

            // The tag marks an animation already running on this view, so the repeated
            // getChildView calls of later layouts do not restart it.
            int state = dummyView.getTag() == null ? STATE_IDLE : (Integer) dummyView.getTag();
            if (info.expanding && state != STATE_EXPANDING) {
                // Resumes from the height where an interrupted collapse stopped. Example: stopped
                // at 120 of 400, it expands 120 to 400.
                int from = info.dummyHeight == -1 ? 0 : info.dummyHeight;
                dummyView.setTag(STATE_EXPANDING);
                dummyView.animateHeight(from, totalHeight, info, new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation(groupPosition);
                        notifyDataSetChanged();
                        dummyView.setTag(STATE_IDLE);
                    }
                });
            } else if (!info.expanding && state != STATE_COLLAPSING) {
                // Shrinks from the full height, or from where an interrupted expand left off.
                int from = info.dummyHeight == -1 ? totalHeight : info.dummyHeight;
                dummyView.setTag(STATE_COLLAPSING);
                dummyView.animateHeight(from, 0, info, new Runnable() {
                    @Override
                    public void run() {
                        stopAnimation(groupPosition);
                        // The group is really collapsed only now, after its animation flag is
                        // cleared.
                        parent.collapseGroup(groupPosition);
                        notifyDataSetChanged();
                        dummyView.setTag(STATE_IDLE);
                    }
                });
            }
            return dummyView;
        }

        private int getAnimationDuration() {
            // Before setAdapter there is no parent, so the default duration applies.
            return parent == null ? ANIMATION_DURATION : parent.getAnimationDuration();
        }

        /**
         * A row that draws the given child views one under another, clipped to its own height,
         * which the running animation sets.
         */
        private class DummyView extends View {
            private final List<View> views = new ArrayList<View>();
            private ValueAnimator animator;

            DummyView(Context context) {
                super(context);
            }

            void clearViews() {
                views.clear();
            }

            void addFakeView(View child) {
                views.add(child);
            }

            void animateHeight(int from, int to, final GroupInfo info, final Runnable onEnd) {
                // Listeners are removed before cancel, because cancel also fires onAnimationEnd
                // and would run the old end callback.
                if (animator != null) {
                    animator.removeAllListeners();
                    animator.cancel();
                }
                // Set before start, so the first frame already has the start height.
                setRowHeight(from);
                info.dummyHeight = from;
                animator = ValueAnimator.ofInt(from, to);
                animator.setDuration(getAnimationDuration());
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int height = (Integer) animation.getAnimatedValue();
                        info.dummyHeight = height;
                        setRowHeight(height);
                    }
                });
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Cleared before onEnd, so a new animation started from the callback is
                        // not treated as the old one.
                        animator = null;
                        onEnd.run();
                    }
                });
                animator.start();
            }

            private void setRowHeight(int height) {
                ViewGroup.LayoutParams lp = getLayoutParams();
                lp.height = height;
                setLayoutParams(lp);
            }

            @Override
            protected void onDraw(Canvas canvas) {
                canvas.save();
                // Clips to the current height, so rows below it stay hidden while the row grows or
                // shrinks.
                canvas.clipRect(0, 0, getWidth(), getHeight());
                int top = 0;
                for (View view : views) {
                    if (top >= getHeight()) {
                        break;
                    }
                    canvas.save();
                    canvas.translate(0, top);
                    view.draw(canvas);
                    canvas.restore();
                    // Advances by measured height, matching the total that sized the animation.
                    top += view.getMeasuredHeight();
                }
                canvas.restore();
            }
        }
    }
}
