package com.eltenix.analytics.internal.services

import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.managers.IStateManager
import com.eltenix.analytics.internal.storage.IRepository

/**
 * The session of the active user. While active, the session is held in memory (a user switch
 * without stop keeps it); on stop it is stored in the user's row with the foreground and
 * background times, so a start within the session timeout of the SDK config resumes it.
 */
internal class ActivityService(
    private val stateManager: IStateManager,
    private val userRepository: IRepository,
    private val now: () -> Long = System::currentTimeMillis
) : IActivityService {
    private var active = false
    private var sessionId: Long? = null
    private var foregroundTime = 0L

    private fun isResumable(user: User): Boolean {
        val background = user.lastBackgroundTime ?: return false
        return user.sessionId != null &&
                now() - background < stateManager.activeConfig().sessionTimeout * 1000
    }

    override fun getSessionId(): Long? =
        if (active) sessionId else stateManager.getActiveUser().takeIf { isResumable(it) }?.sessionId

    override fun isActive(): Boolean = active

    override fun isValidSession(): Boolean = active || isResumable(stateManager.getActiveUser())

    override fun startActivity(): Boolean {
        if (active) return false
        val user = stateManager.getActiveUser()
        val resumed = isResumable(user)
        foregroundTime = now()
        sessionId = if (resumed) user.sessionId else foregroundTime
        active = true
        user.sessionId = sessionId
        user.lastForegroundTime = foregroundTime
        userRepository.updateRow(user)
        return !resumed
    }

    override fun stopActivity(): Long? {
        if (!active) return null
        active = false
        val user = stateManager.getActiveUser()
        val stopTime = now()
        user.sessionId = sessionId
        user.lastForegroundTime = foregroundTime
        user.lastBackgroundTime = stopTime
        userRepository.updateRow(user)
        return (stopTime - foregroundTime) / 1000
    }

    override fun updateLastBackgroundTime() {
        if (!active) return
        val user = stateManager.getActiveUser()
        user.sessionId = sessionId
        user.lastBackgroundTime = now()
        userRepository.updateRow(user)
    }
}
