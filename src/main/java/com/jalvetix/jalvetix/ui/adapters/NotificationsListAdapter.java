/*
 * Shows notification history rows, each with the content text, the date as yyyy-MM-dd, and an icon
 * when one is given. The list comes only from setNotifications, and until it is set the count is
 * zero. Rows are reused as they come, with views looked up by id on each bind.
 */
package com.jalvetix.jalvetix.ui.adapters;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvetix.jalvetix.R;
import com.jalvetix.jalvetix.util.model.Notification;
import com.jalvetix.jalvetix.utils.GrpImageLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class NotificationsListAdapter extends BaseAdapter {

	ArrayList<Notification> notifications;

	/**
	 * Setter for the notifications array
	 * @param notifications
	 */
	public void setNotifications(ArrayList<Notification> notifications) {
		this.notifications = notifications;
	}
	
	@Override
	public int getCount() {
		return  notifications==null? 0 : notifications.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null when no list is set; with a list, an index outside it throws from get.
		return  notifications==null? null : notifications.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	

	@SuppressLint("SimpleDateFormat") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null){
			// Inflated with a parent but not attached, so the row's layout attributes are resolved
			// against the list.
			convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_notifications_history,null,false);
		}
		// A new formatter for each row; it keeps only year, month and day, with month and day
		// padded to two digits, and drops the time.
		SimpleDateFormat sf= new SimpleDateFormat("yyyy-MM-dd"); 
		((TextView) convertView.findViewById(R.id.not_content)).setText(notifications.get(position).getContent());
		((TextView) convertView.findViewById(R.id.not_date)).setText(sf.format(notifications.get(position).getDate()));
		
		// The icon shows only for a non-null, non-empty URL. Otherwise it is set GONE, so a reused
		// row does not keep the previous notification's icon or its space.
		if (notifications.get(position).getIcon()!=null && !notifications.get(position).getIcon().equals("")){
			convertView.findViewById(R.id.not_img).setVisibility(View.VISIBLE);
			GrpImageLoader.loadUrlOnImageView(((ImageView) convertView.findViewById(R.id.not_img)),notifications.get(position).getIcon(),R.drawable.placeholdergroupaliagris_small,
					convertView.getContext());
		}else{
			convertView.findViewById(R.id.not_img).setVisibility(View.GONE);
		}
			
		return convertView;
	}

}
