package com.eltenix.analytics.internal.backend.repository

/** The remote config could not be fetched. */
internal object RemoteConfigNoConnection : RemoteConfigSealedClass()

/** The remote config answer could not be read. */
internal object RemoteConfigErr : RemoteConfigSealedClass()

/** The offer could not be fetched. */
internal object RemoteOfferNoConnection : AbTestOffer()

/** The offer answer could not be read. */
internal object OfferErr : AbTestOffer()
