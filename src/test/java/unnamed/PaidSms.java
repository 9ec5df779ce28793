/*
 * Registers an "sms" connection for the emulator whose messages keep the text given to
 * setPayloadText and return it from toString. Each send throws IOException("no network") while
 * failures is above zero, lowering it by one; after that it appends the message text to bodies.
 * install registers a new instance under "sms" and remove unregisters that same instance, so a
 * test calls install before the game sends and remove afterwards.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Test only: an "sms" connection for the emulator, so that a purchase can be paid. The first
 * sends given to fail fail; the bodies of the others are kept.
 */
final class PaidSms extends ConnectorAdapter {
    final Vector bodies = new Vector();
    /**
     * Sends still to fail; every connection that open returns reads and lowers this same field.
     */
    int failures;

    static PaidSms install(int failures) {
        final PaidSms sms = new PaidSms();
        sms.failures = failures;
        ImplFactory.registerGCF("sms", sms);
        return sms;
    }

    void remove() {
        ImplFactory.unregistedGCF("sms", this);
    }

    public Connection open(String name, int mode, boolean timeouts) {
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new TextMessage() {
                    String text;

                    public void setPayloadText(String data) {
                        text = data;
                    }

                    // send stores this value, so bodies hold the payload text, or null if none was
                    // set.
                    public String toString() {
                        return text;
                    }
                };
            }

            // For example, install(1) makes the first send throw, with failures going from 1 to 0,
            // and the next send records its body.
            public void send(Message message) throws IOException {
                if (failures > 0) {
                    failures--;
                    throw new IOException("no network");
                }
                bodies.addElement(message.toString());
            }

            public void close() {
            }
        };
    }
}
