/*
 * Shows a full-screen, half-dimmed loading dialog that back presses and outside touches cannot
 * close, with its close button hidden at first. A main-thread coroutine started in init waits
 * eight seconds and then shows the button. `dismiss` cancels that coroutine first. Clicking the
 * button calls `AdManager.postDismissLoadingDialog` rather than dismissing the dialog itself.
 */
package app.loading

import ad.loader.AdManager
import android.app.Activity
import android.app.Dialog
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.example.ad_lib.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class LoadingDialog(activity: Activity, themeResId: Int) :
    Dialog(activity, themeResId) {

    /**
     * Assigned once in init and cancelled by dismiss.
     */
    private val loadingJob: Job

    override fun dismiss() {
        // Cancelling before the real dismiss stops a pending delay from later changing a dismissed
        // dialog's view.
        loadingJob.cancel()
        super.dismiss()
    }

    init {
        setCanceledOnTouchOutside(false)
        setCancelable(false)
        setContentView(R.layout.wsdk_loading_dialog)
        window?.apply {
            attributes?.run {
                gravity = Gravity.CENTER
            }
            attributes.dimAmount = 0.5f
            // Gravity and dim were set on the same attributes object; assigning it back applies
            // all three changes to the window.
            attributes = attributes.apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = WindowManager.LayoutParams.MATCH_PARENT
            }
        }
        findViewById<ImageView>(R.id.iv_close).visibility = View.GONE
        findViewById<ImageView>(R.id.iv_close).setOnClickListener(::onCloseClick)
        // The close button only becomes visible after 8 seconds.
        loadingJob = CoroutineScope(Dispatchers.Main).launch {
            delay(8000)
            findViewById<ImageView>(R.id.iv_close).visibility = View.VISIBLE
        }
    }

    companion object {
        private fun onCloseClick(view: View) {
            // Routes closing through AdManager instead of calling dismiss here.
            AdManager.postDismissLoadingDialog()
        }
    }
}
