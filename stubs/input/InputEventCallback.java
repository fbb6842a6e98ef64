package input;

import com.ro.mapping.base.protocol.InputEvent;

/**
 * Stand-in for the key-mapping service's callback, which this machine lacks: it is handed the
 * pad's key events it was registered for and says whether it took one.
 */
public interface InputEventCallback {
    boolean onInputEvent(InputEvent event);

    /** Takes nothing; a caller overrides what it needs. */
    class Adapter implements InputEventCallback {
        @Override
        public boolean onInputEvent(InputEvent event) {
            return false;
        }
    }
}
