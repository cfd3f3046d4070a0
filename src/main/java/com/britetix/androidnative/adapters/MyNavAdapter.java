/*
 * Supplies the rows of a navigation list from a NavConfigList, using each row's type field to
 * choose one of three layouts: 0 for a title, 1 for an item and 2 for a separator. getView
 * inflates a layout only when no recycled view is passed in, keeps its text views in a ViewHolder
 * stored as the view's tag, and then fills them according to the type. Only rows of type 1 are
 * enabled.
 */
package com.britetix.androidnative.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.britetix.androidnative.R;
import com.britetix.androidnative.beans.NavConfig;
import com.britetix.androidnative.beans.NavConfigList;

public class MyNavAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private NavConfigList navConfigList;

	public MyNavAdapter(Activity mActivity, NavConfigList navConfigList) {
		try
		{
			this.navConfigList=navConfigList;
			// If the activity is null, the NullPointerException is caught and inflater stays null,
			// so getView returns null for every new row.
			inflater=(LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		catch (NullPointerException n){
			n.printStackTrace();
			inflater=null;
		}

	}

	static class ViewHolder {
		public TextView navName;
		public TextView navImage;
	}

	public int getItemViewType(int position) { 

		NavConfig nav=navConfigList.getNavRow(position);
		return nav.type;  
	}  

	public int getViewTypeCount() {  
		// Must cover every type value from 0 to 2, because the list keeps a separate pool of
		// recycled views for each type.
		return 3;
	}     

	@Override
	public int getCount() {
		return navConfigList.getCount();
	}

	@Override
	public Object getItem(int i) {
		return navConfigList.getNavRow(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public boolean isEnabled(int position) {
		// Only item rows respond to clicks; title and separator rows are disabled.
		return getItemViewType(position) == 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		NavConfig navConfig=(NavConfig) getItem(position);
		int type = getItemViewType(position);  


		if (convertView == null) {
			if (inflater == null)
				return null;
			switch(type)  
			{  
			case 0:  
				convertView = inflater.inflate(R.layout.nav_list_title, null);  
				break;  
			case 1:  
				convertView = inflater.inflate(R.layout.nav_list_item, null); 
				break;
			case 2:  
				convertView = inflater.inflate(R.layout.nav_list_separator, null);  
				break;  
			}  
			holder = new ViewHolder();
			// A type outside 0 to 2 inflates nothing, so null is returned and no holder is
			// attached.
			if (convertView==null) return convertView;
			if (type==2)
				holder.navName=null;
			else
			holder.navName = (TextView) convertView.findViewById(R.id.nav_text_name);
			
			if (type==1)
				holder.navImage = (TextView) convertView.findViewById(R.id.nav_image);
			else
				holder.navImage=null;

			convertView.setTag(holder);
		} else {
			// The list only recycles views of the same type, so the holder's fields match the
			// layout that the type needs below.
			holder= (ViewHolder) convertView.getTag();

		}
		switch(type)  
		{  
		case 0:  
			holder.navName.setText(navConfig.name);
			break;  
		case 1:  
			holder.navName.setText(navConfig.name);
			holder.navImage.setText(navConfig.imageId);
			break;
		case 2: 
			break;
		}  

		return convertView;
	}
}
