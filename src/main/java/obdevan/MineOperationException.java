package obdevan;

/**
 * A mine or profile operation that cannot be carried out; the message is shown to the player.
 */
public class MineOperationException extends Exception {
    public MineOperationException(String message) {
        super(message);
    }

    public MineOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
