/*
 * Feeds a ListView of Wi-Fi entries from its own ArrayList rather than ArrayAdapter's storage,
 * overriding add, clear, getCount and getItem so they all use that list. Each row shows an item's
 * name and, only when it is non-empty, its status text. Rows are recycled through a Holder kept in
 * the view's tag. add and clear do not notify the view, and callers also edit items in place, so
 * notifyDataSetChanged must be called to redraw.
 */
package kr.co.cyvinia.dashcam;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class WifiListAdapter extends ArrayAdapter<WifiListAdapter.Item> {
	private static int mResource = R.layout.item_wifi_list;
	
	private ArrayList<Item> mList;
	private Context mContext;
	
	/**
	 * mDescription holds a connection status string set from outside; null or empty hides the
	 * row's second line.
	 */
	public static class Item {
		public String mSSID;
		public String mDescription;
		public ScanResult mScanResult;
		
		public Item() {}
		public Item(String strName, ScanResult scanResult) {
			mSSID = strName;
			mDescription = "";
			mScanResult = scanResult;
		}
	}
	
	public WifiListAdapter(Context context) {
		super(context, mResource);
		
		mContext = context;
		mList = new ArrayList<Item>();
	}
	public void add(Item item) {
		mList.add(item);
	}
	public void clear() {
		mList.clear();
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public Item getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The list position doubles as the item id, so ids change when the list is cleared and
		// refilled.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder;
		
		// A new row is inflated only when no recycled view is passed in; otherwise the cached
		// Holder avoids repeated findViewById calls.
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResource, parent, false);
			
			holder = new Holder();
			
			holder.tvText = (TextView)convertView.findViewById(R.id.tv_name);
			holder.tvDescription = (TextView)convertView.findViewById(R.id.tv_description);
			
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		
		Item item = mList.get(position);
		
		holder.tvText.setText(item.mSSID);
		
		// GONE rather than INVISIBLE, so a row without a status collapses to a single line.
		if ((item.mDescription == null) || (item.mDescription.length() == 0)) {
			// 기본값
			holder.tvDescription.setText("");
			holder.tvDescription.setVisibility(View.GONE);
		} else {
			holder.tvDescription.setText(item.mDescription);
			holder.tvDescription.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private class Holder {
		public TextView tvText;
		public TextView tvDescription;
	}

}
