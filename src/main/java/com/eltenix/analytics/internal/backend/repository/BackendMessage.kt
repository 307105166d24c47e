/*
 * Carries a payload string and Identifiers, passed together to getContent.
 */
package com.eltenix.analytics.internal.backend.repository

import com.eltenix.analytics.internal.backend.Identifiers

internal data class BackendMessage(val data:String,val id:Identifiers)
