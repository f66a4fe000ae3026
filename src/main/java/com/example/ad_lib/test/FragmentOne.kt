/*
 * Builds a diagnostic screen that fills a layout with app, device and SDK details and wires
 * buttons that copy values or edit stored attribution fields. onCreateView inflates the layout.
 * onViewCreated then reads package info, APK entries, native library scan results and the loaded
 * SDK config, and writes each into its TextView. The companion functions hold the button and
 * callback actions; they take the root view so they can find the same EditText fields that
 * onViewCreated fills. When the SDK config lookup returns null, every section after it is skipped
 * and those views keep their layout contents.
 */
package com.example.ad_lib.test

import strings.StringDecoder

import ad.loader.AdManager
import ad.loader.TextAppender

import analytics.AppInfoUtils
import analytics.ApkEntryUtils
import analytics.DeviceIds
import analytics.GsonHelper
import analytics.Logger
import analytics.PrefsManager
import analytics.ZipElfScanner

import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment

import com.adjust.sdk.Adjust
import com.adjust.sdk.AdjustAttribution
import com.example.ad_lib.R
import com.example.ad_lib.sdk.WCommercialSDK
import com.example.ad_lib.sdk.bean.SDKConfig
import com.facebook.FacebookSdk

class FragmentOne : Fragment() {

