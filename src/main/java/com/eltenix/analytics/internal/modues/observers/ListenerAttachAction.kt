/*
 * Action that installs a listener on the notifier, then calls the notifier's handler if one is
 * set.
 */
package com.eltenix.analytics.internal.modues.observers

import com.eltenix.analytics.external.analytics.DTDIdentifiersListener

class ListenerAttachAction(
    private val owner: IdentifiersNotifier,
    private val listener: DTDIdentifiersListener
) : () -> Unit {

    override fun invoke() {
        owner.listener = listener
        owner.handler?.handle()
    }
}
