package com.evririo.lockscreen.statistics;

/**
 * Simple action
 */
interface Action {
    /**
     * Does no operation
     */
    Action NO_OP = new Action() {
        // Shared do-nothing instance for callers that need an Action but have no work to do.
        @Override
        public void perform() {
        }
    };

    void perform();
}
