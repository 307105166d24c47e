package com.eltenix.analytics.internal.domain

/**
 * A model whose rows belong to one user (users._id) and are removed with that user.
 */
interface IDeleteByUserId {
    var userId: Long
}
