package app.web;

/**
 * A message from the page: type 0 carries a string, type 1 an ArrayBuffer, which the bridge
 * refuses without reading it.
 */
public final class MessagePayload {
    public final int type;
    public final String data;

    public MessagePayload(final String data) {
        this.type = 0;
        this.data = data;
    }

    public MessagePayload(final byte[] buffer) {
        this.type = 1;
        this.data = null;
    }
}
