/*
 * Runs the broker's embedded HTTP server and exposes it over JMX. The constructor builds the
 * broker, status and observe servlets once from the local queue manager and the distributed
 * manager, then registers this object as an MBean when JMX is enabled. Each start() builds a fresh
 * JettyHttpServer from the configuration and mounts the servlets on it. stop() halts that server
 * but keeps the reference, so the state checks and thread-pool getters keep reading it. Several
 * thread-pool getters always return -1, and the rest return -1 until the first start.
 */
package com.cydalix.mq.broker.server;

import com.cydalix.mq.broker.DistributedQueueManager;
import com.cydalix.mq.queue.QueueManager;

import javax.management.ObjectName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerServer implements BrokerServerMBean {
    private static final Logger logger = LoggerFactory.getLogger(BrokerServer.class);

    private final BrokerServerConfiguration configuration;
    private final BrokerServlet brokerServlet;
    private final StatusServlet statusServlet;
    private final ObserveServlet observeServlet;
    private final QueueManager queueManager;
    private final DistributedQueueManager dqm;
    /**
     * Null until the first start; each later start replaces it with a new instance.
     */
    private JettyHttpServer jetty;
    
    public BrokerServer(BrokerServerConfiguration configuration, QueueManager queueManager, DistributedQueueManager dqm) {
        this.configuration = configuration;
        this.queueManager = queueManager;
        this.dqm = dqm;
        // The servlets are built here rather than in start, so setPutHandler can change the broker
        // servlet before the server runs, and a restart reuses the same servlet objects.
        this.brokerServlet = new BrokerServlet(queueManager, dqm);
        // status servlet
        this.statusServlet = new StatusServlet(queueManager, dqm);
        // observe servlet
        this.observeServlet = new ObserveServlet(queueManager, dqm);
        // register this MBean
        registerMBean();
    }
    
    /**
     * Runs from the constructor. With a domain of "mq", the name becomes "mq:name=BrokerServer".
     * Any failure, such as a name already registered by a second server in the same domain, is
     * only logged, so construction still succeeds.
     */
    protected void registerMBean() {
        // only register mbean if configured to
        if (queueManager.getConfiguration().isJmxEnabled()) {
            try {
                // MBeanName = [jmxDomain]:name=BrokerServer
                ObjectName name = new ObjectName(queueManager.getConfiguration().getJmxDomain() + ":name=BrokerServer");
                queueManager.getConfiguration().getMBeanServer().registerMBean(this, name);
            } catch (Exception e) {
                // we want to log mbean register errors, but not propagate them
                logger.warn("Error while attempting to register BrokerServer as an MBean: {}", e.toString());
            }
        }
    }
    
    /**
     * Delegates to the broker servlet, which reads its handler on every transfer request, so the
     * call takes effect whether or not the server is running.
     */
    public void setPutHandler(BrokerServerPutHandler putHandler) {
        this.brokerServlet.setPutHandler(putHandler);
    }

    public BrokerServerConfiguration getConfiguration() {
        return this.configuration;
    }

    public int getPort() {
        return this.configuration.getPort();
    }
    
    public int getMinThreads() {
        return this.configuration.getMinThreads();
    }
    
    public int getMaxThreads() {
        return this.configuration.getMaxThreads();
    }

    public boolean getUseDirectBuffers() {
        return this.configuration.getUseDirectBuffers();
    }
    
    public boolean isStarted() {
        return (this.jetty != null && this.jetty.isRunning());
    }
        
    /**
     * Always the exact opposite of isStarted, including before the first start, when jetty is
     * null.
     */
    public boolean isStopped() {
        return (this.jetty == null || !this.jetty.isRunning());
    }

    /**
     * Starts the server.  If already starting or started, this method returns immediately.
     */
    public synchronized void start() throws Exception {
        if (isStarted()) {
            logger.warn("Ignoring start request, already started");
            return;
        }

        // Settings are copied from the configuration at this point, so configuration changes made
        // after construction apply from the next start onward.
        jetty = new JettyHttpServer();
        jetty.setHost(this.configuration.getHost());
        jetty.setPort(getPort());
        jetty.setMinThreads(getMinThreads());
        jetty.setMaxThreads(getMaxThreads());
        jetty.setUseDirectBuffers(getUseDirectBuffers());
        jetty.start();

        //Set our default to be the 404 servlet
        jetty.addServlet(new NotFound404Servlet(), "Not_Found_Servlet", "/*");
        // status servlet
        jetty.addServlet(statusServlet, "Status_Servlet", "/status");
        // broker servlet
        jetty.addServlet(brokerServlet, "Broker_Servlet", "/broker");
        // observe servlet
        jetty.addServlet(observeServlet, "Observe_Servlet", "/observe");
    }

    /**
     * Stops the server.  If already stopping or stopped, this method returns immediately.
     */
    public synchronized void stop() throws Exception {
        // Stopping a server that was never started, or is already stopped, only logs a warning.
        if (!isStarted()) {
            logger.warn("Ignoring stop request, already stopped");
            return;
        }

        logger.info("Attempting to stop broker HTTP server...");
        
        // The jetty reference is kept after stopping, so the idle, current, min and max thread
        // getters still read its pool instead of returning -1.
        this.jetty.stop();
    }
    
    /**
     * This counter and the submitted, completed, busy and peak counters always report -1.
     */
    public long getThreadPoolWaitingTaskCount() {
        return -1L;
    }
    
    public long getThreadPoolSubmittedTaskCount() {
        return -1L;
    }
    
    public long getThreadPoolCompletedTaskCount() {
        return -1L;
    }
    
    public int getThreadPoolBusyThreadCount() {
        return -1;
    }
    
    /**
     * Returns -1 only before the first start; after that it reads the live pool.
     */
    public int getThreadPoolIdleThreadCount() {
        return this.jetty == null ? -1 : this.jetty.getThreadPool().getIdleThreads();
    }
    
    public int getThreadPoolCurrentThreadCount() {
        return this.jetty == null ? -1 : this.jetty.getThreadPool().getThreads();
    }
    
    public int getThreadPoolMinThreadCount() {
        return this.jetty == null ? -1 : this.jetty.getThreadPool().getMinThreads();
    }
    
    public int getThreadPoolMaxThreadCount() {
        return this.jetty == null ? -1 : this.jetty.getThreadPool().getMaxThreads();
    }
    
    public int getThreadPoolPeakThreadCount() {
        return -1;
    }

}
