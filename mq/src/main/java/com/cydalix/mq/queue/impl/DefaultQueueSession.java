package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.queue.QueueProsumer;
import com.cydalix.mq.queue.QueueSession;
import com.cydalix.mq.queue.QueueTimeoutException;

import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default implementation of QueueSession that performs a lot of validation
 * and delegates all actual operations to the underlying {@link BaseQueue}.
 * An instance of this class is what a calling application should be mostly
 * interfacing with while working with the mq.
 *
 * Throws {@link QueueInvalidStateException} anytime an operation is attempted
 * that is invalid (e.g. put on stopped queue, start on destroyed queue, etc.)
 *
 * @param <E> the type of elements stored/managed by the underlying queue
 */
public class DefaultQueueSession<E> implements QueueProsumer<E> {
    /**
     * Every method that reaches the queue checks state first, so after destroy() they fail with
     * QueueInvalidStateException rather than touch the detached queue.
     */
    private static Logger logger = LoggerFactory.getLogger(DefaultQueueSession.class);

    // 5 possible states
    static private final int STATE_STOPPED    = 0;
    static private final int STATE_STOPPING   = 1;
    static private final int STATE_STARTED    = 2;
    static private final int STATE_STARTING   = 3;
    static private final int STATE_DESTROYED  = 4;

    private final int id;
    private final QueueSession.Type type;
    private BaseQueue<E> queue;
    /**
     * Holds one of the five STATE_ constants. start and stop claim a transitional state with
     * compareAndSet, so of two concurrent calls only one notifies the queue and the other logs a
     * warning and returns.
     */
    private final AtomicInteger state;

    public DefaultQueueSession(int id, QueueSession.Type type, BaseQueue<E> queue) {
        this.id = id;
        this.type = type;
        this.queue = queue;
        // A new session starts out STOPPED, and take, put and offer are refused until start()
        // succeeds.
        this.state = new AtomicInteger(STATE_STOPPED);
    }

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public <E> Queue<E> getQueue() {
        // This E is the method's own type parameter, not the class's. The cast is unchecked, and
        // the element type is whatever the caller infers. After destroy() this returns null.
        return (Queue<E>)this.queue;
    }

    @Override
    public boolean isStarted() {
        return this.state.get() == STATE_STARTED;
    }

    @Override
    public boolean isStopped() {
        return this.state.get() == STATE_STOPPED;
    }

    @Override
    public boolean isValid() {
        // STARTING and STOPPING still count as valid; only DESTROYED does not.
        return this.state.get() != STATE_DESTROYED;
    }

    static private String getStateName(int state) {
        switch (state) {
            case STATE_STOPPED:
                return "STOPPED";
            case STATE_STOPPING:
                return "STOPPING";
            case STATE_STARTED:
                return "STARTED";
            case STATE_STARTING:
                return "STARTING";
            case STATE_DESTROYED:
                return "DESTROYED";
            default:
                return "UKNOWN";
        }
    }

    /**
     * Only STARTED passes, so a session that is part way through a start or a stop is rejected as
     * well.
     */
    protected void verifyIsStarted() throws QueueInvalidStateException {
        if (!this.isStarted()) {
            throw new QueueInvalidStateException("The queue session is not started, unable to complete request");
        }
    }

    protected void checkIfDestroyed() throws QueueInvalidStateException {
        if (!this.isValid()) {
            throw new QueueInvalidStateException("The queue session is destroyed, unable to complete request");
        }
    }

    @Override
    public void destroy() {
        // if already destroyed, ignore it
        if (!this.isValid()) {
            logger.warn("Ignoring duplicate destroy since this session is already destroyed");
            return;
        }
        // if started, automatically try and stop
        if (this.isStarted()) {
            try {
                this.stop();
            } catch (Exception ignore) { }
        }
        // mark as destroyed
        this.state.set(STATE_DESTROYED);
        // detach from the queue and null it out
        this.queue.removeSession(this.id);
        this.queue = null;
    }

    @Override
    public void start() throws QueueInvalidStateException {
        this.checkIfDestroyed();

        // attempt to switch from stopped to starting
        if (!this.state.compareAndSet(STATE_STOPPED, STATE_STARTING)) {
            // we did not go from stopped to starting, so the transition failed
            int currentState = this.state.get();
            logger.warn("Ignoring duplicate start since this session is not currently stopped [current state is " + getStateName(currentState) + "]");
            return;
        }

        // we are now in a start state, so proceed with this start
        boolean started = false;
        // A PROSUMER is notified as a consumer first and then as a producer. If the producer
        // notification throws, the earlier consumer notification is not undone.
        try {
            // notify the underlying base queue
            if (this.type == QueueSession.Type.CONSUMER || this.type == QueueSession.Type.PROSUMER) {
                this.queue.notifyConsumerStarted(this);
            }
            if (this.type == QueueSession.Type.PRODUCER || this.type == QueueSession.Type.PROSUMER) {
                this.queue.notifyProducerStarted(this);
            }
            // if we get here without any exception, we've been totally started
            started = true;
        } finally {
            // if we actually started, change state to started, otherwise
            // if an exception was thrown during start notification, we need
            // to transition back to stopped; a destroy meanwhile is kept
            if (started) {
                this.state.compareAndSet(STATE_STARTING, STATE_STARTED);
            } else {
                this.state.compareAndSet(STATE_STARTING, STATE_STOPPED);
            }
        }
    }

    @Override
    public void stop() throws QueueInvalidStateException {
        this.checkIfDestroyed();

        // attempt to switch from started to stopping
        if (!this.state.compareAndSet(STATE_STARTED, STATE_STOPPING)) {
            // we did not go from started to stopping, so the transition failed
            int currentState = this.state.get();
            logger.warn("Ignoring duplicate stop since this session is not currently started [current state is " + getStateName(currentState) + "]");
            return;
        }

        // we are now in a stop state, so proceed with this stop
        try {
            // notify the underlying base queue
            if (this.type == QueueSession.Type.CONSUMER || this.type == QueueSession.Type.PROSUMER) {
                this.queue.notifyConsumerStopped(this);
            }
            if (this.type == QueueSession.Type.PRODUCER || this.type == QueueSession.Type.PROSUMER) {
                this.queue.notifyProducerStopped(this);
            }
        } finally {
            // we just need to switch back to stopped, unless destroyed meanwhile
            this.state.compareAndSet(STATE_STOPPING, STATE_STOPPED);
        }
    }

    @Override
    public E take() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        // The destroyed check comes first, so a destroyed session reports "destroyed" rather than
        // "not started".
        this.checkIfDestroyed();
        this.verifyIsStarted();
        return this.queue.take();
    }

    @Override
    public E take(long timeout) throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        this.checkIfDestroyed();
        this.verifyIsStarted();
        return this.queue.take(timeout);
    }

    @Override
    public void put(E item) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, DataStoreFatalException, InterruptedException {
        this.checkIfDestroyed();
        this.verifyIsStarted();
        this.queue.put(item);
    }

    @Override
    public boolean put(E item, long timeout) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        this.checkIfDestroyed();
        this.verifyIsStarted();
        return this.queue.put(item, timeout);
    }

    @Override
    public boolean offer(E item) throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        this.checkIfDestroyed();
        this.verifyIsStarted();
        return this.queue.offer(item);
    }
}
