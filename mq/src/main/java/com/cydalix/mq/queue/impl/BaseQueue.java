package com.cydalix.mq.queue.impl;

import com.cydalix.datastore.DataStore;
import com.cydalix.datastore.DataStoreFatalException;
import com.cydalix.datastore.DataStoreIterator;
import com.cydalix.mq.queue.Queue;
import com.cydalix.mq.queue.QueueConsumer;
import com.cydalix.mq.queue.QueueFatalException;
import com.cydalix.mq.queue.QueueInvalidStateException;
import com.cydalix.mq.queue.QueueIsFullException;
import com.cydalix.mq.queue.QueueListener;
import com.cydalix.mq.queue.QueueManager;
import com.cydalix.mq.queue.QueueProducer;
import com.cydalix.mq.queue.QueueProsumer;
import com.cydalix.mq.queue.QueueSession;
import com.cydalix.mq.queue.QueueTemporarySession;
import com.cydalix.mq.queue.QueueTimeoutException;
import com.cydalix.mq.transcoder.Transcoder;
import com.cydalix.mq.util.CompositeKeyUtil;
import com.cydalix.mq.util.PriorityCompositeKeyUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The base of every queue implementation. It handles sessions, events, counters, locking and the
 * put/take rules, and leaves storing and taking a single item to the template methods
 * {@link #doActivate()}, {@link #doStore}, {@link #doTake()} and their hooks.
 *
 * Storing runs encodeItem, doStore, afterStore and taking runs doTake, afterTake, both while
 * holding {@link #lock}. The queue itself is its temporary session: puts and takes on it go straight
 * to the queue and count as no session.
 *
 * @param <E> the type of elements held in this queue
 */
public abstract class BaseQueue<E> implements Queue<E>, InitializingQueue<E>, QueueMXBean, QueueTemporarySession<E> {
    private static final Logger logger = LoggerFactory.getLogger(BaseQueue.class);

    protected QueueManager queueManager;
    protected int id;
    protected String name;
    protected boolean localOnly;
    protected DataStore ds;
    protected CompositeKeyUtil keyUtil;
    protected Transcoder<E> transcoder;
    protected Class<?> elementType;
    /**
     * The max # of items, set by activate() from the configuration, bounded by keyUtil.getMaxItems().
     */
    protected long capacity;

    protected final ReentrantLock lock = new ReentrantLock();
    protected final Condition notEmpty = lock.newCondition();
    protected final Condition notFull = lock.newCondition();

    protected final AtomicLong size = new AtomicLong();
    protected final AtomicLong putCount = new AtomicLong();
    protected final AtomicLong takeCount = new AtomicLong();
    protected final AtomicLong errorCount = new AtomicLong();

    private volatile boolean shutdown = false;
    private volatile QueueListener queueListener;

    private final AtomicInteger sessionIds = new AtomicInteger();
    private final ConcurrentHashMap<Integer, DefaultQueueSession<E>> sessions = new ConcurrentHashMap<Integer, DefaultQueueSession<E>>();
    private final AtomicInteger consumerCount = new AtomicInteger();
    private final AtomicInteger producerCount = new AtomicInteger();
    private volatile long lastConsumerCountChangeTime;
    private volatile long lastProducerCountChangeTime;

    private final long createTime = System.currentTimeMillis();
    /**
     * Rates and averages are worked out since this time (creation or the last resetCounters()).
     * sizeTime is the sum of size times milliseconds up to sizeChangeTime.
     */
    private volatile long countersResetTime = createTime;
    private volatile double sizeTime = 0;
    private volatile long sizeChangeTime = createTime;

    //////////////////////////// TEMPLATE ////////////////////////////

    /**
     * Called by activate() once all setters ran and any preload is done.
     */
    protected abstract void doActivate() throws Exception;

    /**
     * Stores the item. Returns false if it was not stored (the error already counted).
     */
    protected abstract boolean doStore(E item, byte[] encoded) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException;

    /**
     * Returns the head of the queue, or null if it could not be read (the error already counted).
     */
    protected abstract E doTake() throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException;

    protected boolean hasElements() {
        return this.size.get() > 0;
    }

    protected byte[] encodeItem(E item) {
        return this.transcoder.encode(item);
    }

    protected E decodeItem(byte[] encoded) {
        return this.transcoder.decode(encoded);
    }

    protected void afterStore(E item, byte[] encoded) {
    }

    protected void afterTake(E item) {
    }

    protected void checkIfShutdown() throws QueueInvalidStateException {
        if (this.shutdown) {
            throw new QueueInvalidStateException("Queue " + this.name + " is shutdown, unable to complete request");
        }
    }

    //////////////////////////// INITIALIZING ////////////////////////////

    @Override
    public void setQueueManager(QueueManager val) {
        this.queueManager = val;
    }

    @Override
    public void setQueueId(int val) {
        this.id = val;
    }

    @Override
    public void setQueueName(String val) {
        this.name = val;
    }

    @Override
    public void setLocalOnly(boolean val) {
        this.localOnly = val;
    }

    @Override
    public void setDataStore(DataStore val) {
        this.ds = val;
    }

    @Override
    public void setCompositeKeyUtil(CompositeKeyUtil val) {
        this.keyUtil = val;
    }

    @Override
    public void setTranscoder(Transcoder val) {
        this.transcoder = val;
    }

    @Override
    public void setElementType(Class<E> val) {
        this.elementType = val;
    }

    /**
     * The base queue has no properties of its own; unknown ones are logged and ignored.
     */
    @Override
    public void setProperty(String key, Object value) {
        logger.warn("Ignoring unknown property {}={} for queue {}", new Object[] { key, value, this.name });
    }

    @Override
    public void activate() throws Exception {
        // The configured limit is capped by the item ids the key format can hold, so a put is
        // refused before the ids run out.
        this.capacity = Math.min(this.queueManager.getConfiguration().getMaxItemsPerQueue(), this.keyUtil.getMaxItems());
        doActivate();
        // doActivate may set the size from preloaded items. Restarting the clock here means that
        // size is weighted only from activation, not from creation.
        this.sizeChangeTime = System.currentTimeMillis();
    }

    //////////////////////////// PUT / TAKE ////////////////////////////

    @Override
    public void put(E e) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, DataStoreFatalException, InterruptedException {
        try {
            // With timeout -1 the lock wait never times out, but doStore may still throw
            // QueueTimeoutException. A false result means doStore refused the item, and put() has
            // no way to report that except as a fatal error.
            if (!put(e, -1, true)) {
                throw new QueueFatalException("Unable to store item [method=put(), queue=" + this.name + "]");
            }
        } catch (QueueTimeoutException ex) {
            throw new QueueFatalException(ex.getMessage(), ex);
        }
    }

    /**
     * The timeout follows the rule of take(timeout): 0 does not wait and returns false when the lock
     * is busy or the queue is full, more than 0 throws QueueTimeoutException when the wait for the
     * lock or for room runs out, less than 0 waits.
     */
    @Override
    public boolean put(E e, long timeout) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        return put(e, timeout, false);
    }

    @Override
    public boolean offer(E e) throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        try {
            // A full queue and a timeout both become false here. Only a refused store also returns
            // false without an exception.
            return put(e, -1, true);
        } catch (QueueIsFullException ex) {
            return false;
        } catch (QueueTimeoutException ex) {
            return false;
        }
    }

    /**
     * Returns an element if one exists, or null when the queue is empty (waits for the lock only).
     */
    @Override
    public E take() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        try {
            // noWait makes take() block for the lock but never for an item.
            return take(-1, true);
        } catch (QueueTimeoutException ex) {
            throw new QueueFatalException(ex.getMessage(), ex);
        }
    }

    /**
     * The timeout is in milliseconds. 0 means no waiting: it returns null if the lock is busy or
     * the queue is empty. A positive value bounds the lock wait and each empty-queue wait, and
     * throws QueueTimeoutException when either runs out. A negative value waits indefinitely.
     */
    @Override
    public E take(long timeout) throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        return take(timeout, false);
    }

    private boolean put(E e, long timeout, boolean failWhenFull) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        checkIfShutdown();
        // False only when timeout is 0 and the lock is busy; a positive timeout throws instead.
        if (!lock(timeout, "put")) {
            return false;
        }
        long sizeBefore;
        try {
            try {
                // The size is checked again after every wakeup, since another putter may have used
                // the room first.
                while (this.size.get() >= this.capacity) {
                    if (failWhenFull) {
                        throw new QueueIsFullException("Queue is full [method=put(), queue=" + this.name + ", size=" + this.size.get() + "]");
                    }
                    if (!await(this.notFull, timeout, "put")) {
                        return false;
                    }
                }
            } catch (InterruptedException ie) {
                // This thread may have taken the signal meant for a putter, so it is passed to
                // another waiter before giving up.
                this.notFull.signal();
                throw ie;
            }
            // If store throws, the finally block still unlocks and the listener is not called.
            sizeBefore = store(e);
        } finally {
            this.lock.unlock();
        }
        // The listener is read once, so a concurrent setQueueListener(null) cannot clear it
        // between the check and the call. It is called outside the lock.
        QueueListener l = this.queueListener;
        // Only the move from empty to one item fires onNotEmpty. A failed store gives -1 and fires
        // nothing.
        if (sizeBefore == 0 && l != null) {
            l.onNotEmpty(this);
        }
        return sizeBefore >= 0;
    }

    private E take(long timeout, boolean noWait) throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException, InterruptedException {
        checkIfShutdown();
        if (!lock(timeout, "take")) {
            return null;
        }
        try {
            try {
                while (!hasElements()) {
                    // A null here never changes the size or the counters.
                    if (noWait || !await(this.notEmpty, timeout, "take")) {
                        return null;
                    }
                }
            } catch (InterruptedException ie) {
                // pass the signal on to another waiting thread
                this.notEmpty.signal();
                throw ie;
            }
            E item = removeHead();
            // A null from doTake was still removed and counted out of the size, but it is not
            // counted as taken.
            if (item != null) {
                this.takeCount.incrementAndGet();
            }
            return item;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Takes the lock per the timeout rule. Returns false only for timeout 0 and a busy lock.
     */
    private boolean lock(long timeout, String method) throws QueueTimeoutException, InterruptedException {
        if (timeout == 0) {
            return this.lock.tryLock();
        } else if (timeout > 0) {
            if (!this.lock.tryLock(timeout, TimeUnit.MILLISECONDS)) {
                throw new QueueTimeoutException("Timeout while waiting for lock [method=" + method + "(), queue=" + this.name + "]");
            }
        } else {
            this.lock.lockInterruptibly();
        }
        return true;
    }

    /**
     * Waits on a condition of the lock per the timeout rule. Returns false for timeout 0 (no wait),
     * and refuses to go on once the queue was shut down while waiting.
     */
    private boolean await(Condition condition, long timeout, String method) throws QueueTimeoutException, QueueInvalidStateException, InterruptedException {
        if (timeout == 0) {
            return false;
        } else if (timeout < 0) {
            // A plain await may return without a signal; the caller's loop checks the size again.
            condition.await();
        } else if (!condition.await(timeout, TimeUnit.MILLISECONDS)) {
            throw new QueueTimeoutException("Timeout while waiting [method=" + method + "(), queue=" + this.name + "]");
        }
        // shutdown() wakes every waiter, and this check makes them throw instead of going on. The
        // lock is still held and the caller's finally releases it.
        checkIfShutdown();
        return true;
    }

    /**
     * Stores an item under the lock. Returns the size before the put, or -1 if it was not stored.
     */
    private long store(E e) throws QueueInvalidStateException, QueueFatalException, QueueIsFullException, QueueTimeoutException, DataStoreFatalException {
        // Encoding runs under the lock, so subclasses can stamp the item in put order.
        byte[] encoded = encodeItem(e);
        if (!doStore(e, encoded)) {
            return -1;
        }
        afterStore(e, encoded);
        // Must run before the size changes, so the old size is weighted for the time it held.
        sizeWillChange();
        long sizeBefore = this.size.getAndIncrement();
        this.putCount.incrementAndGet();
        // One item was added, so one taker is woken.
        this.notEmpty.signal();
        return sizeBefore;
    }

    /**
     * Removes the head under the lock. A null from doTake still runs afterTake and counts the item
     * out, so the queue moves on past an unreadable item.
     */
    private E removeHead() throws QueueInvalidStateException, QueueFatalException, QueueTimeoutException, DataStoreFatalException {
        // Must run before doTake and the decrement, for the same reason as in store.
        sizeWillChange();
        E item = doTake();
        afterTake(item);
        this.size.decrementAndGet();
        // One slot was freed, so one putter is woken.
        this.notFull.signal();
        return item;
    }

    private void sizeWillChange() {
        long now = System.currentTimeMillis();
        // For example, size 3 held for 2000 ms adds 6000 to sizeTime.
        this.sizeTime += this.size.get() * (double)(now - this.sizeChangeTime);
        this.sizeChangeTime = now;
    }

    //////////////////////////// SESSIONS & EVENTS ////////////////////////////

    @Override
    public <T> QueueTemporarySession<T> getTemporarySession() {
        // The queue is its own temporary session; the element type is cast without a check.
        return (QueueTemporarySession<T>)(QueueTemporarySession)this;
    }

    @Override
    public <T> QueueConsumer<T> createConsumer() throws QueueInvalidStateException {
        return (QueueConsumer<T>)createSession(QueueSession.Type.CONSUMER);
    }

    @Override
    public <T> QueueProducer<T> createProducer() throws QueueInvalidStateException {
        return (QueueProducer<T>)createSession(QueueSession.Type.PRODUCER);
    }

    @Override
    public <T> QueueProsumer<T> createProsumer() throws QueueInvalidStateException {
        return (QueueProsumer<T>)createSession(QueueSession.Type.PROSUMER);
    }

    private QueueProsumer createSession(QueueSession.Type type) throws QueueInvalidStateException {
        checkIfShutdown();
        // Session ids start at 1 and are never reused.
        DefaultQueueSession<E> session = new DefaultQueueSession<E>(this.sessionIds.incrementAndGet(), type, this);
        this.sessions.put(session.getId(), session);
        return session;
    }

    protected void removeSession(int sessionId) {
        this.sessions.remove(sessionId);
    }

    protected void notifyConsumerStarted(DefaultQueueSession<E> session) {
        this.lastConsumerCountChangeTime = System.currentTimeMillis();
        // The manager hears only the change from 0 to 1 consumer, and only if it is a
        // DefaultQueueManager.
        if (this.consumerCount.incrementAndGet() == 1 && this.queueManager instanceof DefaultQueueManager) {
            ((DefaultQueueManager)this.queueManager).notifyAtLeastOneQueueConsumerStarted(this);
        }
    }

    protected void notifyConsumerStopped(DefaultQueueSession<E> session) {
        this.lastConsumerCountChangeTime = System.currentTimeMillis();
        // Likewise, only the change from 1 to 0 consumers is reported.
        if (this.consumerCount.decrementAndGet() == 0 && this.queueManager instanceof DefaultQueueManager) {
            ((DefaultQueueManager)this.queueManager).notifyAllQueueConsumersStopped(this);
        }
    }

    protected void notifyProducerStarted(DefaultQueueSession<E> session) {
        this.lastProducerCountChangeTime = System.currentTimeMillis();
        this.producerCount.incrementAndGet();
    }

    protected void notifyProducerStopped(DefaultQueueSession<E> session) {
        this.lastProducerCountChangeTime = System.currentTimeMillis();
        this.producerCount.decrementAndGet();
    }

    @Override
    public void destroyAllSessions() {
        // Iterates a snapshot of the sessions open at this point.
        for (DefaultQueueSession<E> session : new ArrayList<DefaultQueueSession<E>>(this.sessions.values())) {
            session.destroy();
        }
    }

    @Override
    public void setQueueListener(QueueListener l) {
        this.queueListener = l;
    }

    //////////////////////////// LIFECYCLE ////////////////////////////

    /**
     * Refuses further puts and takes, and wakes every waiting putter and taker.
     */
    @Override
    public void shutdown() {
        // The flag is set before taking the lock, so new calls fail in checkIfShutdown even while
        // the lock is busy.
        this.shutdown = true;
        // signalAll may only be called while holding the lock.
        this.lock.lock();
        try {
            this.notEmpty.signalAll();
            this.notFull.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public boolean isValid() {
        return !this.shutdown;
    }

    @Override
    public boolean delete() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        // Shutdown first, so no put or take can run while the records are deleted.
        shutdown();
        destroyAllSessions();
        this.lock.lockInterruptibly();
        try {
            // readRecords closes its iterator before any record is deleted here.
            for (DataStoreIterator.Record record : readRecords()) {
                this.ds.deleteRecord(record.getKey());
            }
            sizeWillChange();
            // The waiters were already woken by shutdown(), so there is no need to signal notFull.
            this.size.set(0);
        } finally {
            this.lock.unlock();
        }
        return true;
    }

    @Override
    public long purge() throws QueueInvalidStateException, QueueFatalException, DataStoreFatalException, InterruptedException {
        // Every head is removed, unreadable ones included, and each counts as purged. takeCount is
        // left unchanged.
        checkIfShutdown();
        this.lock.lockInterruptibly();
        try {
            long purged = 0;
            while (hasElements()) {
                removeHead();
                purged++;
            }
            return purged;
        } catch (QueueTimeoutException e) {
            throw new QueueFatalException(e.getMessage(), e);
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Reads this queue's records from the store in key order: from the lowest key of this queue
     * id up to the first key of another queue (read with an 8-byte item id, so any key length).
     */
    private List<DataStoreIterator.Record> readRecords() throws DataStoreFatalException {
        // Decoding with an 8-byte item id only to read the queue id, whatever this queue's own key
        // length is.
        PriorityCompositeKeyUtil anyKeyUtil = new PriorityCompositeKeyUtil(this.keyUtil.getQueueIdByteLength(), 8);
        List<DataStoreIterator.Record> records = new ArrayList<DataStoreIterator.Record>();
        DataStoreIterator iterator = this.ds.getAscendingIterator();
        try {
            // Starts at the lowest key this queue can have. If jump returns false, nothing is
            // read.
            if (iterator.jump(this.keyUtil.encode(this.id, 0))) {
                do {
                    DataStoreIterator.Record record = iterator.getRecord();
                    // Keys ascend, so the first key of another queue means no more of this queue's
                    // records follow.
                    if (anyKeyUtil.decode(record.getKey()).getQueueId() != this.id) {
                        break;
                    }
                    records.add(record);
                } while (iterator.next());
            }
        } finally {
            iterator.close();
        }
        return records;
    }

    /**
     * Reads the middle record of this queue in the store without taking it. The timeout follows
     * the rule of take(timeout); null when the queue is empty or the record can't be read.
     */
    @Override
    public E getMedianEntry(long timeout) throws QueueTimeoutException, QueueInvalidStateException, InterruptedException {
        checkIfShutdown();
        if (!lock(timeout, "getMedianEntry")) {
            return null;
        }
        try {
            if (!hasElements()) {
                return null;
            }
            List<DataStoreIterator.Record> records = readRecords();
            // The middle is by key order: index 2 for 5 records and also 2 for 4 records. Key
            // order can differ from take order once item ids wrap.
            return records.isEmpty() ? null : decodeItem(records.get(records.size() / 2).getValue());
        } catch (DataStoreFatalException e) {
            // A store error is counted and gives null instead of an exception.
            logger.error("Unable to read the median entry of queue " + this.name, e);
            this.errorCount.incrementAndGet();
            return null;
        } finally {
            this.lock.unlock();
        }
    }

    @Override
    public String getMedianEntryString(long sleepInMillis) throws QueueInvalidStateException, InterruptedException {
        try {
            E entry = getMedianEntry(sleepInMillis);
            return entry == null ? null : entry.toString();
        } catch (QueueTimeoutException e) {
            // A timed-out lock wait is reported as no entry.
            return null;
        }
    }

    //////////////////////////// COUNTERS ////////////////////////////

    @Override
    public void resetCounters() {
        long now = System.currentTimeMillis();
        this.putCount.set(0);
        this.takeCount.set(0);
        this.errorCount.set(0);
        this.sizeTime = 0;
        this.sizeChangeTime = now;
        this.countersResetTime = now;
    }

    private double secondsSinceReset() {
        return (System.currentTimeMillis() - this.countersResetTime) / 1000.0;
    }

    @Override
    public double getPutRate() {
        double seconds = secondsSinceReset();
        // Guards against dividing by zero right after a reset.
        return seconds > 0 ? this.putCount.get() / seconds : 0;
    }

    @Override
    public double getTakeRate() {
        double seconds = secondsSinceReset();
        return seconds > 0 ? this.takeCount.get() / seconds : 0;
    }

    /**
     * By Little's law: the average size over the take rate, 0 while nothing was taken.
     */
    @Override
    public double getAverageAge() {
        double takeRate = getTakeRate();
        // For example, an average size of 50 with a take rate of 10 per second gives 5 s.
        return takeRate > 0 ? getAverageSize() / takeRate : 0;
    }

    /**
     * The time-weighted average size since creation or the last resetCounters().
     */
    @Override
    public double getAverageSize() {
        long now = System.currentTimeMillis();
        long elapsed = now - this.countersResetTime;
        double current = this.size.get();
        if (elapsed <= 0) {
            // No time has passed since the reset, so the current size is the average.
            return current;
        }
        // Adds the current size for the time since the last change. For example: reset at 0 ms,
        // size 2 until 1000 ms (sizeTime 2000), then size 4. At 3000 ms this gives (2000 + 4*2000)
        // / 3000 ≈ 3.33.
        return (this.sizeTime + current * (now - this.sizeChangeTime)) / elapsed;
    }

    //////////////////////////// GETTERS ////////////////////////////

    @Override
    public int getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public boolean isLocalOnly() {
        return this.localOnly;
    }

    @Override
    public Transcoder<E> getTranscoder() {
        return this.transcoder;
    }

    @Override
    public Class<?> getTranscoderType() {
        return this.transcoder.getClass();
    }

    @Override
    public Class<?> getElementType() {
        return this.elementType;
    }

    @Override
    public String getTranscoderTypeName() {
        return getTranscoderType().getName();
    }

    @Override
    public String getElementTypeName() {
        return getElementType().getName();
    }

    @Override
    public long getSize() {
        return this.size.get();
    }

    @Override
    public long getCreateTime() {
        return this.createTime;
    }

    @Override
    public int getSessionCount() {
        return this.sessions.size();
    }

    @Override
    public int getConsumerCount() {
        return this.consumerCount.get();
    }

    @Override
    public int getProducerCount() {
        return this.producerCount.get();
    }

    @Override
    public long getLastConsumerCountChangeTime() {
        return this.lastConsumerCountChangeTime;
    }

    @Override
    public long getLastProducerCountChangeTime() {
        return this.lastProducerCountChangeTime;
    }

    @Override
    public long getErrorCount() {
        return this.errorCount.get();
    }

    @Override
    public long getPutCount() {
        return this.putCount.get();
    }

    @Override
    public long getTakeCount() {
        return this.takeCount.get();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " [name=" + this.name + ", id=" + this.id + ", size=" + this.size.get() + "]";
    }
}
