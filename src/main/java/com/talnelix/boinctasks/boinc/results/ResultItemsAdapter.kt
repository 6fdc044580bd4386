/*
 * Shows rows of result data as a nine-column RecyclerView table, where each row is an array of
 * strings and its first nine entries fill the nine cells. When a holder is created, column widths,
 * text size and row height come from global table state and setup. At that moment the adapter also
 * reads the positions of the status, name, project and computer columns from the global results
 * order and keeps them for every later bind. Binding picks an alternating background from row
 * parity and status, and overrides it when the row's name, project and computer triple is in the
 * shared selection. Clicking a row toggles that triple in the selection and repaints only that
 * row.
 */
package com.talnelix.boinctasks.boinc.results

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.gDisplayPixelDensity
import com.talnelix.boinctasks.gDisplayWidth
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Shared selection keyed by name, project and computer, so it survives rebinding and can be pruned
 * by the table when new data arrives.
 */
var gResultsSelected = SelectedRow()

class ResultItemsAdapter(private val items: ArrayList<Array<String>>) : RecyclerView.Adapter<ResultItemsAdapter.ViewHolder>() {

    // Indexes into each row array, copied from the results order in onCreateViewHolder; until that
    // succeeds they stay 0, so status, name, project and computer would all be read from column 0.
    private var mOrderStatus = 0
    private var mOrderName = 0
    private var mOrderProject = 0
    var mOrderComputer = 0
    // Text size and row height computed once per holder creation and reused by every bind; the 1F
    // defaults remain if that computation throws.
    private var mEnlargeItems = 1F
    private var mTableHeight = 1F

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mTextView1: TextView = itemView.findViewById(R.id.result_item1)
        val mTextView2: TextView  = itemView.findViewById(R.id.result_item2)
        val mTextView3: TextView = itemView.findViewById(R.id.result_item3)
        val mTextView4: TextView = itemView.findViewById(R.id.result_item4)
        val mTextView5: TextView = itemView.findViewById(R.id.result_item5)
        val mTextView6: TextView = itemView.findViewById(R.id.result_item6)
        val mTextView7: TextView = itemView.findViewById(R.id.result_item7)
        val mTextView8: TextView = itemView.findViewById(R.id.result_item8)
        val mTextView9: TextView = itemView.findViewById(R.id.result_item9)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
        val contactView = inflater.inflate(R.layout.result_table_item, parent, false)
        val viewHolder = ViewHolder(contactView)
        try {
            // The non-null assertion throws when the order is missing; the catch logs it and the
            // holder is returned with the layout's own widths and the previous column indexes.
            val order = gOrder?.mOrderResults?.order!!
            mOrderStatus = order[6]
            mOrderName = order[2]
            mOrderProject = order[0]
            mOrderComputer = order[8]
            // Stored widths are percentages of the display width: on a 1080 pixel display the
            // factor is 10.8, so a width of 25 becomes 270 pixels.
            val factor:Float = gDisplayWidth.toFloat()/100
            viewHolder.mTextView1.layoutParams.width = (gTableState.mCurrentWidth[0] * factor).toInt()
            viewHolder.mTextView2.layoutParams.width = (gTableState.mCurrentWidth[1] * factor).toInt()
            viewHolder.mTextView3.layoutParams.width = (gTableState.mCurrentWidth[2] * factor).toInt()
            viewHolder.mTextView4.layoutParams.width = (gTableState.mCurrentWidth[3] * factor).toInt()
            viewHolder.mTextView5.layoutParams.width = (gTableState.mCurrentWidth[4] * factor).toInt()
            viewHolder.mTextView6.layoutParams.width = (gTableState.mCurrentWidth[5] * factor).toInt()
            viewHolder.mTextView7.layoutParams.width = (gTableState.mCurrentWidth[6] * factor).toInt()
            viewHolder.mTextView8.layoutParams.width = (gTableState.mCurrentWidth[7] * factor).toInt()
            viewHolder.mTextView9.layoutParams.width = (gTableState.mCurrentWidth[8] * factor).toInt()
            // textSize reads back in pixels while the setter used in enlarge takes scaled pixels,
            // so the sum is divided by density: 42 px plus a setting of 3, over density 3, gives
            // 15.
            mEnlargeItems = ((viewHolder.mTextView1.textSize + gSetup.mTableText)/ gDisplayPixelDensity)
            // Converts the height setting to pixels: at density 3 a setting of 20 becomes 60.
            mTableHeight = (gSetup.mTableHeight * gDisplayPixelDensity)
        } catch (e: Exception) {
            xLog.e("ResultItemsAdapter:onCreateViewHolder:$e")
        }
        return viewHolder
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        // Each row needs at least nine entries and must also cover the stored column indexes,
        // otherwise the array access throws here with nothing to catch it.
        val result = items[position]
        viewHolder.mTextView1.text = result[0]
        viewHolder.mTextView2.text = result[1]
        viewHolder.mTextView3.text = result[2]
        viewHolder.mTextView4.text = result[3]
        viewHolder.mTextView5.text = result[4]
        viewHolder.mTextView6.text = result[5]
        viewHolder.mTextView7.text = result[6]
        viewHolder.mTextView8.text = result[7]
        viewHolder.mTextView9.text = result[8]
        // Only applied when the setup moves off its defaults, a height above 1 or a text setting
        // other than 1.
        if(gSetup.mTableHeight>1) {
            setHeight(viewHolder, mTableHeight)
        }
        if(gSetup.mTableText != 1){
            enlarge(viewHolder, mEnlargeItems)
        }
        var colorUsed = gColorAll.allDefaultE
        var colorSelected = gColorAll.allDefaultO
        when(result[mOrderStatus]) {
            // running tasks get their own row colors, others keep the default ones
            "Running" -> {
                colorUsed = gColorAll.taskRunningE
                colorSelected = gColorAll.taskRunningO
            }
            "Running HP" -> {
                colorUsed = gColorAll.taskRunningHpE
                colorSelected = gColorAll.taskRunningHpO
            }
            else -> {}
        }
        // Even positions take the second color of the pair and odd ones keep the first, so
        // position 0 shows the O color and position 1 the E color.
        if(position.rem(2)!=1){
            colorUsed = colorSelected
        }
        val colorBackground: Int
        // Selection overrides both status and stripe colors, while colorUsed keeps the unselected
        // color so a later click can restore it.
        if(gResultsSelected.isSelected(result[mOrderName],result[mOrderProject],result[mOrderComputer])){
            colorBackground = gColorAll.allSelected
            setTextColor(viewHolder,gColorAll.allSelectedText)
        } else {
            setTextColor(viewHolder,gColorAll.allText)
            colorBackground = colorUsed
        }
        viewHolder.itemView.setBackgroundColor(colorBackground)
        // The listener captures this bind's row and colors; a rebind replaces it, so a click
        // always acts on the row currently shown.
        viewHolder.itemView.setOnClickListener {
            clickRow(result[mOrderName],result[mOrderProject],result[mOrderComputer],viewHolder,colorUsed)
        }
    }

    // Sets the same size on all nine cells; the value is in scaled pixels because it goes through
    // the textSize setter.
    private fun enlarge(viewHolder: ViewHolder, enlarge: Float) {
        viewHolder.mTextView1.textSize = enlarge
        viewHolder.mTextView2.textSize = enlarge
        viewHolder.mTextView3.textSize = enlarge
        viewHolder.mTextView4.textSize = enlarge
        viewHolder.mTextView5.textSize = enlarge
        viewHolder.mTextView6.textSize = enlarge
        viewHolder.mTextView7.textSize = enlarge
        viewHolder.mTextView8.textSize = enlarge
        viewHolder.mTextView9.textSize = enlarge
    }

    // Truncates the pixel height and applies it to each cell's layout params, not to the row view
    // itself.
    private fun setHeight(viewHolder: ViewHolder, height: Float) {
        val iHeight = height.toInt()
        viewHolder.mTextView1.layoutParams.height = iHeight
        viewHolder.mTextView2.layoutParams.height = iHeight
        viewHolder.mTextView3.layoutParams.height = iHeight
        viewHolder.mTextView4.layoutParams.height = iHeight
        viewHolder.mTextView5.layoutParams.height = iHeight
        viewHolder.mTextView6.layoutParams.height = iHeight
        viewHolder.mTextView7.layoutParams.height = iHeight
        viewHolder.mTextView8.layoutParams.height = iHeight
        viewHolder.mTextView9.layoutParams.height = iHeight
    }

    // Toggles the triple in the shared selection and repaints only this row without notifying the
    // adapter; color is the row's unselected background from its last bind.
    private fun clickRow(name: String,project: String,computer: String,viewHolder: ViewHolder,color:Int){
        if(gResultsSelected.isSelected(name,project,computer)){
            gResultsSelected.remove(name,project,computer)
            viewHolder.itemView.setBackgroundColor(color)
            setTextColor(viewHolder,gColorAll.allText)
        } else {
            gResultsSelected.add(name,project,computer)
            setTextColor(viewHolder,gColorAll.allSelectedText)
            viewHolder.itemView.setBackgroundColor(gColorAll.allSelected)
        }
    }
    private fun setTextColor(viewHolder: ViewHolder, color: Int){
        viewHolder.mTextView1.setTextColor(color)
        viewHolder.mTextView2.setTextColor(color)
        viewHolder.mTextView3.setTextColor(color)
        viewHolder.mTextView4.setTextColor(color)
        viewHolder.mTextView5.setTextColor(color)
        viewHolder.mTextView6.setTextColor(color)
        viewHolder.mTextView7.setTextColor(color)
        viewHolder.mTextView8.setTextColor(color)
        viewHolder.mTextView9.setTextColor(color)
    }
    override fun getItemCount(): Int {
        return items.size
    }
}
