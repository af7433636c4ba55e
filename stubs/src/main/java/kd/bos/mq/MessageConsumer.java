// Stand-in for the platform's interface MessageConsumer: receives the messages of the queue it is bound to.
package kd.bos.mq;

public interface MessageConsumer {

    void onMessage(Object body, String messageId, boolean resend, MessageAcker acker);
}
