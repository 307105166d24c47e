/*
 * Holds one database row as a list of named SqlValue parameters and turns it into a domain
 * DbModel. A caller builds the record, for instance from the EventParam list that
 * SqlCommand.getRecord reads off a cursor, then calls modelCast with the name of the table the row
 * came from, which hands the whole record to that model's init.
 */
package com.eltenix.analytics.internal.storage.sqlite

import com.eltenix.analytics.internal.domain.DbModel
import com.eltenix.analytics.internal.domain.ElteNixUuid
import com.eltenix.analytics.internal.domain.DeviceIdentifiers
import com.eltenix.analytics.internal.domain.EventObject
import com.eltenix.analytics.internal.domain.Project
import com.eltenix.analytics.internal.domain.SdkTools
import com.eltenix.analytics.internal.domain.User
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperiment
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsExperimentState
import com.eltenix.analytics.internal.domain.events.abTests.AbTestsProject
import com.eltenix.analytics.internal.domain.events.abTests.RemoteConfigParameters
import com.eltenix.analytics.internal.domain.events.autoPurchases.AutoPurchasesMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.PaymentMark
import com.eltenix.analytics.internal.domain.events.correncyPayment.SubscriptionInfo
import com.eltenix.analytics.internal.domain.events.currencyAccrual.CurrencyAccrualResource
import com.eltenix.analytics.internal.domain.events.currencyAccrual.LevelResource
import com.eltenix.analytics.internal.domain.events.people.PeopleCard
import com.eltenix.analytics.internal.domain.events.reports.Report
import com.eltenix.analytics.internal.domain.events.tutorial.TutorialMark
import com.eltenix.analytics.internal.storage.EventParam

/**
 * Row wrapper; the order of data follows the column list it was read with, and parameter names are
 * not checked for duplicates.
 */
data class SelectRecords(
    val data: List<EventParam>
) {

    /**
     * Linear search by exact column name: the first parameter with that name wins. A null result
     * means no parameter has that name, while a stored SQL NULL still comes back as a non-null
     * OrNull wrapper.
     */
    fun getEventValue(name: String): SqlValue? {
        return data.find { it.name == name }?.value
    }

    /**
     *  This function is intended for casting select records to DbModel type
     *  using the tableName parameter.
     *
     *  @see [com.eltenix.analytics.internal.domain.DbModel]
     */
    fun modelCast(tableName: String): DbModel =
        when {
            // Each test is Kotlin's String.contains, asking whether the literal holds tableName,
            // and the first true branch wins, so exact names resolve by order:
            // "abTestExperimentsState" is not contained in "abTestExperiments" and falls through
            // to its own branch, while "abTestExperiments" stops at AbTestsExperiment. A name that
            // no literal contains throws UnsupportedOperationException.
            tableName in "projects" -> Project.init(this)
            tableName in "users" -> User.init(this)
            tableName in "deviceIdentifiers" -> DeviceIdentifiers.init(this)
            tableName in "events" -> EventObject.init(this)
            tableName in "reports" -> Report.init(this)
            tableName in "currencyAccrualResources" -> CurrencyAccrualResource.init(this)
            tableName in "levelResource" -> LevelResource.init(this)
            tableName in "paymentMarks" -> PaymentMark.init(this)
            tableName in "tutorialMarkEntry" -> TutorialMark.init(this)
            tableName in "peopleCards" -> PeopleCard.init(this)
            tableName in "sdkTools" -> SdkTools.init(this)
            tableName in "elteNixUuid" -> ElteNixUuid.init(this)
            tableName in "subscriptions" -> SubscriptionInfo.init(this)
            tableName in "abTestProject" -> AbTestsProject.init(this)
            tableName in "abTestExperiments" -> AbTestsExperiment.init(this)
            tableName in "abTestExperimentsState" -> AbTestsExperimentState.init(this)
            tableName in "autoPurchasesMarks" -> AutoPurchasesMark.init(this)
            tableName in "remoteConfigParameters" -> RemoteConfigParameters.init(this)

            else -> throw UnsupportedOperationException("DbModel with tableName $tableName has no associated object")
        }
}
