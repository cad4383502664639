/*
 * Dialog fragment that lists DeviceInfo entries, lets the user pick one, and reports either the
 * pick or a cancel to an optional listener before dismissing itself. setDevices must run before
 * the view is created, because onCreateView attaches whatever adapter exists at that moment. The
 * Connect button starts disabled and is enabled only after a list click yields a checked device.
 */
package com.dalrovia.droidcontrol.schedule;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.dalrovia.aycontrol.R;
import com.dalrovia.droidcontrol.config.device.DeviceInfo;

import java.util.List;

public class DeviceSelectDialog extends DialogFragment {

    public interface DeviceSelectListener {
        void onDeviceSelected(DeviceInfo device);
        void onCancel();
    }

    private DeviceInfoAdapter adapter;
    private DeviceInfo selectedDevice;
    private Button connectButton;
    private ListView deviceList;
    private DeviceSelectListener listener;

    public void setListener(DeviceSelectListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the adapter, selection and listener fields across
        // configuration changes, so they survive when the activity is recreated.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().setTitle(R.string.title_multiple_ecopilots_found);
        View rootView = inflater.inflate(R.layout.dialog_select_device, container);

        connectButton = (Button) rootView.findViewById(R.id.connect_button);
        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onConnect();
            }
        });

        Button cancelButton = (Button) rootView.findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCancel();
            }
        });

        deviceList = (ListView) rootView.findViewById(R.id.device_list);
        deviceList.setAdapter(adapter);
        connectButton.setEnabled( deviceList.getSelectedItem() != null );
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The device comes from the list's checked position rather than the clicked index,
                // so the list needs a choice mode that tracks a checked row.
                selectedDevice = (DeviceInfo) adapter.getItem(deviceList.getCheckedItemPosition());
                connectButton.setEnabled( selectedDevice != null );
            }
        });
        return rootView;
    }

    public void setDevices(Context context, List<DeviceInfo> devices) {
        // The adapter is handed to the list only in onCreateView, so replacing it here after the
        // view exists does not change what is shown.
        adapter = new DeviceInfoAdapter(context, devices.toArray(new DeviceInfo[devices.size()]));
    }

    public void onConnect() {
        // Passes whatever device was last clicked; without a listener the dialog still closes.
        if (listener != null)
            listener.onDeviceSelected(selectedDevice);
        dismiss();
    }

    public void onCancel() {
        if(listener != null) listener.onCancel();
        dismiss();
    }
}
