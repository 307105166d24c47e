/*
 * Sealed base for the results returned by requestBackendUserData.
 */
package com.eltenix.analytics.internal.backend.repository

internal sealed class BackendUserData
