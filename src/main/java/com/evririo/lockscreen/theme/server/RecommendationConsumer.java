package com.evririo.lockscreen.theme.server;

/**
 * Handles one kind of recommendation that the configuration server sends.
 *
 * @param <T> the setter type handled
 */
public interface RecommendationConsumer<T> {

    void processRecommendation(T setter) throws ProcessingException;

    /**
     * The recommendation could not be applied.
     */
    class ProcessingException extends Exception {

        private static final long serialVersionUID = 1L;

        public ProcessingException(String message) {
            super(message);
        }

        public ProcessingException(Throwable cause) {
            super(cause);
        }
    }
}
