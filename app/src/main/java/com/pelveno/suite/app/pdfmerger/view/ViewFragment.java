/*
 * A contract for fragments that list items: display appends items when concat is true and replaces
 * them otherwise. getItem maps an adapter position back to its item, which click listeners use to
 * find what was tapped.
 */
package com.pelveno.suite.app.pdfmerger.view;

import android.support.v4.app.Fragment;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.util.List;

/**
 * A fragment that displays a list of items and reports clicks and multiple choices on them.
 */
public abstract class ViewFragment<T> extends Fragment {

    public abstract void display(List<T> items, boolean concat);

    public abstract void hideContent();

    public abstract void showContent();

    public abstract boolean isDatasetEmpty();

    public abstract List<T> getData();

    public abstract void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener multiChoiceListener);

    public abstract void setViewOnItemClickListener(AdapterView.OnItemClickListener listener);

    public abstract T getItem(int position);
}
