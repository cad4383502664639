/*
 * Sends each written value as an HTTP request to the configured base URL with the value appended;
 * reads always fail. doStart and doStop only toggle a flag, and requests run on a cached thread
 * pool so the queue thread does not wait on the network.
 */
package com.dalrovia.droidcontrol.proto;

import com.dalrovia.droidcontrol.config.HttpAddress;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.StringAddress;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import lombok.SneakyThrows;

public class HttpConnectionHandler extends ConnectionHandler<StringAddress>
{

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final String baseUrl;
	private boolean started = false;

	public HttpConnectionHandler(Profile config, HttpAddress connectionConfig)
	{
		super("HttpConnectionHandler", StringAddress.class, config, connectionConfig, 30);
		this.baseUrl = connectionConfig.getUrl().toExternalForm();
	}

	@Override
	public boolean accepts(StringAddress address, Object value)
	{
		return value instanceof String;
	}

    @Override
    protected void doStart() {
        started = true;
    }

    /**
     * The URL is the base URL string followed directly by the value, so a base ending in '?cmd='
     * with the value 'on' gives a URL ending in '?cmd=on'. A malformed result throws from here,
     * and the queue counts that as a failed attempt. The request itself runs later, so HTTP errors
     * are only logged.
     */
    @SneakyThrows
    @Override
	protected void writeValue(StringAddress address, Object value)
	{
		if (!started) throw new IOException("Not running");
		final URL url = new URL(baseUrl + value);
		logger.debug("Sending HTTP request to {}", url);
		executor.submit(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					// Reading the response code makes the request go out and waits for the reply;
					// the body is never read.
					final HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					try
					{
                        //noinspection ResultOfMethodCallIgnored
                        connection.getResponseCode();
					}
					finally
					{
						connection.disconnect();
					}
				}
				catch (IOException e)
				{
					logger.warn("Error sending HTTP request to {}", url, e);
				}
			}
		});
    }

	@SneakyThrows
	@Override
	protected void readValue(StringAddress address)
	{
        throw new IOException("Cannot read from HTTP connection");
    }

	@Override
	public String toString()
	{
		return "HttpConnectionHandler{instanceNumber=" + instanceNumber + "}";
	}

    @Override
    protected void doStop() {
        started = false;
    }
}
