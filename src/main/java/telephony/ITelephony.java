package telephony;

/**
 * The part of the hidden telephony service that PhoneCallListener reaches by reflection.
 */
public interface ITelephony {
    boolean endCall();
}
