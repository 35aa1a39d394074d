/*
 * Backs a list of named entries, each shown as an ImageCheckBox row, where at most one row is
 * checked: the one at the selected index. Callers fill the list with add and clear, neither of
 * which refreshes the view, while select records the index and redraws. The row layout is fixed at
 * construction by isSubMenu.
 */
package kr.co.cyvinia.dashcam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import kr.co.solvodor.widget.ImageCheckBox;

public class ConfigListAdapter extends BaseAdapter {
	public static class Item {		
		public String name;
		/**
		 * Starts true; a disabled entry is still shown, but its row is set disabled.
		 */
		public boolean enable = true;
		
		public Item() {
			super();
		}
		
		public Item(String name) {
			this();
			this.name = name;
		}
		
		public Item(String name, boolean enable) {
			this(name);
			this.enable = enable;
		}
	}
	
	/**
	 * Stored as the row's tag, so a recycled row reuses its looked-up checkbox instead of
	 * searching the layout again.
	 */
	private class Holder {
		public ImageCheckBox tvName;
	}

	private Context mContext;
	private ArrayList<Item> mArrList;
	private int mResLayout;	
	/**
	 * -1 matches no position, so no row is checked until select is called.
	 */
	private int mnSelectedIdx = -1;
	
	public ConfigListAdapter(Context context, boolean isSubMenu) {
		super();
		mContext = context;
		mArrList = new ArrayList<Item>();
		
		if(isSubMenu) {
			mResLayout = R.layout.item_config_sublist;
		}
		else {
			mResLayout = R.layout.item_config_list;
		}		
	}
	
	/**
	 * Doesn't notify the list; the caller calls notifyDataSetChanged after adding.
	 */
	public void add(Item item) {
		mArrList.add(item);
	}
	
	public void clear() {
		mArrList.clear();
	}
	
	public void select(int idx) {
		mnSelectedIdx = idx;
		notifyDataSetChanged();		
	}
	
	public int getSelectedIdx() {
		return mnSelectedIdx;
	}
	
	@Override
	public int getCount() {
		return mArrList.size();
	}

	@Override
	public Object getItem(int position) {
		// A position out of range prints the stack trace and returns null.
		Object listobject = null;
		try {
			listobject = mArrList.get(position);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return listobject;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Holder holder = null;
		if(convertView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(mResLayout, parent, false);
			
			holder = new Holder();			
			holder.tvName = (ImageCheckBox) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		}
		else {
			holder = (Holder) convertView.getTag();
		}
		
		// A position past the end leaves the row's previous contents as they are.
		if(position < mArrList.size()) {
  			Item item = mArrList.get(position);
  			holder.tvName.setText(item.name);
  			holder.tvName.setEnabled(item.enable);
  			
  			// The check is set in both branches because a recycled row still carries the state of
  			// the row it last showed.
  			if(mnSelectedIdx == position) {
  				holder.tvName.setCheck(true);
  			}
  			else {
  				holder.tvName.setCheck(false);
  			}
		}

		return convertView;
	}
}
