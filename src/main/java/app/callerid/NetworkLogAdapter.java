package app.callerid;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

/** Rows of the network debug log, one entry each. */
public class NetworkLogAdapter extends RecyclerView.Adapter<NetworkLogAdapter.Holder> {

	static class Holder extends RecyclerView.ViewHolder {
		final TextView text;

		Holder(TextView text) {
			super(text);
			this.text = text;
		}
	}

	private final Context context;
	private NetworkModelList networkModels;

	public NetworkLogAdapter(Context context, NetworkModelList networkModels) {
		this.context = context;
		this.networkModels = networkModels;
	}

	public NetworkModelList getNetworkModels() {
		return networkModels;
	}

	public void setNetworkModels(NetworkModelList networkModels) {
		this.networkModels = networkModels;
		// Keeps the given list itself, so later changes to it need another notify.
		notifyDataSetChanged();
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		TextView text = new TextView(context);
		text.setTextColor(Color.BLACK);
		// Padding is in pixels, not dp.
		text.setPadding(16, 8, 16, 8);
		return new Holder(text);
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// Needs a non-null list; for null, getItemCount gives 0, so no row is bound.
		holder.text.setText(networkModels.get(position).toFormattedString());
	}

	@Override
	public int getItemCount() {
		// A null list shows as empty.
		return networkModels == null ? 0 : networkModels.size();
	}
}
