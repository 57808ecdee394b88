/*
 * One static, process-wide flag with no synchronization or volatile.
 */
package v2;

/**
 * Whether the radio service is running. RadioPlayerService clears it when it is destroyed.
 */
public class ServiceState {
    public static boolean running;
}
