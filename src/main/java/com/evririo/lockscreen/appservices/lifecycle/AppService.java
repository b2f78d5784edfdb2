package com.evririo.lockscreen.appservices.lifecycle;

/**
 * Marker interface for application services.
 */
public interface AppService {


}
