package net.eltetra.util;

public interface ErrorHandler {
    void debug(String reference, String text);

    void info(String text);

    void warning(String text);

    void error(String text);

    void exception(String text, Exception e);

    boolean isDebugged(String reference);

    // Placeholder handler that throws on every call until a real one is set
    ErrorHandler DEFAULT = new ErrorHandler() {
        @Override
        public void debug(String reference, String text) {
            throw new NotSetException(text);
        }

        @Override
        public void info(String text) {
            throw new NotSetException(text);
        }

        @Override
        public void warning(String text) {
            throw new NotSetException(text);
        }

        @Override
        public void error(String text) {
            throw new NotSetException(text);
        }

        @Override
        public void exception(String text, Exception e) {
            throw new NotSetException(text);
        }

        @Override
        public boolean isDebugged(String reference) {
            // Even the debug check throws, so callers cannot test whether a handler is set without
            // catching NotSetException.
            throw new NotSetException(reference);
        }
    };

    class NotSetException extends RuntimeException {
        public NotSetException(Exception e) {
            // Only the exception's string form is kept; it is not attached as the cause.
            super(e.toString());
        }

        public NotSetException(String s) {
            super(s);
        }
        /**
         * Leaves the message null.
         */
        public NotSetException() {

        }
    }
}
