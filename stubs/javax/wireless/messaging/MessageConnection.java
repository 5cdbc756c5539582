// Stand-in for WMA's MessageConnection (JSR 120), which no registry serves: only the members that
// MainCanvas.sendSms calls. The emulator knows no sms:// protocol, so Connector.open never hands
// one out there.
package javax.wireless.messaging;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    TextMessage newMessage(String type);
}
