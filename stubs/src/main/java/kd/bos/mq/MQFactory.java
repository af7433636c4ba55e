// Stand-in for the platform's class MQFactory: hands out publishers of the in-process queues (kd.bos.standin.MessageQueues).
package kd.bos.mq;

import kd.bos.db.tx.TX;
import kd.bos.standin.MessageQueues;

public class MQFactory {

    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new SimplePublisher(region, queue);
    }

    private static final class SimplePublisher implements MessagePublisher {

        private final String region;

        private final String queue;

        private boolean closed;

        SimplePublisher(String region, String queue) {
            this.region = region;
            this.queue = queue;
        }

        @Override
        public void publish(Object message) {
            checkOpen();
            MessageQueues.publish(region, queue, message);
        }

        @Override
        public void publishInDbTranscation(String dbRouteKey, Object message) {
            // One in-memory database: the route key selects nothing here.
            checkOpen();
            TX.afterCommit(() -> MessageQueues.publish(region, queue, message));
        }

        @Override
        public void close() {
            closed = true;
        }

        private void checkOpen() {
            if (closed) {
                throw new IllegalStateException("Publisher of " + region + "/" + queue + " is closed.");
            }
        }
    }
}
