package javax.wireless.messaging;

/** Stand-in for the Wireless Messaging API (JSR 120), which no served package holds: a message. */
public interface Message {
}