    /**
     * Actions used by the click listeners and the attribution callback. They read nothing from the
     * fragment instance, so each one works only on the context, config and view passed to it.
     */
    companion object {
        fun copyPackageName(context: Context, view: View) {
            AppInfoUtils.copyToClipboard(
                context,
                StringDecoder.decode("", ""),
                context.packageName
            )
        }

        /**
         * When DeviceIds has no saved UUID, an empty string is copied instead of null.
         */
        fun copyGaid(context: Context, view: View) {
            AppInfoUtils.copyToClipboard(
                context,
                StringDecoder.decode("", ""),
                DeviceIds.getSavedUuid() ?: ""
            )
        }

        /**
         * Serializes the whole SDKConfig, not just the sign list shown on screen, and copies it; a
         * null JSON result becomes an empty string.
         */
        fun copySdkSign(context: Context, sdkConfig: SDKConfig, view: View) {
            AppInfoUtils.copyToClipboard(
                context,
                StringDecoder.decode("", ""),
                GsonHelper.toJson(sdkConfig) ?: ""
            )
        }

        fun copyAppId(context: Context, sdkConfig: SDKConfig, view: View) {
            AppInfoUtils.copyToClipboard(
                context,
                StringDecoder.decode("", ""),
                sdkConfig.requestConfig.app_id
            )
        }

        /**
         * Runs from the Adjust attribution callback. It shows the attribution's toString, then
         * refills the four edit fields from WCommercialSDK, which replaces anything the user had
         * typed there.
         */
        fun showAdjustAttribution(view: View, it: AdjustAttribution) {
            // Set attribution information
            view.findViewById<TextView>(R.id.tv_adjust_attribution).text = it.toString()
            // Set network campaign and creative information
            view.findViewById<EditText>(R.id.et_adjust_network).setText(WCommercialSDK.getNetwork())
            view.findViewById<EditText>(R.id.et_adjust_campaign).setText(WCommercialSDK.getCampaign())
            view.findViewById<EditText>(R.id.et_adjust_adgroup).setText(WCommercialSDK.getAdgroup())
            view.findViewById<EditText>(R.id.et_adjust_creative).setText(WCommercialSDK.getCreative())
        }

        /**
         * Each field is trimmed before it is stored, so "  fb  " is saved as "fb". Each value goes
         * to its own decoded preference key, one put per field.
         */
        fun fixAdjustInfo(view: View, it: View) {
            // Save user input network information etc.
            val network = view.findViewById<EditText>(R.id.et_adjust_network).text.toString().trim()
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), network)
            val campaign = view.findViewById<EditText>(R.id.et_adjust_campaign).text.toString().trim()
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), campaign)
            val adgroup = view.findViewById<EditText>(R.id.et_adjust_adgroup).text.toString().trim()
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), adgroup)
            val creative = view.findViewById<EditText>(R.id.et_adjust_creative).text.toString().trim()
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), creative)
            
            // Show hint
            val message = StringDecoder.decode("", "")
            // The toast appears only when the decoded message has visible text. It uses
            // AdManager.application rather than the view's context, so it does not depend on the
            // fragment still being attached.
            if (message.isNotBlank()) {
                Toast.makeText(AdManager.application, message, Toast.LENGTH_SHORT).show()
            }
        }

        /**
         * Stores empty strings under four decoded preference keys. It then refills the edit fields
         * from the WCommercialSDK getters, which runs after the clears.
         */
        fun recoverAdjustInfo(view: View, it: View) {
            // Clear saved adjust information
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), "")
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), "")
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), "")
            PrefsManager.getInstance().put(StringDecoder.decode("", ""), "")
            
            // Restore default values
            view.findViewById<EditText>(R.id.et_adjust_network).setText(WCommercialSDK.getNetwork())
            view.findViewById<EditText>(R.id.et_adjust_campaign).setText(WCommercialSDK.getCampaign())
            view.findViewById<EditText>(R.id.et_adjust_adgroup).setText(WCommercialSDK.getAdgroup())
            view.findViewById<EditText>(R.id.et_adjust_creative).setText(WCommercialSDK.getCreative())
            
            // Show hint
            val message = StringDecoder.decode("", "")
            if (message.isNotBlank()) {
                Toast.makeText(AdManager.application, message, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.wsdk_fragment_one, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the fragment has no context, the method stops here and none of the fields are filled.
        val context = context ?: return

        // Whether the class can be loaded
        val classFound = try {
            // Class.forName throws when the named class cannot be loaded. That turns into false
            // here, and the boolean then chooses between two status texts.
            Class.forName(StringDecoder.decode("", ""))
            true
        } catch (e: Exception) {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            false
        }
        Logger.debug(Logger.logTag, StringDecoder.decode("", "") + classFound)

        // Ad appic status
        val tvAppic = view.findViewById<TextView>(R.id.tv_ad_appic_status)
        tvAppic.text = if (classFound)
            StringDecoder.decode("", "")
        else
            StringDecoder.decode("", "")
        // SDK version
        view.findViewById<TextView>(R.id.tv_sdk_version).text = WCommercialSDK.getSDKVersionName(context)

        // APP name
        view.findViewById<TextView>(R.id.tv_app_name).text = AppInfoUtils.getAppName(context)

        // APP version
        val versionName = try {
            // Flag 0 asks only for basic package info. If the lookup fails, versionName is null
            // and the template prints it literally. With "1.2" and code 5 the text is "1.2(5)";
            // after a failure it is "null(5)".
            context.packageManager.getPackageInfo(
                context.packageName,
                0
            ).versionName
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
            null
        }
        view.findViewById<TextView>(R.id.tv_app_version).text =
            "$versionName(${AppInfoUtils.getVersionCode(context)})"

        // Package name
        view.findViewById<TextView>(R.id.tv_package).text = context.packageName
        val btCopyPkg = view.findViewById<Button>(R.id.bt_package_copy)
        btCopyPkg.setOnClickListener {
            copyPackageName(context, it)
        }

        // APP size
        view.findViewById<TextView>(R.id.tv_app_size).text =
            "${AppInfoUtils.getApkSizeMb(context)}" + StringDecoder.decode("", "")
        // Supported architectures
        val tvArch = view.findViewById<TextView>(R.id.tv_app_arch)
        // Each of the four APK directory checks can add one decoded name. If no directory matches,
        // the TextView shows "[]", because that is what List.toString prints for an empty list.
        val archList = mutableListOf<String>()
        if (ApkEntryUtils.hasEntryInDir(context, StringDecoder.decode("", ""))) archList.add(StringDecoder.decode("", ""))
        if (ApkEntryUtils.hasEntryInDir(context, StringDecoder.decode("", ""))) archList.add(StringDecoder.decode("", ""))
        if (ApkEntryUtils.hasEntryInDir(context, StringDecoder.decode("", ""))) archList.add(StringDecoder.decode("", ""))
        if (ApkEntryUtils.hasEntryInDir(context, StringDecoder.decode("", ""))) archList.add(StringDecoder.decode("", ""))
        tvArch.text = archList.toString()

        // Whether it supports 16k pageSize
        val elfResult = ZipElfScanner.scanNativeLibs(context)
        // An empty extras collection from the scan is treated as the passing case. Otherwise each
        // extra is logged together with its matching value from index. The status text then shows
        // a decoded prefix, the extras collection and a closing parenthesis.
        if (elfResult.extras.isEmpty()) {
            Logger.debug(Logger.logTag, StringDecoder.decode("", ""))
            view.findViewById<TextView>(R.id.tv_app_16_page_size).text = StringDecoder.decode("", "")
        } else {
            Logger.error(Logger.logTag, StringDecoder.decode("", ""))
            elfResult.extras.forEach {
                Logger.error(
                    Logger.logTag,
                    TextAppender.appendPair("", "", StringBuilder(), it)
                        .append(StringDecoder.decode("", ""))
                        .append(elfResult.index[it])
                        .toString()
                )
            }
            view.findViewById<TextView>(R.id.tv_app_16_page_size).text =
                StringDecoder.decode("", "") + elfResult.extras + ")"
        }

        // Target sdk
        view.findViewById<TextView>(R.id.tv_app_target).text =
            AppInfoUtils.getTargetSdkVersion(context).toString()
        // Minimum sdk version
        view.findViewById<TextView>(R.id.tv_app_min).text =
            AppInfoUtils.getMinSdkVersion(context).toString()
        // Compile sdk version
        view.findViewById<TextView>(R.id.tv_app_compile).text = StringDecoder.decode("", "")

        // GAID
        val tvGaid = view.findViewById<TextView>(R.id.tv_gaid)
        // getSavedUuid can return null; TextView.setText treats null as empty text.
        tvGaid.text = DeviceIds.getSavedUuid()
        val btCopyGaid = view.findViewById<Button>(R.id.tv_gaid_copy)
        btCopyGaid.setOnClickListener {
            copyGaid(context, it)
        }

        // A null config ends the method here. The config views, the Adjust listeners, the Facebook
        // status and the ad id lists below are then never set up.
        val sdkConfig = AdManager.loadSdkConfig() ?: return
        // SDK sign
        val fool = sdkConfig.fool
        // The sign entries are joined with a blank line between them. A null list makes pool null,
        // which shows as empty text.
        val pool = fool?.joinToString(separator = "\n\n") { it }
        view.findViewById<TextView>(R.id.tv_sdk_sign).text = pool
        view.findViewById<Button>(R.id.bt_copy_sdk_config).setOnClickListener {
            copySdkSign(context, sdkConfig, it)
        }
        // ApplicationID
        view.findViewById<TextView>(R.id.tv_platform_id).text = sdkConfig.requestConfig.app_id
        view.findViewById<Button>(R.id.bt_app_id_copy).setOnClickListener {
            copyAppId(context, sdkConfig, it)
        }
        // TA configuration
        view.findViewById<TextView>(R.id.tv_ta_app_id).text = sdkConfig.thConfig?.app_id
        view.findViewById<TextView>(R.id.tv_ta_url).text = sdkConfig.thConfig?.server_url
        // Adjust
        view.findViewById<TextView>(R.id.tv_adjust_app_token).text = sdkConfig.ajConfig.token
        view.findViewById<TextView>(R.id.tv_adjust_iap_token).text = sdkConfig.gpConfig.adjust_event_key

        // Adjust - attribution
        Adjust.getAttribution {
            showAdjustAttribution(view, it)
        }
        // Adjust -修复、恢复
        view.findViewById<Button>(R.id.bt_fix_adjust_info).setOnClickListener {
            fixAdjustInfo(view, it)
        }
        view.findViewById<Button>(R.id.bt_recovery_adjust_info).setOnClickListener {
            recoverAdjustInfo(view, it)
        }

        // Facebook - init status
        view.findViewById<TextView>(R.id.tv_fb_status).text = if (FacebookSdk.isInitialized())
            StringDecoder.decode("", "")
        else
            StringDecoder.decode("", "")

        // Facebook - appid
        view.findViewById<TextView>(R.id.tv_fb_appid).text = AppInfoUtils.getMetaDataString(
            context,
            StringDecoder.decode("", "")
        )
        // Facebook - scheme
        view.findViewById<TextView>(R.id.tv_fb_scheme).text = AppInfoUtils.getMetaDataString(
            context,
            StringDecoder.decode("", "")
        )
        // Facebook - client_token
        view.findViewById<TextView>(R.id.tv_fb_client_token).text = AppInfoUtils.getMetaDataString(
            context,
            StringDecoder.decode("", "")
        )
        // Shows the config's isAppKey value under the tv_is_app_id view.
        view.findViewById<TextView>(R.id.tv_is_app_id).text = sdkConfig.isAppKey

        // Admob - configuration（ApplicationID）
        view.findViewById<TextView>(R.id.tv_admob_appid).text = AppInfoUtils.getMetaDataString(
            context,
            StringDecoder.decode("", "")
        )
        // let only names the config as it. All four id lists use the same decoded separator, and a
        // null list shows an empty string instead of null.
        sdkConfig.let {
            // Ad configuration
            view.findViewById<TextView>(R.id.tv_ad_rv_pos).text =
                it.rewardIds?.joinToString(separator = StringDecoder.decode("", "")) { id -> id } ?: ""
            view.findViewById<TextView>(R.id.tv_ad_inter_pos).text =
                it.interIds?.joinToString(separator = StringDecoder.decode("", "")) { id -> id } ?: ""
            view.findViewById<TextView>(R.id.tv_ad_banner_pos).text =
                it.bannerIds?.joinToString(separator = StringDecoder.decode("", "")) { id -> id } ?: ""
            view.findViewById<TextView>(R.id.tv_ad_native_pos).text =
                it.nativeAdIds?.joinToString(separator = StringDecoder.decode("", "")) { id -> id } ?: ""
        }
    }
}
