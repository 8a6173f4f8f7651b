/*
 * Lists eighteen fixed industry names and returns the tapped one to the caller. The result carries
 * the name under "industry" and its 1-based position under "industry_code", set through setResult
 * just before the activity finishes. The result intent names SetIndustryInfoActivity, but it is
 * only passed to setResult and never started.
 */
package keli.sensor.client.instrument.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.smartInstrument.R;

public class IndustryActivity extends SuperActivity {

	private ListView mIndustryListView;

	private IndustryListAdapter mAdapter;
	private List<String> mIndustryList = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_industry_layout);
		setCustomTitle("行业信息");
		enableTitleBackButton(R.drawable.back_arrow, null);
		// The order of this array sets each industry's code: 矿山 is 1 and 其他 is 18.
		String[] arrays = { "矿山", "粮食", "建筑、商砼", "石场、砂场", "冶金、钢铁", "石油",
				"化工", "水电、能源", "路政", "运输", "港口", "垃圾、资源再生", "机械、设备", "电子",
				"农林牧渔(除粮食)", "轻工(食品、服装、家具等)", "公磅", "其他" };
		for (String array : arrays) {
			mIndustryList.add(array);
		}
		mIndustryListView = (ListView) findViewById(R.id.industry_listview);
		mAdapter = new IndustryListAdapter(mIndustryList, IndustryActivity.this);
		mIndustryListView.setAdapter(mAdapter);
		mIndustryListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						String industry = mIndustryList.get(position);
						Intent intent = new Intent(IndustryActivity.this,
								SetIndustryInfoActivity.class);
						Bundle bundle = new Bundle();
						bundle.putString("industry", industry);
						// Codes start at 1, so the third row, 建筑、商砼, gets position 2 and code 3.
						bundle.putInt("industry_code", position + 1);
						intent.putExtras(bundle);
						setResult(RESULT_OK, intent);
						finish();
					}
				});

	}

	/**
	 * Caches a row's text view in the row's tag, so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		TextView industryTextView;
	}

	private class IndustryListAdapter extends BaseAdapter {

		private List<String> list = new ArrayList<String>();

		private Context context;

		public IndustryListAdapter(List<String> list, Context context) {
			// Keeps the activity's own list instead of copying it, so the adapter and the click
			// listener index the same entries.
			this.list = list;
			this.context = context;
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public String getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; the click listener works from position and does not use the
			// id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and tags a new row only when no recycled view is passed in; otherwise it
			// reuses the holder stored in the tag.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.item_text_layout, parent, false);
				holder = new ViewHolder();
				holder.industryTextView = (TextView) convertView
						.findViewById(R.id.item_text);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.industryTextView.setText(list.get(position));
			return convertView;
		}
	}

}
