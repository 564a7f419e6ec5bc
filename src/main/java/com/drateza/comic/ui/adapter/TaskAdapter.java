/*
 * Shows one comic's download tasks and lets the screen find or drop them. convert fills each row
 * from a Task, using the comic given at construction to build the chapter label; removeById,
 * getPositionById and findTaskByIndex all work on the adapter's data list. The swipe listener has
 * to be set before the adapter is attached to its RecyclerView, because the ItemTouchHelper is
 * installed only at attach time and only when a listener is present.
 */
package com.drateza.comic.ui.adapter;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.ProgressBar;

import com.chad.library.adapter.base.BaseViewHolder;
import com.drateza.comic.R;
import com.drateza.comic.dao.Task;
import com.drateza.comic.model.Comic;
import com.drateza.comic.ui.customview.ISwipeToDelete;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Download task rows of one comic: chapter name, progress and state. A row swiped aside is passed
 * to the ISwipeToDelete listener, which removes it.
 */
public class TaskAdapter extends QuickBaseAdapter<Task, BaseViewHolder> {
    /**
     * Its name goes with each task title to ChapterAdapter.shortName to build the row label.
     */
    private final Comic comic;
    /**
     * Null until set; while it is null at attach time, swiping is never enabled.
     */
    private ISwipeToDelete swipeToDelete;

    public TaskAdapter(Comic comic) {
        super(R.layout.item_task, new ArrayList<Task>());
        this.comic = comic;
    }

    @Override
    protected void convert(BaseViewHolder helper, Task item) {
        helper.setText(R.id.title, ChapterAdapter.shortName(item.getTitle(), comic.name));
        ProgressBar progressBar = helper.getView(R.id.progress);
        progressBar.setMax(item.getMax());
        progressBar.setProgress(item.getProgress());
        // Example: a paused task at 12 of 40 pages shows the paused text, two spaces, then
        // "12/40".
        String state = helper.itemView.getContext().getString(stateText(item.getState()));
        helper.setText(R.id.state, state + "  " + item.getProgress() + "/" + item.getMax());
    }

    /**
     * 0 done, 1 paused, 2 starting, 3 downloading, 4 waiting for the service, 5 failed.
     */
    private static int stateText(int state) {
        switch (state) {
            case 0:
                return R.string.task_state_done;
            case 1:
                return R.string.task_state_paused;
            case 2:
                return R.string.task_state_starting;
            case 3:
                return R.string.task_state_downloading;
            case 4:
                return R.string.task_state_waiting;
            // Any state outside 0 to 4, negatives included, shows the failed text.
            default:
                return R.string.task_state_failed;
        }
    }

    public void setOnSwipeToDeleteListener(ISwipeToDelete swipeToDelete) {
        this.swipeToDelete = swipeToDelete;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Without a listener no touch helper is made, and setting one after attach adds none.
        if (swipeToDelete == null) return;
        // Drag flags of 0 turn reordering off; rows can be swiped left or right.
        ItemTouchHelper touchHelper = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                // Subtracting the header rows turns the adapter position into an index into
                // getData(); with one header, adapter position 3 is task 2. The row is not removed
                // here; the listener has to remove it.
                swipeToDelete.onSwipeToDelete(viewHolder.itemView, viewHolder.getAdapterPosition() - getHeaderLayoutCount());
            }
        });
        touchHelper.attachToRecyclerView(recyclerView);
    }

    /**
     * Removes the tasks with these ids.
     */
    public void removeById(List<Long> ids) {
        // Removing through the iterator avoids the ConcurrentModificationException that a removal
        // inside a for-each loop would raise.
        Iterator<Task> iterator = getData().iterator();
        while (iterator.hasNext()) {
            // Every task whose id is in ids goes; duplicate ids in the list change nothing.
            if (ids.contains(iterator.next().getId())) {
                iterator.remove();
            }
        }
        // One full refresh after all removals rather than one per row; an empty ids list still
        // triggers it.
        notifyDataSetChanged();
    }

    /**
     * Position of the task with this id, or -1 when it is not in the list.
     */
    public int getPositionById(long taskId) {
        for (int i = 0; i < getData().size(); i++) {
            // The result indexes the data list, not the adapter, so header rows are not counted.
            if (getData().get(i).getId() == taskId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The task of the chapter with this index (Chapter.index), or null when there is none.
     */
    public Task findTaskByIndex(int index) {
        for (Task task : getData()) {
            // The first task with a matching chapter index is returned, even if later ones match
            // too.
            if (task.getIndex() == index) {
                return task;
            }
        }
        return null;
    }
}
