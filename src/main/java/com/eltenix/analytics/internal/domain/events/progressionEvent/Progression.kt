/*
 * Declares an empty sealed base type for progression variants.
 */
package com.eltenix.analytics.internal.domain.events.progressionEvent

internal sealed class Progression
