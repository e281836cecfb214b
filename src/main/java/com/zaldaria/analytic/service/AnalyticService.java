/*
 * Contract for tracking one analytic for an app.
 */
package com.zaldaria.analytic.service;

import com.zaldaria.analytic.model.Analytic;

/** Tracks analytics for an app; nothing is sent while the app's analytics is switched off. */
public interface AnalyticService {

    void track(Analytic analytic);
}
