/*
 * Lists devices one row each, with the display name shown above the host address of the device's
 * first address. getView reuses a recycled row when one is given and binds the item at that
 * position from the array passed to the constructor.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.device.DeviceInfo;

import java.net.InetSocketAddress;

public class DeviceInfoAdapter extends ArrayAdapter<DeviceInfo> {

	private final LayoutInflater inflater;

	private final DeviceInfo[] items;
	
	public DeviceInfoAdapter(Context context, DeviceInfo[] items) {
		super(context, R.layout.device_info_list_item, items);
		
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		this.items = items;
	}

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.device_info_list_item, parent, false);
		}
		bindView(convertView, items[position]);
		return convertView;
	}

	protected void bindView(View view, DeviceInfo info) {
		TextView textView = (TextView) view.findViewById(R.id.text_view);
		
		String name = info.getDisplayName();
		// Only the first address is shown. Each device must have at least one address, or next
		// throws NoSuchElementException.
		InetSocketAddress socketAddress = (InetSocketAddress) info.getAddresses().iterator().next();
		String address = socketAddress.getAddress().getHostAddress();
		SpannableString text = new SpannableString(name + "\n" + address);
		
		if (name.length() > 0) {
			// The name is drawn 1.5 times larger over its own characters. For example, a
			// 5-character name spans 0 to 5, leaving the newline and the address at normal size.
			// An empty name gets no span.
			text.setSpan(new RelativeSizeSpan(1.5f), 0, name.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		
		textView.setText(text);
	}
}
