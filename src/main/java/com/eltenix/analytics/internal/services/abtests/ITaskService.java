/*
 * Gives callers the activation task that times the offer window.
 */
package com.eltenix.analytics.internal.services.abtests;

public interface ITaskService {

    IActivationTask getActivationTask();
}
