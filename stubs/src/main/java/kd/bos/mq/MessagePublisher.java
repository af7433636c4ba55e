// Stand-in for the platform's interface MessagePublisher: sends messages to one queue.
package kd.bos.mq;

public interface MessagePublisher {

    /** Sends the message now. */
    void publish(Object message);

    /** Sends the message when the running transaction commits; nothing is sent if it rolls back. */
    void publishInDbTranscation(String dbRouteKey, Object message);

    void close();
}
