/*
 * Forwards a received id to the notifier's current listener, ignoring null and zero ids.
 */
package com.eltenix.analytics.internal.modues.observers

class EltenixIdCallback(private val owner: IdentifiersNotifier) : (Long?) -> Unit {

    override fun invoke(eltenixId: Long?) {
        if (eltenixId == null || eltenixId == 0L) {
            return
        }
        owner.listener?.didReceiveEltenixId(eltenixId)
    }
}
