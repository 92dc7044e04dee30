/*
 * Adapts the play list to rows showing a name and a play icon that marks the node being played.
 * Tapping another row starts PlayerService with a PLAY action and that row's node id. The selected
 * flag lets only one such request through until the played node changes or the played row is bound
 * again. Every holder created is kept in holders, so setPlayedNode can move the icon on existing
 * rows before asking for a full rebind.
 */
package eu.symevia.sds.client.media;

import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import eu.symevia.sds.client.R;

import java.util.ArrayList;

class PlayListAdapter extends ArrayAdapter<PlayListItem> {


    private long playedNode;
    /**
     * True after a PLAY request was sent and before a new played node or a rebind of the played
     * row resets it.
     */
    private boolean selected = false;
    private Context mContext;
    /**
     * Holder of the row showing the play icon, so setPlayedNode can clear that icon.
     */
    private ViewHolder checkedHolder;
    private ArrayList<ViewHolder> holders;

    PlayListAdapter(Context context, int resource, ArrayList<PlayListItem> playList, long nodeId) {
        super(context, resource, playList);
        playedNode = nodeId;
        mContext = context;
        Log.d("PlayListAdapter", "played Node " + nodeId);
        holders = new ArrayList<>();


    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is only kept when a new row is inflated; a reused view brings its own
        // holder through its tag.
        ViewHolder holder = new ViewHolder();
        View v = convertView;
        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            v = vi.inflate(R.layout.list_item_player, null);
            holder.nameView = (TextView) v.findViewById(R.id.view_name);
            holder.playView = (ImageView) v.findViewById(R.id.image_playing);
            v.setTag(holder);
            // Holders are added only for inflated views, so the list grows with the number of row
            // views, not with the number of items.
            holders.add(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        final PlayListItem pItem = getItem(position);

        if (pItem.getNodeId() == playedNode) {
            selected = false;
            holder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
            checkedHolder = holder;
        } else {
            holder.playView.setImageResource(0);
        }

        holder.nameView.setText(pItem.getName());

        holder.nodeId = pItem.getNodeId();

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the row that is already playing does nothing.
                if (pItem.getNodeId() != playedNode) {
                    itemSelected(pItem);
                }
            }
        });
        return v;
    }

    private void itemSelected(PlayListItem item) {
        if (!selected) {
            selected = true;
            Intent serviceActionPlay = new Intent(getContext(), PlayerService.class);
            serviceActionPlay.setAction("de.m.net.action.PLAY");
            serviceActionPlay.putExtra("NODE_ID", item.getNodeId());
            mContext.startService(serviceActionPlay);
            Log.d("PlayListAdapter", "selected " + item.getName() + ", node " + item.getNodeId());
        }
    }

    void setPlayedNode(long node) {
        if (playedNode != node) {
            playedNode = node;
            for (int i = 0, count = holders.size(); i < count; i++) {
                final ViewHolder viewHolder = holders.get(i);
                // Only a holder currently bound to the new node is changed here;
                // notifyDataSetChanged below rebinds all rows either way.
                if (viewHolder.nodeId == node) {
                    viewHolder.playView.setImageResource(R.drawable.ic_play_arrow_white_24dp);
                    if (checkedHolder != null) {
                        checkedHolder.playView.setImageResource(0);
                    }
                    checkedHolder = viewHolder;
                    selected = false;
                    Log.d("PlayListAdapter", "set played node " + node);
                    break;
                }
            }
            notifyDataSetChanged();

        }

    }

    private static class ViewHolder {
        TextView nameView;
        ImageView playView;
        long nodeId;
    }
}
