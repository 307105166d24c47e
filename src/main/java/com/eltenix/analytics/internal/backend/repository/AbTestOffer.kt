/*
 * Sealed result type returned by BackendRepository.requestABTestOffer.
 */
package com.eltenix.analytics.internal.backend.repository

sealed class AbTestOffer
