/*
 * Shows rows of string arrays as six-column table rows and toggles a row's selection when it is
 * tapped. onCreateViewHolder reads the column order from gOrder and works out the column widths,
 * text size and row height, keeping the last two in fields. onBindViewHolder then applies these to
 * each row. Columns 2 to 6 always show array indexes 1 to 5, but the check mark and the selection
 * lookup use the indexes from gOrder. Selection lives in the shared gComputerSelected, keyed by
 * the computer value, so it survives rebinding and ComputerTable can prune it.
 */
package com.talnelix.boinctasks.boinc.computers

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.talnelix.boinctasks.gDisplayPixelDensity
import com.talnelix.boinctasks.gDisplayWidth
import com.talnelix.boinctasks.R
import com.talnelix.boinctasks.boinc.common.gColorAll
import com.talnelix.boinctasks.boinc.common.gSetup
import com.talnelix.boinctasks.boinc.header.gOrder
import com.talnelix.boinctasks.boinc.header.gTableState
import com.talnelix.boinctasks.helper.xLog
import com.talnelix.boinctasks.boinc.common.SelectedRow

/**
 * Selected computers, keyed only by the computer value (the first two keys are always empty);
 * ComputerTable.addAll prunes it.
 */
var gComputerSelected = SelectedRow()

class ComputerItemsAdapter (private val items : ArrayList<Array<String>>) : RecyclerView.Adapter<ComputerItemsAdapter.ViewHolder>() {
    // Indexes into each row array for the check field and the computer field; they stay 0 until
    // onCreateViewHolder reads gOrder.
    private var mOrderCheck = 0
    var mOrderComputer = 0
    // Row height in pixels and item text size, both set in onCreateViewHolder and applied in
    // onBindViewHolder.
    private var mTableHeight = 1f
    private var mEnlargeItems = 1f

    inner class ViewHolder(listItemView: View) : RecyclerView.ViewHolder(listItemView) {
        var mTextView1: TextView = itemView.findViewById(R.id.computer_item1)
        val mTextView2: TextView = itemView.findViewById(R.id.computer_item2)
        val mTextView3: TextView = itemView.findViewById(R.id.computer_item3)
        val mTextView4: TextView = itemView.findViewById(R.id.computer_item4)
        val mTextView5: TextView = itemView.findViewById(R.id.computer_item5)
        val mTextView6: TextView = itemView.findViewById(R.id.computer_item6)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)

