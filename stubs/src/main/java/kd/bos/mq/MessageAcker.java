// Stand-in for the platform's interface MessageAcker: a consumer's answer to a message it was given.
package kd.bos.mq;

public interface MessageAcker {

    /** The message is consumed. */
    void ack(String messageId);

    /** The message is refused and stays in its queue to be delivered again. */
    void deny(String messageId);

    /** The message is dropped without being consumed. */
    void discard(String messageId);
}
