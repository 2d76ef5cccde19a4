package com.zenrelix.callbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * One page of the call graph: the week weekOffset weeks before this one.
 */
public class GraphViewFragment extends Fragment implements CallGraphDataAsyncTask.CallGraphDataCallback {

    private Graphview graphview;
    private int weekOffset;

    public static GraphViewFragment newInstance(int weekOffset) {
        GraphViewFragment f = new GraphViewFragment();
        Bundle args = new Bundle();
        args.putInt("weekOffset", weekOffset);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        weekOffset = getArguments() != null ? getArguments().getInt("weekOffset") : 0;
        graphview = (Graphview) inflater.inflate(R.layout.graph_view_fragment, container, false);
        reloadData();
        return graphview;
    }

    public void reloadData() {
        new CallGraphDataAsyncTask(this, weekOffset).execute();
    }

    @Override
    public void onDataFetchComplete(ArrayList<SummarizedCallGraphData> list) {
        if (graphview != null) {
            graphview.setData(list);
        }
    }
}
