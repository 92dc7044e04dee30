/*
 * Hosts the play list in a ListView and keeps the list and the played node in fields, so data
 * given before onCreateView is applied once the view exists. Each non-empty list replaces the
 * adapter with a new PlayListAdapter over a copy of the list, seeded with the current played node.
 * A positive node id also moves the play icon on the existing adapter.
 */
package eu.symevia.sds.client.media;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import eu.symevia.sds.client.R;

import java.util.ArrayList;

public class PlayListFragment extends Fragment {
    public static final String TAG = "PlayListFragment";
    private Context mContext;
    private ListView mListView;
    private ArrayList<PlayListItem> playList;
    /**
     * 0 means no node is playing; updateList only takes positive ids.
     */
    private long playedNode = 0;
    private PlayListAdapter mAdapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this.getContext();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_playlist, container, false);
        mListView = (ListView) view.findViewById(R.id.list);
        setPlayList();
        // Runs after setPlayList so that an adapter exists to receive the node.
        setPlayingNode();
        return view;
    }

    public void updateList(ArrayList<PlayListItem> list, long nodeId) {
        if (nodeId > 0) {
            playedNode = nodeId;
            setPlayingNode();
        }
        // A null or empty list keeps the previous one.
        if (list != null && list.size() > 0) {
            playList = list;
            setPlayList();
        }

    }

    private void setPlayList() {
        Log.d("adapter", "setPlayList");
        if (mListView != null && playList != null && playList.size() > 0) {
            if (mAdapter != null) {
                mAdapter.clear();
            }
            // Because the adapter wraps a copy, clear on the old adapter empties only that copy
            // and leaves playList intact.
            mAdapter = new PlayListAdapter(mContext, R.layout.list_item_player, new ArrayList<PlayListItem>(playList), playedNode);
            Log.d("adapter", "playlist size " + playList.size());
            mListView.setAdapter(mAdapter);
            mAdapter.notifyDataSetChanged();
            mListView.invalidate();

        }
    }

    private void setPlayingNode() {
        if (playedNode > 0 && mAdapter != null) {
            mAdapter.setPlayedNode(playedNode);
        }
    }
}
