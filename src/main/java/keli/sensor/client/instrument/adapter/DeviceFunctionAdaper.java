/*
 * Feeds a grid from a list of maps that the caller owns and passes in by reference. Each cell is
 * inflated from one layout the first time and reused afterwards, with its icon and text set again
 * for every position.
 */
package keli.sensor.client.instrument.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import keli.sensor.client.smartInstrument.R;

/**
 * Grid of function items; each map holds "icon" (drawable id) and "text".
 */
public class DeviceFunctionAdaper extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Map<String, Object>> mList;

	public DeviceFunctionAdaper(LayoutInflater inflater, List<Map<String, Object>> list) {
		mInflater = inflater;
		mList = list;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Map<String, Object> getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row position doubles as the item id.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled cell keeps its inflated views; only its contents are replaced below.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.gridview_item, parent, false);
		}
		// The map must hold an Integer under "icon" and a String under "text", or the casts below
		// throw.
		Map<String, Object> item = mList.get(position);
		((ImageView) convertView.findViewById(R.id.gridview_item_icon)).setImageResource((Integer) item.get("icon"));
		((TextView) convertView.findViewById(R.id.gridView_item_text)).setText((String) item.get("text"));
		return convertView;
	}
}
