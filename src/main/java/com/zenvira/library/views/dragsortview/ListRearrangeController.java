package com.zenvira.library.views.dragsortview;

/**
 * Drag controller for the reorderable scene lists: rows are moved by their drag handle.
 */
public class ListRearrangeController extends DragSortController {

    public ListRearrangeController(DragSortListView listView, int dragHandleId) {
        super(listView, dragHandleId);
    }
}
