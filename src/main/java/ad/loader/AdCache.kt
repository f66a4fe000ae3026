/*
 * Keeps lists of ad slots per placement, fills them from registry configs, keeps them fresh and
 * picks which slot to serve. loadConfigs adds one AdSlot per config whose network loader is ready,
 * skips configs already present, creates the ad by type and starts its load. A loop on the main
 * dispatcher reloads ready slots older than thirty minutes while the app is in the foreground,
 * then resends the config request. requestAds keeps the ready slots, may drop one network's slots
 * by a daily success percentage, sorts them and returns the first; if none are ready it waits for
 * the slots to report, then retries once. All three share the pending map.
 */
package ad.loader

import ads.session.AdSlot
import strings.StringDecoder
import analytics.Logger
import analytics.PrefsManager
import app.network.RequestUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object AdCache {

    // Placement, Slots..
    val pending = linkedMapOf<String, MutableList<AdSlot>>()

    init {
        // The scope is not stored anywhere, so no code here can cancel this loop; it starts the
        // first time the object is used.
        CoroutineScope(Dispatchers.Main).launch {
            while (isActive) {
                // Each pass waits 30 seconds; the config request at the end of a pass is sent even
                // when the app is in the background.
                delay(30000)

                // keep checking only when the app is in foreground
                if (!AppForegroundTracker.backgrounded) {

                    for (entry in pending) {

                        for (slot in entry.value) {

                            if (slot.ad?.finished == true) {
                                continue
                            }

                            if (!slot.isReady()) {
                                continue
                            }

                            // ready slots older than 30 minutes are reloaded
                            if (System.currentTimeMillis() - slot.createdAt > 1000 * 60 * 30) {
                                // createdAt is reset before the reload, so the next reload of this
                                // slot can happen 30 minutes later at the earliest.
                                slot.createdAt = System.currentTimeMillis()

                                Logger.debug(Logger.logTag, slot.getAdLabel() + StringDecoder.decode("", ""))

                                slot.reload()
                            }
                        }
                    }
                }

                // keep updating the config list
                RequestUtils.sendConfigRequest()
            }
        }

    }

    fun loadConfigs() {

        for (configItem in AdRegistry.configsByType) {

            ipConfig@ for (ipConfig in configItem.value) {

                // skip configs whose business is not ready yet
                val business = AdRegistry.networkLoaders[ipConfig.business]
                // Nothing is stored for a skipped config, so a later call to loadConfigs adds it
                // once its loader is ready.
                if (business == null || !business.isReady()) {
                    continue@ipConfig
                }

                // The candidate is built before the duplicate check because the check compares
                // AdSlot values with ==.
                val interimObject = AdSlot(ipConfig)

                // initialize
                if (!pending.containsKey(configItem.key)) {
                    pending[configItem.key] = mutableListOf()
                }

                // this placement exist?
                pending[configItem.key]?.let {

                    // exist, checking already
                    if (it.isNotEmpty()) {
                        for (existing in it) {
                            // Equal slots are skipped, so calling loadConfigs again does not
                            // create or load a second slot for the same config.
                            if (interimObject == existing) {
                                continue@ipConfig
                            }
                        }
                    }

                    // add this config
                    pending[configItem.key]?.add(interimObject)

                    Logger.debug(Logger.logTag, StringDecoder.decode("", "") + ipConfig.type + '-' + ipConfig.adPosition + StringDecoder.decode("", ""))

                    val slotBusiness = AdRegistry.networkLoaders[interimObject.config.business]
                    interimObject.ad = if (slotBusiness == null) {
                        null
                    } else {
                        // The config type picks the ad factory; the fifth listed type and any
                        // unknown type leave the ad null.
                        when (interimObject.config.type) {
                            StringDecoder.decode("", "") -> slotBusiness.createBannerAd()
                            StringDecoder.decode("", "") -> slotBusiness.createInterstitialAd()
                            StringDecoder.decode("", "") -> slotBusiness.createRewardedAd()
                            StringDecoder.decode("", "") -> slotBusiness.createNativeAd()
                            StringDecoder.decode("", "") -> null
                            else -> null
                        }
                    }

                    // When no ad was created, only an error is logged, and the slot stays in
                    // pending with no ad.
                    interimObject.ad?.loadAd(interimObject.config.adPosition, interimObject.callback)
                        ?: Logger.error(Logger.logTag, StringDecoder.decode("", "") + interimObject.config)
                }
            }
        }
    }

    /**
     * An unknown placement does nothing; ready slots are left alone.
     */
    fun loadPlacement(placement: String) {
        for (entry in pending) {
            if (entry.key == placement) {
                for (slot in entry.value) {
                    if (!slot.isReady()) {
                        slot.reload()
                    }
                }
            }
        }


    }

    fun requestAds(placement: String, callback: (AdSlot?) -> Boolean, flag: Boolean) {

        val processSlots = pending[placement]

        // The list must hold three numbers: enabled (1), hit threshold and maximum percent. Any
        // other size gives (false, 2, 100); for example, ["1","5","40"] gives (true, 5, 40).
        var (percentageControlFlag, supportedBookerAds, maxPercentageLimit) = RequestUtils.percentageControl.takeUnless { it.size != 3 }?.let {
            Triple(it[0].toInt() == 1, it[1].toInt(), it[2].toInt())
        } ?: Triple(false, 2, 100)

        // get latest hit count
        val wHitContractAds = PrefsManager.instance.getPreferences()?.getInt(PrefsManager.dailyHitCountKey, 0) ?: 0

        Logger.debug(Logger.logTag, "${StringDecoder.decode("", "")}${wHitContractAds}${StringDecoder.decode("", "")}${supportedBookerAds}")

        var backgroundAdIsAllowed = true // Allow by default

        // Example: with 10 daily hits over a threshold of 5, 3 successes give 30 %, which is below
        // 40, so the slots are allowed; 5 successes give 50 %, and that network's slots are
        // blocked.
        if (percentageControlFlag && StringDecoder.decode("", "") == placement && wHitContractAds > supportedBookerAds) {

            // get latest successful hits
            val number = PrefsManager.instance.getPreferences()?.getInt(PrefsManager.dailyHitSuccessCountKey, 0) ?: 0
            val calculatePercentage = if (wHitContractAds == 0) {
                0F
            } else {
                ((number.toFloat() / wHitContractAds) * 100)
            }

            backgroundAdIsAllowed = calculatePercentage < maxPercentageLimit

            Logger.debug(Logger.logTag, "${StringDecoder.decode("", "")}${wHitContractAds}${StringDecoder.decode("", "")}${supportedBookerAds}${StringDecoder.decode("", "")}${calculatePercentage}${StringDecoder.decode("", "")}${maxPercentageLimit}${StringDecoder.decode("", "")}${backgroundAdIsAllowed}")

        } else {

            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
        }

        // Only ready slots are kept, and slots of the one network named here (compared in
        // lowercase) are kept only while backgroundAdIsAllowed.
        val tempList = mutableListOf<AdSlot>()
        for (slot in processSlots.orEmpty()) {
            if (slot.isReady()) {
                // restrict when percentage is achieved
                if (StringDecoder.decode("", "") == slot.adNetwork.lowercase()) {
                    if (backgroundAdIsAllowed) {
                        tempList.add(slot)
                    }
                } else {
                    tempList.add(slot)
                }
            }
        }


        // no slots registered for this placement
        if (processSlots != null && processSlots.isEmpty()) {
            // A placement with no entry (null list) does not return here; it reaches the
            // empty-cache branch instead.
            callback(null)
            return
        }

        tempList.sortWith(ValueComparator())

        for (slot in tempList) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", "") + slot.config.adPosition + StringDecoder.decode("", "") + slot.ad?.loadRevenue)
        }

        // send the first
        if (tempList.isEmpty()) { // EMPTY CACHE

            // finished is shared by the timer and the slot listeners, so only one of them acts.
            // With flag false the caller gets null at once and both paths do nothing.
            var finished = false

            if (!flag) {
                finished = true
                callback(null)
            }

            // Keys are ad positions, so two slots that share a position count as one, and then the
            // timer decides the outcome.
            val invokedSlots = linkedMapOf<String, Boolean>()

            val invokeJob = CoroutineScope(Dispatchers.Main).launch {
                // After 3 seconds, the method retries if any slot reported and returns null if
                // none did.
                delay(3 * 1000L)
                if (finished) return@launch

                Logger.debug(Logger.logTag, "${StringDecoder.decode("", "")}3${StringDecoder.decode("", "")}${invokedSlots.entries.size}")

                if (invokedSlots.isNotEmpty()) {
                    finished = true
                    requestAds(placement, callback, false)
                } else {
                    finished = true
                    callback(null)
                }
            }

            for (slot in processSlots.orEmpty()) {

                // This replaces any listener the slot had before. Any report counts, whether or
                // not the slot is ready.
                slot.listener = { isReady ->
                    if (!finished) {
                        invokedSlots[slot.config.adPosition] = true

                        // every slot has reported, request again without waiting for the timeout
                        if (processSlots?.size == invokedSlots.entries.size) {

                            invokeJob.cancel()
                            finished = true

                            // The retry passes flag false, so if the cache is still empty the
                            // caller gets null right away instead of waiting again.
                            requestAds(placement, callback, false)
                        }
                    }

                    true
                }
            }
        } else {
            // The first slot in ValueComparator order is the one served.
            callback(tempList[0])
        }
    }

}
