package com.cydalix.mq.broker.server;

import java.nio.ByteBuffer;

import javax.servlet.Servlet;

import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.MappedByteBufferPool;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embedded Jetty HTTP server listening on one port of one or all interfaces. Servlets
 * are held by a single root context and may be added before or after start().
 */
public class JettyHttpServer {
    private static final Logger logger = LoggerFactory.getLogger(JettyHttpServer.class);

    private String host;
    private int port;
    private int minThreads;
    private int maxThreads;
    private boolean useDirectBuffers;
    private QueuedThreadPool threadPool;
    private Server server;
    private final ServletContextHandler context;

    /**
     * Defaults are 5 to 20 threads with direct buffers. Port stays 0 and host null unless set.
     */
    public JettyHttpServer() {
        this.minThreads = 5;
        this.maxThreads = 20;
        this.useDirectBuffers = true;
        this.context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        this.context.setContextPath("/");
    }

    /**
     * Sets the address to listen on; null (the default) listens on all interfaces.
     */
    public void setHost(String value) {
        this.host = value;
    }

    public void setPort(int value) {
        this.port = value;
    }

    public void setMinThreads(int value) {
        this.minThreads = value;
    }

    public void setMaxThreads(int value) {
        this.maxThreads = value;
    }

    public void setUseDirectBuffers(boolean value) {
        this.useDirectBuffers = value;
    }

    /**
     * Gets Jetty's thread pool, or null before start() was first called.
     */
    public QueuedThreadPool getThreadPool() {
        return this.threadPool;
    }

    /**
     * Maps the servlet under the name to the path spec (e.g. "/status" or "/*").
     * Works on a started server as well: an exact path wins over "/*".
     */
    public void addServlet(Servlet servlet, String name, String pathSpec) {
        this.context.addServlet(new ServletHolder(name, servlet), pathSpec);
    }

    public boolean isRunning() {
        return (this.server != null && this.server.isRunning());
    }

    public void start() throws Exception {
        // Settings are read only here, so setters called after start() have no effect on the
        // running server. QueuedThreadPool takes the maximum first.
        this.threadPool = new QueuedThreadPool(maxThreads, minThreads);
        this.server = new Server(threadPool);
        // without direct buffers, every buffer the connector asks for comes from the heap
        ByteBufferPool bufferPool = (useDirectBuffers ? new MappedByteBufferPool() : new HeapByteBufferPool());
        // Null executor and scheduler make Jetty use the server's own. -1 acceptors and selectors
        // let Jetty pick the counts.
        ServerConnector connector = new ServerConnector(server, null, null, bufferPool, -1, -1, new HttpConnectionFactory());
        connector.setHost(host);
        connector.setPort(port);
        this.server.addConnector(connector);
        this.server.setHandler(context);
        logger.info("Starting Jetty HTTP server on port {}", port);
        this.server.start();
    }

    /**
     * Does nothing if start() was never called.
     */
    public void stop() throws Exception {
        if (this.server != null) {
            logger.info("Stopping Jetty HTTP server on port {}", port);
            this.server.stop();
        }
    }

    /**
     * Forces every acquire to ask for a heap buffer, whatever the connector requests.
     */
    private static class HeapByteBufferPool extends MappedByteBufferPool {
        @Override
        public ByteBuffer acquire(int size, boolean direct) {
            return super.acquire(size, false);
        }
    }

}
