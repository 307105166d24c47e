/*
 * Groups changed remote-config keys into one value-compared update.
 */
package com.eltenix.analytics.external.abtest

data class DTDRemoteConfigUpdate(val keys:List<DTDRemoteConfigChangeKey>)
