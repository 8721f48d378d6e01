package obnobex.mactechinteractiv.obnobex.Utils;

/**
 * Posted on EventBus on a connectivity change; type is one of NetworkUtil's TYPE_ constants.
 */
public class NetworkChangeEvent {
    public int type;

    public NetworkChangeEvent(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "NetworkChangeEvent{type=" + type + "}";
    }
}
