/*
 * A named service that can be started and stopped; either step can fail with JeusException.
 */
package jeus.server.service;

import jeus.util.JeusException;

public interface JeusLifeCycleService {
    String getServiceName();

    void startService() throws JeusException;

    void stopService() throws JeusException;
}