        var percentWidth = 0f
        val contactView: View = inflater.inflate(R.layout.computer_table_item, parent, false)
        // If gOrder or its order is null, order!! throws and the catch keeps the previous order
        // indexes (0 at first). percentWidth then stays 0, so every column width below becomes 0.
        try {
            val order = gOrder?.mOrderComputers?.order
            mOrderCheck = order!![0]
            mOrderComputer = order[1]
            // Pixels per percent of display width: for example 1080 / 100 = 10.8, so a column at
            // 25 percent becomes 270 px.
            percentWidth = gDisplayWidth / 100f
        } catch (e: Exception) {
            xLog.e("ComputerItemsAdapter:onCreateViewHolder:$e")
        }
        val viewHolder = ViewHolder(contactView)
        viewHolder.mTextView1.layoutParams.width = (percentWidth * gTableState.mCurrentWidth[0]).toInt()
        viewHolder.mTextView2.layoutParams.width = (percentWidth * gTableState.mCurrentWidth[1]).toInt()
        viewHolder.mTextView3.layoutParams.width = (percentWidth * gTableState.mCurrentWidth[2]).toInt()
        viewHolder.mTextView4.layoutParams.width = (percentWidth * gTableState.mCurrentWidth[3]).toInt()
        viewHolder.mTextView5.layoutParams.width = (percentWidth * gTableState.mCurrentWidth[4]).toInt()
        viewHolder.mTextView6.layoutParams.width = (percentWidth * gTableState.mCurrentWidth[5]).toInt()
        // Adds the setup text offset to the layout's pixel text size, then divides by density. For
        // example (42 + 3) / 3 = 15, which enlarge later passes to each TextView's textSize.
        mEnlargeItems = (viewHolder.mTextView1.textSize + gSetup.mTableText) / gDisplayPixelDensity
        // A setup height of 40 at density 2.5 gives 100 px.
        mTableHeight = gSetup.mTableHeight
        mTableHeight *= gDisplayPixelDensity // pixels have a different size
        return viewHolder
    }

    private fun enlarge(viewHolder: ViewHolder, enlarge: Float) {
        viewHolder.mTextView1.textSize = enlarge
        viewHolder.mTextView2.textSize = enlarge
        viewHolder.mTextView3.textSize = enlarge
        viewHolder.mTextView4.textSize = enlarge
        viewHolder.mTextView5.textSize = enlarge
        viewHolder.mTextView6.textSize = enlarge
    }

    private fun setHeight(viewHolder: ViewHolder, height: Float) {
        val iHeight = height.toInt()
        viewHolder.mTextView1.layoutParams.height = iHeight
        viewHolder.mTextView2.layoutParams.height = iHeight
        viewHolder.mTextView3.layoutParams.height = iHeight
        viewHolder.mTextView4.layoutParams.height = iHeight
        viewHolder.mTextView5.layoutParams.height = iHeight
        viewHolder.mTextView6.layoutParams.height = iHeight
    }

    override fun onBindViewHolder(viewHolder: ViewHolder, position: Int) {
        val computer: Array<String> = items[position]
        viewHolder.mTextView2.text = computer[1]
        viewHolder.mTextView3.text = computer[2]
        viewHolder.mTextView4.text = computer[3]
        viewHolder.mTextView5.text = computer[4]
        viewHolder.mTextView6.text = computer[5]

        // Rows keep the layout's own height unless the setup height is above 1.
        if (gSetup.mTableHeight > 1) {
            setHeight(viewHolder,mTableHeight)
        }

        if (gSetup.mTableText != 1) {
            enlarge(viewHolder,mEnlargeItems)
        }

        // A check mark appears only when the row's check field equals COMPUTER_SELECTED_STRING.
        if (computer[mOrderCheck] == COMPUTER_SELECTED_STRING) {
            viewHolder.mTextView1.text = "\u2713"
        } else {
            viewHolder.mTextView1.text = ""
        }

        val colorUsed: Int
        var color = gColorAll.allDefaultE
        val got = gColorAll.allDefaultO
        // Rows are striped: even positions get allDefaultO and odd positions get allDefaultE.
        // colorUsed keeps this stripe so clickRow can restore it when a row is deselected.
        if(position % 2 != 1) {
            color = got
        }
        colorUsed = color
        // A selected computer overrides the stripe with the selection colours.
        if (gComputerSelected.isSelected("", "", computer[mOrderComputer])) {
            color = gColorAll.allSelected
            setTextColor(viewHolder,gColorAll.allSelectedText)
        } else {
            setTextColor(viewHolder,gColorAll.allText)
        }
        viewHolder.itemView.setBackgroundColor(color)
        // The listener is set again on every bind, so a recycled view acts on the row array and
        // stripe colour it currently shows.
        viewHolder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                clickRow(computer[mOrderComputer],viewHolder, colorUsed)
            }
        })
    }

    // Adds the row to gComputerSelected or removes it, and repaints only this holder; the adapter
    // is not notified.
    private fun clickRow(computer: String,viewHolder: ViewHolder, colorUsed: Int) {
        if (gComputerSelected.isSelected("", "", computer)) {
            gComputerSelected.remove("", "", computer)
            viewHolder.itemView.setBackgroundColor(colorUsed)
            setTextColor(viewHolder,gColorAll.allText)
        } else {
            gComputerSelected.add("", "", computer)
            setTextColor(viewHolder,gColorAll.allSelectedText)
            viewHolder.itemView.setBackgroundColor(gColorAll.allSelected)
        }
    }

    private fun setTextColor(
        viewHolder: ViewHolder,
        color: Int
    ) {
        viewHolder.mTextView1.setTextColor(color)
        viewHolder.mTextView2.setTextColor(color)
        viewHolder.mTextView3.setTextColor(color)
        viewHolder.mTextView4.setTextColor(color)
        viewHolder.mTextView5.setTextColor(color)
        viewHolder.mTextView6.setTextColor(color)
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
