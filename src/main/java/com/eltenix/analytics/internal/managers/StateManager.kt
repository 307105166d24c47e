/*
 * Keeps the project, uuid, device identifiers and user rows in step for one app key, and answers
 * each query by reading whole tables and filtering them in memory. The init block fills gaps in a
 * fixed order: the project first, then the uuid, then the identifiers, which take the project's
 * idKey, then the default user, which takes the device identifier as its userId. The project row
 * is then written back once. The getters rely on the rows made here.
 */
package com.eltenix.analytics.internal.managers

import com.eltenix.analytics.internal.backend.Identifiers
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.platform.repository.IApplicationRepository
import com.eltenix.analytics.internal.platform.repository.IDeviceRepository
import com.eltenix.analytics.internal.services.updateRow
import com.eltenix.analytics.internal.storage.IRepository
import java.util.UUID

/**
 * Reads the active project and user from their repositories on each call, so a change stored by
 * a service is seen at once. On creation it makes sure the project of the app key exists with
 * its device identifiers and an active user (the default user, whose id is the device id).
 */
internal class StateManager(
    override val appKey: String,
    private val projectRepository: IRepository,
    private val userRepository: IRepository,
    private val deviceIdentifiersRepository: IRepository,
    uuidRepository: IRepository,
    applicationRepository: IApplicationRepository,
    deviceRepository: IDeviceRepository
) : IStateManager {
    private val appData = AppData(applicationRepository)

    init {
        val project = projects().firstOrNull { it.applicationKey == appKey }
            ?: Project(applicationKey = appKey).also { projectRepository.insert(it) }
        // Package, version name and version code are refreshed on each start and saved by the
        // updateRow at the end; version code 42 is stored as the text "42".
        project.applicationBundle = applicationRepository.getPackageName()
        project.applicationVersion = applicationRepository.getVersionName()
        project.applicationBuildVersion = applicationRepository.getVersionCode().toString()

        // The uuid table is not filtered by project, so the first stored row is reused; a random
        // UUID is made and inserted only when the table is empty.
        val uuid = (uuidRepository.getAll(ElteNixUuid.getColumnsTypes()) as List<ElteNixUuid>).firstOrNull()
            ?: ElteNixUuid(uuid = UUID.randomUUID().toString()).also { uuidRepository.insert(it) }
        // Only a new identifiers row is built here; its deviceIdentifier falls back to the uuid
        // when the Android id is empty or whitespace.
        val ids = deviceIdentifiers(project) ?: DeviceIdentifiers(
            projectId = project.idKey,
            deviceIdentifier = deviceRepository.getAndroidId().ifBlank { uuid.uuid },
            uuid = uuid.uuid
        ).also { deviceIdentifiersRepository.insert(it) }

        val users = users().filter { it.projectId == project.idKey }
        // Repairs a missing or stale activeUserId: when no user of this project has that id, the
        // project's default user is chosen, or one is created with the device identifier as its
        // userId.
        if (users.none { it.idKey == project.activeUserId }) {
            val user = users.firstOrNull { it.isDefaultUser }
                ?: User(projectId = project.idKey, userId = ids.deviceIdentifier, isDefaultUser = true)
                    .also { userRepository.insert(it) }
            project.activeUserId = user.idKey
        }
        // Written once, after all the changes above, including activeUserId.
        projectRepository.updateRow(project)
    }

    private fun projects() = projectRepository.getAll(Project.getColumnsTypes()) as List<Project>

    private fun users() = userRepository.getAll(User.getColumnsTypes()) as List<User>

    private fun deviceIdentifiers(project: Project) =
        (deviceIdentifiersRepository.getAll(DeviceIdentifiers.getColumnsTypes()) as List<DeviceIdentifiers>)
            .firstOrNull { it.projectId == project.idKey }

    /**
     * first throws NoSuchElementException if no row has the app key; init has made sure one
     * exists.
     */
    override fun getActiveProject(): Project = projects().first { it.applicationKey == appKey }

    override fun getActiveUser(): User {
        val activeUserId = getActiveProject().activeUserId
        return users().first { it.idKey == activeUserId }
    }

    override fun getAppData(): AppData = appData

    /**
     * The !! relies on init having stored an identifiers row for the project.
     */
    override fun getDeviceIdentifiers(): DeviceIdentifiers = deviceIdentifiers(getActiveProject())!!

    override fun getIdentifiers(): Identifiers {
        val ids = getDeviceIdentifiers()
        val user = getActiveUser()
        // The backend ids count only when the row is flagged valid and eltenixId is not 0. For
        // example, isValid true with eltenixId 0 sends eltenixId, crossPlatformEltenixId and the
        // timestamp all as null.
        val backendIdsValid = ids.isValid && ids.eltenixId != 0L
        return Identifiers(
            deviceId = ids.deviceIdentifier,
            previousDeviceId = ids.previousDeviceIdentifier,
            userId = user.userId,
            previousUserId = user.previousUserId,
            eltenixId = ids.eltenixId.takeIf { backendIdsValid },
            crossPlatformEltenixId = ids.crossPlatformEltenixId.takeIf { backendIdsValid },
            eltenixIdTimestamp = ids.eltenixIdTimestamp.takeIf { backendIdsValid }
        )
    }
}
