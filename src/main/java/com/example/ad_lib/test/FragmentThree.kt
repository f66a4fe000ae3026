/*
 * Test screen that shows billing state, lists products by type in three spinners, and sends
 * purchase, vibration, review and log-toggle requests to WCommercialSDK and AdManager.
 * onViewCreated passes the inflated view to bindViews, which reads PurchaseTracker once to fill
 * the labels and spinners and then attaches every listener. The purchase handlers read the
 * productId field and an activity from AdManager at click time, and do nothing if either is
 * missing. Each vibration handler checks its input fields in order and, on the first bad one,
 * shows a toast and stops.
 */
package com.example.ad_lib.test

import ad.loader.AdManager
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.billing.PurchaseTracker
import app.pager.SpinnerItemListener
import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.enums.SkuProductType
import strings.StringDecoder

class FragmentThree : Fragment() {

    /**
     * Product used by the three purchase buttons, read at each click. Nothing in this class
     * assigns it; each spinner's SpinnerItemListener is given this fragment.
     */
    @JvmField
    var productId: String? = null

    companion object {
        @JvmField
        var requestCount: Int = 0
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment machinery adds the returned view to container
        // itself; passing true would attach it twice.
        return inflater.inflate(R.layout.wsdk_fragment_three, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
    }

    fun bindViews(view: View) {
        // When the fragment has no context, nothing is bound: the labels keep their layout text
        // and no button gets a listener.
        val context = this.context ?: return

        // billing need
        view.findViewById<TextView>(R.id.tv_billing_need)
            .text = if (PurchaseTracker.isConfigured) StringDecoder.decode("", "") else StringDecoder.decode("", "")
        // billing service status
        val billingServiceStatus =
            if (PurchaseTracker.isReady) PurchaseTracker.billingManager.isReady() else false
        view.findViewById<TextView>(R.id.tv_billing_service_status)
            .text = if (billingServiceStatus) StringDecoder.decode("", "") else StringDecoder.decode("", "")

        // Read once, so the spinners show a snapshot; later changes to productInfos appear only
        // after bindViews runs again.
        val productInfos = PurchaseTracker.productInfos

        // consume Product
        view.findViewById<Spinner>(R.id.sp_consume_product).apply {
            // Each spinner takes only entries of its own SkuProductType; an entry of any other
            // type appears in none of the three. An empty result leaves the spinner empty.
            val consumeOnceTimeProducts =
                productInfos.filter { it.skuProductType == SkuProductType.CONSUMABLE }.map { it.product }
            val adapter = ArrayAdapter(context, android.R.layout.simple_spinner_item, consumeOnceTimeProducts)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapter
            // Each spinner gets its own listener instance, and all of them receive this fragment.
            this.onItemSelectedListener = SpinnerItemListener(this@FragmentThree)
        }

        // non consume
        view.findViewById<Spinner>(R.id.sp_non_consume_product).apply {
            val nonConsumePermanentProducts =
                productInfos.filter { it.skuProductType == SkuProductType.NON_CONSUMABLE }.map { it.product }
            val adapter =
                ArrayAdapter(context, android.R.layout.simple_spinner_item, nonConsumePermanentProducts)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapter
            this.onItemSelectedListener = SpinnerItemListener(this@FragmentThree)
        }

        // sub
        view.findViewById<Spinner>(R.id.sp_sub_product).apply {
            val subProducts =
                productInfos.filter { it.skuProductType == SkuProductType.SUBSCRIPTION }.map { it.product }
            val adapter =
                ArrayAdapter(context, android.R.layout.simple_spinner_item, subProducts)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            this.adapter = adapter
            this.onItemSelectedListener = SpinnerItemListener(this@FragmentThree)
        }

        // consume purchase button
        view.findViewById<TextView>(R.id.tv_consume_purchase)
            .setOnClickListener(::onConsumePurchaseClick)

        // non consume purchase button
        view.findViewById<TextView>(R.id.tv_non_consume_purchase)
            .setOnClickListener(::onNonConsumePurchaseClick)

        // subscribe purchase button
        view.findViewById<TextView>(R.id.tv_sub_purchase)
            .setOnClickListener(::onSubscribeClick)

        // short vibrate
        view.findViewById<View>(R.id.bt_vibrate_short).setOnClickListener {
            val time = view.findViewById<EditText>(R.id.et_vibrate_short_time)
                .text.toString()
            // Fields are checked in order, so an empty time field stops the handler before
            // amplitude is even read.
            if (TextUtils.isEmpty(time)) {
                Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val amplitude = view.findViewById<EditText>(R.id.et_vibrate_short_amplitude)
                .text.toString()
            if (TextUtils.isEmpty(amplitude)) {
                Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // toLongOrNull and toIntOrNull give null for text like "1.5" or a value too large for
            // the type, which is rejected below; negative numbers such as "-5" parse and are
            // passed on unchecked.
            val timeMs = time.toLongOrNull()
            val amplitudeValue = amplitude.toIntOrNull()
            if (timeMs == null || amplitudeValue == null) {
                Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            WCommercialSDK.vibrate(timeMs, amplitudeValue)
        }

        // long vibrate
        view.findViewById<View>(R.id.bt_vibrate_long)
            .setOnClickListener {
                val pattern = view.findViewById<EditText>(R.id.et_vibrate_long_pattern)
                    .text.toString()
                if (TextUtils.isEmpty(pattern)) {
                    Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val amplitude = view.findViewById<EditText>(R.id.et_vibrate_long_amplitudes)
                    .text.toString()
                if (TextUtils.isEmpty(amplitude)) {
                    Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                val isRepeat = view.findViewById<EditText>(R.id.et_vibrate_long_isRepeat)
                    .text.toString()
                if (TextUtils.isEmpty(isRepeat)) {
                    Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }

                // Each piece is trimmed before parsing. An empty piece, for example from a
                // trailing separator, trims to an empty string, parses to null, and rejects the
                // whole input.
                val pattern2 = pattern.split(StringDecoder.decode("", "")).map { it.trim().toLongOrNull() }
                val amplitudes2 = amplitude.split(StringDecoder.decode("", "")).map { it.trim().toIntOrNull() }
                val repeat = isRepeat.toIntOrNull()
                // A single null in either list rejects the input, so filterNotNull below removes
                // nothing and only converts the types. The two lists' lengths are not compared
                // here.
                if (null in pattern2 || null in amplitudes2 || repeat == null) {
                    Toast.makeText(context, StringDecoder.decode("", ""), Toast.LENGTH_SHORT).show()
                    return@setOnClickListener
                }
                WCommercialSDK.vibratePattern(pattern2.filterNotNull().toLongArray(), amplitudes2.filterNotNull().toIntArray(), repeat)
            }

        // cancel vibrate
        view.findViewById<View>(R.id.bt_cancel_vibrate)
            .setOnClickListener { WCommercialSDK.vibrateCancel() }

        // review
        view.findViewById<View>(R.id.bt_review)
            .setOnClickListener {
                // activity is null once the fragment is detached, and the click is then ignored.
                activity?.let {
                    WCommercialSDK.requestReview(it)
                }
            }

        // log
        val checkbox = view.findViewById<CheckBox>(R.id.cb_log)
        // The initial state is set before the listener is attached, so this assignment does not
        // write debugMode back.
        checkbox.isChecked = AdManager.debugMode
        checkbox.setOnCheckedChangeListener(::onLogCheckedChanged)
    }

    private fun onConsumePurchaseClick(view: View) {
        // get() may return null, in which case the click does nothing; the same holds when no
        // product has been chosen.
        val activity = AdManager.spareActivityRef.get() ?: return
        val productId = productId ?: return
        WCommercialSDK.purchase(activity, productId)
    }

    /**
     * Follows the same path as the consumable button and calls the same purchase method.
     */
    private fun onNonConsumePurchaseClick(view: View) {
        val activity = AdManager.spareActivityRef.get() ?: return
        val productId = productId ?: return
        WCommercialSDK.purchase(activity, productId)
    }

    /**
     * Differs from the two purchase handlers only in calling subscribe instead of purchase.
     */
    private fun onSubscribeClick(view: View) {
        val activity = AdManager.spareActivityRef.get() ?: return
        val productId = productId ?: return
        WCommercialSDK.subscribe(activity, productId)
    }

    private fun onLogCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        // Writes AdManager's shared flag, so the change applies to all AdManager users, not just
        // this screen.
        AdManager.debugMode = isChecked
    }
}
