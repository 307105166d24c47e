/*
 * Runs the app-facing side of push handling. It checks that analytics and Google Play services are
 * ready, restores the saved enabled flag, sets up Firebase, and obtains and caches the device
 * token. Tokens, opens and receives go to EventsRouter and to the registered DTDPushListener.
 * Opens that arrive before analytics is ready are written through PushBase, and flushPendingEvents
 * replays stored entries after startPushService and after each handled intent. The
 * notificationsEnabled flag and the cached token are shared by all methods, and a listener set
 * late still receives the cached token and the last saved received and opened pushes.
 */
package com.eltenix.push.internal.logic

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import com.eltenix.analytics.external.DTDLogLevel
import com.eltenix.analytics.internal.bridge.EventsRouter
import com.eltenix.push.external.DTDPushListener
import com.eltenix.push.external.DTDPushMessage
import com.eltenix.push.internal.logic.notification.ActionType
import com.eltenix.push.internal.services.PushService
import com.eltenix.push.internal.utils.ConfigData
import com.eltenix.push.internal.utils.PushBase
import com.eltenix.push.internal.utils.PushConverter
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions

internal class UserPushLogic(
    private val context: Context,
    private val pushService: PushService,
    private val systemPushLogic: ISystemPushLogic
) : IUserPushLogic {

    /**
     * Cached device token; it stays null until the startPushService callback or setDevicePushToken
     * supplies one.
     */
    private var pushToken: String? = null
    private var pushListener: DTDPushListener? = null
    /**
     * Starts as true and keeps that value unless initUserPushLogic gets far enough to load the
     * saved state.
     */
    private var notificationsEnabled = true


    /**
     * Инициализация основной логики Push
     */
    override fun initUserPushLogic(azureWork: Boolean) {
        // Without analytics only the azureWork case aborts; with azureWork false, setup goes on
        // even though EventsRouter is not initialised.
        if (!EventsRouter.isInit()) {
            if (azureWork) {
                EventsRouter.sendLog(
                    DTDLogLevel.Error,
                    "Do not use DTDMessaging module before initialize DTDAnalytics!",
                    null
                )
                return
            }
        }

        // A failed services check returns before the saved state is loaded, so
        // notificationsEnabled keeps its default of true.
        if (!pushService.checkGoogleServices()) return
        // The runtime notification permission exists only from Android 13 (TIRAMISU) on; a denied
        // permission is logged as a warning and setup still continues.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (context.checkCallingOrSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                EventsRouter.sendLog(
                    DTDLogLevel.Warning,
                    "Notifications don't work. Permission ${Manifest.permission.POST_NOTIFICATIONS} is not granted.",
                    null
                )
            }
        }
        //Загрузка сохранённого состояния нотификации
        notificationsEnabled = PushBase.loadNotificationsState(context)
    }

    /**
     * Инициализация FirebaseOptions
     */
    override fun initFirebaseOptions(firebaseData: FirebaseData): FirebaseOptions? {
        val options = pushService.loadFirebaseOptions(firebaseData)
        // Null options mean the data could not be turned into FirebaseOptions; a listener set
        // earlier hears of the failure, and null is still returned to the caller.
        if (options != null) {
            try {
                // initializeApp throws IllegalStateException when the default app already exists,
                // so catching it lets repeated calls keep using the existing instance.
                FirebaseApp.initializeApp(context, options)
            } catch (e: IllegalStateException) {
                //Already instance
            }
        } else {
            pushListener?.onPushServiceRegistrationFailed("FirebaseOptions is not correct. Push notification can't work.")
            EventsRouter.sendLog(
                DTDLogLevel.Debug,
                "FirebaseOptions is not correct. Push notification can't work.",
                null
            )
        }
        return options
    }

    /**
     * Меняет состояние пуша.
     */
    override fun pushIsAllowed(enable: Boolean) {
        // Setting the current value again is a no-op: nothing is saved, sent or reported.
        if (notificationsEnabled == enable) return
        notificationsEnabled = enable
        PushBase.saveNotificationsState(context, enabled = notificationsEnabled)
        // With no cached token only the saved flag changes; the flag reaches the server with the
        // next token sent from startPushService.
        val token = getDevicePushToken()
        if (token != null) {
            EventsRouter.sendPushToken(token, isAllowed = notificationsEnabled)
            // Turning pushes off reports the token with isAllowed false but does not call the
            // listener.
            if (notificationsEnabled) pushListener?.onPushServiceRegistrationSuccessful(token)
        }
    }

    /**
     * Возвращает true если пуш-уведомления разрешены, и false - если отключены
     */
    override fun getPushState() = notificationsEnabled

    override fun setDevicePushToken(token: String?) {
        pushToken = token
    }


    override fun getDevicePushToken() = pushToken


    /**
     * Регистрация и настройка Firebase
     */
    override fun startPushService() {
        // The result is a pair of optional token and optional error, each checked on its own; for
        // example (token, null) caches, sends and reports the token, while (null, message) only
        // reports the failure.
        pushService.obtainFireBaseToken { result ->
            val token = result.first
            if (token != null) {
                setDevicePushToken(token)
                //Send tokenValue to server
                EventsRouter.sendPushToken(token, notificationsEnabled)
                pushListener?.onPushServiceRegistrationSuccessful(token)
            }

            val error = result.second
            if (error != null) {
                pushListener?.onPushServiceRegistrationFailed(error)
            }

        }
        // The flush runs straight after the token request and does not wait for the callback.
        flushPendingEvents()
    }

    /**
     * Получение clicked/received данных
     */
    override fun setIntent(intent: Intent) {
        try {
            val map = intent.getSerializableExtra(ConfigData.MESSAGE_BUNDLE) as HashMap<String, String>
            val pushMessage = DTDPushMessage(map)
            val buttonId = intent.getStringExtra(ConfigData.BUTTON_ID_BUNDLE)
            // The extras are removed once read, so handling the same intent again finds no map,
            // fails the cast and ends in the catch block instead of counting the open twice.
            intent.removeExtra(ConfigData.MESSAGE_BUNDLE)
            intent.removeExtra(ConfigData.BUTTON_ID_BUNDLE)
            // With analytics ready, systemPushLogic.checkSavedData handles the open; otherwise it
            // is stored as PushOpened with the current time for later replay.
            if (EventsRouter.isInit()) {
                systemPushLogic.checkSavedData(context, pushMessage, buttonId)
            } else { //Если аналитика не проинициализирована, по сохраняем в файл
                PushBase.saveTokensToSending(
                    context = context,
                    timestamp = System.currentTimeMillis(),
                    pushType = PushConverter.PushType.PushOpened,
                    pushId = pushMessage.getSystemId(),
                    isApi = pushMessage.isApiSource(),
                    isPerformed = pushMessage.isPerformed(),
                    isHidden = pushMessage.isHidden(),
                    actionId = buttonId
                )
            }
            // This flush also replays opens queued earlier; while analytics is not ready it sends
            // nothing and keeps the file.
            flushPendingEvents()
        } catch (e: Exception) {
            // Any failure here, including missing extras, is only logged.
            EventsRouter.sendLog(DTDLogLevel.Error, ConfigData.elteNixTag, e)
        }
    }

    /**
     * Установка DTDPushListener и отправка ему сохранённых данных.
     */
    override fun setPushListener(pushListener: DTDPushListener) {
        this.pushListener = pushListener
        // systemPushLogic gets the same listener, so both hold the same callback target.
        systemPushLogic.setPushListener(pushListener)

        //Отправка полученного tokenValue
        getDevicePushToken()?.let {
            // A token obtained before the listener was set is still delivered to it; an empty
            // token is skipped.
            if (it.isNotEmpty()) {
                pushListener.onPushServiceRegistrationSuccessful(it)
            }
        }
        //Отправка сохранённого последнего полученного пуша
        val received = PushBase.loadLastPushReceived(context)
        // The last saved received push is delivered again each time a listener is set, as long as
        // its message map is not empty.
        if (received.getMessage().isNotEmpty()) {
            pushListener.onPushNotificationReceived(received.getMessage())
        }

        //Отправка сохранённого последнего открытого пуша
        val opened = PushBase.loadLastPushOpen(context)
        if (opened.getMessage().isNotEmpty()) {
            val pushMessage = DTDPushMessage(opened.getMessage().toMutableMap() as HashMap<String,String>)
            opened.getActionType()?.let {
                // The saved action type is matched against each ActionType key; a key with no
                // match gives null.
                val type = ActionType.values().firstOrNull { type -> type.key == it }
                pushMessage.setActionType(type)
            }
            pushListener.onPushNotificationOpened(
                pushMessage,
                systemPushLogic.getClickedButton(pushMessage, opened.getActionId())
            )
        }
    }

    /**
     * Отправка всех данных, сохраненных в файл
     */
    private fun flushPendingEvents() {
        //Отправка всех PushOpens
        val array = PushBase.loadTokensToSending(context)
        // Each stored entry is a string that PushConverter decodes key by key; the timestamp and
        // pushId are read for every entry, whatever its type.
        for (i in 0 until array.length()) {
            val pushObject = array[i] as String
            val pushType = PushConverter.getByKey(PushConverter.Keys.PushType, pushObject)
            val timestamp =
                PushConverter.getByKey(PushConverter.Keys.Timestamp, pushObject) as Long
            val pushId = PushConverter.getByKey(PushConverter.Keys.PushId, pushObject) as Int
            when (pushType) {
                PushConverter.PushType.PushOpened.name -> {
                    // Each open is sent with its original timestamp, then recorded through
                    // saveUsedToken with the current time.
                    if (EventsRouter.isInit()) {
                        val actionId = PushConverter.getByKey(PushConverter.Keys.ButtonId, pushObject) as String?
                        val isApi = PushConverter.getByKey(PushConverter.Keys.IsApiSource, pushObject) as Boolean
                        val isPerformed = PushConverter.getByKey(PushConverter.Keys.IsPerformed, pushObject) as Boolean
                        val isHidden = PushConverter.getByKey(PushConverter.Keys.IsHidden, pushObject) as Boolean
                        EventsRouter.sendPushOpened(timestamp, pushId, actionId)

                        PushBase.saveUsedToken(
                            context = context,
                            timestamp = System.currentTimeMillis(),
                            pushType = PushConverter.PushType.PushOpened,
                            pushId = pushId,
                            isApi = isApi,
                            isPerformed = isPerformed,
                            isHidden = isHidden,
                            actionId = actionId
                        )
                    }
                }
                // Received entries are sent only when analytics is ready; entries of any other
                // type are skipped.
                PushConverter.PushType.PushReceived.name -> {
                    if (EventsRouter.isInit()) {
                        EventsRouter.sendPushReceived(timestamp, pushId)
                    }
                }
            }
        }
        // Before analytics is initialised nothing above was sent, so the file is kept for later.
        if (EventsRouter.isInit()) PushBase.clearTokensToSending(context)
    }
}
