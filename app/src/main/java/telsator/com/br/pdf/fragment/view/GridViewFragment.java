/*
 * Shows a list of files in a grid and keeps the empty-message view in step with the grid's
 * adapter. Listeners handed over before the view exists are kept in fields and attached in
 * onCreateView; listeners handed over later go straight to the grid. Data arrives either from the
 * fragment arguments in onActivityCreated or through display, which replaces or extends the
 * adapter. The methods that read data or emptiness use the adapter, so they assume onCreateView
 * has run and display has set an adapter.
 */
package telsator.com.br.pdf.fragment.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.pelveno.suite.app.pdfmerger.R;
import com.pelveno.suite.app.pdfmerger.view.ViewFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GridViewFragment extends ViewFragment<File> {

    private GridView mGridView;
    private View mRootView;
    private AdapterView.OnItemClickListener listener;
    private AbsListView.MultiChoiceModeListener displayViewMultiChoiceModeListener;

    @Override
    public void display(List<File> files, boolean concat) {
        // Appending reuses the adapter from an earlier display call, so concat is only valid once
        // a first non-concat call has set one.
        if (concat) {
            ((GridViewFileAdapter)mGridView.getAdapter()).addAll(files);
            ((GridViewFileAdapter)mGridView.getAdapter()).notifyDataSetChanged();
        }
        else {
            mGridView.setAdapter(new GridViewFileAdapter(getActivity(), files));
        }
        // INVISIBLE rather than GONE keeps the message's layout space when it is hidden.
        mRootView.findViewById(R.id.empty_message).setVisibility(isDatasetEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public void hideContent() {
        mGridView.setVisibility(View.INVISIBLE);
        mRootView.findViewById(R.id.empty_message).setVisibility(View.INVISIBLE);
    }

    @Override
    public void showContent() {
        mGridView.setVisibility(View.VISIBLE);
        mRootView.findViewById(R.id.empty_message).setVisibility(isDatasetEmpty() ? View.VISIBLE : View.INVISIBLE);
    }

    @Override
    public boolean isDatasetEmpty() {
        return mGridView.getAdapter().isEmpty();
    }

    @Override
    public List<File> getData() {
        return ((GridViewFileAdapter)mGridView.getAdapter()).getCopyOfData();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = getActivity().getLayoutInflater().inflate(R.layout.fragment_grid_file_browser, container, false);
        mGridView = mRootView.findViewById(R.id.itens);

        // A null field means no listener arrived before the view was built, so the grid keeps its
        // default.
        if(listener != null) {
            mGridView.setOnItemClickListener(listener);
        }

        if(displayViewMultiChoiceModeListener != null) {
            mGridView.setMultiChoiceModeListener(displayViewMultiChoiceModeListener);
        }

        // Modal multiple choice starts an action mode on long press, and the multi-choice listener
        // set above handles it.
        mGridView.setChoiceMode(GridView.CHOICE_MODE_MULTIPLE_MODAL);
        return mRootView;
    }

    @Override
    public void setMultiChoiceModeListener(AbsListView.MultiChoiceModeListener multiChoiceListener) {
        if(mGridView != null) {
            mGridView.setMultiChoiceModeListener(multiChoiceListener);
        }
        else {
            this.displayViewMultiChoiceModeListener = multiChoiceListener;
        }
    }

    @Override
    public void setViewOnItemClickListener(AdapterView.OnItemClickListener listener) {
        if(this.mGridView != null) {
            // The assignment both stores the listener and passes it on, so the field stays current
            // if the view is rebuilt.
            mGridView.setOnItemClickListener(
                    this.listener = listener
            );
        }
        else {
            this.listener = listener;
        }
    }

    @Override
    public File getItem(int position) {
        // The position must lie within the adapter's range, and each item is expected to be a
        // File.
        return (File) mGridView.getAdapter().getItem(position);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // The list must be stored under the key "java.util.ArrayList", which is the class name
            // of ArrayList.
            if (args.containsKey(ArrayList.class.getName())) {
                display((List<File>)args.get(ArrayList.class.getName()), false);
            }
        }
    }
}
