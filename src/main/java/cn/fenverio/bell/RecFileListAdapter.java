/*
 * Binds a list of ItemBean records to list rows, each showing a fixed sound icon, the item's
 * title, its creation time and a checkbox. getView reuses recycled row views through a ViewHolder
 * kept in each view's tag, so the child views are looked up once per row view rather than once per
 * bind. Each checkbox writes its state straight back into the ItemBean it currently shows, so the
 * list itself carries the selection.
 */
package cn.fenverio.bell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class RecFileListAdapter extends BaseAdapter {
	
	//定义和赋值了数据源和填充器
	private List<ItemBean> CS_items;
	private LayoutInflater inflater;
	/**
	 * Holds the item bound by the latest getView call and is overwritten on every call, which is
	 * why the listener below captures a final copy instead.
	 */
	private ItemBean item;
	
	public RecFileListAdapter(List<ItemBean> CS_items, Context context) {
		this.CS_items = CS_items;
		// 转载布局并生产对象
		inflater = LayoutInflater.from(context);
	}

	// 填充的组件会有几条数据
	@Override
	public int getCount() {
		return CS_items.size();
	}

	// 具体对应到某条数据
	@Override
	public Object getItem(int position) {
		return CS_items.get(position);
	}

	// 对应数据的ID
	@Override
	public long getItemId(int position) {
		// Row IDs come from the item's own getId, not from its position.
		return CS_items.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item, null);
			holder.img = (ImageView) convertView.findViewById(R.id.imageView1);
			holder.cb = (CheckBox) convertView.findViewById(R.id.checkBox1);
			holder.title = (TextView) convertView.findViewById(R.id.filename1);
			holder.time = (TextView) convertView.findViewById(R.id.peopleNum);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		item = CS_items.get(position);

		// The checkbox stays visible in show mode, and outside it only while the item is checked,
		// so a checked item keeps its tick when show mode ends.
		if (item.isShow()) {
			holder.cb.setVisibility(View.VISIBLE);
		} else {
			if(item.isChecked())
				holder.cb.setVisibility(View.VISIBLE);
			else
				holder.cb.setVisibility(View.GONE);
		}

		holder.img.setImageResource(R.drawable.sound2);
		holder.title.setText(item.getTitle());
		holder.time.setText("创建于："+item.getTime());
		
		final ItemBean SL_item = item;
		// The new listener must be installed before setChecked below: a recycled row still carries
		// the listener of the item it showed before, and setChecked would otherwise write this
		// item's state into that old item.
		holder.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked == true){
					SL_item.setChecked(true);
				}else {
					SL_item.setChecked(false);
				}
			}
		});
		holder.cb.setChecked(item.isChecked());
		return convertView;
	}

	static class ViewHolder {
		ImageView img;
		CheckBox cb;
		TextView title;
		TextView time;
	}
	
	private OnShowItemClickListener onShowItemClickListener;
	
	public void setOnShowItemClickListener(
			OnShowItemClickListener onShowItemClickListener) {
		this.onShowItemClickListener = onShowItemClickListener;
	}
	
	public interface OnShowItemClickListener {
		void onShowItemClick(ItemBean item);
	}

}
