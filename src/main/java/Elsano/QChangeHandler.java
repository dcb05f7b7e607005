package Elsano;

/**
 * Receives the change events of the comms layer; the library's caller hands it in.
 */
public interface QChangeHandler<T> {

    /**
     * This is the only abstract method, so a lambda can serve as the handler, as in the example.
     */
    void fire(T eventData);
}
