/*
 * Shows a read-only list of alarm analysis entries built from three parallel string-array
 * resources. onCreate fills mList first, then hands that same list to AlmAnalyzeAdapter. The
 * adapter renders one row per entry: a numbered type line, then the make and solve lines. Nothing
 * in the shown code changes the list after creation.
 */
package keli.sensor.client.instrument.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import keli.sensor.client.smartInstrument.R;

public class AlmCountAnalyzeActivity extends SuperActivity {
  
  private AlmAnalyzeAdapter mAdapter;
  private ListView mAlmAnalyzeListView;
  private List<AlmAnalyze> mList = new ArrayList<AlmAnalyze>();
  
  @Override
  protected void onCreate(Bundle savedInstances) {
    super.onCreate(savedInstances);
    setContentView(R.layout.activity_alm_count_analyze_layout);

    setCustomTitle(getString(R.string.alm_analyze_title));
    enableTitleBackButton(R.drawable.back_arrow, null);
    // initData runs before the adapter is created, so the list is already full when the ListView
    // first asks for its count.
    initData();
    mAlmAnalyzeListView = (ListView) findViewById(R.id.alm_analyze_listview);
    mAdapter = new AlmAnalyzeAdapter(mList, getLayoutInflater());
    mAlmAnalyzeListView.setAdapter(mAdapter);
  }
  
  /**
   * Pairs the three arrays by index, so entry i takes element i of each array. The type array sets
   * the count, so the make and solve arrays must each have at least as many elements, or the loop
   * throws ArrayIndexOutOfBoundsException.
   */
  private void initData() {
    String[] almTypeArray = this.getResources().getStringArray(R.array.alm_type_array);
    String[] almMakeArray = this.getResources().getStringArray(R.array.alm_make_array);
    String[] almSolveArray = this.getResources().getStringArray(R.array.alm_solve_array);
    for (int i = 0; i < almTypeArray.length; i++) {
      AlmAnalyze aal = new AlmAnalyze(almTypeArray[i], almMakeArray[i], almSolveArray[i]);
      mList.add(aal);
    }
  }
  
  /**
   * Holds one row's three strings, set once in the constructor and only read afterwards.
   */
  private class AlmAnalyze{
    private String mAlmType, mAlmMake, mAlmSolve;

    public AlmAnalyze(String type, String make, String solve) {
      mAlmType = type;
      mAlmMake = make;
      mAlmSolve = solve;
    }
    
    public String getAlmType(){
      return mAlmType;
    }
    
    public String getAlmMake(){
      return mAlmMake;
    }
    
    public String getAlmSolve(){
      return mAlmSolve;
    }
    
  }
  
  /**
   * Caches the three TextViews of an inflated row; it is stored as the row's tag so that recycled
   * rows skip findViewById.
   */
  private final class ViewHolder{
    TextView almType, almMake, almSolve;
  }
  
  private class AlmAnalyzeAdapter extends BaseAdapter{
    private List<AlmAnalyze> almAnalyzeList = new ArrayList<AlmAnalyze>();
    private LayoutInflater mInflater;
    
    public AlmAnalyzeAdapter(List<AlmAnalyze> list, LayoutInflater inflater) {
      // Keeps the caller's list itself rather than the empty list from the field initializer, so
      // the adapter reads the activity's mList entries.
      this.almAnalyzeList = list;
      this.mInflater = inflater;
    }

    @Override
    public int getCount() {
      return almAnalyzeList.size();
    }

    @Override
    public AlmAnalyze getItem(int position) {
      return almAnalyzeList.get(position);
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder holder;
      // A null convertView means there is no row to recycle. A new row is inflated without
      // attaching it to parent, since the ListView attaches it, and its views are remembered in a
      // ViewHolder tag.
      if(convertView == null){
        holder = new ViewHolder();
        convertView = mInflater.inflate(R.layout.item_alm_analyze_layout, parent, false);
        holder.almType = (TextView) convertView.findViewById(R.id.alm_type);
        holder.almMake = (TextView) convertView.findViewById(R.id.alm_make);
        holder.almSolve = (TextView) convertView.findViewById(R.id.alm_solve);
        
        convertView.setTag(holder);
      }else{
        holder=(ViewHolder)convertView.getTag();  
      }
      
      // Rows are numbered from 1, so position 0 with type X shows 1、X.
      holder.almType.setText(String.valueOf(position+1)+"、"+getItem(position).getAlmType());
      holder.almMake.setText(getItem(position).getAlmMake());
      holder.almSolve.setText(getItem(position).getAlmSolve());
      
      return convertView;
    }
    
    
    
  }
}
