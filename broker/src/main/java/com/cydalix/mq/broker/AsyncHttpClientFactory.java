package com.cydalix.mq.broker;

import com.ning.http.client.AsyncHttpClient;
import com.ning.http.client.AsyncHttpClientConfig;
import com.ning.http.client.providers.netty.NettyAsyncHttpProviderConfig;

import java.util.concurrent.Executors;

import org.jboss.netty.channel.socket.nio.NioClientSocketChannelFactory;

/**
 * Holds the one HTTP client that the monitors and the transfers to remote brokers share. It is
 * built on first use from the configuration: its connection timeout bounds both connecting and
 * a whole request, and its remoting response threads are the I/O threads that read the replies
 * and run the completion handlers.
 */
public class AsyncHttpClientFactory {

    private final DistributedQueueConfiguration configuration;
    private NioClientSocketChannelFactory channelFactory;
    private AsyncHttpClient client;

    public AsyncHttpClientFactory(DistributedQueueConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Synchronized so that monitor and transfer threads calling at the same time during first use
     * share one client, and so that a close cannot run while a client is half built.
     */
    public synchronized AsyncHttpClient getClient() {
        if (this.client == null) {
            // The configured timeout is a long and is cast to int here, so it must fit in an int
            // to keep its value.
            int timeout = (int) configuration.getConnectionTimeout();
            // The boss and worker pools are unbounded cached pools. The remoting response thread
            // count caps only the number of NIO workers that read replies.
            this.channelFactory = new NioClientSocketChannelFactory(Executors.newCachedThreadPool(),
                    Executors.newCachedThreadPool(), configuration.getRemotingResponseThreads());
            NettyAsyncHttpProviderConfig providerConfig = new NettyAsyncHttpProviderConfig();
            providerConfig.setSocketChannelFactory(this.channelFactory);
            AsyncHttpClientConfig config = new AsyncHttpClientConfig.Builder()
                    .setConnectTimeout(timeout)
                    .setRequestTimeout(timeout)
                    .setAsyncHttpClientProviderConfig(providerConfig)
                    .build();
            this.client = new AsyncHttpClient(config);
        }
        return this.client;
    }

    /**
     * Closes the client and its threads; a later getClient() builds a new one.
     */
    public synchronized void close() {
        if (this.client != null) {
            this.client.close();
            // the client does not release a channel factory it was given
            this.channelFactory.releaseExternalResources();
            // Both fields are cleared together, so a non-null client always has its channel
            // factory beside it.
            this.client = null;
            this.channelFactory = null;
        }
    }
}
