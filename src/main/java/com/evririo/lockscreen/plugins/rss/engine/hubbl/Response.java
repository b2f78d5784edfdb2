package com.evririo.lockscreen.plugins.rss.engine.hubbl;

import com.evririo.lockscreen.utils.KeepClass;

import java.util.List;

/**
 * The answer of the Hubbl api. Field names match the JSON keys, as in {@link Item}.
 */
class Response implements KeepClass {
    private Result Result;

    public Result getResult() {
        return Result;
    }

    static class Result implements KeepClass {
        /** "Y" (or true) when the request succeeded. */
        private String SuccessFlag;
        private List<Item> Data;

        public boolean getSuccessFlag() {
            return "Y".equals(SuccessFlag) || Boolean.parseBoolean(SuccessFlag);
        }

        public List<Item> getData() {
            return Data;
        }

        @Override
        public String toString() {
            return "[SuccessFlag=" + SuccessFlag + ", Data=" + Data + "]";
        }
    }
}
