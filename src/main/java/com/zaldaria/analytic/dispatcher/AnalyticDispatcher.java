/*
 * Contract for forwarding one analytic to an analytics service.
 */
package com.zaldaria.analytic.dispatcher;

import com.zaldaria.analytic.model.Analytic;

/** Sends tracked analytics to one analytics service. */
public interface AnalyticDispatcher {

    void dispatch(Analytic analytic);
}
