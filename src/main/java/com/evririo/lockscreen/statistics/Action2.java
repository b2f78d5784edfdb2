package com.evririo.lockscreen.statistics;

/**
 * Simple action
 */
interface Action2 {
    /**
     * Does no operation
     */
    Action2 NO_OP = new Action2() {
        // Shared do-nothing instance for callers that need an Action2 but have no work to do.
        @Override
        public void perform() {
        }
    };

    void perform();
}
