// Stand-in for WMA's TextMessage (JSR 120), which no registry serves: only the members that
// MainCanvas.sendSms calls.
package javax.wireless.messaging;

public interface TextMessage {

    void setAddress(String address);

    void setPayloadText(String text);
}
