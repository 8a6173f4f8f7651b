/*
 * Shows a grid menu of parameter screens for one instrument and opens the one chosen. The
 * instrument record arrives as raw bytes under "gprs" and is decoded once into mGprs. Each menu
 * entry then passes its SN and address to the target screen under "gprs_sn" and "gprs_addr". The
 * menu rows are put into data before the adapter is created. The click handler maps grid positions
 * 0 to 3 to fixed screens, so the resource string array order must follow that mapping.
 */
package keli.sensor.client.instrument.k9w;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import keli.sensor.client.app.CUserBase;
import keli.sensor.client.instrument.activity.StealAndOpenShellActivity;
import keli.sensor.client.instrument.activity.SuperActivity;
import keli.sensor.client.instrument.adapter.DeviceFunctionAdaper;
import keli.sensor.client.smartInstrument.R;

public class K9W_ManagerDeviceParasActivity extends SuperActivity {
	private GridView mDeviceParasGridview = null;

	private DeviceFunctionAdaper mAdapter = null;

	private List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

	private byte[] mGprsByte = null;

	/**
	 * Decoded from the "gprs" extra in onCreate. It supplies the SN and address handed to every
	 * child screen.
	 */
	private CUserBase.GPRS_BASE_INFO mGprs = null;

	@Override
	protected void onCreate(Bundle savedInstances) {
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_device_function_gridview_layout);
		setCustomTitle(getString(R.string.function_menu_paras_manager));
		enableTitleBackButton(R.drawable.back_arrow, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		mGprsByte = getIntent().getByteArrayExtra("gprs");
		mGprs = getSmartApplication().getCUserClient().new GPRS_BASE_INFO();
		// Decodes the record starting at offset 0 of the passed bytes.
		mGprs.Set(mGprsByte, 0);
		// Fills data before the adapter is built, so the grid shows every entry from the start.
		initDeviceParasGridview();
		mDeviceParasGridview = (GridView) findViewById(R.id.gridview_device_paras);
		mAdapter = new DeviceFunctionAdaper(getLayoutInflater(), data);
		mDeviceParasGridview.setAdapter(mAdapter);
		mDeviceParasGridview.setOnItemClickListener(mItemClickListener);
	}

	private void initDeviceParasGridview() {
		String[] deviceParasText = getResources().getStringArray(
				R.array.k9w_paras_manager_array);
		// Icons pair with texts by index, so the text array may hold at most four entries. A fifth
		// entry would run past the end of this array.
		int[] deviceParasIcon = new int[] {
				R.drawable.function_standardized_para,
				R.drawable.function_print_para, R.drawable.function_pc_para,
				R.drawable.function_steal_icon };

		for (int i = 0; i < deviceParasText.length; i++) {
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("text", deviceParasText[i]);
			map.put("icon", deviceParasIcon[i]);
			data.add(map);
		}
	}

	private AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Grid positions follow the order of k9w_paras_manager_array: 0 is standard
			// parameters, 1 is print parameters, 2 is K9W_ComParaActivity (which reads "gprs_sn")
			// and 3 is StealAndOpenShellActivity.
			switch (position) {
			case 0:
				Intent standardizedIntent = new Intent(
						K9W_ManagerDeviceParasActivity.this,
						K9W_StandardParasActivity.class);
				standardizedIntent.putExtra("gprs_sn", mGprs.gprsSn);
				standardizedIntent.putExtra("gprs_addr", mGprs.addr);
				startActivity(standardizedIntent);
				break;
			case 1:
				Intent printParas = new Intent(K9W_ManagerDeviceParasActivity.this,
						K9W_PrintParaActivity.class);
				printParas.putExtra("gprs_sn", mGprs.gprsSn);
				printParas.putExtra("gprs_addr", mGprs.addr);
				startActivity(printParas);
				break;
			case 2:
				Intent PCParas = new Intent(K9W_ManagerDeviceParasActivity.this, K9W_ComParaActivity.class);
				// The key must match the "gprs_sn" key that K9W_ComParaActivity reads in onCreate.
				// Without it, that screen gets a null SN.
				PCParas.putExtra("gprs_sn", mGprs.gprsSn);
				PCParas.putExtra("gprs_addr", mGprs.addr);
				startActivity(PCParas);
				break;
			case 3:
				Intent toStealStateDetail = new Intent(
						K9W_ManagerDeviceParasActivity.this,
						StealAndOpenShellActivity.class);
				toStealStateDetail.putExtra("gprs_sn", mGprs.gprsSn);
				toStealStateDetail.putExtra("gprs_addr", mGprs.addr);
				startActivity(toStealStateDetail);
				break;
			default:
				break;
			}
		}
	};
}
