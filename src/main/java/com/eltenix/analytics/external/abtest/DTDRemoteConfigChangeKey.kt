/*
 * Holds one remote-config key string with its DTDRemoteConfigSource.
 */
package com.eltenix.analytics.external.abtest

data class DTDRemoteConfigChangeKey(val key:String,val source: DTDRemoteConfigSource)
