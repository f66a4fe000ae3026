/*
 * Stores the spinner's selected item, converted to text, in the fragment's productId each time a
 * selection is made.
 */
package app.pager

import android.view.View
import android.widget.AdapterView
import com.example.ad_lib.test.FragmentThree

class SpinnerItemListener(
    private val fragment: FragmentThree
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
        fragment.productId = parent.getItemAtPosition(position).toString()
    }

    /**
     * Clearing the selection leaves productId unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {
        // no-op
    }
}
