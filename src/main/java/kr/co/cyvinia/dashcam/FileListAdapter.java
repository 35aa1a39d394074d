/*
 * Backs a list view of file rows, each drawn as a check box and a name. Callers fill it with add,
 * empty it with clear and order it with sortDESC. None of these call notifyDataSetChanged, so the
 * list only redraws when the caller triggers it. getView reuses row views through a tag-held
 * Holder and reads the check flag and name from each Item.
 */
package kr.co.cyvinia.dashcam;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import kr.co.solvodor.widget.ImageCheckBox;

public class FileListAdapter extends BaseAdapter
{

	private Context mContext;
	/**
	 * Display order is the order in this list.
	 */
	private ArrayList<Item> mArrList;

	public static class Item
	{
		public static enum Type
		{
			N, E, P
		};

		/**
		 * Only check and name are read by this adapter.
		 */
		boolean check;
		String name;
		String path;
		String ftp_path;
		Type type;
	}

	public FileListAdapter(Context context)
	{
		mContext = context;
		mArrList = new ArrayList<FileListAdapter.Item>();
	}

	public void add(Item item)
	{
		mArrList.add(item);
	}

	public void clear()
	{
		mArrList.clear();
	}

	public void sortDESC()
	{
		Collections.sort(mArrList, new Comparator<Item>() {
			@Override
			public int compare(Item lhs, Item rhs)
			{
				// Negating compareTo orders names descending and case-sensitively, so "B" comes
				// before "A". A null name throws NullPointerException.
				return -lhs.name.compareTo(rhs.name); 
			}
		});
	}

	@Override
	public int getCount()
	{
		return mArrList.size();
	}

	@Override
	public Object getItem(int position)
	{
		// A position out of range prints the trace and returns null instead of throwing.
		Object o = null;
		try
		{
			o = mArrList.get(position);
		}
		catch (IndexOutOfBoundsException ex)
		{
			ex.printStackTrace();
		}

		return o;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the position, so ids change after sortDESC.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		Holder holder;
		// A new row is inflated only when there is no recycled view. Its views are looked up once
		// and cached in the tag.
		if (convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_vod_list, parent, false);

			holder = new Holder();
			holder.cbCheck = (ImageCheckBox) convertView.findViewById(R.id.cb_check);
			holder.tvName = (TextView)convertView.findViewById(R.id.tv_name);

			convertView.setTag(holder);
		}
		else
			holder = (Holder) convertView.getTag();

		// For a position out of range, a recycled row keeps its old check state and name.
		if (position < mArrList.size())
		{
			Item item = mArrList.get(position);
			holder.cbCheck.setCheck(item.check);
			holder.tvName.setText(item.name);
		}

		return convertView;
	}

	private class Holder
	{
		public ImageCheckBox cbCheck;
		public TextView tvName;
	}
}
