/*
 * Reads the province and city lists from an asset JSON file once in onCreate, then swaps the whole
 * screen between two list layouts: all provinces, or the cities of one chosen province.
 * mProvinceIndex records which screen is showing, and onBackPressed reads it to choose between
 * going back a screen and leaving. A tap on a city ends the activity with its result.
 */
package keli.sensor.client.instrument.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.instrument.utils.Tools;
import keli.sensor.client.smartInstrument.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 省份、城市选择：先列出 City.json 中的省份，选中后列出该省的城市，选中城市后把
 * "province"、"city" 及从 1 开始的 "province_code"、"city_code" 返回给调用者（SetIndustryInfoActivity）。
 */
public class ProvinceActivity extends SuperActivity {

	private List<String> mProvinceList = new ArrayList<String>();
	/**
	 * Parallel to mProvinceList: entry i holds the cities of province i, so both lists share one
	 * index.
	 */
	private List<List<String>> mCityLists = new ArrayList<List<String>>();
	/**
	 * -1 while the province list is showing; otherwise the index of the province whose cities are
	 * shown.
	 */
	private int mProvinceIndex = -1;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		try {
			// Expects an object whose "data" array holds objects, each with a "province" string
			// and a "city" array of strings.
			JSONArray data = new JSONObject(Tools.getStringFromAssets(getApplicationContext(), "City.json")).getJSONArray("data");
			for (int i = 0; i < data.length(); i++) {
				JSONObject obj = data.getJSONObject(i);
				mProvinceList.add(obj.getString("province"));
				JSONArray cities = obj.getJSONArray("city");
				List<String> cityList = new ArrayList<String>();
				for (int j = 0; j < cities.length(); j++) {
					cityList.add(cities.getString(j));
				}
				mCityLists.add(cityList);
			}
		} catch (JSONException e) {
			// A parse error is only printed; whatever was read before it is still listed.
			e.printStackTrace();
		}
		showProvinces();
	}

	private void showList(int layoutId, int listId, String title, List<String> items, AdapterView.OnItemClickListener listener) {
		// Replacing the content view rebuilds the title bar and list each time, so the same
		// activity can serve both screens.
		setContentView(layoutId);
		setCustomTitle(title);
		enableTitleBackButton(R.drawable.back_arrow, null);
		ListView listView = (ListView) findViewById(listId);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.item_text_layout, R.id.item_text, items));
		listView.setOnItemClickListener(listener);
	}

	private void showProvinces() {
		// Reset first, so a back press on this screen leaves the activity.
		mProvinceIndex = -1;
		showList(R.layout.activity_province_layout, R.id.province_listview, getString(R.string.province_title), mProvinceList,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						showCities(position);
					}
				});
	}

	private void showCities(final int provinceIndex) {
		mProvinceIndex = provinceIndex;
		final List<String> cityList = mCityLists.get(provinceIndex);
		showList(R.layout.activity_city_layout, R.id.city_listview, mProvinceList.get(provinceIndex), cityList,
				new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent intent = new Intent();
						intent.putExtra("province", mProvinceList.get(provinceIndex));
						intent.putExtra("city", cityList.get(position));
						// Codes are 1-based positions in the asset order: tapping the third
						// province (position 2) gives province_code 3, and city_code counts within
						// that province.
						intent.putExtra("province_code", provinceIndex + 1);
						intent.putExtra("city_code", position + 1);
						// The result must be set before finish() so the caller receives it.
						setResult(RESULT_OK, intent);
						finish();
					}
				});
	}

	/** 在城市列表中返回省份列表，在省份列表中返回调用者 */
	@Override
	public void onBackPressed() {
		if (mProvinceIndex >= 0) {
			showProvinces();
		} else {
			super.onBackPressed();
		}
	}
}
