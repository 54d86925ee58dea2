/*
 * A memberless class that getResponseOrNull takes as a parameter.
 */
package com.npaw.balancer.stats

class StatsCollector
