/*
 * Part of the platform stand-in: the in-process message queues behind MQFactory, named by region and
 * queue. Consumers are bound to queues by the applications' own configuration: every
 * mq/consumers.properties on the classpath, with lines "<region>/<queue>=<consumer class>". A message
 * published to a bound queue is handed to its consumer at once, on the publishing thread but outside
 * the publisher's transaction. The consumer's answer is recorded on the message; returning without an
 * answer acknowledges it, and throwing counts as a denial. A message of a queue with no consumer stays
 * there unanswered, and messages(region, queue) shows what a queue has received.
 */
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MessageAcker;
import kd.bos.mq.MessageConsumer;

public final class MessageQueues {

    public static final String BINDINGS = "mq/consumers.properties";

    public static final String ACK = "ack";

    public static final String DENY = "deny";

    public static final String DISCARD = "discard";

    private static final Log LOG = LogFactory.getLog(MessageQueues.class);

    private static final AtomicLong IDS = new AtomicLong();

    private static final Map<String, List<Message>> QUEUES = new HashMap<>();

    private static final Map<String, MessageConsumer> CONSUMERS = new HashMap<>();

    private static Map<String, String> bindings;

    private MessageQueues() {
    }

    /** A message a queue received, with the answer its consumer gave (null while unanswered). */
    public static final class Message {

        private final String messageId;

        private final Object body;

        private volatile String answer;

        Message(String messageId, Object body) {
            this.messageId = messageId;
            this.body = body;
        }

        public String getMessageId() {
            return messageId;
        }

        public Object getBody() {
            return body;
        }

        public String getAnswer() {
            return answer;
        }

        private void answer(String value) {
            if (answer == null) {
                answer = value;
            }
        }
    }

    public static void publish(String region, String queue, Object body) {
        String key = region + "/" + queue;
        Message message = new Message(String.valueOf(IDS.incrementAndGet()), body);
        synchronized (MessageQueues.class) {
            QUEUES.computeIfAbsent(key, k -> new ArrayList<>()).add(message);
        }
        MessageConsumer consumer = consumer(key);
        if (consumer != null) {
            deliver(consumer, message);
        }
    }

    /** The messages the queue received, oldest first. */
    public static synchronized List<Message> messages(String region, String queue) {
        return new ArrayList<>(QUEUES.getOrDefault(region + "/" + queue, new ArrayList<>()));
    }

    /** Empties every queue. */
    public static synchronized void clear() {
        QUEUES.clear();
    }

    private static void deliver(MessageConsumer consumer, Message message) {
        MessageAcker acker = new MessageAcker() {
            @Override
            public void ack(String messageId) {
                message.answer(ACK);
            }

            @Override
            public void deny(String messageId) {
                message.answer(DENY);
            }

            @Override
            public void discard(String messageId) {
                message.answer(DISCARD);
            }
        };
        try (TXHandle outside = TX.notSupported()) {
            consumer.onMessage(message.getBody(), message.getMessageId(), false, acker);
            message.answer(ACK);
        } catch (RuntimeException e) {
            LOG.error("Consumer " + consumer.getClass().getName() + " failed on message " + message.getMessageId(), e);
            message.answer(DENY);
        }
    }

    private static synchronized MessageConsumer consumer(String key) {
        String className = bindings().get(key);
        if (className == null) {
            return null;
        }
        return CONSUMERS.computeIfAbsent(key, k -> {
            try {
                return (MessageConsumer) Class.forName(className).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new KDException("Consumer " + className + " of queue " + key + " cannot be created: " + e, e);
            }
        });
    }

    private static Map<String, String> bindings() {
        if (bindings == null) {
            Map<String, String> read = new HashMap<>();
            try {
                Enumeration<URL> resources = Thread.currentThread().getContextClassLoader().getResources(BINDINGS);
                while (resources.hasMoreElements()) {
                    Properties properties = new Properties();
                    try (InputStream in = resources.nextElement().openStream()) {
                        properties.load(in);
                    }
                    properties.stringPropertyNames().forEach(name -> read.put(name.trim(), properties.getProperty(name).trim()));
                }
            } catch (IOException e) {
                throw new KDException("MQ consumer bindings cannot be read: " + e.getMessage(), e);
            }
            bindings = read;
        }
        return bindings;
    }
}
