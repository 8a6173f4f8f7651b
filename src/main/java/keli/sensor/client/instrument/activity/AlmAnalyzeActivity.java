/*
 * Shows the type, cause and remedy of one alarm code passed as the "err_code" byte extra. onCreate
 * pairs three string arrays by position into AlmAnalyze entries. A switch on the code then maps it
 * to one entry index, which initView copies into the three text views.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.app.CTab;
import keli.sensor.client.instrument.utils.Log;
import keli.sensor.client.smartInstrument.R;

public class AlmAnalyzeActivity extends SuperActivity
{
	private TextView mAlmType;
	private TextView mAlmMake;
	private TextView mAlmSolve;
	private List<AlmAnalyze> mList = new ArrayList<AlmAnalyze>();

	@Override
	protected void onCreate(Bundle savedInstances)
	{
		super.onCreate(savedInstances);
		setContentView(R.layout.activity_alm_analyze_layout);
		setCustomTitle(getString(R.string.alm_analyze_title));
		mAlmType = (TextView) findViewById(R.id.alm_type);
		mAlmMake = (TextView) findViewById(R.id.alm_make);
		mAlmSolve = (TextView) findViewById(R.id.alm_solve);
		enableTitleBackButton(R.drawable.back_arrow, null);
		String[] almTypeArray = getResources().getStringArray(R.array.alm_type_array);
		String[] almMakeArray = getResources().getStringArray(R.array.alm_make_array);
		String[] almSolveArray = getResources().getStringArray(R.array.alm_solve_array);
		// Entries are paired by index, so the cause and remedy arrays must be at least as long as
		// the type array.
		for (int i = 0; i < almTypeArray.length; i++)
		{
			AlmAnalyze aal = new AlmAnalyze(almTypeArray[i], almMakeArray[i], almSolveArray[i]);
			mList.add(aal);
		}
		// A missing extra reads as 0, which falls to the default entry 15.
		byte errCode = getIntent().getByteExtra("err_code", (byte)0);
		Log.i("errCode= "+errCode);
		Log.i("CTab.ByteToUint8(errCode)= "+CTab.ByteToUint8(errCode));
		// The 0x80 bit is masked off, so raised and recovered forms of a code share an entry: 0x84
		// becomes 0x04 and shows entry 4. Codes 0x39 to 0x3D share entry 14.
		switch((CTab.ByteToUint8(errCode) & 0x7f))
		{
			case 0x04: // 工作电源掉电 (二次设备供电)
				initView(4);
				break;
			case 0x36: // 内部版本更新失败 ( 更新设备内部硬件版本失败,重新更新试试)
				initView(2);
				break;
			case 0x37: // GPRS版本更新失败 ( GPRS版本更新失败,请对电池进行充电,并将二次设备供电切换)
				initView(3);
				break;
			case 0x21: // 后备电池电压低 (更换电池)
				initView(6);
				break;
			case 0x22: // 后备电池即将掉电 (更换电池)
				initView(5);
				break;
			case 0x38: // 二维码下载失败
				initView(0);
				break;
			case 0x3F: // 电池未充电
				initView(7);
				break;
			case 0x40: // 充电电压异常
				initView(8);
				break;
			case 0x43: // 收到故障数据,但数据有错误
				initView(1);
				break;
			case 0x3E: // GPRS版本未更新 
				initView(9);
				break;	
			case 0x23: // 电源切换失败
				initView(12);
				break;					
			case 0x0E: // 按键状态不正常
				initView(11);
				break;					
			case 0x24: // 液晶显示失败
				initView(13);
				break;		
				
			case 0x39:
			case 0x3A:
			case 0x3B:
			case 0x3C:
			case 0x3D:
				initView(14);
				break;
			case 0x25: // 仪表高温告警
				initView(10);
				break;	
			default:
				initView(15);
				break;
		}
	}

	/**
	 * i indexes mList directly, so the arrays need at least 16 entries for the default case to
	 * work.
	 */
	private void initView(int i)
	{
		mAlmType.setText(mList.get(i).getAlmType());
		mAlmMake.setText(mList.get(i).getAlmMake());
		mAlmSolve.setText(mList.get(i).getAlmSolve());
	}

	private class AlmAnalyze
	{
		private String mAlmType;
		private String mAlmMake;
		private String mAlmSolve;

		public AlmAnalyze(String type, String make, String solve)
		{
			mAlmType = type;
			mAlmMake = make;
			mAlmSolve = solve;
		}

		public String getAlmType()
		{
			return mAlmType;
		}

		public String getAlmMake()
		{
			return mAlmMake;
		}

		public String getAlmSolve()
		{
			return mAlmSolve;
		}
	}
}
