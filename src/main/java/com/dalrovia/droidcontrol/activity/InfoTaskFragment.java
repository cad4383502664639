/*
 * Fetches schedule-server device information over the network in a background task run through
 * TaskFragment, and reports start, result and cancellation to the fragment's callbacks. setTarget
 * must be called before the task runs, because host and port are read on the background thread
 * when fetching starts.
 */
package com.dalrovia.droidcontrol.activity;

import android.os.AsyncTask;

import com.dalrovia.droidcontrol.schedule.DeviceInfoClient;
import com.dalrovia.droidcontrol.schedule.ScheduleServerInfo;
import com.dalrovia.droidcontrol.task.TaskFragment;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InfoTaskFragment extends TaskFragment<Object, Integer, ScheduleServerInfo> {
	
	private final static Logger log = LoggerFactory.getLogger("InfoTaskFragment");

	private String host;
	private int port;
	

	public InfoTaskFragment() {
		super("infoTask");
	}

	public void setTarget(String host, int port) {
		this.host = host;
		this.port = port;
	}

	@Override
	protected AsyncTask<Object, Integer, ScheduleServerInfo> createTask() {
		return new InfoLoader();
	}
	
	
	private class InfoLoader extends AsyncTask<Object, Integer, ScheduleServerInfo> {

    	@Override
    	protected ScheduleServerInfo doInBackground(Object... inputs) {
    		return fetchInfo(inputs);
    	}
    	
    	@Override
    	protected void onPostExecute(ScheduleServerInfo info) {
    		deliverInfo(info);
    	}
    	
		@Override
		protected void onPreExecute() {
            // Each callback notification here and below is skipped while callbacks is null.
            if(callbacks != null) {
            	callbacks.onTaskStarted();
            }
		}
		    	
		/**
		 * Returns null without connecting when host is null or empty or port is 0. It also returns
		 * null when getDeviceInfo throws an IOException, so a null result reaching onTaskFinished
		 * means no info was obtained.
		 */
		protected ScheduleServerInfo fetchInfo(Object... inputs) {
	    	ScheduleServerInfo info = null;
	    	if(host != null && !host.isEmpty() && port != 0) {
	    		InetSocketAddress endpoint = new InetSocketAddress(host, port);
	    		DeviceInfoClient client = new DeviceInfoClient(endpoint);
				try {
					info = client.getDeviceInfo();
				} catch (IOException exception) {
					log.error("Error trying to get info", exception);
				}
	    	}
	    	return info;
	    }
		
	    protected void deliverInfo(ScheduleServerInfo info) {
            if(callbacks != null) {
            	callbacks.onTaskFinished(info);
            }
	    }
        
        @Override
        protected void onCancelled() {
            if(callbacks != null) {
            	callbacks.onTaskCancelled();
            }
        }
	}
}
